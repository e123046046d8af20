/*
 * Badge counts for one person, event and target, stored locally through ORMLite with personBadgeID
 * as the primary key. Records are built from a Gson object or arrive as a list in an event-bus
 * message, and the subscriber writes that list row by row. findBadges asks the server for badges
 * through a caller-supplied DefAPI. clear zeroes the count locally and then tells the server.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class Badge extends AbstractModel {

    public static final String TAG="Badge";

    /**
     * Primary key: the createOrUpdate in saveToBD replaces an existing row with the same id
     * instead of adding a second one.
     */
    @DatabaseField(id=true)
    private int personBadgeID;
    @DatabaseField
    private int personID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String target;
    @DatabaseField
    private int count;

    public Badge() {}

    public Badge(int pBadgeID, int personID, int eventID, String target, int count) {
        this.personBadgeID = pBadgeID;
        this.personID = personID;
        this.eventID = eventID;
        this.target = target;
        this.count = count;
    }

    /**
     * Each numeric key must be present and hold an integer. getWithEH returns an empty string for
     * a missing key, and Integer.parseInt then throws NumberFormatException, so no partial Badge
     * is built.
     */
    public Badge (JsonObject content) {
        this.personBadgeID = Integer.parseInt(getWithEH(content, "personBadgeID"));
        this.personID = Integer.parseInt(getWithEH(content, "personID"));
        this.eventID = Integer.parseInt(getWithEH(content, "eventID"));
        this.target = getWithEH(content, "target");
        this.count = Integer.parseInt(getWithEH(content, "count"));
    }

    /**
     * ThreadMode.ASYNC delivers the event on a background thread, so the database writes below
     * stay off the posting thread; nothing is saved when the context or the response body is null.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onBadgeListSave(EventService.BadgeListSaveEvent saveEvent) {
        Log.d(TAG, "onBadgeListSave triggered!");
        if (saveEvent.context != null) {
            if (saveEvent.response.body() != null) {
                List<Badge> badges = saveEvent.response.body();
                for (Badge badge : badges)
                    badge.saveToBD(saveEvent.context);
            }
        }
    }

    public static void findBadges(Person user, Event event, DefAPI api) {
        HttpClientHelper helper = new HttpClientHelper ("events-api.example");
        helper.addParamForGet("action", "person.badge.find");
        helper.addParamForGet("tokenID", user.getTokenID());
        helper.addParamForGet("eventID", String.valueOf(event.getEventID()));
        // The reply goes to the delegate receiver of the given api rather than being handled here.
        api.newRequest(helper, 0, api.getDelegateReceiver());
    }

    public void clear(Person user, Activity activity) {
        if (user != null) {
            // The local row is reset and saved before the request is sent, and the delegate below
            // ignores the reply, so the local count stays zero whatever the server answers; with a
            // null user nothing changes at all.
            count = 0;
            saveToBD(activity);
            HttpClientHelper helper = new HttpClientHelper ("events-api.example");
            helper.addParamForGet("action", "person.badge.clear");
            helper.addParamForGet("tokenID", user.getTokenID());
            helper.addParamForGet("eventID", String.valueOf(eventID));
            helper.addParamForGet("target", target);
            DefAPI api = new DefAPI(new Delegate () {
                @Override
                public void requestResults(boolean sucess, HttpResponse httpResponse, JSONObject json, String text) {
                    return;
                }

                @Override
                public DefAPI getAPI() {
                    return null;
                }

                @Override
                public Context getContext() {
                    return activity;
                }

                @Override
                public void bitmapDelegate(Bitmap bitmap, int id, int method) { }
            });
            api.newRequest(helper, 0, api.getDelegateReceiver());
        }
    }

    public void saveToBD (Context activity) {
        final DatabaseHelper dh = ContentHelper.getDbHelper(activity);
        try {
            // A SQLException is only printed, so callers get no sign that the write failed.
            dh.getBadgeDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int getPersonBadgeID() {
        return personBadgeID;
    }

    public void setPersonBadgeID(int personBadgeID) {
        this.personBadgeID = personBadgeID;
    }

    public int getPersonID() {
        return personID;
    }

    public void setPersonID (int personID) { this.personID = personID; }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
