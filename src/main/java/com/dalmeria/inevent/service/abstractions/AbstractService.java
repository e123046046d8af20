/*
 * Wraps a Retrofit proxy, built from NetworkHelper's shared instance for the given interface,
 * together with an EventBus, so subclasses can issue API calls and post results.
 */
package com.dalmeria.inevent.service.abstractions;

import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Generic service class for API calls.
 *
 */
public class AbstractService {

  private final Object calls;
  private final EventBus bus;

  public <T> AbstractService(EventBus bus, Class<T> serviceClass) {
    this.bus = bus;
    calls = NetworkHelper.getRetrofit().create(serviceClass);
  }

  /**
   * The cast succeeds only when claz is the interface passed to the constructor or one of its
   * supertypes; otherwise it throws ClassCastException.
   */
  public <T> T getCalls(Class<T> claz) {
    return claz.cast(calls);
  }

  public EventBus getBus() {
    return this.bus;
  }
}
