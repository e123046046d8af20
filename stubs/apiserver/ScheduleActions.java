package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static apiserver.Backend.*;

/**
 * Stands in for the app's backend (see Backend): the schedule's actions (activities, enrolment, attendance, stream).
 *
 * Tables: activities (tagIDs: the activity's tags of the tags table), speakers (activities: [{activityID}]),
 * enrollments (activityID, personID, enrollmentID, approved, present, rating); the +meeting selections read
 * meetings (host personID, guests: [{personID, status, checkIn}]).
 */
final class ScheduleActions extends Actions {

	private static final List<String> EDITABLE = Arrays.asList("name", "description", "dateBegin", "dateEnd",
			"location");
	private static final String[] ACTIVITY_KEYS = { "eventID", "groupID", "name", "description", "latitude",
			"longitude", "location", "dateBegin", "dateEnd", "capacity", "general", "highlight", "personID", "priori",
			"stream" };

	ScheduleActions(Backend b) {
		super(b);
	}

	@Override
	JsonArray handle(String action, Map<String, String> p) throws Failure {
		switch (action) {
			case "activity.find": return find(p);
			case "activity.get": return get(p);
			case "activity.create": return create(p);
			case "activity.edit": return edit(p);
			case "activity.remove": return remove(p);
			case "activity.delay": return delay(p);
			case "activity.person.bind": return bind(p);
			case "activity.person.dismiss": return dismiss(p);
			case "activity.person.find": return personFind(p);
			case "activity.person.operate": return personOperate(p);
			case "activity.speaker.find": return speakerFind(p);
			case "activity.stream.get": return streamGet(p);
			default: return null;
		}
	}

	/**
	 * selection all|enrolled, +meeting adds the meetings the person hosts or is a guest of; the person is the
	 * requester, or personID when the requester is staff of the event. By dateBegin.
	 */
	JsonArray find(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject event = b.event(p);
		long eventID = num(event, "eventID");
		long personID = target(p, requester, eventID);
		String selection = param(p, "selection");
		boolean enrolledOnly = selection.startsWith("enrolled");

		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject activity : b.table("activities"))
			if (num(activity, "eventID") == eventID && (!enrolledOnly || enrollment(num(activity, "activityID"), personID) != null))
				found.add(activityJson(activity, personID));
		if (selection.endsWith("+meeting"))
			for (JsonObject meeting : b.table("meetings"))
				if (num(meeting, "eventID") == eventID && takesPart(meeting, personID))
					found.add(meetingJson(meeting, num(requester, "personID")));
		Collections.sort(found, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject c) {
				return Long.compare(num(a, "dateBegin"), num(c, "dateBegin"));
			}
		});
		JsonArray data = new JsonArray();
		for (JsonObject row : found)
			data.add(row);
		return data;
	}

	JsonArray get(Map<String, String> p) throws Failure {
		JsonObject requester = b.optionalRequester(p);
		return of(activityJson(activity(p), requester == null ? 0 : num(requester, "personID")));
	}

	/**
	 * A new activity of the event, by staff, an hour long from the event's begin until edited.
	 */
	JsonArray create(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject event = b.event(p);
		staff(event, requester);
		String name = param(p, "name");
		if (name.isEmpty())
			throw new Failure(409, "name is required");
		JsonObject activity = new JsonObject();
		activity.addProperty("activityID", b.nextId("activities", "activityID"));
		for (String key : ACTIVITY_KEYS)
			activity.addProperty(key, "");
		activity.addProperty("eventID", num(event, "eventID"));
		activity.addProperty("name", name);
		activity.addProperty("dateBegin", num(event, "dateBegin"));
		activity.addProperty("dateEnd", num(event, "dateBegin") + 3600);
		activity.addProperty("capacity", 0);
		activity.addProperty("general", "0");
		activity.addProperty("highlight", "0");
		activity.addProperty("priori", "0");
		activity.add("tagIDs", new JsonArray());
		b.table("activities").add(activity);
		return of(activityJson(activity, num(requester, "personID")));
	}

	/**
	 * One field per call, by staff; an end before the begin is refused with 406.
	 */
	JsonArray edit(Map<String, String> p) throws Failure {
		JsonObject activity = staffActivity(p);
		String key = param(p, "key");
		String value = param(p, "value");
		if (!EDITABLE.contains(key))
			throw new Failure(400, "not editable: " + key);
		if (key.startsWith("date")) {
			long date = number(value, key);
			// The app sends its fields at once, in any order: only a new end is checked against the begin.
			if (key.equals("dateEnd") && date < num(activity, "dateBegin"))
				throw new Failure(406, "the end is before the begin");
			activity.addProperty(key, date);
		} else {
			activity.addProperty(key, value);
		}
		return of(activityJson(activity, num(b.requester(p), "personID")));
	}

	JsonArray remove(Map<String, String> p) throws Failure {
		JsonObject activity = staffActivity(p);
		long activityID = num(activity, "activityID");
		b.table("activities").remove(activity);
		Iterator<JsonObject> enrollments = b.table("enrollments").iterator();
		while (enrollments.hasNext())
			if (num(enrollments.next(), "activityID") == activityID)
				enrollments.remove();
		return new JsonArray();
	}

	/**
	 * Moves the activity by minutes (1..60) and, with subsequent=1, the ones that begin after it on the same
	 * (UTC) day; replies the moved activities.
	 */
	JsonArray delay(Map<String, String> p) throws Failure {
		JsonObject activity = staffActivity(p);
		long minutes = id(p, "minutes");
		if (minutes < 1 || minutes > 60)
			throw new Failure(400, "minutes must be 1 to 60");
		boolean subsequent = flag(param(p, "subsequent")).equals("1");
		long begin = num(activity, "dateBegin");
		long dayEnd = begin - Math.floorMod(begin, 86400L) + 86400;
		long personID = num(b.requester(p), "personID");

		JsonArray data = new JsonArray();
		for (JsonObject other : b.table("activities")) {
			long otherBegin = num(other, "dateBegin");
			boolean later = subsequent && other != activity && num(other, "eventID") == num(activity, "eventID")
					&& otherBegin > begin && otherBegin < dayEnd;
			if (other != activity && !later)
				continue;
			other.addProperty("dateBegin", otherBegin + minutes * 60);
			other.addProperty("dateEnd", num(other, "dateEnd") + minutes * 60);
			data.add(activityJson(other, personID));
		}
		return data;
	}

	/**
	 * Enrols the requester, or personID (by staff); a full activity (capacity > 0) answers 406.
	 */
	JsonArray bind(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject activity = activity(p);
		long activityID = num(activity, "activityID");
		long personID = target(p, requester, num(activity, "eventID"));
		if (enrollment(activityID, personID) == null) {
			long capacity = num(activity, "capacity");
			int taken = 0;
			for (JsonObject e : b.table("enrollments"))
				if (num(e, "activityID") == activityID)
					taken++;
			if (capacity > 0 && taken >= capacity)
				throw new Failure(406, "the activity is full");
			JsonObject e = new JsonObject();
			e.addProperty("enrollmentID", b.nextId("enrollments", "enrollmentID"));
			e.addProperty("activityID", activityID);
			e.addProperty("personID", personID);
			e.addProperty("approved", "1");
			e.addProperty("present", "0");
			e.addProperty("rating", "0");
			b.table("enrollments").add(e);
		}
		return of(activityJson(activity, personID));
	}

	JsonArray dismiss(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject activity = activity(p);
		long personID = target(p, requester, num(activity, "eventID"));
		b.table("enrollments").remove(enrollment(num(activity, "activityID"), personID));
		return of(activityJson(activity, personID));
	}

	/**
	 * The activity's enrolments, for staff of its event.
	 */
	JsonArray personFind(Map<String, String> p) throws Failure {
		JsonObject activity = staffActivity(p);
		JsonArray data = new JsonArray();
		for (JsonObject e : b.table("enrollments"))
			if (num(e, "activityID") == num(activity, "activityID")) {
				JsonObject out = new JsonObject();
				for (String key : new String[] { "personID", "enrollmentID", "approved", "present", "rating" })
					out.addProperty(key, str(e, key));
				out.addProperty("paid", "0");
				out.addProperty("priori", "0");
				out.addProperty("position", "0");
				data.add(out);
			}
		return data;
	}

	/**
	 * key present (1/0) on personID's enrolment, by staff; key rating (1..5) on the requester's own.
	 */
	JsonArray personOperate(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject activity = activity(p);
		long activityID = num(activity, "activityID");
		String key = param(p, "key");
		String value = param(p, "value");
		JsonObject e;
		if (key.equals("present")) {
			staff(b.row("events", "eventID", num(activity, "eventID")), requester);
			e = enrollment(activityID, id(p, "personID"));
			if (e == null)
				throw new Failure(404, "person not enrolled");
			e.addProperty("present", flag(value));
		} else if (key.equals("rating")) {
			e = enrollment(activityID, num(requester, "personID"));
			if (e == null)
				throw new Failure(404, "not enrolled");
			long rating = number(value, "value");
			if (rating < 1 || rating > 5)
				throw new Failure(400, "rating must be 1 to 5");
			e.addProperty("rating", String.valueOf(rating));
		} else {
			throw new Failure(400, "unknown key: " + key);
		}
		return of(e);
	}

	JsonArray speakerFind(Map<String, String> p) throws Failure {
		b.requester(p);
		return speakers(num(activity(p), "activityID"));
	}

	JsonArray streamGet(Map<String, String> p) throws Failure {
		b.requester(p);
		JsonObject activity = activity(p);
		JsonObject out = new JsonObject();
		out.addProperty("activityID", num(activity, "activityID"));
		out.addProperty("stream", str(activity, "stream"));
		return of(out);
	}

	// ---- helpers

	JsonObject activity(Map<String, String> p) throws Failure {
		JsonObject activity = b.row("activities", "activityID", id(p, "activityID"));
		if (activity == null)
			throw new Failure(404, "the activity no longer exists");
		return activity;
	}

	/**
	 * The activity, whose event the requester must be staff of.
	 */
	JsonObject staffActivity(Map<String, String> p) throws Failure {
		JsonObject activity = activity(p);
		staff(b.row("events", "eventID", num(activity, "eventID")), b.requester(p));
		return activity;
	}

	void staff(JsonObject event, JsonObject requester) throws Failure {
		if (!isStaff(b.membership(num(event, "eventID"), num(requester, "personID"))))
			throw new Failure(403, "only staff of the event");
	}

	/**
	 * The requester, or the person personID when the requester is staff of the event.
	 */
	long target(Map<String, String> p, JsonObject requester, long eventID) throws Failure {
		Long personID = optNumber(p, "personID");
		long self = num(requester, "personID");
		if (personID == null || personID == self)
			return self;
		if (!isStaff(b.membership(eventID, self)))
			throw new Failure(403, "only staff act for another person");
		if (b.row("people", "personID", personID) == null)
			throw new Failure(404, "unknown person");
		return personID;
	}

	JsonObject enrollment(long activityID, long personID) {
		for (JsonObject e : b.table("enrollments"))
			if (num(e, "activityID") == activityID && num(e, "personID") == personID)
				return e;
		return null;
	}

	static long number(String value, String name) throws Failure {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new Failure(400, name + " is not a number");
		}
	}

	/**
	 * The activity as the app reads it, approved "1" when the person is enrolled, with its tags and speakers.
	 */
	JsonObject activityJson(JsonObject activity, long personID) {
		JsonObject out = new JsonObject();
		long activityID = num(activity, "activityID");
		out.addProperty("activityID", activityID);
		for (String key : ACTIVITY_KEYS)
			out.addProperty(key, str(activity, key));
		out.addProperty("approved", enrollment(activityID, personID) != null ? "1" : "0");
		JsonArray tags = new JsonArray();
		JsonElement tagIDs = activity.get("tagIDs");
		if (tagIDs != null && tagIDs.isJsonArray())
			for (JsonElement tagID : tagIDs.getAsJsonArray()) {
				JsonObject tag = b.row("tags", "tagID", tagID.getAsLong());
				if (tag != null)
					tags.add(tag.deepCopy());
			}
		out.add("tags", tags);
		out.add("speakers", speakers(activityID));
		return out;
	}

	JsonArray speakers(long activityID) {
		JsonArray data = new JsonArray();
		for (JsonObject speaker : b.table("speakers")) {
			JsonElement activities = speaker.get("activities");
			if (activities != null && activities.isJsonArray())
				for (JsonElement a : activities.getAsJsonArray())
					if (a.isJsonObject() && num(a.getAsJsonObject(), "activityID") == activityID)
						data.add(speaker.deepCopy());
		}
		return data;
	}

	boolean takesPart(JsonObject meeting, long personID) {
		if (num(meeting, "personID") == personID)
			return true;
		JsonElement guests = meeting.get("guests");
		if (guests != null && guests.isJsonArray())
			for (JsonElement g : guests.getAsJsonArray())
				if (num(g.getAsJsonObject(), "personID") == personID)
					return true;
		return false;
	}

	/**
	 * A meeting as the app reads it: host and guests with their names and images, maySubscribe for the requester
	 * (neither host nor guest, and a seat free), as the meeting actions work it out.
	 */
	JsonObject meetingJson(JsonObject meeting, long requesterID) {
		JsonObject out = meeting.deepCopy();
		JsonObject host = b.row("people", "personID", num(meeting, "personID"));
		out.addProperty("personName", host == null ? "" : str(host, "name"));
		JsonArray guests = new JsonArray();
		JsonElement given = meeting.get("guests");
		if (given != null && given.isJsonArray())
			for (JsonElement g : given.getAsJsonArray()) {
				JsonObject guest = g.getAsJsonObject().deepCopy();
				JsonObject person = b.row("people", "personID", num(guest, "personID"));
				guest.addProperty("personName", person == null ? "" : str(person, "name"));
				guest.addProperty("personImage", person == null ? "" : str(person, "image"));
				guests.add(guest);
			}
		out.add("guests", guests);
		out.addProperty("maySubscribe", !takesPart(meeting, requesterID) && guests.size() < num(meeting, "capacity") ? 1 : 0);
		return out;
	}
}
