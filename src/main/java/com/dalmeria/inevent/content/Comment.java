/*
 * A comment on an activity, held only in memory and built from an org.json object. Its request
 * methods send create, find, get and remove calls whose replies reach the caller through the given
 * DefAPI's delegate receiver. The static calls take ids as ready-made strings, while remove uses
 * this object's own commentID.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;

import org.json.JSONObject;

public class Comment extends AbstractModel {
    private int commentID;
    private int activityID;
    private int personID;
    private String personName;
    private String personImage;
    private String text;
    private long date;

    public Comment() {}
    /**
     * Text fields fall back to an empty string when missing, but commentID, activityID, personID
     * and date must be present numbers, because parsing the empty fallback throws
     * NumberFormatException.
     */
    public Comment(JSONObject source) {
        this.commentID = Integer.parseInt(getWithEH(source, "commentID"));
        this.activityID = Integer.parseInt(getWithEH(source, "activityID"));
        this.personID = Integer.parseInt(getWithEH(source, "personID"));
        this.personName = getWithEH(source, "personName");
        this.personImage = getWithEH(source, "personImage");
        this.text = getWithEH(source, "text");
        // date is read as a long, so values beyond the int range are kept.
        this.date = Long.parseLong(getWithEH(source, "date"));
    }

    public static void create (String tokenID, String activityID, String text, DefAPI api) {
        HttpClientHelper helper = new HttpClientHelper ("events-api.example");
        helper.addParamForGet("action", "comment.create");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("activityID", activityID);
        helper.addParamForPost("text", text);
        // The text travels in the POST body, and this call passes 1 as the second argument, unlike
        // the other requests here.
        api.newRequest (helper, 1, api.getDelegateReceiver());
    }

    /**
     * Sends the current commentID, so the object must first be filled from server data or by
     * setCommentID; a Comment built with the no-argument constructor sends 0.
     */
    public void remove (String tokenID, DefAPI api) {
        HttpClientHelper helper = new HttpClientHelper ("events-api.example");
        helper.addParamForGet("action", "comment.remove");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("commentID", String.valueOf(commentID));
        api.newRequest (helper, 0, api.getDelegateReceiver());
    }

    public static void find (String tokenID, String activityID, DefAPI api) {
        HttpClientHelper helper = new HttpClientHelper ("events-api.example");
        helper.addParamForGet("action", "comment.find");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("activityID", activityID);
        api.newRequest (helper, 0, api.getDelegateReceiver());
    }

    /**
     * Fetches one comment by id; the reply is not turned into a Comment here.
     */
    public static void get (String tokenID, String commentID, DefAPI api) {
        HttpClientHelper helper = new HttpClientHelper ("events-api.example");
        helper.addParamForGet("action", "comment.get");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("commentID", commentID);
        api.newRequest (helper, 0, api.getDelegateReceiver());
    }

    public int getCommentID() {
        return commentID;
    }

    public void setCommentID(int commentID) {
        this.commentID = commentID;
    }

    public int getActivityID() {
        return activityID;
    }

    public void setActivityID(int activityID) {
        this.activityID = activityID;
    }

    public int getPersonID() {
        return personID;
    }

    public void setPersonID(int personID) {
        this.personID = personID;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonImage() {
        return personImage;
    }

    public void setPersonImage(String personImage) {
        this.personImage = personImage;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
