package com.dalmeria.inevent.helper;

import org.greenrobot.eventbus.EventBus;

/**
 * Registers and unregisters bus subscribers once, so callers may do either more than once.
 */
public class EventBusHelper {

    public static void register(EventBus bus, Object subscriber) {
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregister(EventBus bus, Object subscriber) {
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }
}
