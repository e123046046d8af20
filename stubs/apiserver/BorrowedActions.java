package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static apiserver.Backend.*;

/**
 * Stands in for the app's backend (see Backend): plain versions of other areas' actions that the
 * background jobs use until the branches are merged.
 */
final class BorrowedActions extends Actions {

	BorrowedActions(Backend b) {
		super(b);
	}

	@Override
	JsonArray handle(String action, Map<String, String> p) throws Failure {
		switch (action) {
			// ---- borrowed from PeopleActions until the branches are merged
			case "chat.find": return chatFind(p);
			case "chat.create": return chatCreate(p);
			case "tracking.userRanking": return trackingUserRanking(p);
			default: return null;
		}
	}

	/**
	 * Without personID the requester's conversations in the event, each with its last chat; with
	 * it the messages between the two, newest first.
	 */
	JsonArray chatFind(Map<String, String> p) throws Failure {
		long me = num(b.requester(p), "personID");
		long eventID = num(b.event(p), "eventID");
		Long other = optNumber(p, "personID");
		List<JsonObject> chats = new ArrayList<JsonObject>();
		for (JsonObject chat : b.table("chats")) {
			long sender = num(chat, "senderID"), receiver = num(chat, "receiverID");
			if (num(chat, "eventID") != eventID || (sender != me && receiver != me))
				continue;
			if (other == null || sender == other || receiver == other)
				chats.add(chat);
		}
		Collections.sort(chats, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject c) {
				return Long.compare(num(c, "chatID"), num(a, "chatID"));
			}
		});
		JsonArray data = new JsonArray();
		if (other != null) {
			for (JsonObject chat : chats)
				data.add(chat);
			return data;
		}
		Map<Long, JsonObject> last = new LinkedHashMap<Long, JsonObject>();
		for (JsonObject chat : chats) {
			long person = num(chat, "senderID") == me ? num(chat, "receiverID") : num(chat, "senderID");
			if (!last.containsKey(person))
				last.put(person, chat);
		}
		for (Map.Entry<Long, JsonObject> entry : last.entrySet()) {
			JsonObject conversation = new JsonObject();
			conversation.addProperty("personID", entry.getKey());
			conversation.add("lastChat", entry.getValue());
			data.add(conversation);
		}
		return data;
	}

	JsonArray chatCreate(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		long eventID = num(b.event(p), "eventID");
		String message = param(p, "message");
		if (message.isEmpty())
			throw new Failure(409, "message is empty");
		JsonObject chat = new JsonObject();
		chat.addProperty("chatID", b.nextId("chats", "chatID"));
		chat.addProperty("eventID", eventID);
		chat.addProperty("senderID", num(requester, "personID"));
		chat.addProperty("receiverID", id(p, "personID"));
		chat.addProperty("message", message);
		chat.addProperty("date", System.currentTimeMillis() / 1000);
		chat.addProperty("viewed", "0");
		b.table("chats").add(chat);
		return of(chat);
	}

	/**
	 * The event's approved members (private ones only for staff) by their number of tracking
	 * records in the event, engagement = count / highest count.
	 */
	JsonArray trackingUserRanking(Map<String, String> p) throws Failure {
		long requesterID = num(b.requester(p), "personID");
		long eventID = num(b.event(p), "eventID");
		boolean staff = isStaff(b.membership(eventID, requesterID));
		final Map<Long, Integer> counts = new LinkedHashMap<Long, Integer>();
		for (JsonObject m : b.table("memberships"))
			if (num(m, "eventID") == eventID && num(m, "approved") == 1
					&& (staff || !str(m, "private").equals("1") || num(m, "personID") == requesterID))
				counts.put(num(m, "personID"), 0);
		int max = 0;
		for (JsonObject record : b.table("tracking")) {
			Long personID = num(record, "personID");
			if (num(record, "eventID") == eventID && counts.containsKey(personID)) {
				counts.put(personID, counts.get(personID) + 1);
				max = Math.max(max, counts.get(personID));
			}
		}
		List<Long> people = new ArrayList<Long>(counts.keySet());
		Collections.sort(people, new Comparator<Long>() {
			@Override
			public int compare(Long a, Long c) {
				return counts.get(c) - counts.get(a);
			}
		});
		JsonArray ranking = new JsonArray();
		for (Long personID : people) {
			JsonObject person = b.row("people", "personID", personID);
			JsonObject row = new JsonObject();
			row.addProperty("personID", personID);
			row.addProperty("personName", str(person, "name"));
			row.addProperty("personImage", str(person, "image"));
			row.addProperty("engagement", max == 0 ? 0 : (float) counts.get(personID) / max);
			ranking.add(row);
		}
		JsonObject out = new JsonObject();
		out.add("ranking", ranking);
		return of(out);
	}
}
