package com.dalmeria.inevent.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;

import org.json.JSONArray;

/**
 * Contact sync ("allies"): the user's consent and the last synced contact count are kept in the
 * package's shared preferences, and the contacts are uploaded for the event.
 */
public class Ally {

    private static final String KEY = "." + Ally.class.getName();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Ally.class.getPackage().getName(), Context.MODE_PRIVATE);
    }

    /**
     * True only on the first call: the question counts as asked whatever the answer.
     */
    public static boolean firstTime(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY + ".asked", false)) return false;
        prefs.edit().putBoolean(KEY + ".asked", true).commit();
        return true;
    }

    public static void allow(Context context) {
        prefs(context).edit().putBoolean(KEY + ".allowed", true).commit();
    }

    public static boolean allowed(Context context) {
        return prefs(context).getBoolean(KEY + ".allowed", false);
    }

    /**
     * Compares the contact count with the one stored last time and stores the new count.
     */
    public static boolean hasChanged(Context context, int contactCount) {
        SharedPreferences prefs = prefs(context);
        boolean changed = prefs.getInt(KEY + ".count", -1) != contactCount;
        prefs.edit().putInt(KEY + ".count", contactCount).commit();
        return changed;
    }

    /**
     * contacts is [{"emails":[..],"telephones":[..]}, ..], sent as the POST value "contacts".
     */
    public static void sync(String tokenID, int eventID, JSONArray contacts, DefAPI api) {
        HttpClientHelper helper = new HttpClientHelper("events-api.example");
        helper.addParamForGet("action", "person.ally.sync");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("eventID", String.valueOf(eventID));
        helper.addParamForPost("contacts", contacts.toString());
        api.newRequest(helper, 1, api.getDelegateReceiver());
    }
}
