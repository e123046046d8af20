/*
 * A chat message between two people, stored through ORMLite with chatID as the key, keeping each
 * participant both as a foreign Person and as a plain int id. Static find and create send server
 * requests whose replies go to the given DefAPI's delegate receiver. setViewed changes the local
 * flag and, when marking a message as viewed, tells the server. The sending flag has no
 * DatabaseField annotation, so it lives only in memory and reads false after a load.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class Chat extends AbstractModel {

    public final static String SENDER_ID_FIELD_NAME = "sender_id";
    public final static String RECEIVER_ID_FIELD_NAME = "receiver_id";

    @DatabaseField(id = true)
    private int chatID;
    /**
     * foreignAutoRefresh makes ORMLite load the full Person whenever a Chat is read, not just its
     * id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Person sender;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Person receiver;
    /**
     * The full constructor fills this from the sender Person, but setSender and setSenderID do not
     * update each other, so a caller that changes one must keep the other in step; the same holds
     * for receiverID.
     */
    @DatabaseField
    private int senderID;
    @DatabaseField
    private int receiverID;
    @DatabaseField
    private String message;
    @DatabaseField
    private long date;
    @DatabaseField
    private boolean viewed;
    private boolean sending = false;

    public Chat() {}

    /**
     * Both sender and receiver must be non-null, since their ids are read here.
     */
    public Chat (int chatID, Person sender, Person receiver, String message, long date, boolean viewed) {
        this.chatID = chatID;
        this.sender = sender;
        this.receiver = receiver;
        this.senderID = sender.getPersonID();
        this.receiverID = receiver.getPersonID();
        this.message = message;
        this.date = date;
        this.viewed = viewed;
        this.sending = false;
    }

    public static void find(Person user, Event event, DefAPI api) {
        HttpClientHelper helper = new HttpClientHelper("events-api.example");
        helper.addParamForGet("action", "chat.find");
        helper.addParamForGet("tokenID", user.getTokenID());
        helper.addParamForGet("eventID", String.valueOf(event.getEventID()));
        api.newRequest(helper, 0, api.getDelegateReceiver());
    }

    /**
     * Same request as the shorter overload plus a personID parameter taken from lead.
     */
    public static void find(Person user, Event event, Person lead, DefAPI api) {
        HttpClientHelper helper = new HttpClientHelper("events-api.example");
        helper.addParamForGet("action", "chat.find");
        helper.addParamForGet("tokenID", user.getTokenID());
        helper.addParamForGet("eventID", String.valueOf(event.getEventID()));
        helper.addParamForGet("personID", String.valueOf(lead.getPersonID()));
        api.newRequest(helper, 0, api.getDelegateReceiver());
    }

    public static void create(Person user, Event event, Person lead, String message, DefAPI api) {
        HttpClientHelper helper = new HttpClientHelper("events-api.example");
        helper.addParamForGet("action", "chat.create");
        helper.addParamForGet("tokenID", user.getTokenID());
        helper.addParamForGet("eventID", String.valueOf(event.getEventID()));
        helper.addParamForGet("personID", String.valueOf(lead.getPersonID()));
        helper.addParamForPost("message", message);
        // Only this request in the class puts a field in the POST body, and it passes 1 as the
        // second argument where the others pass 0.
        api.newRequest(helper, 1, api.getDelegateReceiver());
    }

    public void saveToBD (Activity activity) {
        final DatabaseHelper dh = ContentHelper.getDbHelper(activity);

        try {
            dh.getChatDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the message is normalized, so the keyword must already be lowercase and without accents
     * to match: "cafe" matches a message containing "Café", while "Café" does not.
     */
    public boolean isSimilar(String keyword) {
        return (normalize(getMessage()).contains(keyword));
    }

    public int getChatID() {
        return chatID;
    }

    public void setChatID(int chatID) {
        this.chatID = chatID;
    }

    public Person getSender() {
        return sender;
    }

    public void setSender(Person sender) {
        this.sender = sender;
    }

    public int getSenderID() {
        return senderID;
    }

    public void setSenderID(int senderID) {
        this.senderID = senderID;
    }

    public Person getReceiver() {
        return receiver;
    }

    public void setReceiver(Person receiver) {
        this.receiver = receiver;
    }

    public int getReceiverID() {
        return receiverID;
    }

    public void setReceiverID(int receiverID) {
        this.receiverID = receiverID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setSending(boolean b) {
        this.sending = b;
    }

    public boolean isSending() {
        return this.sending;
    }

    public boolean isViewed() {
        return viewed;
    }

    /**
     * Setting false only changes the local field; setting true also sends a view notice naming the
     * sender's id, with a delegate that discards the reply. Neither case writes to the database,
     * so saveToBD is needed to keep the flag.
     */
    public void setViewed(boolean viewed, String tokenID, Event event, final Context context) {
        this.viewed = viewed;
        if (viewed) {
            HttpClientHelper helper = new HttpClientHelper ("events-api.example");
            DefAPI api = new DefAPI(new Delegate () {
                @Override
                public void requestResults(boolean success, HttpResponse httpResponse, JSONObject json, String headerBody) {
                    return;
                }

                @Override
                public DefAPI getAPI() {
                    return null;
                }

                @Override
                public Context getContext() {
                    return context;
                }

                @Override
                public void bitmapDelegate(Bitmap bitmap, int id, int method) { }
            });
            helper.addParamForGet("action", "chat.view");
            helper.addParamForGet("tokenID", tokenID);
            helper.addParamForGet("eventID", String.valueOf(event.getEventID()));
            helper.addParamForGet("personID", String.valueOf(this.senderID));
            api.newRequest(helper, 0, api.getDelegateReceiver());
        }
    }

}
