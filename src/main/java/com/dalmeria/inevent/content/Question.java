/*
 * Holds one question posted on an activity, as parsed from server JSON; it has no ORMLite
 * annotations and is not stored locally. The static find and create methods fetch or post
 * questions, and approve, remove and upVote act on this question's ID. Each builds an
 * HttpClientHelper request and hands it to the DefAPI passed in, whose delegate receiver gets the
 * reply.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;

import org.json.JSONObject;

public class Question extends AbstractModel {

    private int questionID;
    private String personName;
    private String personID;
    private String personImage;
    private String text;
    /**
     * votes, upvoted and approved are kept as the strings received, so callers compare or parse
     * them themselves.
     */
    private String votes;
    private String upvoted;
    private String approved;
    private long date;

    public Question() {}

    /**
     * questionID and date use plain parseInt and parseLong, so a missing or non-numeric value
     * throws NumberFormatException from the constructor; the other keys are copied as strings.
     */
    public Question(JSONObject jsonObject) {
        this.questionID = Integer.parseInt(getWithEH(jsonObject, "questionID"));
        this.personName = getWithEH(jsonObject, "personName");
        this.personID = getWithEH(jsonObject, "personID");
        this.personImage = getWithEH(jsonObject, "personImage");
        this.text = getWithEH(jsonObject, "text");
        this.votes = getWithEH(jsonObject, "votes");
        this.upvoted = getWithEH(jsonObject, "upvoted");
        this.approved = getWithEH(jsonObject, "approved");
        this.date = Long.parseLong(getWithEH(jsonObject, "date"));
    }

    /**
     * Get questions
     */
    public static void find(String tokenID, String activityID, String selection, DefAPI api) {
        // selection is sent as one more query parameter; the overload below leaves the key out
        // altogether rather than sending it empty.
        HttpClientHelper client = new HttpClientHelper("api.example");
        client.addParamForGet("action", "question.find");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("activityID", activityID);
        client.addParamForGet("selection", selection);
        api.newRequest(client, 0, api.getDelegateReceiver());
    }
    /**
     * Same question.find request, without a selection parameter.
     */
    public static void find(String tokenID, String activityID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("api.example");
        client.addParamForGet("action", "question.find");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("activityID", activityID);
        api.newRequest(client, 0, api.getDelegateReceiver());
    }


    public static void create(String tokenID, String activityID, String text, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("api.example");
        client.addParamForGet("action", "question.create");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("activityID", activityID);
        // The question text travels as a POST parameter, while the identifiers go in the query.
        client.addParamForPost("text", text);
        api.newRequest(client, 1, api.getDelegateReceiver());
    }

    /**
     * Uses the generic question.edit action, naming the field in key and sending its new value "1"
     * in the POST body. The local approved field is not changed, so a fresh find is needed to see
     * the result.
     */
    public void approve(String tokenID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("api.example");
        client.addParamForGet("action", "question.edit");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("questionID", String.valueOf(this.getQuestionID()));
        client.addParamForGet("key", "approved");
        client.addParamForPost("value", "1");
        api.newRequest(client, 1, api.getDelegateReceiver());
    }

    /**
     * Like approve and upVote, this sends getQuestionID(), which stays 0 on an object made with
     * the no-arg constructor unless setQuestionID is called first.
     */
    public void remove(String tokenID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("api.example");
        client.addParamForGet("action", "question.remove");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("questionID", String.valueOf(this.getQuestionID()));
        api.newRequest(client, 0, api.getDelegateReceiver());
    }

    /**
     * The local votes and upvoted fields are not updated here; the vote is recorded only on the
     * server.
     */
    public void upVote(String tokenID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("api.example");
        client.addParamForGet("action", "question.upvote");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("questionID", String.valueOf(this.getQuestionID()));
        api.newRequest(client, 1, api.getDelegateReceiver());
    }



    public int getQuestionID() {
        return questionID;
    }

    public void setQuestionID(int questionID) {
        this.questionID = questionID;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonID() {
        return personID;
    }

    public void setPersonID(String personID) {
        this.personID = personID;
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

    public String getVotes() {
        return votes;
    }

    public void setVotes(String votes) {
        this.votes = votes;
    }

    public String getUpvoted() {
        return upvoted;
    }

    public void setUpvoted(String upvoted) {
        this.upvoted = upvoted;
    }

    public String getApproved() {
        return approved;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
