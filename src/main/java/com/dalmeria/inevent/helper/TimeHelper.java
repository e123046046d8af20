package com.dalmeria.inevent.helper;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Relative time texts such as "5 minutes ago".
 */
public class TimeHelper {

    /**
     * The time between the date and now in the device's language, in minutes at the finest.
     */
    public static String fromNow(Date date, Context context) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
