package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import static apiserver.Backend.*;

/**
 * Stands in for the app's backend (see Backend): the actions of meeting slots, sponsors and speakers.
 *
 * A meeting row (table "meetings") has the app's Meeting shape: meetingID, eventID, personID (host),
 * personName, dateBegin, dateEnd, spot, capacity, maySubscribe and guests [{personID, personName,
 * personImage, status (1 = booked), checkIn (1/0)}]; maySubscribe is worked out for each requester.
 * A person's quota is the event's meetingQuota (0 or none = no limit): the slots they are a guest of.
 * The time that check-in compares with is the system property apiserver.now (Unix seconds) when
 * set, else the clock.
 */
final class MeetingActions extends Actions {

	MeetingActions(Backend b) {
		super(b);
	}

	@Override
	JsonArray handle(String action, Map<String, String> p) throws Failure {
		switch (action) {
			case "meeting.find": return meetingFind(p);
			case "meeting.get": return of(meetingJson(meeting(p), b.requester(p)));
			case "meeting.create": return meetingCreate(p);
			case "meeting.edit": return meetingEdit(p);
			case "meeting.remove": return meetingRemove(p);
			case "meeting.person.bind": return meetingPersonBind(p);
			case "meeting.person.dismiss": return meetingPersonDismiss(p);
			case "meeting.person.checkIn": return meetingPersonCheckIn(p);
			case "sponsor.find": return ofEvent("sponsors", b.event(p));
			case "sponsor.get": return sponsorGet(p);
			case "speaker.find": return speakerFind(p);
			case "speaker.get": return speakerGet(p);
			default: return null;
		}
	}

	// ---- meetings

	/**
	 * The slots of the host personID in the event, or without it the requester's: hosted or booked.
	 */
	JsonArray meetingFind(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		long eventID = num(b.event(p), "eventID");
		Long hostID = optNumber(p, "personID");
		long requesterID = num(requester, "personID");
		JsonArray data = new JsonArray();
		for (JsonObject m : b.table("meetings")) {
			if (num(m, "eventID") != eventID)
				continue;
			if (hostID != null ? num(m, "personID") == hostID
					: num(m, "personID") == requesterID || guest(m, requesterID) != null)
				data.add(meetingJson(m, requester));
		}
		return data;
	}

	/**
	 * A slot of the requester, or (staff only) of the member personID: capacity 1 to 99, inside the event.
	 */
	JsonArray meetingCreate(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject event = b.event(p);
		long eventID = num(event, "eventID");
		JsonObject mine = b.membership(eventID, num(requester, "personID"));
		if (mine == null || num(mine, "approved") != 1)
			throw new Failure(403, "not a member of the event");
		JsonObject host = requester;
		Long hostID = optNumber(p, "personID");
		if (hostID != null && hostID != num(requester, "personID")) {
			if (!isStaff(mine))
				throw new Failure(403, "only staff make slots for others");
			host = b.row("people", "personID", hostID);
			if (host == null || b.membership(eventID, hostID) == null)
				throw new Failure(404, "person not enrolled");
		}
		long begin = id(p, "dateBegin");
		long end = id(p, "dateEnd");
		long capacity = id(p, "capacity");
		if (capacity < 1 || capacity > 99)
			throw new Failure(400, "capacity must be 1 to 99");
		if (end < begin || begin < num(event, "dateBegin") || end > num(event, "dateEnd"))
			throw new Failure(406, "the slot must lie within the event");

		JsonObject m = new JsonObject();
		m.addProperty("meetingID", b.nextId("meetings", "meetingID"));
		m.addProperty("eventID", eventID);
		m.addProperty("personID", num(host, "personID"));
		m.addProperty("personName", str(host, "name"));
		m.addProperty("dateBegin", begin);
		m.addProperty("dateEnd", end);
		m.addProperty("spot", param(p, "spot"));
		m.addProperty("capacity", capacity);
		m.addProperty("maySubscribe", 0);
		m.add("guests", new JsonArray());
		b.table("meetings").add(m);
		return of(meetingJson(m, requester));
	}

	/**
	 * key spot only, by the host or staff.
	 */
	JsonArray meetingEdit(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject m = manageable(p, requester);
		if (!param(p, "key").equals("spot"))
			throw new Failure(400, "not editable: " + param(p, "key"));
		m.addProperty("spot", param(p, "value"));
		return of(meetingJson(m, requester));
	}

	JsonArray meetingRemove(Map<String, String> p) throws Failure {
		JsonObject m = manageable(p, b.requester(p));
		b.table("meetings").remove(m);
		return new JsonArray();
	}

	/**
	 * Books the requester, or (host or staff) the member personID: 406 when their quota is used up,
	 * they are a guest already or the slot is full.
	 */
	JsonArray meetingPersonBind(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject m = meeting(p);
		Long personID = optNumber(p, "personID");
		JsonObject person = requester;
		if (personID != null && personID != num(requester, "personID")) {
			manageable(p, requester);
			person = b.row("people", "personID", personID);
			if (person == null || b.membership(num(m, "eventID"), personID) == null)
				throw new Failure(404, "person not enrolled");
		}
		long guestID = num(person, "personID");
		if (guestID == num(m, "personID"))
			throw new Failure(406, "the host can't book their own slot");
		long quota = num(b.row("events", "eventID", num(m, "eventID")), "meetingQuota");
		if (quota > 0 && booked(num(m, "eventID"), guestID) >= quota)
			throw new Failure(406, "meeting quota exceeded");
		if (guest(m, guestID) != null)
			throw new Failure(406, "already booked");
		if (m.getAsJsonArray("guests").size() >= num(m, "capacity"))
			throw new Failure(406, "the slot is full");

		JsonObject guest = new JsonObject();
		guest.addProperty("personID", guestID);
		guest.addProperty("personName", str(person, "name"));
		guest.addProperty("personImage", str(person, "image"));
		guest.addProperty("status", 1);
		guest.addProperty("checkIn", 0);
		m.getAsJsonArray("guests").add(guest);
		return personID != null ? of(guest.deepCopy()) : of(meetingJson(m, requester));
	}

	/**
	 * The requester leaves the slot; 406 when not a guest of it.
	 */
	JsonArray meetingPersonDismiss(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject m = meeting(p);
		JsonObject guest = guest(m, num(requester, "personID"));
		if (guest == null)
			throw new Failure(406, "not a guest of the slot");
		m.getAsJsonArray("guests").remove(guest);
		return of(meetingJson(m, requester));
	}

	/**
	 * Checks in the requester, or (host or staff) the guest personID, while the meeting runs.
	 */
	JsonArray meetingPersonCheckIn(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject m = meeting(p);
		long personID = num(requester, "personID");
		Long other = optNumber(p, "personID");
		if (other != null && other != personID) {
			manageable(p, requester);
			personID = other;
		}
		JsonObject guest = guest(m, personID);
		if (guest == null)
			throw new Failure(404, "not a guest of the slot");
		long now = now();
		if (now < num(m, "dateBegin") || now > num(m, "dateEnd"))
			throw new Failure(403, "the meeting is not running");
		guest.addProperty("checkIn", 1);
		return of(guest.deepCopy());
	}

	JsonObject meeting(Map<String, String> p) throws Failure {
		JsonObject m = b.row("meetings", "meetingID", id(p, "meetingID"));
		if (m == null)
			throw new Failure(404, "unknown meeting");
		return m;
	}

	/**
	 * The slot of meetingID when the requester is its host or staff of its event.
	 */
	JsonObject manageable(Map<String, String> p, JsonObject requester) throws Failure {
		JsonObject m = meeting(p);
		long requesterID = num(requester, "personID");
		if (num(m, "personID") != requesterID && !isStaff(b.membership(num(m, "eventID"), requesterID)))
			throw new Failure(403, "only the host or staff change a slot");
		return m;
	}

	static JsonObject guest(JsonObject m, long personID) {
		for (JsonElement g : m.getAsJsonArray("guests"))
			if (num(g.getAsJsonObject(), "personID") == personID)
				return g.getAsJsonObject();
		return null;
	}

	/** The slots of the event that the person is a guest of. */
	long booked(long eventID, long personID) {
		long count = 0;
		for (JsonObject m : b.table("meetings"))
			if (num(m, "eventID") == eventID && guest(m, personID) != null)
				count++;
		return count;
	}

	/**
	 * The slot as the requester sees it: maySubscribe when they are neither its host nor a guest and a seat is free.
	 */
	JsonObject meetingJson(JsonObject m, JsonObject requester) {
		JsonObject out = m.deepCopy();
		long requesterID = num(requester, "personID");
		JsonObject host = b.row("people", "personID", num(m, "personID"));
		out.addProperty("personName", host == null ? "" : str(host, "name"));
		boolean free = m.getAsJsonArray("guests").size() < num(m, "capacity");
		out.addProperty("maySubscribe", num(m, "personID") != requesterID && guest(m, requesterID) == null && free ? 1 : 0);
		return out;
	}

	static long now() {
		String now = System.getProperty("apiserver.now");
		return now != null ? Long.parseLong(now) : System.currentTimeMillis() / 1000;
	}

	// ---- sponsors and speakers

	JsonArray ofEvent(String table, JsonObject event) {
		JsonArray data = new JsonArray();
		for (JsonObject row : b.table(table))
			if (num(row, "eventID") == num(event, "eventID"))
				data.add(row);
		return data;
	}

	JsonArray sponsorGet(Map<String, String> p) throws Failure {
		JsonObject sponsor = b.row("sponsors", "sponsorID", id(p, "sponsorID"));
		if (sponsor == null || num(sponsor, "eventID") != num(b.event(p), "eventID"))
			throw new Failure(404, "unknown sponsor");
		return of(sponsor);
	}

	JsonArray speakerFind(Map<String, String> p) throws Failure {
		b.requester(p);
		return ofEvent("speakers", b.event(p));
	}

	JsonArray speakerGet(Map<String, String> p) throws Failure {
		b.requester(p);
		JsonObject speaker = b.row("speakers", "speakerID", id(p, "speakerID"));
		if (speaker == null)
			throw new Failure(404, "unknown speaker");
		return of(speaker);
	}
}
