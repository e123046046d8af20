package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static apiserver.Backend.*;

/**
 * Stands in for the app's backend (see Backend): the notifications' actions (flow, announcements).
 *
 * Announcements are rows of the table "news" (newsID, eventID, activityID, personID = the one person
 * it is for, senderID, message, date); activityID and personID are 0 when the whole event gets it.
 * An activity concerns a member when it is general or they are enrolled in it (table "enrollments":
 * activityID, personID, approved 1).
 */
final class NotificationActions extends Actions {

	NotificationActions(Backend b) {
		super(b);
	}

	@Override
	JsonArray handle(String action, Map<String, String> p) throws Failure {
		switch (action) {
			case "flow.find": return flowFind(p);
			case "news.create": return newsCreate(p);
			case "news.remove": return newsRemove(p);
			default: return null;
		}
	}

	/**
	 * What concerns the requester in the event, newest first, paged by limit/offset: announcements
	 * to the event, to their activities and to them (and those they sent), a card per activity of
	 * theirs (see it, ask a question), the open quizzes and questionnaires of the event and their
	 * activities, their meetings and their QR code. On the first page of a member, an "rsvp" row
	 * with their answer (-1 while unanswered) comes first. Without a known tokenID: the
	 * announcements to the whole event.
	 */
	JsonArray flowFind(Map<String, String> p) throws Failure {
		JsonObject requester = b.optionalRequester(p);
		JsonObject event = b.event(p);
		long eventID = num(event, "eventID");
		long me = requester == null ? -1 : num(requester, "personID");
		boolean pt = param(p, "lang").equals("pt");
		List<Long> activities = requester == null ? new ArrayList<Long>() : activitiesOf(eventID, me);

		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject news : b.table("news")) {
			long activityID = num(news, "activityID");
			long personID = num(news, "personID");
			if (num(news, "eventID") == eventID && (activityID == 0 && personID == 0 || personID == me
					|| activities.contains(activityID) || num(news, "senderID") == me))
				rows.add(newsJson(news));
		}
		if (requester != null) {
			for (JsonObject activity : b.table("activities")) {
				if (!activities.contains(num(activity, "activityID")))
					continue;
				JsonObject row = item("activity", num(activity, "dateBegin"));
				for (Map.Entry<String, JsonElement> field : activity.entrySet())
					row.add(field.getKey(), field.getValue().deepCopy());
				rows.add(row);
				JsonObject ask = item("question", num(activity, "dateBegin"));
				ask.addProperty("activityID", num(activity, "activityID"));
				ask.addProperty("text", (pt ? "Pergunte em " : "Ask a question at ") + str(activity, "name"));
				rows.add(ask);
			}
			for (JsonObject quiz : b.table("quizzes")) {
				if (!activities.contains(num(quiz, "activityID")) || str(quiz, "open").equals("0"))
					continue;
				JsonObject activity = b.row("activities", "activityID", num(quiz, "activityID"));
				JsonObject row = item("quiz", quiz.has("date") ? num(quiz, "date") : num(activity, "dateBegin"));
				row.addProperty("quizID", num(quiz, "quizID"));
				row.addProperty("activityID", num(quiz, "activityID"));
				row.addProperty("text", str(quiz, "text"));
				row.addProperty("answered", answered("quizAnswers", "quizID", num(quiz, "quizID"), me));
				rows.add(row);
			}
			// One questionnaire card per target (the event, or an activity of theirs), however many items it holds.
			List<Long> targets = new ArrayList<Long>();
			for (JsonObject form : b.table("feedbacks")) {
				long activityID = num(form, "activityID");
				if (targets.contains(activityID)
						|| (activityID == 0 ? num(form, "eventID") != eventID : !activities.contains(activityID)))
					continue;
				targets.add(activityID);
				JsonObject target = activityID == 0 ? event : b.row("activities", "activityID", activityID);
				JsonObject row = item("feedback", activityID == 0 ? num(event, "dateEnd") : num(target, "dateEnd"));
				row.addProperty("feedbackID", num(form, "feedbackID"));
				row.addProperty("activityID", activityID == 0 ? "" : String.valueOf(activityID));
				row.addProperty("eventID", eventID);
				row.addProperty("text", (pt ? "Conte o que achou de " : "Tell us about ") + str(target, "name"));
				row.addProperty("answered", "0");
				for (JsonObject item : b.table("feedbacks"))
					if (num(item, "activityID") == activityID && (activityID != 0 || num(item, "eventID") == eventID)
							&& answered("feedbackAnswers", "feedbackID", num(item, "feedbackID"), me).equals("1"))
						row.addProperty("answered", "1");
				rows.add(row);
			}
			for (JsonObject meeting : b.table("meetings"))
				if (num(meeting, "eventID") == eventID)
					addMeeting(rows, meeting, me);
			JsonObject member = b.membership(eventID, me);
			if (member != null && !str(requester, "qrCode").isEmpty()) {
				JsonObject qr = item("qrCode", num(event, "dateBegin") - 86400);
				qr.addProperty("text", pt ? "Seu QR code para o credenciamento" : "Your QR code for the check-in");
				rows.add(qr);
			}
		}
		Collections.sort(rows, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject c) {
				return Long.compare(num(c, "timestamp"), num(a, "timestamp"));
			}
		});

		JsonArray data = new JsonArray();
		JsonObject member = requester == null ? null : b.membership(eventID, me);
		if (member != null && num(member, "approved") == 1 && param(p, "offset").matches("0?")) {
			JsonObject rsvp = item("rsvp", 0);
			rsvp.addProperty("type", "rsvp");
			rsvp.addProperty("rsvp", member.has("rsvp") ? num(member, "rsvp") : -1);
			data.add(rsvp);
		}
		for (JsonObject row : page(rows, p))
			data.add(row);
		return data;
	}

	/**
	 * Staff send to the event (eventID) or to an activity (activityID); any member of the event
	 * sends to another member (eventID and personID).
	 */
	JsonArray newsCreate(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		String message = param(p, "message").trim();
		if (message.isEmpty())
			throw new Failure(409, "message is empty");
		long activityID = 0;
		long personID = 0;
		JsonObject event;
		if (optNumber(p, "activityID") != null) {
			JsonObject activity = b.row("activities", "activityID", id(p, "activityID"));
			if (activity == null)
				throw new Failure(404, "unknown activity");
			activityID = num(activity, "activityID");
			event = b.row("events", "eventID", num(activity, "eventID"));
		} else {
			event = b.event(p);
		}
		long eventID = num(event, "eventID");
		JsonObject mine = b.membership(eventID, num(requester, "personID"));
		if (optNumber(p, "personID") != null) {
			personID = id(p, "personID");
			JsonObject theirs = b.membership(eventID, personID);
			if (mine == null || num(mine, "approved") != 1)
				throw new Failure(403, "only members send messages");
			if (theirs == null || num(theirs, "approved") != 1)
				throw new Failure(404, "person not in the event");
		} else if (!isStaff(mine)) {
			throw new Failure(403, "only staff send announcements");
		}

		JsonObject news = new JsonObject();
		news.addProperty("newsID", b.nextId("news", "newsID"));
		news.addProperty("eventID", eventID);
		news.addProperty("activityID", activityID);
		news.addProperty("personID", personID);
		news.addProperty("senderID", num(requester, "personID"));
		news.addProperty("message", message);
		news.addProperty("date", System.currentTimeMillis() / 1000);
		b.table("news").add(news);
		return of(newsJson(news));
	}

	/**
	 * Staff of the announcement's event remove it.
	 */
	JsonArray newsRemove(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		long newsID = id(p, "newsID");
		Iterator<JsonObject> all = b.table("news").iterator();
		while (all.hasNext()) {
			JsonObject news = all.next();
			if (num(news, "newsID") != newsID)
				continue;
			if (!isStaff(b.membership(num(news, "eventID"), num(requester, "personID"))))
				throw new Failure(403, "only staff remove announcements");
			all.remove();
			return new JsonArray();
		}
		throw new Failure(404, "unknown news");
	}

	/**
	 * The activities of the event that concern the person: general ones and those they are enrolled in.
	 */
	List<Long> activitiesOf(long eventID, long personID) {
		List<Long> ids = new ArrayList<Long>();
		for (JsonObject activity : b.table("activities")) {
			if (num(activity, "eventID") != eventID)
				continue;
			boolean enrolled = str(activity, "general").equals("1");
			for (JsonObject e : b.table("enrollments"))
				if (num(e, "activityID") == num(activity, "activityID") && num(e, "personID") == personID
						&& num(e, "approved") == 1)
					enrolled = true;
			if (enrolled)
				ids.add(num(activity, "activityID"));
		}
		return ids;
	}

	/**
	 * A meeting card for its host and each of its guests (table "meetings": meetingID, eventID,
	 * personID = host, spot, dateBegin, guests [{personID, status, checkIn}]); it names the other side.
	 */
	void addMeeting(List<JsonObject> rows, JsonObject meeting, long me) {
		JsonArray guests = meeting.has("guests") ? meeting.getAsJsonArray("guests") : new JsonArray();
		long host = num(meeting, "personID");
		long other = -1;
		int present = 0;
		for (JsonElement element : guests) {
			JsonObject guest = element.getAsJsonObject();
			if (num(guest, "checkIn") == 1)
				present++;
			if (host == me || num(guest, "personID") == me)
				other = host == me ? num(guest, "personID") : host;
		}
		JsonObject person = b.row("people", "personID", other);
		if (person == null)
			return;
		JsonObject row = item("meeting", num(meeting, "dateBegin"));
		row.addProperty("meetingID", num(meeting, "meetingID"));
		row.addProperty("personName", str(person, "name"));
		row.addProperty("spot", str(meeting, "spot"));
		row.addProperty("present", present);
		row.addProperty("absent", guests.size() - present);
		rows.add(row);
	}

	String answered(String table, String key, long id, long personID) {
		for (JsonObject answer : b.table(table))
			if (num(answer, key) == id && num(answer, "personID") == personID)
				return "1";
		return "0";
	}

	JsonObject newsJson(JsonObject news) {
		JsonObject sender = b.row("people", "personID", num(news, "senderID"));
		JsonObject row = item("news", num(news, "date"));
		row.addProperty("newsID", num(news, "newsID"));
		row.addProperty("eventID", num(news, "eventID"));
		row.addProperty("activityID", num(news, "activityID"));
		row.addProperty("senderID", num(news, "senderID"));
		row.addProperty("senderName", sender == null ? "" : str(sender, "name"));
		row.addProperty("senderRole", isStaff(b.membership(num(news, "eventID"), num(news, "senderID"))) ? "1" : "0");
		row.addProperty("receiverID", num(news, "personID"));
		row.addProperty("message", str(news, "message"));
		return row;
	}

	/**
	 * A flow row of that category; only news rows carry a newsID.
	 */
	static JsonObject item(String categoryType, long timestamp) {
		JsonObject row = new JsonObject();
		row.addProperty("newsID", -1);
		row.addProperty("categoryType", categoryType);
		row.addProperty("timestamp", timestamp);
		return row;
	}
}
