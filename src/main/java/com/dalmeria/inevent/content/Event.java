/*
 * Holds one event's details as parsed from API JSON, persists them in the local ORMLite table
 * keyed by eventID, and builds the event's API requests. Each request method fills an
 * HttpClientHelper for DefAPI.HOST with an action and its parameters and hands it to DefAPI
 * through send. It uses method 1 when the request carries POST values and 0 otherwise. Results
 * come back through the api's delegate receiver, not as return values. The people and speakers
 * lists are filled only by the populate methods from the local database and stay null until then.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event, stored through ORMLite (table "event") and kept as toString() JSON by ContentHelper
 * as the current event. Flags are "1"/"0" and dates are Unix seconds held as strings.
 */
public class Event extends AbstractModel {

	public static final String TAG = "Event";

	/**
	 * Primary key of the table, so createOrUpdate in saveToBD replaces the row of an event with
	 * the same ID instead of adding a second one.
	 */
	@DatabaseField(id = true)
	private int eventID;
	@DatabaseField
	private String name = "";
	@DatabaseField
	private String nickname = "";
	@DatabaseField
	private String description = "";
	@DatabaseField
	private String cover = "";
	@DatabaseField
	private String fugleman = "";
	@DatabaseField
	private String ticketURL = "";
	@DatabaseField
	private String email = "";
	@DatabaseField
	private String wireless = "";
	@DatabaseField
	private String address = "";
	@DatabaseField
	private String city = "";
	@DatabaseField
	private String state = "";
	@DatabaseField
	private String latitude = "";
	@DatabaseField
	private String longitude = "";
	/**
	 * Unix seconds as a decimal string; with the default value getDateBeginCal throws
	 * NumberFormatException until a numeric one is set.
	 */
	@DatabaseField
	private String dateBegin = "";
	@DatabaseField
	private String dateEnd = "";
	/**
	 * The requester's enrollment; "1" allows editing.
	 */
	@DatabaseField
	private String approved = "";
	/**
	 * Stored as a boolean but read from and written to JSON as "1"/"0".
	 */
	@DatabaseField
	private boolean automaticEnrollment;
	@DatabaseField
	private boolean sponsor;

	/**
	 * Neither list is a database column or part of toString(), so both are lost on the JSON round
	 * trip; each stays null until populatePeople or populateSpeakers runs.
	 */
	private List<Person> people = null;
	private List<Speaker> speakers = null;

	public Event() {}

	/**
	 * eventID must be numeric, or NumberFormatException is thrown.
	 */
	public Event(JSONObject json) {
		// The ID is the only value converted here; the dates and coordinates stay strings and are
		// parsed only when getDateBeginCal or getDateEndCal is called.
		eventID = Integer.parseInt(getWithEH(json, "eventID"));
		name = getWithEH(json, "name");
		nickname = getWithEH(json, "nickname");
		description = getWithEH(json, "description");
		cover = getWithEH(json, "cover");
		fugleman = getWithEH(json, "fugleman");
		ticketURL = getWithEH(json, "ticketURL");
		email = getWithEH(json, "email");
		wireless = getWithEH(json, "wireless");
		address = getWithEH(json, "address");
		city = getWithEH(json, "city");
		state = getWithEH(json, "state");
		latitude = getWithEH(json, "latitude");
		longitude = getWithEH(json, "longitude");
		dateBegin = getWithEH(json, "dateBegin");
		dateEnd = getWithEH(json, "dateEnd");
		approved = getWithEH(json, "approved");
		// Only the exact string "1" counts as true; "0", "true" or any other text gives false.
		automaticEnrollment = getWithEH(json, "automaticEnrollment").equals("1");
		sponsor = getWithEH(json, "sponsor").equals("1");
	}

	/**
	 * Used by the Retrofit converter; reads the same keys as the org.json constructor.
	 */
	public Event(JsonObject json) {
		// The Gson object is converted to org.json first, so both sources go through one parsing
		// path.
		this(Person.toJSONObject(json));
	}

	/**
	 * JSON that Event(JSONObject) reads back.
	 */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("eventID", eventID);
			json.put("name", name);
			json.put("nickname", nickname);
			json.put("description", description);
			json.put("cover", cover);
			json.put("fugleman", fugleman);
			json.put("ticketURL", ticketURL);
			json.put("email", email);
			json.put("wireless", wireless);
			json.put("address", address);
			json.put("city", city);
			json.put("state", state);
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			json.put("dateBegin", dateBegin);
			json.put("dateEnd", dateEnd);
			json.put("approved", approved);
			// Booleans go back out as "1"/"0" so that the constructor's equals("1") check restores
			// them.
			json.put("automaticEnrollment", automaticEnrollment ? "1" : "0");
			json.put("sponsor", sponsor ? "1" : "0");
		} catch (JSONException e) {
			// A failed put is only logged; the JSON built so far is still returned, so it can lack
			// the later keys.
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * EventBus calls this on a background thread while this instance is registered; it saves every
	 * event in the response body, and skips the whole list when the context or body is null.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventListSave(EventService.EventListSaveEvent ev) {
		Log.d(TAG, "onEventListSave triggered");
		if (ev.context != null && ev.response.body() != null)
			for (Event event : ev.response.body())
				event.saveToBD(ev.context);
	}

	/**
	 * Single point where every request of this class is handed to DefAPI, always with the api's
	 * own delegate receiver for the response.
	 */
	private static void send(HttpClientHelper h, int method, DefAPI api) {
		api.newRequest(h, method, api.getDelegateReceiver());
	}

	/**
	 * Takes the eventID as a string, unlike the other requests, so refresh converts its int before
	 * calling.
	 */
	public static void get(String tokenID, String eventID, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "event.get");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForGet("eventID", eventID);
		send(h, 0, api);
	}

	/**
	 * The event's questionnaire for the given eventID.
	 */
	public static void getFeedback(int eventID, String tokenID, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "feedback.find");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForGet("eventID", String.valueOf(eventID));
		send(h, 0, api);
	}

	/**
	 * Same action as getFeedback, but filtered by feedbackID instead of eventID, for one
	 * questionnaire.
	 */
	public static void getSingleFeedback(int feedbackID, String tokenID, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "feedback.find");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForGet("feedbackID", String.valueOf(feedbackID));
		send(h, 0, api);
	}

	/**
	 * answers is a JSON array of {"feedbackID", "value"}.
	 */
	public static void feedback(String tokenID, String answers, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "feedback.respond");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForPost("answers", answers);
		// Method 1 because the answers travel as a POST value; no eventID is sent, so each answer
		// is tied to its questionnaire only by its feedbackID.
		send(h, 1, api);
	}

	public void getFeedback(String tokenID, DefAPI api) {
		getFeedback(eventID, tokenID, api);
	}

	/**
	 * Adds selection "prequalify" to the same feedback.find query that getFeedback sends.
	 */
	public void getPreQualifyFeedback(String tokenID, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "feedback.find");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForGet("eventID", String.valueOf(eventID));
		h.addParamForGet("selection", "prequalify");
		send(h, 0, api);
	}

	public void refresh(String tokenID, DefAPI api) {
		get(tokenID, String.valueOf(eventID), api);
	}

	/**
	 * Sends event.get without a tokenID, unlike refresh(tokenID, api).
	 */
	public void refresh(DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "event.get");
		h.addParamForGet("eventID", String.valueOf(eventID));
		send(h, 0, api);
	}

	/**
	 * Sends one event.edit per field, with the field's current value.
	 */
	public void edit(String tokenID, String[] fields, DefAPI api) throws NoSuchFieldException, IllegalAccessException,
			IllegalArgumentException {
		// One request per field, each sent as soon as it is built; if getValueOfField throws for a
		// later field, the requests for earlier fields have already gone. Example: fields {"name",
		// "city"} sends two event.edit calls, key=name then key=city, each carrying that field's
		// current value as the POST "value".
		for (String field : fields) {
			HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
			h.addParamForGet("action", "event.edit");
			h.addParamForGet("tokenID", tokenID);
			h.addParamForGet("eventID", String.valueOf(eventID));
			h.addParamForGet("key", field);
			h.addParamForPost("value", (String) getValueOfField(field));
			send(h, 1, api);
		}
	}

	public void getPeople(String tokenID, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "event.person.find");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForGet("eventID", String.valueOf(eventID));
		// selection "approved" limits the query to approved people; the result arrives through the
		// delegate receiver, not in the people field.
		h.addParamForGet("selection", "approved");
		send(h, 0, api);
	}

	public void getActivitiesForPerson(String tokenID, int personID, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "activity.find");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForGet("eventID", String.valueOf(eventID));
		h.addParamForGet("personID", String.valueOf(personID));
		// Activities of the given person in this event, with selection "enrolled".
		h.addParamForGet("selection", "enrolled");
		send(h, 0, api);
	}

	public void getTags(String tokenID, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "event.tag.find");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForGet("eventID", String.valueOf(eventID));
		send(h, 0, api);
	}

	public void news(String selection, String tokenID, int offset, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "news.find");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForGet("eventID", String.valueOf(eventID));
		h.addParamForGet("selection", selection);
		// offset pages through the news; selection picks which news list and is passed on as
		// given.
		h.addParamForGet("offset", String.valueOf(offset));
		send(h, 0, api);
	}

	/**
	 * Sent without a tokenID, so only the eventID identifies the request.
	 */
	public void getAds(DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "ad.find");
		h.addParamForGet("eventID", String.valueOf(eventID));
		send(h, 0, api);
	}

	public void saveToBD(Context context) {
		try {
			// createOrUpdate inserts or replaces the row keyed by eventID; an SQLException is only
			// printed, so callers get no sign that the save failed.
			ContentHelper.getDbHelper(context).getEventDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the people linked to this event by PersonEvent rows, by name, with their tags.
	 */
	public void populatePeople(DatabaseHelper helper) throws SQLException {
		// Inner join: PersonEvent rows with this event_id select the people, sorted by name
		// ascending, so a person with no such row is left out.
		QueryBuilder<PersonEvent, Integer> personEventQb = helper.getPersonEventDao().queryBuilder();
		personEventQb.where().eq("event_id", eventID);
		QueryBuilder<Person, Integer> personQb = helper.getPersonDao().queryBuilder();
		personQb.orderBy("name", true);
		personQb.join(personEventQb);
		people = personQb.query();
		// Tags are loaded after the join, with a separate query for each person.
		for (Person person : people)
			person.loadTags(helper);
	}

	/**
	 * Null until populatePeople has run.
	 */
	public List<Person> getPeople() {
		return people;
	}

	/**
	 * Loads the speakers linked to this event by SpeakerEvent rows.
	 */
	public void populateSpeakers(DatabaseHelper helper) throws SQLException {
		QueryBuilder<SpeakerEvent, Integer> speakerEventQb = helper.getSpeakerEventDao().queryBuilder();
		speakerEventQb.where().eq("event_id", eventID);
		QueryBuilder<Speaker, Integer> speakerQb = helper.getSpeakerDao().queryBuilder();
		// Same join as populatePeople, but no order is set, so speakers come in whatever order the
		// database returns, and no tags are loaded.
		speakerQb.join(speakerEventQb);
		speakers = speakerQb.query();
	}

	public List<Speaker> getSpeakers() {
		return speakers;
	}

	public int getEventID() {
		return eventID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickname() {
		return nickname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCover() {
		return cover;
	}

	public String getFugleman() {
		return fugleman;
	}

	public void setFugleman(String fugleman) {
		this.fugleman = fugleman;
	}

	public String getTicketURL() {
		return ticketURL;
	}

	public void setTicketURL(String ticketURL) {
		this.ticketURL = ticketURL;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWireless() {
		return wireless;
	}

	public void setWireless(String wireless) {
		this.wireless = wireless;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getDateBegin() {
		return dateBegin;
	}

	public void setDateBegin(String dateBegin) {
		this.dateBegin = dateBegin;
	}

	public String getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd(String dateEnd) {
		this.dateEnd = dateEnd;
	}

	/**
	 * dateBegin holds seconds, so it is multiplied by 1000 for the calendar.
	 */
	public Calendar getDateBeginCal() {
		Calendar date = new GregorianCalendar();
		// Example: dateBegin "90" becomes 90000 ms after the epoch; a non-numeric or empty string
		// throws NumberFormatException. The calendar uses the default time zone.
		date.setTime(new Timestamp(Long.parseLong(dateBegin) * 1000));
		return date;
	}

	/**
	 * Same conversion and same NumberFormatException rule as getDateBeginCal, applied to dateEnd.
	 */
	public Calendar getDateEndCal() {
		Calendar date = new GregorianCalendar();
		date.setTime(new Timestamp(Long.parseLong(dateEnd) * 1000));
		return date;
	}

	public String getApproved() {
		return approved;
	}

	/**
	 * True only when the JSON flag read as "1".
	 */
	public boolean isAutomaticEnrollment() {
		return automaticEnrollment;
	}

	/**
	 * True when the requester is a sponsor of this event.
	 */
	public boolean isSponsor() {
		return sponsor;
	}

	/**
	 * An ad shown in the flow; Ad holds all its members.
	 */
	public static class Advertisement extends Ad {}
}
