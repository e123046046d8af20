package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers this device for GCM pushes once per app version and keeps the registration id, which
 * sign-in sends to the server as the device key.
 */
public class ConfigureGcm {

    private static final String TAG = "ConfigureGcm";

    /**
     * The GCM sender (project number); it is not part of the sources.
     */
    private static final String SENDER_ID = "000000000000";

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private static ConfigureGcm instance = null;

    public static ConfigureGcm getInstance() {
        if (instance == null) {
            instance = new ConfigureGcm();
        }
        return instance;
    }

    /**
     * Starts a background registration when no id is stored for the current app version.
     */
    public void make(Activity activity) {
        final Context context = activity.getApplicationContext();

        if (getRegistrationId(context).isEmpty()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        String regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                        storeRegistrationId(context, regId);
                    } catch (IOException e) {
                        // Tried again on the next make.
                        Log.e(TAG, "GCM registration failed", e);
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * The stored id, or "" when there is none or it was stored by another app version.
     */
    public String getRegistrationId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context)) {
            return "";
        }
        return registrationId;
    }

    private void storeRegistrationId(Context context, String regId) {
        getPreferences(context).edit()
                .putString(PROPERTY_REG_ID, regId)
                .putInt(PROPERTY_APP_VERSION, getAppVersion(context))
                .commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(ConfigureGcm.class.getPackage().getName(), Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
