package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the app's backend: the data and the actions behind ApiServer. Everything is held
 * in memory as tables of JSON rows (one table per key of the seed file) and lost on stop.
 *
 * Seed file: stubs/apiserver/seed.json relative to the working directory (the project root, both
 * under mvn test and for mvn exec:java).
 *
 * Sessions: a tokenID maps to a personID; person.create, person.signIn* and person.forgotPassword
 * hand out new ones. Event roles follow the app: roleID 6 (Constants.IS_STAFF) = staff, 1 = attendee;
 * enrolment "approved" is -1 none, 0 pending, 1 approved.
 */
final class Backend {

	/**
	 * An error reply: status code and the short reason sent as X-Error.
	 */
	static final class Failure extends Exception {
		final int status;

		Failure(int status, String reason) {
			super(reason);
			this.status = status;
		}
	}

	private static final String SEED = "stubs/apiserver/seed.json";
	static final int STAFF = 6;
	static final int ATTENDEE = 1;
	private static final String[] PERSON_KEYS = { "name", "email", "image", "telephone", "headline", "role",
			"company", "city", "facebookID", "linkedInID", "qrCode" };
	private static final String[] EVENT_KEYS = { "name", "nickname", "description", "cover", "fugleman",
			"ticketURL", "email", "wireless", "address", "city", "state", "latitude", "longitude",
			"automaticEnrollment" };
	private static final List<String> EDITABLE = Arrays.asList("name", "role", "company", "city",
			"telephone", "image", "facebookID", "linkedInID", "password");
	private static final String[] BADGE_TARGETS = { "event", "flow", "schedule", "networking" };

	private final Map<String, List<JsonObject>> tables = new HashMap<String, List<JsonObject>>();
	private final Map<String, Long> tokens = new HashMap<String, Long>();
	private final SecureRandom random = new SecureRandom();
	/** This server's address, e.g. "http://127.0.0.1:8080", set by ApiServer: stored files are served under it. */
	String origin = "";
	private final List<Actions> areas = Arrays.<Actions>asList(new EventActions(this), new ScheduleActions(this),
			new PeopleActions(this), new FeedActions(this), new QuizActions(this), new MeetingActions(this),
			new NotificationActions(this));

	static Backend load() throws IOException {
		InputStream in = new FileInputStream(SEED);
		JsonObject seed;
		try {
			seed = JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
		} finally {
			in.close();
		}
		Backend backend = new Backend();
		for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
			if (!entry.getValue().isJsonArray())
				continue;
			for (JsonElement row : entry.getValue().getAsJsonArray())
				backend.table(entry.getKey()).add(row.getAsJsonObject());
		}
		for (JsonObject membership : backend.table("memberships"))
			completeMembership(membership);
		// An activity seeded with "startsIn" (seconds, from the server's start) and "lasts" happens around now.
		for (JsonObject activity : backend.table("activities"))
			if (activity.has("startsIn")) {
				activity.addProperty("dateBegin", System.currentTimeMillis() / 1000 + num(activity, "startsIn"));
				activity.addProperty("dateEnd", num(activity, "dateBegin") + num(activity, "lasts"));
			}
		return backend;
	}

	synchronized JsonArray rows(String name) {
		JsonArray copy = new JsonArray();
		for (JsonObject row : table(name))
			copy.add(row.deepCopy());
		return copy;
	}

	synchronized JsonArray handle(Map<String, String> p) throws Failure {
		String action = param(p, "action");
		switch (action) {
			case "company.tool.get": return companyToolGet(p);
			case "company.event.find": return companyEventFind(p);
			case "event.get": return eventGet(p);
			case "event.tool.get": return eventToolGet(p);
			case "event.person.get": return eventPersonGet(p);
			case "event.person.find": return eventPersonFind(p);
			case "event.person.operate": return eventPersonOperate(p);
			case "ad.find": return adFind(p);
			case "person.create": return personCreate(p);
			case "person.signIn": return personSignIn(p);
			case "person.signInWithFacebook": return personSignInWith(p, "facebookToken", "facebookID");
			case "person.signInWithLinkedIn": return personSignInWith(p, "linkedInToken", "linkedInID");
			case "person.forgotPassword": return personForgotPassword(p);
			case "person.get": return personGet(p);
			case "person.edit": return personEdit(p);
			case "person.device.bind": return personDeviceBind(p);
			case "person.device.dismiss": return personDeviceDismiss(p);
			case "person.badge.find": return personBadgeFind(p);
			case "tracking.create": return trackingCreate(p);
		}
		for (Actions area : areas) {
			JsonArray data = area.handle(action, p);
			if (data != null)
				return data;
		}
		throw new Failure(404, action.isEmpty() ? "action missing" : "unknown action: " + action);
	}

	/**
	 * A stored file's row (path, type, data in base64), which ApiServer serves at its path, or null.
	 */
	synchronized JsonObject file(String path) {
		for (JsonObject file : table("files"))
			if (str(file, "path").equals(path))
				return file;
		return null;
	}

	// ---- company and events

	JsonArray companyToolGet(Map<String, String> p) throws Failure {
		JsonObject tool = row("companyTools", "companyID", id(p, "companyID"));
		if (tool == null)
			throw new Failure(404, "unknown company");
		return of(tool);
	}

	/**
	 * Events of the company whose name contains name and that overlap [dateBegin, dateEnd], by
	 * dateBegin, paged by limit/offset; with a known tokenID they carry the requester's enrolment.
	 */
	JsonArray companyEventFind(Map<String, String> p) throws Failure {
		JsonObject requester = optionalRequester(p);
		Long company = optNumber(p, "companyID");
		Long from = optNumber(p, "dateBegin");
		Long to = optNumber(p, "dateEnd");
		String name = param(p, "name").toLowerCase();

		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject event : table("events")) {
			if (company != null && num(event, "companyID") != company)
				continue;
			if (!str(event, "name").toLowerCase().contains(name))
				continue;
			if (from != null && num(event, "dateEnd") < from)
				continue;
			if (to != null && num(event, "dateBegin") > to)
				continue;
			found.add(event);
		}
		Collections.sort(found, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(num(a, "dateBegin"), num(b, "dateBegin"));
			}
		});

		JsonArray data = new JsonArray();
		for (JsonObject event : page(found, p))
			data.add(eventJson(event, requester));
		return data;
	}

	/**
	 * An event with automaticEnrollment enrols a signed-in requester (approved) on first sight.
	 */
	JsonArray eventGet(Map<String, String> p) throws Failure {
		JsonObject event = event(p);
		JsonObject requester = optionalRequester(p);
		if (requester != null && str(event, "automaticEnrollment").equals("1")
				&& membership(num(event, "eventID"), num(requester, "personID")) == null)
			enroll(event, requester);
		return of(eventJson(event, requester));
	}

	JsonArray eventToolGet(Map<String, String> p) throws Failure {
		JsonObject tool = row("eventTools", "eventID", id(p, "eventID"));
		if (tool == null)
			throw new Failure(404, "unknown event");
		return of(tool);
	}

	// ---- event members

	/**
	 * The requester, or the person personID, as seen in the event (no tokenID in it).
	 */
	JsonArray eventPersonGet(Map<String, String> p) throws Failure {
		JsonObject requester = requester(p);
		JsonObject event = event(p);
		JsonObject person = requester;
		Long personID = optNumber(p, "personID");
		if (personID != null) {
			person = row("people", "personID", personID);
			if (person == null)
				throw new Failure(404, "unknown person");
		}
		return of(memberJson(person, num(event, "eventID"), num(requester, "personID")));
	}

	/**
	 * Approved members whose name contains query, by name, paged; private ones are left out
	 * unless the requester is staff or it is the requester.
	 */
	JsonArray eventPersonFind(Map<String, String> p) throws Failure {
		JsonObject requester = requester(p);
		JsonObject event = event(p);
		long eventID = num(event, "eventID");
		long requesterID = num(requester, "personID");
		boolean staff = isStaff(membership(eventID, requesterID));
		String query = param(p, "query").toLowerCase();

		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject m : table("memberships")) {
			if (num(m, "eventID") != eventID || num(m, "approved") != 1)
				continue;
			if (str(m, "private").equals("1") && !staff && num(m, "personID") != requesterID)
				continue;
			JsonObject person = row("people", "personID", num(m, "personID"));
			if (person != null && str(person, "name").toLowerCase().contains(query))
				found.add(person);
		}
		Collections.sort(found, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				int byName = str(a, "name").compareToIgnoreCase(str(b, "name"));
				return byName != 0 ? byName : Long.compare(num(a, "personID"), num(b, "personID"));
			}
		});

		JsonArray data = new JsonArray();
		for (JsonObject person : page(found, p))
			data.add(memberJson(person, eventID, requesterID));
		return data;
	}

	/**
	 * key rsvp (-1/0/1) or private (1/0) on the requester's own enrolment; key present (1/0) on
	 * personID's enrolment, by staff or a sponsor of the event (check-in). Replies the member.
	 */
	JsonArray eventPersonOperate(Map<String, String> p) throws Failure {
		JsonObject requester = requester(p);
		JsonObject event = event(p);
		long eventID = num(event, "eventID");
		String key = param(p, "key");
		String value = param(p, "value");
		JsonObject mine = membership(eventID, num(requester, "personID"));

		JsonObject target;
		if (key.equals("present")) {
			if (mine == null || !(isStaff(mine) || str(mine, "sponsor").equals("1")))
				throw new Failure(403, "only staff or sponsors check people in");
			target = membership(eventID, id(p, "personID"));
			if (target == null)
				throw new Failure(404, "person not enrolled");
			target.addProperty("present", flag(value));
		} else if (key.equals("rsvp") || key.equals("private")) {
			if (mine == null)
				throw new Failure(404, "not enrolled");
			target = mine;
			if (key.equals("private")) {
				target.addProperty("private", flag(value));
			} else {
				if (!value.equals("1") && !value.equals("0") && !value.equals("-1"))
					throw new Failure(400, "rsvp must be -1, 0 or 1");
				target.addProperty("rsvp", Integer.parseInt(value));
			}
		} else {
			throw new Failure(400, "unknown key: " + key);
		}
		return of(memberJson(row("people", "personID", num(target, "personID")), eventID));
	}

	JsonArray adFind(Map<String, String> p) throws Failure {
		long eventID = num(event(p), "eventID");
		JsonArray data = new JsonArray();
		for (JsonObject ad : table("ads")) {
			if (num(ad, "eventID") != eventID)
				continue;
			// A picture of the seed's own files is served by ApiServer at its path on this server.
			JsonObject out = ad.deepCopy();
			if (str(ad, "image").startsWith("/files/"))
				out.addProperty("image", origin + str(ad, "image"));
			data.add(out);
		}
		return data;
	}

	// ---- accounts

	JsonArray personCreate(Map<String, String> p) throws Failure {
		String name = param(p, "name");
		String username = param(p, "username");
		String password = param(p, "password");
		if (name.isEmpty() || username.isEmpty() || password.isEmpty())
			throw new Failure(409, "name, username and password are required");
		if (byUsername(username) != null)
			throw new Failure(406, "username already taken");

		JsonObject person = newPerson();
		person.addProperty("name", name);
		person.addProperty("username", username);
		person.addProperty("password", password);
		if (username.contains("@"))
			person.addProperty("email", username);
		return of(selfJson(person, newToken(person)));
	}

	JsonArray personSignIn(Map<String, String> p) throws Failure {
		String username = param(p, "username");
		String password = param(p, "password");
		if (username.isEmpty() || password.isEmpty())
			throw new Failure(409, "username and password are required");
		JsonObject person = byUsername(username);
		if (person == null || !str(person, "password").equals(password))
			throw new Failure(401, "wrong username or password");
		return of(selfJson(person, newToken(person)));
	}

	/**
	 * The social token is taken as the account's id on that network: the person holding it signs
	 * in, or a new person is made for it.
	 */
	JsonArray personSignInWith(Map<String, String> p, String param, String idKey) throws Failure {
		String token = param(p, param);
		if (token.isEmpty())
			throw new Failure(400, param + " is empty");
		JsonObject person = null;
		for (JsonObject candidate : table("people"))
			if (str(candidate, idKey).equals(token))
				person = candidate;
		if (person == null) {
			person = newPerson();
			person.addProperty(idKey, token);
		}
		return of(selfJson(person, newToken(person)));
	}

	/**
	 * Makes a token for the person with that username or e-mail and logs the recovery link the app
	 * opens (DeepLinkingActivity); the token then works as tokenID, e.g. for person.edit password.
	 */
	JsonArray personForgotPassword(Map<String, String> p) throws Failure {
		String email = param(p, "email");
		if (email.isEmpty())
			throw new Failure(409, "email is required");
		JsonObject person = byUsername(email);
		if (person == null)
			for (JsonObject candidate : table("people"))
				if (str(candidate, "email").equalsIgnoreCase(email))
					person = candidate;
		if (person == null)
			throw new Failure(404, "unknown e-mail");
		System.out.println("apiserver: password recovery for " + email + ": http://app.example/x/y/"
				+ newToken(person) + "/recover");
		return new JsonArray();
	}

	JsonArray personGet(Map<String, String> p) throws Failure {
		return of(selfJson(requester(p), param(p, "tokenID")));
	}

	/**
	 * One field per call; a changed role or company rebuilds the headline as the app does.
	 */
	JsonArray personEdit(Map<String, String> p) throws Failure {
		JsonObject person = requester(p);
		String key = param(p, "key");
		String value = param(p, "value");
		if (!EDITABLE.contains(key))
			throw new Failure(400, "not editable: " + key);
		if (key.equals("password") && value.isEmpty())
			throw new Failure(409, "password is empty");
		if ((key.equals("facebookID") || key.equals("linkedInID")) && !value.isEmpty())
			for (JsonObject other : table("people"))
				if (other != person && str(other, key).equals(value))
					throw new Failure(406, "account already linked to another person");

		person.addProperty(key, value);
		if (key.equals("role") || key.equals("company"))
			person.addProperty("headline", str(person, "role") + " @ " + str(person, "company"));
		return of(personJson(person));
	}

	/**
	 * A device key belongs to one person: binding moves it.
	 */
	JsonArray personDeviceBind(Map<String, String> p) throws Failure {
		JsonObject person = requester(p);
		String deviceKey = param(p, "deviceKey");
		if (deviceKey.isEmpty())
			throw new Failure(409, "deviceKey is empty");
		removeDevices(null, deviceKey);

		JsonObject device = new JsonObject();
		device.addProperty("personID", num(person, "personID"));
		device.addProperty("companyID", param(p, "companyID"));
		device.addProperty("model", param(p, "model"));
		device.addProperty("deviceKey", deviceKey);
		table("devices").add(device);
		return of(device);
	}

	JsonArray personDeviceDismiss(Map<String, String> p) throws Failure {
		JsonObject person = requester(p);
		removeDevices(num(person, "personID"), param(p, "deviceKey"));
		return new JsonArray();
	}

	/**
	 * The requester's badge counters in the event, one per target.
	 */
	JsonArray personBadgeFind(Map<String, String> p) throws Failure {
		long personID = num(requester(p), "personID");
		long eventID = num(event(p), "eventID");
		JsonArray data = new JsonArray();
		for (String target : BADGE_TARGETS) {
			JsonObject badge = null;
			for (JsonObject b : table("badges"))
				if (num(b, "personID") == personID && num(b, "eventID") == eventID && str(b, "target").equals(target))
					badge = b;
			if (badge == null) {
				badge = new JsonObject();
				badge.addProperty("personBadgeID", nextId("badges", "personBadgeID"));
				badge.addProperty("personID", personID);
				badge.addProperty("eventID", eventID);
				badge.addProperty("target", target);
				badge.addProperty("count", 0);
				table("badges").add(badge);
			}
			data.add(badge);
		}
		return data;
	}

	/**
	 * Stores each record of the content array (eventID, target, targetID, date) with the sender.
	 */
	JsonArray trackingCreate(Map<String, String> p) throws Failure {
		JsonObject person = requester(p);
		JsonArray content;
		try {
			content = JsonParser.parseString(param(p, "content")).getAsJsonArray();
		} catch (JsonParseException | IllegalStateException e) {
			throw new Failure(400, "content is not a JSON array");
		}
		JsonArray data = new JsonArray();
		for (JsonElement element : content) {
			if (!element.isJsonObject())
				throw new Failure(400, "content holds a non-object");
			JsonObject record = element.getAsJsonObject().deepCopy();
			record.addProperty("personID", num(person, "personID"));
			table("tracking").add(record);
			data.add(record);
		}
		return data;
	}

	// ---- rows as the app reads them

	static JsonObject personJson(JsonObject person) {
		JsonObject out = new JsonObject();
		out.addProperty("personID", num(person, "personID"));
		for (String key : PERSON_KEYS)
			out.addProperty(key, str(person, key));
		return out;
	}

	static JsonObject selfJson(JsonObject person, String tokenID) {
		JsonObject out = personJson(person);
		out.addProperty("tokenID", tokenID);
		return out;
	}

	/**
	 * The person with their enrolment in the event (defaults when not enrolled).
	 */
	JsonObject memberJson(JsonObject person, long eventID) {
		return memberJson(person, eventID, 0);
	}

	/**
	 * As seen by the viewer: favorite and ally say whether the viewer starred or synced them.
	 */
	JsonObject memberJson(JsonObject person, long eventID, long viewerID) {
		JsonObject m = membership(eventID, num(person, "personID"));
		if (m == null)
			m = completeMembership(new JsonObject());
		JsonObject out = personJson(person);
		out.addProperty("roleID", num(m, "roleID"));
		out.addProperty("private", str(m, "private"));
		out.addProperty("present", str(m, "present"));
		out.addProperty("favorite", PeopleActions.flagOf(this, "favorites", eventID, viewerID, num(person, "personID")));
		out.addProperty("ally", PeopleActions.flagOf(this, "allies", eventID, viewerID, num(person, "personID")));
		out.add("tags", PeopleActions.tags(this, num(person, "personID"), eventID));
		return out;
	}

	JsonObject eventJson(JsonObject event, JsonObject requester) {
		JsonObject out = new JsonObject();
		out.addProperty("eventID", num(event, "eventID"));
		for (String key : EVENT_KEYS)
			out.addProperty(key, str(event, key));
		out.addProperty("dateBegin", num(event, "dateBegin"));
		out.addProperty("dateEnd", num(event, "dateEnd"));

		JsonObject m = requester == null ? null : membership(num(event, "eventID"), num(requester, "personID"));
		if (m == null)
			m = completeMembership(new JsonObject());
		out.addProperty("approved", num(m, "approved"));
		out.addProperty("sponsor", str(m, "sponsor"));
		return out;
	}

	// ---- lookups

	JsonObject requester(Map<String, String> p) throws Failure {
		String token = param(p, "tokenID");
		if (token.isEmpty())
			throw new Failure(401, "tokenID missing");
		JsonObject person = optionalRequester(p);
		if (person == null)
			throw new Failure(401, "unknown tokenID");
		return person;
	}

	JsonObject optionalRequester(Map<String, String> p) {
		Long personID = tokens.get(param(p, "tokenID"));
		return personID == null ? null : row("people", "personID", personID);
	}

	String newToken(JsonObject person) {
		byte[] bytes = new byte[20];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes)
			token.append(String.format("%02x", b & 0xff));
		tokens.put(token.toString(), num(person, "personID"));
		return token.toString();
	}

	JsonObject event(Map<String, String> p) throws Failure {
		JsonObject event = row("events", "eventID", id(p, "eventID"));
		if (event == null)
			throw new Failure(404, "unknown event");
		return event;
	}

	JsonObject membership(long eventID, long personID) {
		for (JsonObject m : table("memberships"))
			if (num(m, "eventID") == eventID && num(m, "personID") == personID)
				return m;
		return null;
	}

	/**
	 * Enrols the person as an approved attendee.
	 */
	void enroll(JsonObject event, JsonObject person) {
		JsonObject m = new JsonObject();
		m.addProperty("eventID", num(event, "eventID"));
		m.addProperty("personID", num(person, "personID"));
		m.addProperty("approved", 1);
		m.addProperty("roleID", ATTENDEE);
		table("memberships").add(completeMembership(m));
	}

	/**
	 * Fills the enrolment fields a row leaves out; an empty row reads as "not enrolled".
	 */
	static JsonObject completeMembership(JsonObject m) {
		String[][] defaults = { { "approved", "-1" }, { "roleID", "0" }, { "sponsor", "0" }, { "present", "0" },
				{ "private", "0" } };
		for (String[] field : defaults)
			if (!m.has(field[0]))
				m.addProperty(field[0], field[1]);
		return m;
	}

	static boolean isStaff(JsonObject membership) {
		return membership != null && num(membership, "roleID") == STAFF;
	}

	JsonObject byUsername(String username) {
		for (JsonObject person : table("people"))
			if (!str(person, "username").isEmpty() && str(person, "username").equalsIgnoreCase(username))
				return person;
		return null;
	}

	JsonObject newPerson() {
		JsonObject person = new JsonObject();
		person.addProperty("personID", nextId("people", "personID"));
		for (String key : PERSON_KEYS)
			person.addProperty(key, "");
		table("people").add(person);
		return person;
	}

	/**
	 * Removes the devices with that key, of one person or (personID null) of anyone.
	 */
	void removeDevices(Long personID, String deviceKey) {
		Iterator<JsonObject> devices = table("devices").iterator();
		while (devices.hasNext()) {
			JsonObject device = devices.next();
			if (str(device, "deviceKey").equals(deviceKey) && (personID == null || num(device, "personID") == personID))
				devices.remove();
		}
	}

	// ---- tables and values

	List<JsonObject> table(String name) {
		List<JsonObject> rows = tables.get(name);
		if (rows == null) {
			rows = new ArrayList<JsonObject>();
			tables.put(name, rows);
		}
		return rows;
	}

	JsonObject row(String table, String key, long id) {
		for (JsonObject row : table(table))
			if (num(row, key) == id)
				return row;
		return null;
	}

	long nextId(String table, String key) {
		long max = 0;
		for (JsonObject row : table(table))
			max = Math.max(max, num(row, key));
		return max + 1;
	}

	static JsonArray of(JsonObject row) {
		JsonArray data = new JsonArray();
		data.add(row);
		return data;
	}

	/**
	 * The first offset rows (default 0) dropped, at most limit rows (default all) kept.
	 */
	static <T> List<T> page(List<T> rows, Map<String, String> p) throws Failure {
		Long offset = optNumber(p, "offset");
		Long limit = optNumber(p, "limit");
		int from = (int) Math.min(rows.size(), offset == null ? 0 : Math.max(0, offset));
		int to = limit == null ? rows.size() : (int) Math.min(rows.size(), from + Math.max(0, limit));
		return rows.subList(from, to);
	}

	static String str(JsonObject row, String key) {
		JsonElement value = row.get(key);
		return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? "" : value.getAsString();
	}

	static long num(JsonObject row, String key) {
		try {
			return Long.parseLong(str(row, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String flag(String value) throws Failure {
		if (!value.equals("1") && !value.equals("0"))
			throw new Failure(400, "value must be 1 or 0");
		return value;
	}

	static String param(Map<String, String> p, String name) {
		String value = p.get(name);
		return value == null ? "" : value;
	}

	static long id(Map<String, String> p, String name) throws Failure {
		Long value = optNumber(p, name);
		if (value == null)
			throw new Failure(400, name + " is required");
		return value;
	}

	static Long optNumber(Map<String, String> p, String name) throws Failure {
		String value = param(p, name).trim();
		if (value.isEmpty())
			return null;
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new Failure(400, name + " is not a number");
		}
	}
}
