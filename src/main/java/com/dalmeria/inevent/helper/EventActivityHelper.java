package com.dalmeria.inevent.helper;

/**
 * Process-wide UI state of EventActivity.
 */
public class EventActivityHelper {

    private static EventActivityHelper helper = null;

    /**
     * Whether the schedule screen is the one shown.
     */
    public boolean inSchedule = false;

    public static EventActivityHelper getHelper() {
        if (helper == null) {
            helper = new EventActivityHelper();
        }
        return helper;
    }
}
