/*
 * Maps one news item from the server's JSON onto a row stored with ORMLite, and saves lists of
 * them when a save event arrives. Each constructor reads every key through getWithEH. It turns
 * numeric keys into ints or longs, falling back to 0, and keeps the whole source object as text in
 * jsonObject so getJsonObject can rebuild it later. onNotificationListSave runs on an EventBus
 * background thread, takes the list carried by NotificationService's event and calls saveToBD on
 * each item. saveToBD upserts the item by newsID through the notification DAO.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.service.NotificationService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class Notification extends AbstractModel {

    /**
     * Used as the columnName of newsID, so the key column keeps this exact name even if the field
     * is renamed.
     */
    public static final String ID_FIELD_NAME = "newsID";
    public static final String CATEGORY_TYPE_ACTIVITY = "activity";
    public static final String TAG = "Notification";

    /**
     * Primary key taken from the server, not generated. A missing or non-numeric newsID becomes 0,
     * so such items share key 0 and each save replaces the previous one.
     */
    @DatabaseField(id = true, columnName = ID_FIELD_NAME)
    public int newsID;
    @DatabaseField
    public String activityID;
    @DatabaseField
    public String questionID;
    @DatabaseField
    public String senderID;
    @DatabaseField
    public String receiverID;
    @DatabaseField
    public String feedbackID;
    @DatabaseField
    public String quizID;
    @DatabaseField
    public String eventID;
    @DatabaseField
    public String message;
    @DatabaseField
    public String categoryType;
    @DatabaseField
    public String adID;
    @DatabaseField
    public String image;
    @DatabaseField
    public String text;
    @DatabaseField
    public String type;
    @DatabaseField
    public String value;
    @DatabaseField
    public String senderName;
    @DatabaseField
    public String senderRole;
    @DatabaseField
    public String personName;
    @DatabaseField
    public String spot;
    @DatabaseField
    public String photo;
    @DatabaseField
    public int meetingID;
    @DatabaseField
    public int present;
    @DatabaseField
    public int absent;
    @DatabaseField
    public int rsvp;
    /**
     * Stored as a boolean, although the JSON carries it as a flag string; the constructors decide
     * which strings count as true.
     */
    @DatabaseField
    public boolean answered;
    /**
     * Parsed with parseLong, so an absent or malformed value leaves 0.
     */
    @DatabaseField
    public long timestamp;
    /**
     * Raw text of the JSON the item was built from, kept so that keys with no field above can
     * still be read through getJsonObject.
     */
    @DatabaseField
    public String jsonObject;

    public Notification() {}

    /**
     * Builds from an org.json object. Every key is read as a string through getWithEH and
     * converted here, so a failed number conversion falls back to 0 instead of throwing.
     */
    public Notification(JSONObject jsonObject) {

        this.newsID = parseInt(getWithEH(jsonObject, "newsID"), 0);
        this.activityID = getWithEH(jsonObject, "activityID");
        this.questionID = getWithEH(jsonObject, "questionID");
        this.senderID = getWithEH(jsonObject, "senderID");
        this.receiverID = getWithEH(jsonObject, "receiverID");
        this.feedbackID = getWithEH(jsonObject, "feedbackID");
        this.quizID = getWithEH(jsonObject, "quizID");
        this.eventID = getWithEH(jsonObject, "eventID");
        this.message = getWithEH(jsonObject, "message");
        this.categoryType = getWithEH(jsonObject, "categoryType");
        this.adID = getWithEH(jsonObject, "adID");
        this.image = getWithEH(jsonObject, "image");
        this.text = getWithEH(jsonObject, "text");
        this.type = getWithEH(jsonObject, "type");
        this.value = getWithEH(jsonObject, "value");
        this.senderName = getWithEH(jsonObject, "senderName");
        this.senderRole = getWithEH(jsonObject, "senderRole");
        this.personName = getWithEH(jsonObject, "personName");
        this.spot = getWithEH(jsonObject, "spot");
        this.photo = getWithEH(jsonObject, "photo");
        this.meetingID = parseInt(getWithEH(jsonObject, "meetingID"), 0);
        this.present = parseInt(getWithEH(jsonObject, "present"), 0);
        this.absent = parseInt(getWithEH(jsonObject, "absent"), 0);
        this.rsvp = parseInt(getWithEH(jsonObject, "rsvp"), 0);
        // Only the exact string "1" gives true; "0", "true" or "01" all give false.
        this.answered = getWithEH(jsonObject, "answered").equals("1");
        this.timestamp = parseLong(getWithEH(jsonObject, "timestamp"), 0);

        // The stored text is the full source object, including keys that have no field of their
        // own.
        this.jsonObject = jsonObject.toString();

    }

    /**
     * Same mapping as the org.json constructor, but for a Gson tree. When a key is added, both
     * constructors must change together, or items will differ depending on which parser produced
     * them.
     */
    public Notification(JsonObject jsonObject) {

        this.newsID = parseInt(getWithEH(jsonObject, "newsID"), 0);
        this.activityID = getWithEH(jsonObject, "activityID");
        this.questionID = getWithEH(jsonObject, "questionID");
        this.senderID = getWithEH(jsonObject, "senderID");
        this.receiverID = getWithEH(jsonObject, "receiverID");
        this.feedbackID = getWithEH(jsonObject, "feedbackID");
        this.quizID = getWithEH(jsonObject, "quizID");
        this.eventID = getWithEH(jsonObject, "eventID");
        this.message = getWithEH(jsonObject, "message");
        this.categoryType = getWithEH(jsonObject, "categoryType");
        this.adID = getWithEH(jsonObject, "adID");
        this.image = getWithEH(jsonObject, "image");
        this.text = getWithEH(jsonObject, "text");
        this.type = getWithEH(jsonObject, "type");
        this.value = getWithEH(jsonObject, "value");
        this.senderName = getWithEH(jsonObject, "senderName");
        this.senderRole = getWithEH(jsonObject, "senderRole");
        this.personName = getWithEH(jsonObject, "personName");
        this.spot = getWithEH(jsonObject, "spot");
        this.photo = getWithEH(jsonObject, "photo");
        this.meetingID = parseInt(getWithEH(jsonObject, "meetingID"), 0);
        this.present = parseInt(getWithEH(jsonObject, "present"), 0);
        this.absent = parseInt(getWithEH(jsonObject, "absent"), 0);
        this.rsvp = parseInt(getWithEH(jsonObject, "rsvp"), 0);
        this.answered = getWithEH(jsonObject, "answered").equals("1");
        this.timestamp = parseLong(getWithEH(jsonObject, "timestamp"), 0);

        // Gson's toString serialises the tree back to JSON text, which getJsonObject later parses
        // again.
        this.jsonObject = jsonObject.toString();

    }

    /**
     * ThreadMode.ASYNC makes EventBus call this on a pool thread apart from the poster's, so the
     * database writes below stay off the calling thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onNotificationListSave(NotificationService.NotificationListSaveEvent event) {

        Log.d(TAG, "onNotificationListSave triggered!");

        // Without a body there is nothing to save, and without a context no database helper can be
        // had, so the event is ignored in either case.
        if (event.response.body() != null && event.context != null) {

            DatabaseHelper dbHelper = null;

            Dao<Lecture, Integer> lectureDao = null;

            try {

                dbHelper = ContentHelper.getDbHelper(event.context);
                lectureDao = dbHelper.getLectureDao();

            } catch (SQLException e) {
                Log.e(TAG, "Could not obtain lecture DAO, notifications not saved", e);
            }

            // Saving goes ahead only when the helper handed out a DAO without throwing an
            // SQLException.
            if (lectureDao != null) {

                for (Notification notification : event.response.body()) {
                    // Each item is upserted on its own, so a failing save only prints its error
                    // and the loop carries on with the rest.
                    notification.saveToBD(event.context);
                }

            }

        }

    }

    /**
     * Returns the parsed value, or status when num is not a decimal int. Integer.parseInt also
     * throws NumberFormatException for null, so a missing key yields status too. Example: "12"
     * gives 12, while "12a" or "3000000000" gives status.
     */
    int parseInt(String num, int status) {
        try {
            return Integer.parseInt(num);
        } catch (NumberFormatException e) {
            return status;
        }
    }

    /**
     * Long counterpart of parseInt with the same fallback: "42" parses to 42, while "" or null
     * returns status.
     */
    long parseLong(String num, long status) {
        try {
            return Long.parseLong(num);
        } catch (NumberFormatException e) {
            return status;
        }
    }

    public int getNewsID() {
        return newsID;
    }

    public void setNewsID(int newsID) {
        this.newsID = newsID;
    }

    public String getActivityID() {
        return activityID;
    }

    public void setActivityID(String activityID) {
        this.activityID = activityID;
    }

    public String getQuestionID() {
        return questionID;
    }

    public void setQuestionID(String questionID) {
        this.questionID = questionID;
    }

    public String getSenderID() {
        return senderID;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    public String getReceiverID() {
        return receiverID;
    }

    public void setReceiverID(String receiverID) {
        this.receiverID = receiverID;
    }

    public String getFeedbackID() {
        return feedbackID;
    }

    public void setFeedbackID(String feedbackID) {
        this.feedbackID = feedbackID;
    }

    public String getQuizID() {
        return quizID;
    }

    public void setQuizID(String quizID) {
        this.quizID = quizID;
    }

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }

    public String getAdID() {
        return adID;
    }

    public void setAdID(String adID) {
        this.adID = adID;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderRole() {
        return senderRole;
    }

    public void setSenderRole(String senderRole) {
        this.senderRole = senderRole;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getSpot() {
        return spot;
    }

    public void setSpot(String spot) {
        this.spot = spot;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getMeetingID() {
        return meetingID;
    }

    public void setMeetingID(int meetingID) {
        this.meetingID = meetingID;
    }

    public int getPresent() {
        return present;
    }

    public void setPresent(int present) {
        this.present = present;
    }

    public int getAbsent() {
        return absent;
    }

    public void setAbsent(int absent) {
        this.absent = absent;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRsvp() {
        return rsvp;
    }

    public void setRsvp(int rsvp) {
        this.rsvp = rsvp;
    }

    /**
     * Parses the stored text afresh on every call, so changes to the returned tree are not written
     * back; to change it, pass new text to setJsonObject. Gson's getAsJsonObject throws
     * IllegalStateException if the text is not a JSON object.
     */
    public JsonObject getJsonObject() {
        JsonParser jsonParser = new JsonParser();
        return jsonParser.parse(this.jsonObject).getAsJsonObject();
    }

    /**
     * Takes raw JSON text, which is stored as is and only parsed when getJsonObject is called.
     */
    public void setJsonObject(String jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * ORMLite's createOrUpdate inserts when no row has this newsID and updates that row otherwise.
     * An SQLException is printed and swallowed, so callers get no sign that the save failed.
     */
    public void saveToBD(Context c){

        DatabaseHelper dh = ContentHelper.getDbHelper(c);

        try {
            Dao<Notification,Integer> notificationDao = dh.getNotificationDao();
            notificationDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
