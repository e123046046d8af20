package com.dalmeria.inevent.helper;

import android.util.Log;

import com.dalmeria.inevent.BuildConfig;

/**
 * Debug logging that is written only in debug builds.
 */
public class Logger {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }
}
