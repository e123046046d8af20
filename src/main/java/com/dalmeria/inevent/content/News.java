/*
 * Builds news.create and news.remove requests and sends them through DefAPI. The three create
 * methods send the message as a POST parameter with method 1. They differ only in the target in
 * the query: an event, an activity, or one person within an event. Their replies go to the
 * caller's api. remove instead wraps its own anonymous Delegate in a new DefAPI, so the reply
 * reaches the caller's listener as one boolean.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Sends and removes news messages; the received messages themselves are stored as Notification
 * rows.
 */
public class News {

    /**
     * Called from the delegate's requestResults, once for each reply to remove.
     */
    public interface OnRemoveListener {
        void onRemove(boolean success);
    }

    /**
     * Tells the listener whether the server answered 200; no connection counts as a failure.
     */
    public static void remove(String tokenID, int newsID, final Context context, final OnRemoveListener listener) {
        HttpClientHelper helper = new HttpClientHelper("events-api.example");
        helper.addParamForGet("action", "news.remove");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("newsID", String.valueOf(newsID));

        DefAPI api = new DefAPI(new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
                // && short-circuits, so when hasInternet is false the response is never read and
                // false is reported.
                listener.onRemove(hasInternet && response.getStatusLine().getStatusCode() == 200);
            }

            @Override
            public Context getContext() {
                return context;
            }
        });
        // The request goes to the api built above, so its reply reaches that delegate and no
        // other.
        api.newRequest(helper, 0, api.getDelegateReceiver());
    }

    public static void createForEvent(String tokenID, String eventID, String message, DefAPI api) {
        HttpClientHelper helper = new HttpClientHelper("events-api.example");
        helper.addParamForGet("action", "news.create");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("eventID", eventID);
        helper.addParamForPost("message", message);
        api.newRequest(helper, 1, api.getDelegateReceiver());
    }

    public static void createForActivity(String tokenID, String activityID, String message, DefAPI api) {
        HttpClientHelper helper = new HttpClientHelper("events-api.example");
        helper.addParamForGet("action", "news.create");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("activityID", activityID);
        helper.addParamForPost("message", message);
        api.newRequest(helper, 1, api.getDelegateReceiver());
    }

    /**
     * Both eventID and personID go in the query, which addresses the message to one person in that
     * event.
     */
    public static void createForPerson(String tokenID, String eventID, String personID, String message, DefAPI api) {
        HttpClientHelper helper = new HttpClientHelper("events-api.example");
        helper.addParamForGet("action", "news.create");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("eventID", eventID);
        helper.addParamForGet("personID", personID);
        helper.addParamForPost("message", message);
        api.newRequest(helper, 1, api.getDelegateReceiver());
    }
}
