package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.SpeakerService;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A speaker of the event, stored through ORMLite and linked to lectures (SpeakerLecture) and
 * events (SpeakerEvent).
 */
public class Speaker extends AbstractModel {

    public static final String TAG = "Speaker";

    /**
     * The server's speakerID is the table key, so saving again updates the same row.
     */
    @DatabaseField(id = true)
    private int speakerID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String headline;
    @DatabaseField
    private String description;
    @DatabaseField
    private String email;
    @DatabaseField
    private String image;
    @DatabaseField
    private String facebook;
    @DatabaseField
    private String twitter;
    @DatabaseField
    private String linkedIn;
    /**
     * JSON array text of the speaker's activities ([{"activityID":..}, ..]); "[]" when none came.
     */
    @DatabaseField
    private String activities;

    public Speaker() {}

    /**
     * speakerID must be present and numeric, or NumberFormatException is thrown.
     */
    public Speaker(JSONObject json) {
        this.speakerID = Integer.parseInt(getWithEH(json, "speakerID"));
        this.name = getWithEH(json, "name");
        this.headline = getWithEH(json, "headline");
        this.description = getWithEH(json, "description");
        this.email = getWithEH(json, "email");
        this.image = getWithEH(json, "image");
        this.facebook = getWithEH(json, "facebook");
        this.twitter = getWithEH(json, "twitter");
        this.linkedIn = getWithEH(json, "linkedIn");
        JSONArray array = json.optJSONArray("activities");
        this.activities = array != null ? array.toString() : "[]";
    }

    /**
     * The Gson variant (Retrofit converter, Lecture) reads the same keys as the org.json one.
     */
    public Speaker(JsonObject json) {
        this(Person.toJSONObject(json));
    }

    /**
     * Runs on a background thread: stores every speaker of the list and links it to the event.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSaveSpeakerList(SpeakerService.SaveSpeakerListEvent ev) {
        Log.d(TAG, "onSaveSpeakerList triggered!");
        if (ev.context != null && ev.response.body() != null) {
            for (Speaker speaker : ev.response.body()) {
                speaker.saveToBD(ev.context);
                speaker.bindEvent(ev.event, ev.context);
            }
        }
    }

    public static void find(String tokenID, String eventID, DefAPI api) {
        HttpClientHelper helper = new HttpClientHelper("events-api.example");
        helper.addParamForGet("action", "speaker.find");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("eventID", eventID);
        api.newRequest(helper, 0, api.getDelegateReceiver());
    }

    public void saveToBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getSpeakerDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the SpeakerLecture link unless this speaker and lecture are already linked.
     */
    public void bindLecture(Lecture lecture, Context context) {
        try {
            Dao<SpeakerLecture, Integer> dao = ContentHelper.getDbHelper(context).getSpeakerLectureDao();
            List<SpeakerLecture> found = dao.queryBuilder().where()
                    .eq("speaker_id", this.speakerID).and().eq("lecture_id", lecture.getActivityID()).query();
            if (found.isEmpty())
                new SpeakerLecture(this, lecture).saveToBD(context);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the SpeakerEvent link unless this speaker and event are already linked.
     */
    public void bindEvent(Event event, Context context) {
        try {
            Dao<SpeakerEvent, Integer> dao = ContentHelper.getDbHelper(context).getSpeakerEventDao();
            List<SpeakerEvent> found = dao.queryBuilder().where()
                    .eq("speaker_id", this.speakerID).and().eq("event_id", event.getEventID()).query();
            if (found.isEmpty())
                new SpeakerEvent(this, event).saveToBD(context);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int getSpeakerID() {
        return speakerID;
    }

    public String getName() {
        return name;
    }

    public String getHeadline() {
        return headline;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public String getImage() {
        return image;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getLinkedIn() {
        return linkedIn;
    }

    public String getActivities() {
        return activities;
    }
}
