package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Play services' GcmReceiver: takes a com.google.android.c2dm.intent.RECEIVE
 * broadcast and hands the push (action and extras) to the app's GcmIntentService.
 */
public class GcmReceiver extends BroadcastReceiver {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final String SERVICE = "com.dalmeria.inevent.GcmIntentService";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context.getPackageName(), SERVICE);
        context.startService(service);
    }
}
