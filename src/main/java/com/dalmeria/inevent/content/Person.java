/*
 * Models a person both as a server JSON record and as an ORMLite row keyed by personID, and wraps
 * the person-related server actions. Person(JSONObject) and toString form a round trip, which lets
 * the signed-in user keep its tokenID as text. saveToBD, bindEvent and bindTag write the row and
 * its PersonEvent and PersonTag links. onPeopleListSave runs those three in that order for each
 * person of a saved page. Each request method fills an HttpClientHelper with an action name and a
 * tokenID and passes it to send. setFavoriteWithSource, setPresent and updatePrivacy change the
 * local flag before sending.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person of the app: the signed-in user (with tokenID, kept as toString() JSON by ContentHelper)
 * or another attendee, stored through ORMLite and linked to events and tags by PersonEvent and
 * PersonTag rows.
 */
public class Person extends AbstractModel {

	public static final String TAG = "Person";

	/**
	 * Its name() is sent as the source query parameter by setFavoriteWithSource.
	 */
	public enum FAVORITE_SOURCE {
		scanner
	}

	/**
	 * The server's personID is the key, so createOrUpdate replaces the stored row.
	 */
	@DatabaseField(id = true)
	private int personID;
	/**
	 * Text fields start as the empty string, so a Person made with the no-argument constructor, as
	 * saveFromMeeting does, holds no null in them.
	 */
	@DatabaseField
	private String name = "";
	@DatabaseField
	private String email = "";
	@DatabaseField
	private String image = "";
	@DatabaseField
	private String telephone = "";
	@DatabaseField
	private String headline = "";
	@DatabaseField
	private String role = "";
	@DatabaseField
	private String company = "";
	@DatabaseField
	private String city = "";
	@DatabaseField
	private String facebookID = "";
	@DatabaseField
	private String linkedInID = "";
	@DatabaseField
	private String qrCode = "";
	@DatabaseField
	private boolean favorite;
	@DatabaseField
	private boolean ally;
	/**
	 * Read from and written to the JSON key "private", sent as "private" by updatePrivacy, and
	 * exposed through isPrivate.
	 */
	@DatabaseField
	private boolean hidden;
	@DatabaseField
	private boolean present;
	/**
	 * Role in the event the person was loaded for; Constants.IS_STAFF marks staff.
	 */
	@DatabaseField
	private int roleID;
	@DatabaseField
	private int meetingQuotaAmount;
	@DatabaseField
	private int meetingQuotaRemaining;

	/**
	 * Only the signed-in user carries a token; it is not a column, so the database never holds it.
	 */
	private String tokenID = "";
	/**
	 * Null until read from JSON ("tags") or from the PersonTag rows.
	 */
	private List<Tag> tags = null;

	public Person() {}

	/**
	 * personID must be numeric, or NumberFormatException is thrown. Flags are "1"/"0".
	 */
	public Person(JSONObject json) {
		// Every other number below uses optInt, which yields 0 for a missing or non-numeric key.
		personID = Integer.parseInt(getWithEH(json, "personID"));
		tokenID = getWithEH(json, "tokenID");
		name = getWithEH(json, "name");
		email = getWithEH(json, "email");
		image = getWithEH(json, "image");
		telephone = getWithEH(json, "telephone");
		headline = getWithEH(json, "headline");
		role = getWithEH(json, "role");
		company = getWithEH(json, "company");
		city = getWithEH(json, "city");
		facebookID = getWithEH(json, "facebookID");
		linkedInID = getWithEH(json, "linkedInID");
		qrCode = getWithEH(json, "qrCode");
		favorite = getWithEH(json, "favorite").equals("1");
		ally = getWithEH(json, "ally").equals("1");
		hidden = getWithEH(json, "private").equals("1");
		present = getWithEH(json, "present").equals("1");
		roleID = json.optInt("roleID");
		meetingQuotaAmount = json.optInt("meetingQuotaAmount");
		meetingQuotaRemaining = json.optInt("meetingQuotaRemaining");

		// optJSONArray gives null when "tags" is absent or not an array, and tags then stays null,
		// which getTags() and hasAnyOfTags treat as not loaded. An empty array gives an empty list
		// instead.
		JSONArray tagArray = json.optJSONArray("tags");
		if (tagArray != null) {
			tags = new ArrayList<Tag>();
			for (int i = 0; i < tagArray.length(); i++)
				tags.add(new Tag(tagArray.optJSONObject(i)));
		}
	}

	/**
	 * Used by the Retrofit converter; reads the same keys as the org.json constructor.
	 */
	public Person(JsonObject json) {
		// Gson's text is reparsed by org.json, so both constructors read the keys in exactly the
		// same way.
		this(toJSONObject(json));
	}

	static JSONObject toJSONObject(JsonObject json) {
		try {
			return new JSONObject(json.toString());
		} catch (JSONException e) {
			// An unparsable string yields an empty JSONObject instead of an exception from this
			// method.
			return new JSONObject();
		}
	}

	/**
	 * JSON that Person(JSONObject) reads back, tokenID and tags included.
	 */
	@Override
	public String toString() {
		// Flags go back out as "1"/"0" strings, with hidden under "private", matching what the
		// constructor compares against. roleID and the quotas go as numbers, which optInt reads
		// back.
		JSONObject json = new JSONObject();
		try {
			json.put("personID", personID);
			json.put("tokenID", tokenID);
			json.put("name", name);
			json.put("email", email);
			json.put("image", image);
			json.put("telephone", telephone);
			json.put("headline", headline);
			json.put("role", role);
			json.put("company", company);
			json.put("city", city);
			json.put("facebookID", facebookID);
			json.put("linkedInID", linkedInID);
			json.put("qrCode", qrCode);
			json.put("favorite", favorite ? "1" : "0");
			json.put("ally", ally ? "1" : "0");
			json.put("private", hidden ? "1" : "0");
			json.put("present", present ? "1" : "0");
			json.put("roleID", roleID);
			json.put("meetingQuotaAmount", meetingQuotaAmount);
			json.put("meetingQuotaRemaining", meetingQuotaRemaining);
			// Tags are written only when loaded, so a person whose tags were never read still has
			// null tags after the round trip, not an empty list.
			if (tags != null) {
				JSONArray tagArray = new JSONArray();
				for (Tag tag : tags) {
					JSONObject tagJson = new JSONObject();
					tagJson.put("tagID", tag.getId());
					tagJson.put("eventID", tag.getEventID());
					tagJson.put("name", tag.getName());
					tagJson.put("color", tag.getColor());
					tagJson.put("type", String.valueOf(tag.getType()));
					tagArray.put(tagJson);
				}
				json.put("tags", tagArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Stores a page of people (with their tags) and links them to the event, off the main thread, one page at a time (the
	 * screen and the preload may save the same page at once).
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public synchronized void onPeopleListSave(PersonService.PeopleListSaveEvent ev) {
		Log.d(TAG, "onPeopleListSave triggered");
		if (ev.context != null && ev.peopleList != null) {
			for (Person person : ev.peopleList) {
				// The person row is saved before its links, and each tag before bindTag, so every
				// PersonTag row refers to stored rows. getTags() returns an empty list for a
				// person without tags, so the inner loop then does nothing.
				person.saveToBD(ev.context);
				for (Tag tag : person.getTags()) {
					tag.saveToBD(ev.context);
					person.bindTag(tag, ev.context);
				}
				// Without an event in the message, people and tags are still stored, but no
				// PersonEvent link is made.
				if (ev.event != null)
					person.bindEvent(ev.event, ev.context);
			}
		}
	}

	/**
	 * Every request in this class goes through here, and the api's own delegate receives the
	 * reply. Method 1 is used for each request with POST or multipart parameters, and 0 for
	 * query-only ones.
	 */
	private static void send(HttpClientHelper h, int method, DefAPI api) {
		api.newRequest(h, method, api.getDelegateReceiver());
	}

	/**
	 * A DefAPI whose replies are ignored; the context lets an offline request be queued.
	 */
	private static DefAPI ignoringAPI(final Context context) {
		return new DefAPI(new Delegate() {
			@Override
			public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {}

			@Override
			public Context getContext() {
				return context;
			}
		});
	}

	/**
	 * Credentials travel as POST parameters, with only the action in the query; signIn and the two
	 * social sign-ins do the same.
	 */
	public static void create(String name, String username, String password, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "person.create");
		h.addParamForPost("name", name);
		h.addParamForPost("username", username);
		h.addParamForPost("password", password);
		send(h, 1, api);
	}

	public static void signIn(String username, String password, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "person.signIn");
		h.addParamForPost("username", username);
		h.addParamForPost("password", password);
		send(h, 1, api);
	}

	public static void signInWithFacebook(String facebookToken, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "person.signInWithFacebook");
		h.addParamForPost("facebookToken", facebookToken);
		send(h, 1, api);
	}

	public static void signInWithLinkedIn(String linkedInToken, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "person.signInWithLinkedIn");
		h.addParamForPost("linkedInToken", linkedInToken);
		send(h, 1, api);
	}

	public static void forgotPassword(String email, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "person.forgotPassword");
		h.addParamForPost("email", email);
		send(h, 1, api);
	}

	/**
	 * The person behind the token.
	 */
	public static void find(String tokenID, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "person.get");
		h.addParamForGet("tokenID", tokenID);
		send(h, 0, api);
	}

	/**
	 * Looks up another person's record within an event, using the caller's token.
	 */
	public static void find(String eventID, String personID, String tokenID, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "event.person.get");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForGet("eventID", eventID);
		h.addParamForGet("personID", personID);
		send(h, 0, api);
	}

	/**
	 * Stores a meeting guest; a stored person only gets its name and image updated.
	 */
	public static void saveFromMeeting(JsonObject guest, Context context) {
		try {
			Dao<Person, Integer> dao = ContentHelper.getDbHelper(context).getPersonDao();
			// A non-numeric personID throws NumberFormatException, which the SQLException catch
			// does not handle.
			int id = Integer.parseInt(getWithEH(guest, "personID"));
			// Reading the stored row first keeps its other columns: a known attendee marked
			// favorite stays favorite, and only name and image change. A fresh Person passed
			// straight to createOrUpdate would overwrite them with defaults.
			Person person = dao.queryForId(id);
			if (person == null) {
				person = new Person();
				person.personID = id;
			}
			// The guest object names these personName and personImage, not the name and image keys
			// that Person(JSONObject) reads.
			person.name = getWithEH(guest, "personName");
			person.image = getWithEH(guest, "personImage");
			dao.createOrUpdate(person);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one person.edit per field, with the field's current value.
	 */
	public void edit(String[] fields, DefAPI api) throws NoSuchFieldException, IllegalAccessException,
			IllegalArgumentException {
		// One request per field, so {"name", "city"} sends two person.edit calls. The cast means a
		// non-String field such as favorite throws ClassCastException before its request goes out,
		// after earlier fields in the array were already sent.
		for (String field : fields) {
			HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
			h.addParamForGet("action", "person.edit");
			h.addParamForGet("tokenID", tokenID);
			h.addParamForGet("key", field);
			h.addParamForPost("value", (String) getValueOfField(field));
			send(h, 1, api);
		}
	}

	public void changePassword(String password, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "person.edit");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForGet("key", "password");
		h.addParamForPost("value", password);
		send(h, 1, api);
	}

	public void bindThisDevice(Context context, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "person.device.bind");
		h.addParamForGet("companyID", String.valueOf(Constants.COMPANY_ID));
		h.addParamForGet("tokenID", tokenID);
		h.addParamForPost("model", "0");
		// The registration id is read from ConfigureGcm at call time; model is always sent as "0".
		h.addParamForPost("deviceKey", ConfigureGcm.getInstance().getRegistrationId(context));
		send(h, 1, api);
	}

	public void dismissThisDevice(Context context, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "person.device.dismiss");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForPost("deviceKey", ConfigureGcm.getInstance().getRegistrationId(context));
		send(h, 1, api);
	}

	/**
	 * Re-fetches and stores this user for the event through PersonService.
	 */
	public void refresh(Event event, Context context) {
		// Returns as soon as the event is posted; the refreshed data arrives through
		// PersonService, not through this object.
		EventBus.getDefault().post(new PersonService.RefreshAuthenticatedPersonEvent(this, event, context));
	}

	public void refresh(String eventID, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "event.person.get");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForGet("eventID", eventID);
		send(h, 0, api);
	}

	public void loadPrivacy(int eventID, DefAPI api) {
		// Sends the same request as refresh(eventID, api); the reply's "private" value is what the
		// constructor maps to isPrivate.
		refresh(String.valueOf(eventID), api);
	}

	public void updatePrivacy(int eventID, boolean isPrivate, DefAPI api) {
		// The local flag changes before the request and is not saved to the table here, whereas
		// setPresent does save.
		hidden = isPrivate;
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "event.person.operate");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForGet("eventID", String.valueOf(eventID));
		h.addParamForGet("key", "private");
		h.addParamForPost("value", isPrivate ? "1" : "0");
		send(h, 1, api);
	}

	public void updatePicture(ByteArrayOutputStream picture, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "file.create");
		h.addParamForGet("tokenID", tokenID);
		// The file name embeds personID, so person 42 uploads a name ending in "42.png".
		h.addParamForGet("name", "nova_foto" + personID + ".png");
		h.addParamForMultipart("file", picture);
		send(h, 1, api);
	}

	public void updateFacebook(String facebookToken, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "person.facebook.link");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForPost("facebookToken", facebookToken);
		send(h, 1, api);
	}

	/**
	 * Sends the LinkedIn ID with person.edit; the caller sets it here once the server accepts it.
	 */
	public void updateLinkedIn(String linkedInID, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "person.edit");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForGet("key", "linkedInID");
		h.addParamForPost("value", linkedInID);
		send(h, 1, api);
	}

	/**
	 * Only the server is told; the local PersonTag rows change through bindTag and dismissTag.
	 */
	public void addTag(String tagID, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "person.tag.bind");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForGet("tagID", tagID);
		send(h, 0, api);
	}

	public void removeTag(String tagID, DefAPI api) {
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "person.tag.dismiss");
		h.addParamForGet("tokenID", tokenID);
		h.addParamForGet("tagID", tagID);
		send(h, 0, api);
	}

	public void setFavorite(boolean favorite, Person user, Event event) {
		setFavoriteWithSource(favorite, user, event, null);
	}

	/**
	 * Sets the local flag (callers save it) and tells the server; the reply is ignored.
	 */
	public void setFavoriteWithSource(boolean favorite, Person user, Event event, FAVORITE_SOURCE source) {
		this.favorite = favorite;
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "event.person.favorite");
		// The acting user's token goes in the query, while this object's personID names the person
		// being marked.
		h.addParamForGet("tokenID", user.getTokenID());
		h.addParamForGet("eventID", String.valueOf(event.getEventID()));
		h.addParamForGet("personID", String.valueOf(personID));
		if (source != null) h.addParamForGet("source", source.name());
		h.addParamForPost("value", favorite ? "1" : "0");
		send(h, 1, ignoringAPI(null));
	}

	/**
	 * Checks this person in (or out) at the event as the given staff user, and stores the flag.
	 */
	public void setPresent(Person user, Event event, boolean present, Context context) {
		// The flag is set and saved before the request, so the local check-in state changes even
		// before the server answers.
		this.present = present;
		saveToBD(context);
		HttpClientHelper h = new HttpClientHelper(DefAPI.HOST);
		h.addParamForGet("action", "event.person.operate");
		h.addParamForGet("tokenID", user.getTokenID());
		h.addParamForGet("eventID", String.valueOf(event.getEventID()));
		h.addParamForGet("personID", String.valueOf(personID));
		h.addParamForGet("key", "present");
		h.addParamForPost("value", present ? "1" : "0");
		send(h, 1, ignoringAPI(context));
	}

	public void saveToBD(Context context) {
		try {
			// tokenID and tags are not columns, so a row read back has tokenID "" and null tags.
			ContentHelper.getDbHelper(context).getPersonDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a PersonEvent link unless one exists.
	 */
	public void bindEvent(Event event, Context context) {
		try {
			Dao<PersonEvent, Integer> dao = ContentHelper.getDbHelper(context).getPersonEventDao();
			// The count over both columns keeps the link unique: binding the same pair twice
			// leaves one row.
			if (dao.queryBuilder().where().eq("person_id", personID).and().eq("event_id", event.getEventID()).countOf() == 0)
				dao.create(new PersonEvent(this, event));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a PersonTag link unless one exists.
	 */
	public void bindTag(Tag tag, Context context) {
		try {
			Dao<PersonTag, Integer> dao = ContentHelper.getDbHelper(context).getPersonTagDao();
			if (dao.queryBuilder().where().eq("person_id", personID).and().eq("tag_id", tag.getId()).countOf() == 0)
				dao.create(new PersonTag(this, tag));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every PersonTag row for this pair, duplicates included, and does nothing when there
	 * is none; the in-memory tags list is left as it is.
	 */
	public void dismissTag(Tag tag, Context context) {
		try {
			Dao<PersonTag, Integer> dao = ContentHelper.getDbHelper(context).getPersonTagDao();
			DeleteBuilder<PersonTag, Integer> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq("person_id", personID).and().eq("tag_id", tag.getId());
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The tags read from JSON or loaded from the database, or an empty list when neither happened.
	 */
	public List<Tag> getTags() {
		// The empty list is new on each call and is not stored, so adding to it does not change
		// this person.
		return tags != null ? tags : new ArrayList<Tag>();
	}

	/**
	 * Loads this person's tags from the PersonTag rows.
	 */
	public List<Tag> getTags(Context context) {
		try {
			loadTags(ContentHelper.getDbHelper(context));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// If the query fails, the previous tags, or an empty list, are returned.
		return getTags();
	}

	void loadTags(DatabaseHelper helper) throws SQLException {
		// Subquery: this person's PersonTag rows supply tag_id values, and the Tag query keeps
		// tags whose id is among them, all in one statement. The result replaces tags, so later
		// getTags() calls reuse it.
		QueryBuilder<PersonTag, Integer> personTagQb = helper.getPersonTagDao().queryBuilder();
		personTagQb.selectColumns("tag_id");
		personTagQb.where().eq("person_id", personID);
		tags = helper.getTagDao().queryBuilder().where().in(Tag.ID_FIELD_NAME, personTagQb).query();
	}

	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}

	public boolean hasAnyOfTags(List<Tag> filter, Context context) {
		// Loads tags from the database only when they are not already set, and loading keeps them,
		// so later calls skip the read. Matching uses filter.contains, so Tag equality decides,
		// and an empty filter gives false.
		for (Tag tag : (tags != null ? tags : getTags(context)))
			if (filter.contains(tag)) return true;
		return false;
	}

	/**
	 * query arrives lower-cased and trimmed; it is matched against name and headline.
	 */
	public boolean isSimilar(String query) {
		String q = normalize(query);
		// A substring match in either name or headline is enough.
		return normalize(name).contains(q) || normalize(headline).contains(q);
	}

	/**
	 * Staff of the event this person was loaded for.
	 */
	public boolean isStaff(Context context) {
		// The context is not used; the answer comes only from roleID, so it reflects the event
		// this object was last loaded for.
		return roleID == Constants.IS_STAFF;
	}

	public Intent getOpenFacebookIntent(Context context) {
		// With the Facebook app installed, the fb: profile URI opens it; otherwise the web profile
		// URL opens in a browser.
		if (GlobalContents.isPackageInstalled("com.facebook.katana", context))
			return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + facebookID));
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/profile.php?id=" + facebookID));
	}

	public Intent getOpenLinkedinIntent(Context context) {
		// The URL is the same either way; setting the package only makes Android hand it to the
		// LinkedIn app when that app is installed.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.linkedin.com/profile/view?id=" + linkedInID));
		if (GlobalContents.isPackageInstalled("com.linkedin.android", context))
			intent.setPackage("com.linkedin.android");
		return intent;
	}

	public int getPersonID() {
		return personID;
	}

	public void setPersonID(int personID) {
		this.personID = personID;
	}

	public String getTokenID() {
		return tokenID;
	}

	public void setTokenID(String tokenID) {
		this.tokenID = tokenID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getFacebookID() {
		return facebookID;
	}

	public void setFacebookID(String facebookID) {
		this.facebookID = facebookID;
	}

	public String getLinkedInID() {
		return linkedInID;
	}

	public void setLinkedInID(String linkedInID) {
		this.linkedInID = linkedInID;
	}

	public String getQRCode() {
		return qrCode;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public boolean isAlly() {
		return ally;
	}

	public boolean isPrivate() {
		return hidden;
	}

	public boolean isPresent() {
		return present;
	}

	public int getMeetingQuotaAmount() {
		return meetingQuotaAmount;
	}

	public int getMeetingQuotaRemaining() {
		return meetingQuotaRemaining;
	}
}
