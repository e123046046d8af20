/*
 * Maps a feed post from the server's JSON into an ORMLite row keyed by feedID, keeps the local
 * feed table in step with the server's pages, and sends actions on a post. onFeedListSave is an
 * EventBus subscriber that receives a parsed page from FeedService on a background thread. It
 * writes that page through the Feed DAO and, on a first page, prunes rows the server no longer
 * returns. delete, toggleLike and share each build a GET request from the action name, the
 * caller's tokenID and this post's feedID, and hand it to the given DefAPI, whose delegate gets
 * the reply. None of them changes the stored row; removeFromBD is the separate local delete.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.FeedService;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A post of the event or company feed (types feed, material, photo, tw and fb), cached in the
 * "feed" table.
 */
public class Feed extends AbstractModel {

    public static final String TAG = "Feed";

    /**
     * The server's id is the primary key, so createOrUpdate in onFeedListSave overwrites a cached
     * post instead of adding a second copy.
     */
    @DatabaseField(id = true)
    private int feedID;
    /**
     * Zero marks a post outside any event; the pruning in onFeedListSave then matches on companyID
     * instead.
     */
    @DatabaseField
    private int eventID;
    @DatabaseField
    private int companyID;
    @DatabaseField
    private int personID;
    @DatabaseField
    private String personName;
    @DatabaseField
    private String personImage;
    @DatabaseField
    private String personHeadline;
    @DatabaseField
    private String type;
    @DatabaseField
    private String title;
    @DatabaseField
    private String text;
    @DatabaseField
    private String picture;
    @DatabaseField
    private String video;
    @DatabaseField
    private String externalUrl;
    @DatabaseField
    private String externalTitle;
    @DatabaseField
    private String externalPicture;
    @DatabaseField
    private String actionTitle;
    @DatabaseField
    private String actionUrl;
    @DatabaseField
    private String name;
    @DatabaseField
    private String extension;
    @DatabaseField
    private int materialID;
    @DatabaseField
    private String url;
    @DatabaseField
    private String username;
    @DatabaseField
    private String message;
    @DatabaseField
    private String photo;
    /**
     * Changed locally by toggleLike, by one per flip, and not written back to the table there.
     */
    @DatabaseField
    private int likes;
    @DatabaseField
    private int shares;
    @DatabaseField
    private boolean liked;
    @DatabaseField
    private boolean approved;
    /**
     * Unix seconds; a number column so the table can be ordered by it.
     */
    @DatabaseField
    private long date;

    public Feed() {}

    /**
     * feedID and date must be numeric. The other numbers depend on the post type (materialID only
     * for materials, eventID or companyID by where it was posted), so a missing one reads as 0.
     */
    public Feed(JsonObject json) {
        // Unlike the other numbers, this is parsed directly, so a missing or non-numeric feedID
        // throws NumberFormatException and no Feed is built.
        this.feedID = Integer.parseInt(getWithEH(json, "feedID"));
        this.eventID = intOf(getWithEH(json, "eventID"));
        this.companyID = intOf(getWithEH(json, "companyID"));
        this.personID = intOf(getWithEH(json, "personID"));
        this.personName = getWithEH(json, "personName");
        this.personImage = getWithEH(json, "personImage");
        this.personHeadline = getWithEH(json, "personHeadline");
        this.type = getWithEH(json, "type");
        this.title = getWithEH(json, "title");
        this.text = getWithEH(json, "text");
        this.picture = getWithEH(json, "picture");
        this.video = getWithEH(json, "video");
        this.externalUrl = getWithEH(json, "externalUrl");
        this.externalTitle = getWithEH(json, "externalTitle");
        this.externalPicture = getWithEH(json, "externalPicture");
        this.actionTitle = getWithEH(json, "actionTitle");
        this.actionUrl = getWithEH(json, "actionUrl");
        this.name = getWithEH(json, "name");
        this.extension = getWithEH(json, "extension");
        this.materialID = intOf(getWithEH(json, "materialID"));
        this.url = getWithEH(json, "url");
        this.username = getWithEH(json, "username");
        this.message = getWithEH(json, "message");
        this.photo = getWithEH(json, "photo");
        this.likes = intOf(getWithEH(json, "likes"));
        this.shares = intOf(getWithEH(json, "shares"));
        // Only the exact string "1" is true; "0", an empty value or anything else reads as false.
        this.liked = getWithEH(json, "liked").equals("1");
        this.approved = getWithEH(json, "approved").equals("1");
        // Parsed directly like feedID, so a non-numeric date throws as well.
        this.date = Long.parseLong(getWithEH(json, "date"));
    }

    /**
     * "" gives 0, "15" gives 15, and a non-numeric value such as "x" still throws
     * NumberFormatException.
     */
    private static int intOf(String value) {
        return value.equals("") ? 0 : Integer.parseInt(value);
    }

    /**
     * Runs on a background thread. A first page (append false) replaces the cache of its own feed:
     * stored posts of the same event (or, for a company's feed, of the same company outside any
     * event) that the server did not return are deleted, as Lecture does for its list. Later pages
     * only add.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFeedListSave(FeedService.FeedListSaveEvent ev) {
        Log.d(TAG, "onFeedListSave triggered!");
        // A missing context or an empty body ends the save with nothing written.
        if (ev.context == null || ev.response.body() == null) return;

        List<Feed> feeds = ev.response.body();
        try {
            Dao<Feed, Integer> feedDao = ContentHelper.getDbHelper(ev.context).getFeedDao();

            // The first post's eventID and companyID decide which feed the page belongs to.
            // Example: a first page for event 12 returns posts 7 and 9; stored post 5 of event 12
            // is deleted and stored post 8 of event 3 is kept. For a company page with eventID 0
            // and companyID 4, only stored posts with eventID 0 and companyID 4 that are missing
            // from the page are deleted.
            if (!ev.append) {
                Feed first = feeds.get(0);
                List<Integer> serverIds = new ArrayList<>();
                for (Feed feed : feeds)
                    serverIds.add(feed.getFeedID());
                for (Feed stored : feedDao.queryForAll())
                    if (!serverIds.contains(stored.getFeedID()) && stored.eventID == first.eventID
                            && (first.eventID != 0 || stored.companyID == first.companyID))
                        feedDao.delete(stored);
            }

            // Runs after pruning, so each returned post is inserted or overwritten by feedID, and
            // a cached post takes the server's counts and liked flag.
            for (Feed feed : feeds)
                feedDao.createOrUpdate(feed);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a link preview; FeedService (sticky subscriber) sends it and posts the result.
     */
    public static void loadPreview(String tokenID, String url) {
        // postSticky keeps the event in EventBus after posting, so a FeedService registered later
        // still receives it; a later preview request replaces it.
        EventBus.getDefault().postSticky(new FeedService.FeedPreviewEvent(tokenID, url));
    }

    public void delete(String tokenID, DefAPI api) {
        HttpClientHelper helper = new HttpClientHelper("events-api.example");
        helper.addParamForGet("action", "feed.remove");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("feedID", String.valueOf(feedID));
        // Method 0 with query parameters only; the cached row stays until removeFromBD is called.
        api.newRequest(helper, 0, api.getDelegateReceiver());
    }

    public void removeFromBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getFeedDao().delete(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips liked (and the like count) locally at once, then tells the server.
     */
    public void toggleLike(String tokenID, DefAPI api) {
        // The flag flips before the request is built, so the new state picks the action. Example:
        // with liked false and likes 4, the call sets liked true and likes 5 and sends feed.like;
        // the next call restores both and sends feed.unlike. Neither change is saved to the table
        // here.
        liked = !liked;
        likes += liked ? 1 : -1;

        HttpClientHelper helper = new HttpClientHelper("events-api.example");
        helper.addParamForGet("action", liked ? "feed.like" : "feed.unlike");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("feedID", String.valueOf(feedID));
        api.newRequest(helper, 0, api.getDelegateReceiver());
    }

    /**
     * Leaves the local shares count unchanged; only the server is told.
     */
    public void share(String tokenID, DefAPI api) {
        HttpClientHelper helper = new HttpClientHelper("events-api.example");
        helper.addParamForGet("action", "feed.share");
        helper.addParamForGet("tokenID", tokenID);
        helper.addParamForGet("feedID", String.valueOf(feedID));
        api.newRequest(helper, 0, api.getDelegateReceiver());
    }

    public int getFeedID() {
        return feedID;
    }

    public int getEventID() {
        return eventID;
    }

    public int getPersonID() {
        return personID;
    }

    public String getPersonName() {
        return personName;
    }

    public String getPersonImage() {
        return personImage;
    }

    public String getPersonHeadline() {
        return personHeadline;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getPicture() {
        return picture;
    }

    public String getVideo() {
        return video;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public String getExternalTitle() {
        return externalTitle;
    }

    public String getExternalPicture() {
        return externalPicture;
    }

    public String getActionTitle() {
        return actionTitle;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

    public int getMaterialID() {
        return materialID;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getMessage() {
        return message;
    }

    public String getPhoto() {
        return photo;
    }

    public int getLikes() {
        return likes;
    }

    public int getShares() {
        return shares;
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean isApproved() {
        return approved;
    }

    /**
     * The date in Unix seconds, as text.
     */
    public String getDate() {
        return String.valueOf(date);
    }
}
