/*
 * Represents an event meeting that is built from a server JSON reply, stored with ORMLite, and
 * used to issue meeting API requests. Both constructors copy the reply's fields, keep the guest
 * list as JSON text and try to attach the matching local Person row. saveToBD then writes the row
 * with createOrUpdate. The request methods each build an HttpClientHelper with an action name and
 * tokenID and hand it to DefAPI, whose delegate receiver gets the reply. Guest data is parsed from
 * the guests column when first needed and cached, and the status and check-in lookups for a person
 * are cached in their own fields.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Meeting extends SortableModel {

    /**
     * Reply key for the meeting id; it matches the meetingID parameter that the request methods
     * send.
     */
    public static final String ID_FIELD_NAME = "meetingID";

    /**
     * Parsed form of the guests column. It is null until getGuests or addGuest parses it, and it
     * is not persisted.
     */
    private JSONArray guestsJSONArray = null;
    /**
     * Cached guest status from getStatus; -100 marks it as not yet computed.
     */
    private int statusC = -100;
    /**
     * Cached check-in value from getCheckIn; -100 marks it as not yet computed.
     */
    private int checkInC = -100;

    /**
     * The primary key comes from the server id rather than being generated, so createOrUpdate
     * replaces an existing row with the same id.
     */
    @DatabaseField(id = true, generatedId = false)
    private int meetingID;

    @DatabaseField
    private int eventID;

    @DatabaseField
    private int personID;

    @DatabaseField
    private String personName;

    /**
     * Begin time in seconds since the epoch: create sends milliseconds divided by 1000, and
     * getDateBeginCal multiplies by 1000.
     */
    @DatabaseField
    private long dateBegin;

    @DatabaseField
    private long dateEnd;

    @DatabaseField
    private String spot;

    @DatabaseField
    private int capacity;

    @DatabaseField
    private boolean maySubscribe;

    /**
     * Guest list stored as JSON array text. It is "[]" when the org.json reply has no guests
     * array.
     */
    @DatabaseField
    private String guests;

    /**
     * Foreign link to the Person row, refreshed when the meeting is read. It can be null when no
     * local person matches.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Person person;

    public Meeting() {
    }

    /**
     * Parses an org.json reply. Numeric fields go through Integer.parseInt or Long.parseLong, so a
     * non-numeric value throws NumberFormatException.
     */
    public Meeting(JSONObject state, Context context) {

        this.meetingID = Integer.parseInt(getWithEH(state, ID_FIELD_NAME));
        this.eventID = Integer.parseInt(getWithEH(state, "eventID"));
        this.personID = Integer.parseInt(getWithEH(state, "personID"));
        this.personName = getWithEH(state, "personName");
        this.dateBegin = Long.parseLong(getWithEH(state, "dateBegin"));
        this.dateEnd = Long.parseLong(getWithEH(state, "dateEnd"));
        this.spot = getWithEH(state, "spot");
        this.capacity = Integer.parseInt(getWithEH(state, "capacity"));
        // The server sends a 0/1 flag: "1" gives true and any other integer gives false.
        this.maySubscribe = Integer.parseInt(getWithEH(state, "maySubscribe")) == 1;

        // A missing or non-array guests key is caught and replaced by an empty list.
        try {
            this.guests = state.getJSONArray("guests").toString();
        } catch (JSONException e) {
            this.guests = "[]";
        }

        int personID = Integer.parseInt(getWithEH(state, "personID"));

        // ORMLite's queryForId returns null when no Person with this id is stored, and an
        // SQLException is ignored. Both cases leave person null, and getPerson then builds a
        // Person from personID and personName.
        try {
            DatabaseHelper dh = ContentHelper.getDbHelper(context);
            Dao<Person, Integer> peopleDao = dh.getPersonDao();
            this.person = peopleDao.queryForId(personID);
        } catch (SQLException e) {
        }

    }

    /**
     * Same mapping for a Gson JsonObject. Unlike the org.json constructor, guests has no fallback,
     * so a missing key ends in a NullPointerException.
     */
    public Meeting(JsonObject state, Context context) {

        this.meetingID = Integer.parseInt(getWithEH(state, ID_FIELD_NAME));
        this.eventID = Integer.parseInt(getWithEH(state, "eventID"));
        this.personID = Integer.parseInt(getWithEH(state, "personID"));
        this.personName = getWithEH(state, "personName");
        this.dateBegin = Long.parseLong(getWithEH(state, "dateBegin"));
        this.dateEnd = Long.parseLong(getWithEH(state, "dateEnd"));
        this.spot = getWithEH(state, "spot");
        this.capacity = Integer.parseInt(getWithEH(state, "capacity"));
        this.maySubscribe = Integer.parseInt(getWithEH(state, "maySubscribe")) == 1;

        this.guests = state.get("guests").getAsJsonArray().toString();

        int personID = Integer.parseInt(getWithEH(state, "personID"));

        try {
            DatabaseHelper dh = ContentHelper.getDbHelper(context);
            Dao<Person, Integer> peopleDao = dh.getPersonDao();
            this.person = peopleDao.queryForId(personID);
        } catch (SQLException e) {
        }

    }

    /**
     * Inserts or updates the row keyed by meetingID. An SQLException is printed and not rethrown.
     */
    public void saveToBD(Activity cxt) {

        DatabaseHelper dh = ContentHelper.getDbHelper(cxt);

        try {

            Dao<Meeting, Integer> meetingDao = dh.getMeetingDao();
            meetingDao.createOrUpdate(this);

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests one meeting by id. Requests that send only query parameters pass 0 to newRequest,
     * while those that add POST parameters pass 1.
     */
    public static void get(String tokenID, int meetingID, DefAPI defapi) {

        HttpClientHelper h = new HttpClientHelper("api-host.example");

        h.addParamForGet("action", "meeting.get");
        h.addParamForGet("tokenID", tokenID);
        h.addParamForGet("meetingID", String.valueOf(meetingID));

        defapi.newRequest(h, 0, defapi.getDelegateReceiver());

    }

    /**
     * Finds the event's meetings for the given person. The overload without a person leaves
     * personID out of the query.
     */
    public static void find(String tokenID, Event event, Person person, DefAPI defapi) {

        HttpClientHelper h = new HttpClientHelper("api-host.example");

        h.addParamForGet("action", "meeting.find");
        h.addParamForGet("tokenID", tokenID);
        h.addParamForGet("eventID", String.valueOf(event.getEventID()));
        h.addParamForGet("personID", String.valueOf(person.getPersonID()));

        defapi.newRequest(h, 0, defapi.getDelegateReceiver());

    }

    public static void find(String tokenID, Event event, DefAPI defapi) {

        HttpClientHelper h = new HttpClientHelper("api-host.example");

        h.addParamForGet("action", "meeting.find");
        h.addParamForGet("tokenID", tokenID);
        h.addParamForGet("eventID", String.valueOf(event.getEventID()));

        defapi.newRequest(h, 0, defapi.getDelegateReceiver());

    }

    /**
     * Creates a meeting: ids go in the query string and the time slot, spot and capacity go in the
     * POST body. Calendar times become whole seconds, so 1700000000999 ms is sent as "1700000000"
     * because integer division drops the fraction.
     */
    public static void create(String tokenID, Event event, Calendar calBegin, Calendar calEnd, String spot, int capacity, DefAPI defapi) {

        HttpClientHelper h = new HttpClientHelper("api-host.example");

        h.addParamForGet("action", "meeting.create");
        h.addParamForGet("tokenID", tokenID);
        h.addParamForGet("eventID", String.valueOf(event.getEventID()));

        h.addParamForPost("dateBegin", String.valueOf(calBegin.getTimeInMillis() / 1000));
        h.addParamForPost("dateEnd", String.valueOf(calEnd.getTimeInMillis() / 1000));
        h.addParamForPost("spot", spot);
        h.addParamForPost("capacity", String.valueOf(capacity));

        defapi.newRequest(h, 1, defapi.getDelegateReceiver());

    }

    /**
     * Same request as the other create, plus personID in the query string.
     */
    public static void create(String tokenID, Event event, Calendar calBegin, Calendar calEnd, String spot, int capacity, Person person, DefAPI defapi) {

        HttpClientHelper h = new HttpClientHelper("api-host.example");

        h.addParamForGet("action", "meeting.create");
        h.addParamForGet("tokenID", tokenID);
        h.addParamForGet("eventID", String.valueOf(event.getEventID()));
        h.addParamForGet("personID", String.valueOf(person.getPersonID()));

        h.addParamForPost("dateBegin", String.valueOf(calBegin.getTimeInMillis() / 1000));
        h.addParamForPost("dateEnd", String.valueOf(calEnd.getTimeInMillis() / 1000));
        h.addParamForPost("spot", spot);
        h.addParamForPost("capacity", String.valueOf(capacity));

        defapi.newRequest(h, 1, defapi.getDelegateReceiver());

    }

    /**
     * Sends meeting.person.bind for this meeting with the token only; the overload below also
     * sends personID.
     */
    public void bind(String tokenID, DefAPI defapi) {

        HttpClientHelper h = new HttpClientHelper("api-host.example");

        h.addParamForGet("action", "meeting.person.bind");
        h.addParamForGet("tokenID", tokenID);
        h.addParamForGet("meetingID", String.valueOf(getMeetingID()));

        defapi.newRequest(h, 0, defapi.getDelegateReceiver());

    }

    public void bind(String tokenID, int personID, DefAPI defapi) {

        HttpClientHelper h = new HttpClientHelper("api-host.example");

        h.addParamForGet("action", "meeting.person.bind");
        h.addParamForGet("tokenID", tokenID);
        h.addParamForGet("personID", String.valueOf(personID));
        h.addParamForGet("meetingID", String.valueOf(getMeetingID()));

        defapi.newRequest(h, 0, defapi.getDelegateReceiver());

    }

    /**
     * Like the other instance requests, this one is identified only by getMeetingID, so the id
     * must be set first.
     */
    public void remove(String tokenID, DefAPI defapi) {

        HttpClientHelper h = new HttpClientHelper("api-host.example");

        h.addParamForGet("action", "meeting.remove");
        h.addParamForGet("tokenID", tokenID);
        h.addParamForGet("meetingID", String.valueOf(getMeetingID()));

        defapi.newRequest(h, 0, defapi.getDelegateReceiver());

    }

    public void dismiss(String tokenID, DefAPI defapi) {

        HttpClientHelper h = new HttpClientHelper("api-host.example");

        h.addParamForGet("action", "meeting.person.dismiss");
        h.addParamForGet("tokenID", tokenID);
        h.addParamForGet("meetingID", String.valueOf(getMeetingID()));

        defapi.newRequest(h, 0, defapi.getDelegateReceiver());

    }

    /**
     * The checkIn overloads differ the same way the bind overloads do: only the second sends
     * personID.
     */
    public void checkIn(String tokenID, DefAPI defapi) {

        HttpClientHelper h = new HttpClientHelper("api-host.example");

        h.addParamForGet("action", "meeting.person.checkIn");
        h.addParamForGet("tokenID", tokenID);
        h.addParamForGet("meetingID", String.valueOf(getMeetingID()));

        defapi.newRequest(h, 0, defapi.getDelegateReceiver());

    }

    public void checkIn(String tokenID, int personID, DefAPI defapi) {

        HttpClientHelper h = new HttpClientHelper("api-host.example");

        h.addParamForGet("action", "meeting.person.checkIn");
        h.addParamForGet("tokenID", tokenID);
        h.addParamForGet("personID", String.valueOf(personID));
        h.addParamForGet("meetingID", String.valueOf(getMeetingID()));

        defapi.newRequest(h, 0, defapi.getDelegateReceiver());

    }

    /**
     * Asks for the feedback entries tied to this meeting through the feedback.find action.
     */
    public void getFeedback(String tokenID, DefAPI defapi) {

        HttpClientHelper h = new HttpClientHelper("api-host.example");

        h.addParamForGet("action", "feedback.find");
        h.addParamForGet("tokenID", tokenID);
        h.addParamForGet("meetingID", String.valueOf(getMeetingID()));

        defapi.newRequest(h, 0, defapi.getDelegateReceiver());

    }

    /**
     * Sends one meeting.edit request per field name, each carrying the field name as key and its
     * current value as the POST value, authenticated with the person's token.
     */
    public void edit(Person person, String[] fields, DefAPI defapi) {

        for (String field : fields) {

            HttpClientHelper h = new HttpClientHelper("api-host.example");

            h.addParamForGet("action", "meeting.edit");
            h.addParamForGet("tokenID", person.getTokenID());
            h.addParamForGet("meetingID", String.valueOf(getMeetingID()));
            h.addParamForGet("key", field);

            // String values are sent as they are. A ClassCastException from the cast falls back to
            // String.valueOf, so a capacity of 20 is sent as "20" and a boolean as "true".
            try {
                try {
                    h.addParamForPost("value", (String) getValueOfField(field));
                } catch (ClassCastException e) {
                    h.addParamForPost("value", String.valueOf(getValueOfField(field)));
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            defapi.newRequest(h, 1, defapi.getDelegateReceiver());

        }

    }

    /**
     * Matches the query against the normalized spot, the person's own similarity check and the
     * normalized localized meeting-with label. q itself is not normalized here.
     */
    public boolean isSimilar(String q, Context cxt) {
        return normalize(getSpot()).contains(q) ||
                (getPerson() != null && getPerson().isSimilar(q)) ||
                normalize(cxt.getString(R.string.text_meeting_with)).contains(q);
    }

    public int getMeetingID() {
        return meetingID;
    }

    public void setMeetingID(int meetingID) {
        this.meetingID = meetingID;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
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

    public long getDateBegin() {
        return dateBegin;
    }

    public void setDateBegin(long dateBegin) {
        this.dateBegin = dateBegin;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(long dateEnd) {
        this.dateEnd = dateEnd;
    }

    /**
     * Never returns null. Without a stored Person it creates one from personID and personName and
     * keeps it in the field for later calls.
     */
    public Person getPerson() {
        if (this.person == null) {
            this.person = new Person();
            this.person.setPersonID(this.personID);
            this.person.setName(this.personName);
        }
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public boolean isMaySubscribe() {
        return maySubscribe;
    }

    public void setMaySubscribe(boolean maySubscribe) {
        this.maySubscribe = maySubscribe;
    }

    public String getSpot() {
        return spot;
    }

    public void setSpot(String spot) {
        this.spot = spot;
    }

    /**
     * Supplies the begin time as the date the SortableModel base asks for.
     */
    @Override
    public long getDate() {
        return getDateBegin();
    }

    /**
     * Parses the guests text once. Invalid JSON yields an empty array, which is also cached, so
     * later calls skip the parse.
     */
    public JSONArray getGuests() {
        if(guestsJSONArray != null) return guestsJSONArray; // cached parse of the guests column
        try {
            guestsJSONArray = new JSONArray(guests);
        } catch (JSONException e) { e.printStackTrace();
            guestsJSONArray = new JSONArray();
        }
        return guestsJSONArray;
    }

    public void setGuests(JSONArray guests) {
        this.guests = guests.toString();
    }

    /**
     * Parses guests from the stored text rather than the cache, appends the entry, writes the text
     * back and saves the row, so the new guest is persisted at once. If parsing throws
     * JSONException, the guests text and the database stay unchanged.
     */
    public void addGuest(JSONObject guest, Activity cxt) {
        try {
            guestsJSONArray = new JSONArray(guests);
            guestsJSONArray.put(guest);
            this.guests = guestsJSONArray.toString();
            saveToBD(cxt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the status of the first guest entry whose personID equals the given person's id and
     * caches it in statusC.
     */
    public int getStatus(Person person) {
        if(this.statusC != -100) return this.statusC;
        // A guest entry that fails to parse sets the status to -1 and the loop goes on. If no
        // entry matches, the method returns -1 (not a guest), and a later call repeats the scan.
        JSONArray guests = this.getGuests();
        for(int i=0;i<guests.length();i++) {
            try {
                if(guests.getJSONObject(i).getInt("personID") == person.getPersonID()) {
                    this.statusC = guests.getJSONObject(i).getInt("status");
                    return this.statusC;
                }
            } catch (JSONException e) { e.printStackTrace(); this.statusC = -1; }
        }
        return -1;
    }

    /**
     * Same lookup for the checkIn value, cached in checkInC. An entry that fails to parse sets it
     * to 0, and the loop continues.
     */
    public int getCheckIn(Person person) {
        if(this.checkInC != -100) return this.checkInC;
        JSONArray guests = this.getGuests();
        for(int i=0;i<guests.length();i++) {
            try {
                if(guests.getJSONObject(i).getInt("personID") == person.getPersonID()) {
                    this.checkInC = guests.getJSONObject(i).getInt("checkIn");
                    return this.checkInC;
                }
            } catch (JSONException e) { e.printStackTrace(); this.checkInC = 0 ; }
        }
        return this.checkInC;
    }

    /**
     * Converts the stored seconds back to milliseconds for the Calendar, so 1700000000 becomes
     * 1700000000000.
     */
    public Calendar getDateBeginCal() {
        Calendar c = new GregorianCalendar();
        c.setTime(new Timestamp(getDateBegin() * 1000));
        return c;
    }

    public Calendar getDateEndCal() {
        Calendar c = new GregorianCalendar();
        c.setTime(new Timestamp(getDateEnd() * 1000));
        return c;
    }

}
