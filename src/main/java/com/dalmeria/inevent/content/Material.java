/*
 * Stores a material record, meaning a named file reference with an extension and URL tied to an
 * activity and an event. Records are built from server JSON and saved locally through ORMLite with
 * createOrUpdate. The static methods build HttpClientHelper requests to find, create, upload and
 * remove materials, and hand them to DefAPI as type 0 (GET) or 1 (POST). Replies go to the api's
 * delegate receiver. Tags parsed from JSON live only in memory and have no database column.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Material extends AbstractModel {
    public static final String ID_FIELD_NAME = "materialID";
    /**
     * The primary key comes from the server rather than being generated, so saving a record with
     * an existing id overwrites that row.
     */
    @DatabaseField(generatedId = false, id = true)
    private int materialID;
    @DatabaseField
    private int activityID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String extension;
    @DatabaseField
    private String url;
    @DatabaseField
    private long date;
    private List<Tag> tagList;

    @SuppressWarnings("unused")
    public Material() {

    }

    /**
     * The numeric fields go through parseInt and parseLong, so a non-numeric value throws
     * NumberFormatException and construction fails.
     */
    public Material(JSONObject object) {
        super();
        tagList = new ArrayList<Tag>();
        materialID = Integer.parseInt(getWithEH(object, "materialID"));
        activityID = Integer.parseInt(getWithEH(object, "activityID"));
        eventID = Integer.parseInt(getWithEH(object, "eventID"));
        name = getWithEH(object, "name");
        extension = getWithEH(object, "extension");
        url = getWithEH(object, "url");
        date = Long.parseLong(getWithEH(object, "date"));
        // A missing or malformed tags array is ignored; tags parsed before the failure are kept,
        // and the list is never null for objects built from JSON.
        try {
            JSONArray tags = object.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                Tag tag = new Tag(tags.getJSONObject(i));
                tagList.add(tag);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Inserts, or updates by materialID; SQL errors are only printed, so the caller cannot tell
     * that the save failed.
     */
    public void saveToBD(Activity activity) {
        DatabaseHelper dh = ContentHelper.getDbHelper(activity);
        try {
            Dao<Material, Integer> materialDao = dh.getMaterialDao();
            materialDao.createOrUpdate(this);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    /* Preparers */
    public static void find(int activityID, String tokenID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("inevent.us");

        client.addParamForGet("action", "material.find");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("activityID", String.valueOf(activityID));
        int TYPE_GET_INDEX = 0;
        api.newRequest(client, TYPE_GET_INDEX, api.getDelegateReceiver());
    }


    /**
     * Same action as find, keyed by eventID instead of activityID.
     */
    public static void findForEvent(int eventID, String tokenID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("inevent.us");

        client.addParamForGet("action", "material.find");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("eventID", String.valueOf(eventID));
        int TYPE_GET_INDEX = 0;
        api.newRequest(client, TYPE_GET_INDEX, api.getDelegateReceiver());
    }

    /**
     * The action, token and activityID go in the query string, while name, extension and url go in
     * the POST body (type 1).
     */
    public static void create(int activityID, String name, String extension, String url, String tokenID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("inevent.us");

        client.addParamForGet("action", "material.create");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("activityID", String.valueOf(activityID));
        client.addParamForPost("name", name);
        client.addParamForPost("extension", extension);
        client.addParamForPost("url", url);
        int TYPE_POST_INDEX = 1;
        api.newRequest(client, TYPE_POST_INDEX, api.getDelegateReceiver());
    }

    public static void createForEvent(int eventID, String name, String extension, String url, String tokenID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("inevent.us");

        client.addParamForGet("action", "material.create");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("eventID", String.valueOf(eventID));
        client.addParamForPost("name", name);
        client.addParamForPost("extension", extension);
        client.addParamForPost("url", url);
        int TYPE_POST_INDEX = 1;
        api.newRequest(client, TYPE_POST_INDEX, api.getDelegateReceiver());
    }

    /**
     * Sends the file as a multipart part, with name and four crop values set to 0 in the query;
     * the path is not checked for existence here.
     */
    public static void uploadFile(String name, String path, String tokenID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("inevent.us");

        File file = new File(path);

        client.addParamForGet("action", "file.create");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("name", name);
        client.addParamForGet("x", "0");
        client.addParamForGet("y", "0");
        client.addParamForGet("width", "0");
        client.addParamForGet("height", "0");
        client.addParamForMultipart("file", file);
        int TYPE_POST_INDEX = 1;
        api.newRequest(client, TYPE_POST_INDEX, api.getDelegateReceiver());
    }

    /**
     * Asks the server to remove this object's materialID; the local database row is left alone.
     */
    public void remove(String tokenID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("inevent.us");

        client.addParamForGet("action", "material.remove");

        client.addParamForGet("tokenID", tokenID);

        client.addParamForGet("materialID", String.valueOf(getMaterialID()));

        int TYPE_GET_INDEX = 0;
        api.newRequest(client, TYPE_GET_INDEX, api.getDelegateReceiver());
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public int getActivityID() {
        return activityID;
    }

    public void setActivityID(int activityID) {
        this.activityID = activityID;
    }

    public int getMaterialID() {
        return materialID;
    }

    public void setMaterialID(int materialID) {
        this.materialID = materialID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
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

    public List<Tag> getTagList() {
        return tagList;
    }

    /**
     * Compares with Tag.equals; returns false when tagList is null, as it is for records read from
     * the database.
     */
    public boolean hasTag(Tag tag) {
        if (tagList != null) {
            for (Tag t : tagList)
                if (t.equals(tag))
                    return true;
            return false;
        } else return false;
    }
}
