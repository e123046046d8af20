package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static apiserver.Backend.*;

/**
 * Stands in for the app's backend (see Backend): the event home's actions (event edit, tags, app feedback).
 */
final class EventActions extends Actions {

	private static final List<String> EDITABLE = Arrays.asList("name", "description", "fugleman", "ticketURL",
			"email", "wireless", "dateBegin", "dateEnd", "address", "city", "state");

	EventActions(Backend b) {
		super(b);
	}

	@Override
	JsonArray handle(String action, Map<String, String> p) throws Failure {
		switch (action) {
			case "event.edit": return eventEdit(p);
			case "event.tag.find": return eventTagFind(p);
			case "person.sendFeedback": return personSendFeedback(p);
			default: return null;
		}
	}

	/**
	 * One field per call, by staff of that event only; dates must be Unix seconds. Replies the event.
	 */
	JsonArray eventEdit(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject event = b.event(p);
		if (!isStaff(b.membership(num(event, "eventID"), num(requester, "personID"))))
			throw new Failure(403, "only staff of the event edit it");
		String key = param(p, "key");
		String value = param(p, "value");
		if (!EDITABLE.contains(key))
			throw new Failure(400, "not editable: " + key);
		if (key.startsWith("date")) {
			Long seconds = optNumber(p, "value");
			if (seconds == null)
				throw new Failure(400, key + " is required");
			event.addProperty(key, seconds);
		} else {
			event.addProperty(key, value);
		}
		return of(b.eventJson(event, requester));
	}

	/**
	 * The event's tags (person, activity and both), by tagID.
	 */
	JsonArray eventTagFind(Map<String, String> p) throws Failure {
		long eventID = num(b.event(p), "eventID");
		JsonArray data = new JsonArray();
		for (JsonObject tag : b.table("tags"))
			if (num(tag, "eventID") == eventID)
				data.add(tag);
		return data;
	}

	/**
	 * Stores the requester's message about the app for the company.
	 */
	JsonArray personSendFeedback(Map<String, String> p) throws Failure {
		JsonObject person = b.requester(p);
		String message = param(p, "message");
		if (message.trim().isEmpty())
			throw new Failure(409, "message is empty");
		JsonObject feedback = new JsonObject();
		feedback.addProperty("appFeedbackID", b.nextId("appFeedback", "appFeedbackID"));
		feedback.addProperty("companyID", 536);
		feedback.addProperty("personID", num(person, "personID"));
		feedback.addProperty("message", message);
		feedback.addProperty("date", System.currentTimeMillis() / 1000);
		b.table("appFeedback").add(feedback);
		return of(feedback);
	}

}
