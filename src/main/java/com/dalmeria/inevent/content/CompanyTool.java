/*
 * Holds one company's feature switches and settings and stores them through ORMLite as a single
 * row keyed by companyID. An instance is built from an org.json JSONObject, from a Gson
 * JsonObject, or from built-in defaults via the boolean constructor. Both JSON constructors apply
 * those defaults first and then overwrite each field, reading the string "1" as true and any other
 * value as false. refresh sends the settings request, while onCompanyToolSave stores a received
 * body, hands it to GlobalContents and posts a loaded event. getTabText parses the stored tabs
 * JSON text to pick a label for the device language.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.CompanyService;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each public field getter has a matching setter; getAgreement differs, because it needs a Context
 * and can write to the field.
 */
public class CompanyTool extends AbstractModel {

    /**
     * Holds the same text as the name of the id field, so queries can refer to the key column
     * without repeating the literal.
     */
    public static final String ID_FIELD_NAME = "companyID";
    public static final String TAG = "CompanyTool";

    /**
     * Starts as the empty string so getAgreement can tell that no text was set and fall back to
     * the string resource.
     */
    @DatabaseField
    private String agreement = "";

    @DatabaseField
    private boolean oneTimeLogin;

    @DatabaseField
    private boolean blockLogout;

    /**
     * Not a DatabaseField, so it is never persisted. Every constructor except the no-arg one sets
     * it to true, including both JSON constructors through this(true), while rows read back from
     * the database keep false.
     */
    private boolean local = false;

    /**
     * ORMLite builds instances through this constructor when reading rows. It sets no defaults, so
     * every column value comes from the stored row, and local stays false.
     */
    public CompanyTool() {
    }

    /**
     * Primary key, so createOrUpdate in saveToBD replaces any existing row with the same companyID
     * rather than adding a second one.
     */
    @DatabaseField(id = true)
    private int companyID;

    @DatabaseField
    private boolean feedback;

    @DatabaseField
    private boolean presence;

    @DatabaseField
    private boolean material;

    @DatabaseField
    private boolean question;

    @DatabaseField
    private boolean comment;

    @DatabaseField
    private boolean schedule;

    @DatabaseField
    private boolean quiz;

    @DatabaseField
    private boolean speaker;

    @DatabaseField
    private boolean sponsor;

    @DatabaseField
    private boolean networking;

    @DatabaseField
    private boolean multipleEvents;

    @DatabaseField
    private boolean shareOnlyEventDay;

    /**
     * Kept as the raw string received; the defaults set it to "SPEAKER".
     */
    @DatabaseField
    private String presenters;

    @DatabaseField
    private boolean searchBar;

    @DatabaseField
    private boolean facebookLogin;

    @DatabaseField
    private boolean linkedInLogin;

    @DatabaseField
    private boolean twitterLogin;

    @DatabaseField
    private boolean confirmationEmail;

    @DatabaseField
    private boolean offlinePush;

    @DatabaseField
    private boolean meeting;

    @DatabaseField
    private boolean aboutUs;

    @DatabaseField
    private boolean stream;

    @DatabaseField
    private boolean photo;

    @DatabaseField
    private boolean feed;

    @DatabaseField
    private boolean chat;

    @DatabaseField
    private boolean whatsApp;

    @DatabaseField
    private boolean favorite;

    @DatabaseField
    private boolean ad;

    /**
     * A JSON array serialized as text. getTabText parses it again on every call, so it must stay
     * valid JSON, or that method falls back to the caller's text.
     */
    @DatabaseField
    private String tabs;

    @DatabaseField
    private boolean meetingAdminDismiss;

    @DatabaseField
    private boolean quickPreview;

    @DatabaseField
    private boolean ranking;

    @DatabaseField
    private boolean blockEdits;

    @DatabaseField
    private boolean scanner;

    @DatabaseField
    private boolean checkIn;

    @DatabaseField
    private boolean blockEmails;

    @DatabaseField
    private boolean anonymous;

    /**
     * Runs the defaults first, so any field this constructor does not reach keeps its default
     * value. tabs has no default and is assigned only in the second try block.
     */
    public CompanyTool(JSONObject json){
        this(true);
        try {
            // parseInt throws on non-numeric text, for example "abc", which sends control to the
            // catch below before any flag is read.
            this.companyID = Integer.parseInt(getWithEH(json, "companyID"));
            // Only the exact string "1" gives true, so "1" becomes true while "0", "true" or ""
            // become false. A null result from getWithEH would throw here and end the parsing.
            this.feedback = getWithEH(json, "feedback").equals("1");
            this.presence = getWithEH(json, "presence").equals("1");
            this.material = getWithEH(json, "material").equals("1");
            this.question = getWithEH(json, "question").equals("1");
            this.comment = getWithEH(json, "comment").equals("1");
            this.schedule = getWithEH(json, "schedule").equals("1");
            this.quiz = getWithEH(json, "quiz").equals("1");
            this.speaker = getWithEH(json, "speaker").equals("1");
            this.sponsor = getWithEH(json, "sponsor").equals("1");
            this.networking = getWithEH(json, "networking").equals("1");
            this.multipleEvents = getWithEH(json, "multipleEvents").equals("1");
            this.shareOnlyEventDay = getWithEH(json, "shareOnlyEventDay").equals("1");
            this.presenters = getWithEH(json, "presenters");
            this.searchBar = getWithEH(json, "searchBar").equals("1");
            this.facebookLogin = getWithEH(json, "facebookLogin").equals("1");
            this.linkedInLogin = getWithEH(json, "linkedInLogin").equals("1");
            this.twitterLogin = getWithEH(json, "twitterLogin").equals("1");
            this.confirmationEmail = getWithEH(json, "confirmationEmail").equals("1");
            this.offlinePush = getWithEH(json, "offlinePush").equals("1");
            this.meeting = getWithEH(json, "meeting").equals("1");
            this.aboutUs = getWithEH(json, "aboutUs").equals("1");
            this.stream = getWithEH(json, "stream").equals("1");
            this.photo = getWithEH(json, "photo").equals("1");
            this.feed = getWithEH(json, "feed").equals("1");
            this.chat = getWithEH(json, "chat").equals("1");
            this.whatsApp = getWithEH(json, "whatsApp").equals("1");
            this.favorite = getWithEH(json, "favorite").equals("1");
            this.ad = getWithEH(json, "ad").equals("1");
            this.meetingAdminDismiss = getWithEH(json, "meetingAdminDismiss").equals("1");
            this.quickPreview = getWithEH(json, "quickPreview").equals("1");
            this.ranking = getWithEH(json, "ranking").equals("1");
            this.blockEdits = getWithEH(json, "blockEdits").equals("1");
            this.scanner = getWithEH(json, "scanner").equals("1");
            this.checkIn = getWithEH(json, "checkIn").equals("1");
            this.blockEmails = getWithEH(json, "blockEmails").equals("1");
            this.anonymous = getWithEH(json, "anonymous").equals("1");
            // Taken as is. If the server sends an empty string, getAgreement later substitutes the
            // resource text.
            this.agreement = getWithEH(json, "agreement");
            this.oneTimeLogin = getWithEH(json, "oneTimeLogin").equals("1");
            this.blockLogout = getWithEH(json, "blockLogout").equals("1");
        } catch (Exception e) {
            // Returning here keeps the JSON values read so far and the defaults for the rest. tabs
            // is then left null, because the tabs block is skipped.
            return;
        }
        // Read separately so that a missing or non-array tabs value falls back to an empty array
        // without discarding the flags already parsed.
        try {
            this.tabs = json.getJSONArray("tabs").toString();
        } catch (Exception e) {
            this.tabs = "[]";
        }
    }

    /**
     * Same field mapping as the JSONObject constructor, but with no try/catch, so a bad companyID
     * or a missing value throws to the caller instead of returning a half-filled object.
     */
    public CompanyTool(JsonObject json){
        this(true);
        this.companyID = Integer.parseInt(getWithEH(json, "companyID"));
        this.feedback = getWithEH(json, "feedback").equals("1");
        this.presence = getWithEH(json, "presence").equals("1");
        this.material = getWithEH(json, "material").equals("1");
        this.question = getWithEH(json, "question").equals("1");
        this.comment = getWithEH(json, "comment").equals("1");
        this.schedule = getWithEH(json, "schedule").equals("1");
        this.quiz = getWithEH(json, "quiz").equals("1");
        this.speaker = getWithEH(json, "speaker").equals("1");
        this.sponsor = getWithEH(json, "sponsor").equals("1");
        this.networking = getWithEH(json, "networking").equals("1");
        this.multipleEvents = getWithEH(json, "multipleEvents").equals("1");
        this.shareOnlyEventDay = getWithEH(json, "shareOnlyEventDay").equals("1");
        this.presenters = getWithEH(json, "presenters");
        this.searchBar = getWithEH(json, "searchBar").equals("1");
        this.facebookLogin = getWithEH(json, "facebookLogin").equals("1");
        this.linkedInLogin = getWithEH(json, "linkedInLogin").equals("1");
        this.twitterLogin = getWithEH(json, "twitterLogin").equals("1");
        this.confirmationEmail = getWithEH(json, "confirmationEmail").equals("1");
        this.offlinePush = getWithEH(json, "offlinePush").equals("1");
        this.meeting = getWithEH(json, "meeting").equals("1");
        this.aboutUs = getWithEH(json, "aboutUs").equals("1");
        this.stream = getWithEH(json, "stream").equals("1");
        this.photo = getWithEH(json, "photo").equals("1");
        this.feed = getWithEH(json, "feed").equals("1");
        this.chat = getWithEH(json, "chat").equals("1");
        this.whatsApp = getWithEH(json, "whatsApp").equals("1");
        this.favorite = getWithEH(json, "favorite").equals("1");
        this.ad = getWithEH(json, "ad").equals("1");
        this.meetingAdminDismiss = getWithEH(json, "meetingAdminDismiss").equals("1");
        this.quickPreview = getWithEH(json, "quickPreview").equals("1");
        this.ranking = getWithEH(json, "ranking").equals("1");
        this.blockEdits = getWithEH(json, "blockEdits").equals("1");
        this.scanner = getWithEH(json, "scanner").equals("1");
        this.checkIn = getWithEH(json, "checkIn").equals("1");
        this.blockEmails = getWithEH(json, "blockEmails").equals("1");
        this.anonymous = getWithEH(json, "anonymous").equals("1");
        this.agreement = getWithEH(json, "agreement");
        this.oneTimeLogin = getWithEH(json, "oneTimeLogin").equals("1");
        this.blockLogout = getWithEH(json, "blockLogout").equals("1");
        // With Gson, getAsJsonArray gives null for a missing key, so toString would throw here;
        // unlike the other constructor, there is no "[]" fallback.
        this.tabs = json.getAsJsonArray("tabs").toString();
    }

    /**
     * With init true, the company defaults are filled in; with false, fields keep Java defaults
     * (false, and null for presenters and tabs) and agreement keeps "". In both cases the object
     * is marked local.
     */
    public CompanyTool(boolean init){
        if (init) {
            // The same id that refresh sends to the server.
            this.companyID = 536;
            this.feedback = true;
            this.presence = false;
            this.material = false;
            this.question = true;
            this.comment = true;
            this.schedule = true;
            this.quiz = false;
            this.speaker = true;
            this.sponsor = false;
            this.networking = true;
            this.multipleEvents = true;
            this.shareOnlyEventDay = true;
            this.presenters = "SPEAKER";
            this.searchBar = true;
            this.facebookLogin = true;
            this.linkedInLogin = true;
            this.twitterLogin = true;
            this.confirmationEmail = true;
            this.offlinePush = true;
            this.meeting = false;
            this.aboutUs = true;
            this.stream = false;
            this.photo = false;
            this.feed = false;
            this.chat = true;
            this.whatsApp = true;
            this.favorite = true;
            this.ad = true;
            this.quickPreview = false;
            this.meetingAdminDismiss = false;
            this.ranking = false;
            this.blockEdits = false;
            this.scanner = false;
            this.checkIn = false;
            this.blockEmails = false;
            this.anonymous = false;
            this.agreement = "";
            this.oneTimeLogin = false;
            this.blockLogout = false;
        }
        // Runs whether or not init is set, so every object built through this constructor,
        // including the JSON-built ones, reports isLocal() as true.
        this.local = true;
    }

    /**
     * EventBus calls this only while this instance is registered. ASYNC delivers it on a
     * background thread, so the database write below does not run on the posting thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCompanyToolSave(CompanyService.CompanyToolSaveEvent companyToolSaveEvent){
        Log.d(TAG, "onCompanyToolSave triggered");
        // Both values are checked first. Without a context there is no database helper, and
        // without a body there is nothing to store, so either gap skips the save, the global
        // update and the event together.
        if (companyToolSaveEvent.context != null && companyToolSaveEvent.response.body() != null) {
            // The response body is saved, not this object. Saving comes before setting
            // GlobalContents and posting the loaded event, so listeners of that event find both
            // the row and the global copy already updated.
            companyToolSaveEvent.response.body().saveToBD(companyToolSaveEvent.context);
            GlobalContents.setCompanyTool(companyToolSaveEvent.response.body());
            EventBus.getDefault().post(new CompanyService.CompanyToolLoadedEvent());
        }
    }

    /**
     * Static and fire-and-forget: it only builds the GET parameters and hands the request to
     * defAPI, whose delegate receiver gets the reply.
     */
    public static void refresh(DefAPI defAPI){
        HttpClientHelper httpClientHelper = new HttpClientHelper("events.example");
        httpClientHelper.addParamForGet("action", "company.tool.get");
        // The company id is fixed here rather than read from an instance, and matches the default
        // set in the boolean constructor.
        httpClientHelper.addParamForGet("companyID", String.valueOf(536));
        defAPI.newRequest(httpClientHelper, 0, defAPI.getDelegateReceiver());
    }

    /**
     * Writes this object through the shared database helper. Because companyID is the id column,
     * the call inserts a new row or overwrites the existing one.
     */
    public void saveToBD(Context context){

        DatabaseHelper dh = ContentHelper.getDbHelper(context);
        try {
            Dao<CompanyTool, Integer> companyToolDao = dh.getCompanyToolDao();
            companyToolDao.createOrUpdate(this);
        } catch (SQLException e1) {
            // The SQLException is printed and swallowed, so a caller cannot tell that the write
            // failed, and the in-memory object stays as it was.
            e1.printStackTrace();
        }
    }

    public int getCompanyID() {
        return companyID;
    }

    public void setCompanyID(int companyID) {
        this.companyID = companyID;
    }

    public boolean isFeedback() {
        return feedback;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }

    public boolean isPresence() {
        return presence;
    }

    public void setPresence(boolean presence) {
        this.presence = presence;
    }

    public boolean isMaterial() {
        return material;
    }

    public void setMaterial(boolean material) {
        this.material = material;
    }

    public boolean isQuestion() {
        return question;
    }

    public void setQuestion(boolean question) {
        this.question = question;
    }

    public boolean isComment() {
        return comment;
    }

    public void setComment(boolean comment) {
        this.comment = comment;
    }

    public boolean isSchedule() {
        return schedule;
    }

    public void setSchedule(boolean schedule) {
        this.schedule = schedule;
    }

    public boolean isQuiz() {
        return quiz;
    }

    public void setQuiz(boolean quiz) {
        this.quiz = quiz;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    public void setSpeaker(boolean speaker) {
        this.speaker = speaker;
    }

    /**
     * The getter and setter use the plural name, while the field and the JSON key are "sponsor".
     */
    public boolean isSponsors() {
        return sponsor;
    }

    public void setSponsors(boolean sponsor) {
        this.sponsor = sponsor;
    }

    public boolean isNetworking() {
        return networking;
    }

    public void setNetworking(boolean networking) {
        this.networking = networking;
    }

    public boolean isMultipleEvents() {
        return multipleEvents;
    }

    public void setMultipleEvents(boolean multipleEvents) {
        this.multipleEvents = multipleEvents;
    }

    public boolean isShareOnlyEventDay() {
        return shareOnlyEventDay;
    }

    public void setShareOnlyEventDay(boolean shareOnlyEventDay) {
        this.shareOnlyEventDay = shareOnlyEventDay;
    }

    public String getPresenters() {
        return presenters;
    }

    public void setPresenters(String presenters) {
        this.presenters = presenters;
    }

    public boolean isSearchBar() {
        return searchBar;
    }

    public void setSearchBar(boolean searchBar) {
        this.searchBar = searchBar;
    }

    public boolean isFacebookLogin() {
        return facebookLogin;
    }

    public void setFacebookLogin(boolean facebookLogin) {
        this.facebookLogin = facebookLogin;
    }

    public boolean isLinkedInLogin() {
        return linkedInLogin;
    }

    public void setLinkedInLogin(boolean linkedInLogin) {
        this.linkedInLogin = linkedInLogin;
    }

    public boolean isTwitterLogin() {
        return twitterLogin;
    }

    public void setTwitterLogin(boolean twitterLogin) {
        this.twitterLogin = twitterLogin;
    }

    public boolean isConfirmationEmail() {
        return confirmationEmail;
    }

    public void setConfirmationEmail(boolean confirmationEmail) {
        this.confirmationEmail = confirmationEmail;
    }

    public boolean isOfflinePush() {
        return offlinePush;
    }

    public void setOfflinePush(boolean offlinePush) {
        this.offlinePush = offlinePush;
    }

    public boolean isMeeting() {
        return meeting;
    }

    public void setMeeting(boolean meeting) {
        this.meeting = meeting;
    }

    public boolean isAboutUs() {
        return aboutUs;
    }

    public void setAboutUs(boolean aboutUs) {
        this.aboutUs = aboutUs;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isPhoto() {
        return photo;
    }

    public void setPhoto(boolean photo) {
        this.photo = photo;
    }

    public boolean isFeed() {
        return feed;
    }

    public void setFeed(boolean feed) {
        this.feed = feed;
    }

    public boolean isChat() {
        return chat;
    }

    public void setChat(boolean chat) {
        this.chat = chat;
    }

    public boolean isWhatsApp() {
        return whatsApp;
    }

    public void setWhatsApp(boolean whatsApp) {
        this.whatsApp = whatsApp;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    public String getTabs() {
        return tabs;
    }

    public void setTabs(String tabs) {
        this.tabs = tabs;
    }

    public boolean isMeetingAdminDismiss() {
        return meetingAdminDismiss;
    }

    public void setMeetingAdminDismiss(boolean meetingAdminDismiss) {
        this.meetingAdminDismiss = meetingAdminDismiss;
    }

    public boolean isQuickPreview() {
        return quickPreview;
    }

    public void setQuickPreview(boolean quickPreview) {
        this.quickPreview = quickPreview;
    }

    public boolean isRanking() {
        return ranking;
    }

    public void setRanking(boolean ranking) {
        this.ranking = ranking;
    }

    public boolean isBlockEdits() {
        return blockEdits;
    }

    public void setBlockEdits(boolean blockEdits) {
        this.blockEdits = blockEdits;
    }

    public boolean isScanner() {
        return scanner;
    }

    public void setScanner(boolean scanner) {
        this.scanner = scanner;
    }

    public boolean isCheckIn() {
        return checkIn;
    }

    public void setCheckIn(boolean checkIn) {
        this.checkIn = checkIn;
    }

    public boolean isBlockEmails() {
        return blockEmails;
    }

    public void setBlockEmails(boolean blockEmails) {
        this.blockEmails = blockEmails;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    /**
     * Fills in the resource text lazily and stores it in the field, so later calls, and any later
     * saveToBD, use that resource text instead of the empty string.
     */
    public String getAgreement(Context context) {
        if (agreement.equals("")) {
            agreement = context.getString(R.string.agreement);
        }
        return agreement;
    }

    public void setAgreement(String agreement) {
        this.agreement = agreement;
    }

    public boolean isOneTimeLogin() {
        return oneTimeLogin;
    }

    public void setOneTimeLogin(boolean oneTimeLogin) {
        this.oneTimeLogin = oneTimeLogin;
    }

    public boolean isBlockLogout() {
        return blockLogout;
    }

    public void setBlockLogout(boolean blockLogout) {
        this.blockLogout = blockLogout;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    /**
     * Retorna o texto configurado para a aba no idioma do aparelho
     * @param tab nome da aba a buscar em tabs
     * @param text texto padrão, usado quando a aba não existe ou o texto está vazio
     */
    public String getTabText(String tab, String text) {
        // Keeps the caller's text as the fallback, because text itself is overwritten once a
        // matching entry is found.
        String defaultText = text;
        // Only the language code "en" selects textEN. Any other code, for example "pt" or "es",
        // selects textPT.
        String lang = Locale.getDefault().getLanguage();
        try {
            // Parsing a null or malformed tabs value throws into the empty catch below, so the
            // caller's text comes back unchanged.
            JSONArray jArray = new JSONArray(this.tabs);
            for (int i=0; i < jArray.length(); i++)
            {
                // Entries are compared by their "tab" value, and the break makes the first match
                // win even if later entries share the same name.
                if (jArray.getJSONObject(i).getString("tab").equals(tab)) {
                    if (lang.equals("en")) {
                        text = jArray.getJSONObject(i).getString("textEN");
                    } else {
                        text = jArray.getJSONObject(i).getString("textPT");
                    }
                    // An empty label keeps the fallback. If textEN is "", the caller's text is
                    // returned; if it is "Agenda", "Agenda" is returned. A missing textEN or
                    // textPT key throws before this line, so defaultText stays the caller's text.
                    defaultText = text.equals("") ? defaultText : text;
                    break;
                }
            }
        }catch (Exception ex) {
        }

        // Returns the caller's text when no entry matches, when the matching label is empty, or
        // when any JSON read fails.
        return defaultText;
    }
}
