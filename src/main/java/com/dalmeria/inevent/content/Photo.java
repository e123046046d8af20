/*
 * Represents an event photo both as a server record stored with ORMLite and as a set of static
 * request builders. create, find and upload each fill an HttpClientHelper with an action and its
 * query, form or multipart parameters. Each then passes it to the given DefAPI's newRequest along
 * with that api's delegate receiver, so the reply goes to whatever receiver the api holds.
 * saveToBD upserts the photo by photoID.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;

import org.json.JSONObject;

public class Photo extends AbstractModel {

    public static final String ID_FIELD_NAME = "photoID";

    /**
     * Server-assigned key: id=true with generatedId=false means createOrUpdate matches rows on
     * this value.
     */
    @DatabaseField(generatedId = false, id = true)
    private int photoID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String url;
    @DatabaseField
    private long date;

    /**
     * Has no DatabaseField, so ORMLite does not persist it; saveToBD fills it with the DAO.
     */
    private Dao<Photo, Integer> photoDao;

    public Photo() {}

    /**
     * Unlike Notification, numbers are parsed without a fallback: a missing or malformed photoID,
     * eventID or date throws NumberFormatException out of the constructor.
     */
    public Photo(JSONObject jsonObject) {
        this.photoID = Integer.parseInt(getWithEH(jsonObject, "photoID"));
        this.eventID = Integer.parseInt(getWithEH(jsonObject, "eventID"));
        this.url = getWithEH(jsonObject, "url");
        this.date = Long.parseLong(getWithEH(jsonObject, "date"));
    }

    public static void create(String tokenID, int eventID, String file, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("api.example");
        client.addParamForGet("action", "photo.create");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("eventID", String.valueOf(eventID));
        client.addParamForPost("url", file);
        api.newRequest(client, 1, api.getDelegateReceiver());
    }

    public static void find(String tokenID, int eventID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("api.example");
        client.addParamForGet("action", "photo.find");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("eventID", String.valueOf(eventID));
        api.newRequest(client, 0, api.getDelegateReceiver());
    }

    public static void upload(Person person, ByteArrayOutputStream photoBlob, DefAPI api) {

        HttpClientHelper client = new HttpClientHelper("api.example");

        // The name is built from the person's ID, so for example person 42 uploads as
        // nova_foto42.png.
        String filename = "nova_foto" + person.getPersonID() + ".png";

        client.addParamForGet("action", "file.create");
        client.addParamForGet("tokenID", person.getTokenID());
        client.addParamForGet("name", filename);
        // The image bytes go as a multipart part, while the action, token and name stay in the
        // query.
        client.addParamForMultipart("file", photoBlob);

        api.newRequest(client, 1, api.getDelegateReceiver());

    }

    public void saveToBD(Activity activity) {

        DatabaseHelper dh = ContentHelper.getDbHelper(activity);

        try {
            photoDao = dh.getPhotoDao();
            photoDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int getPhotoID() {
        return photoID;
    }

    public void setPhotoID(int photoID) {
        this.photoID = photoID;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
