package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static apiserver.Backend.*;

/**
 * Stands in for the app's backend (see Backend): the people's actions (favourites, chat, contacts, ranking, profile tags and links).
 * Tables: favorites (eventID, ownerID, personID, source), chats (chatID, eventID, senderID, receiverID, message, date,
 * viewed), allies (eventID, ownerID, personID), tags (tagID, eventID, name, color, type), personTags (personID, tagID).
 */
final class PeopleActions extends Actions {

	PeopleActions(Backend b) {
		super(b);
	}

	@Override
	JsonArray handle(String action, Map<String, String> p) throws Failure {
		switch (action) {
			case "event.person.favorite": return favorite(p);
			case "chat.find": return chatFind(p);
			case "chat.create": return chatCreate(p);
			case "chat.view": return chatView(p);
			case "person.ally.sync": return allySync(p);
			case "tracking.userRanking": return ranking(p);
			case "person.tag.bind": return tagBind(p, true);
			case "person.tag.dismiss": return tagBind(p, false);
			case "person.facebook.link": return facebookLink(p);
			default: return null;
		}
	}

	/**
	 * value 1 stars personID for the requester in the event (with the source, e.g. scanner), 0 un-stars; replies the member.
	 */
	JsonArray favorite(Map<String, String> p) throws Failure {
		long ownerID = num(b.requester(p), "personID");
		long eventID = num(b.event(p), "eventID");
		JsonObject person = member(eventID, id(p, "personID"));
		long personID = num(person, "personID");
		boolean star = flag(param(p, "value")).equals("1");
		JsonObject row = link("favorites", eventID, ownerID, personID);
		if (star && row == null) {
			row = new JsonObject();
			row.addProperty("eventID", eventID);
			row.addProperty("ownerID", ownerID);
			row.addProperty("personID", personID);
			row.addProperty("source", param(p, "source"));
			b.table("favorites").add(row);
		} else if (!star && row != null) {
			b.table("favorites").remove(row);
		}
		return of(b.memberJson(person, eventID, ownerID));
	}

	/**
	 * With personID: the messages between the requester and that person in the event, newest first. Without: one row
	 * per person the requester has talked with ({personID, lastChat}), newest conversation first.
	 */
	JsonArray chatFind(Map<String, String> p) throws Failure {
		long me = num(b.requester(p), "personID");
		long eventID = num(b.event(p), "eventID");
		Long other = optNumber(p, "personID");
		List<JsonObject> chats = new ArrayList<JsonObject>();
		for (JsonObject chat : b.table("chats")) {
			long sender = num(chat, "senderID"), receiver = num(chat, "receiverID");
			if (num(chat, "eventID") == eventID && (sender == me || receiver == me)
					&& (other == null || sender == other || receiver == other))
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
			JsonObject row = new JsonObject();
			row.addProperty("personID", entry.getKey());
			row.add("lastChat", entry.getValue());
			data.add(row);
		}
		return data;
	}

	/**
	 * Stores the message from the requester to personID (a member of the event); both see it in chat.find.
	 */
	JsonArray chatCreate(Map<String, String> p) throws Failure {
		long me = num(b.requester(p), "personID");
		long eventID = num(b.event(p), "eventID");
		long receiver = num(member(eventID, id(p, "personID")), "personID");
		String message = param(p, "message").trim();
		if (message.isEmpty())
			throw new Failure(409, "message is empty");
		JsonObject chat = new JsonObject();
		chat.addProperty("chatID", b.nextId("chats", "chatID"));
		chat.addProperty("eventID", eventID);
		chat.addProperty("senderID", me);
		chat.addProperty("receiverID", receiver);
		chat.addProperty("message", message);
		chat.addProperty("date", System.currentTimeMillis() / 1000);
		chat.addProperty("viewed", "0");
		b.table("chats").add(chat);
		return of(chat);
	}

	/**
	 * Marks what personID sent the requester in the event as viewed.
	 */
	JsonArray chatView(Map<String, String> p) throws Failure {
		long me = num(b.requester(p), "personID");
		long eventID = num(b.event(p), "eventID");
		long sender = id(p, "personID");
		JsonArray data = new JsonArray();
		for (JsonObject chat : b.table("chats"))
			if (num(chat, "eventID") == eventID && num(chat, "senderID") == sender && num(chat, "receiverID") == me) {
				chat.addProperty("viewed", "1");
				data.add(chat);
			}
		return data;
	}

	/**
	 * contacts is [{"emails":[..],"telephones":[..]}]: the event's members among them become the requester's allies
	 * (their "ally" flag) and are the reply.
	 */
	JsonArray allySync(Map<String, String> p) throws Failure {
		long me = num(b.requester(p), "personID");
		long eventID = num(b.event(p), "eventID");
		Set<String> emails = new HashSet<String>();
		try {
			for (JsonElement contact : JsonParser.parseString(param(p, "contacts")).getAsJsonArray())
				for (JsonElement email : contact.getAsJsonObject().getAsJsonArray("emails"))
					if (email.isJsonPrimitive())
						emails.add(email.getAsString().trim().toLowerCase());
		} catch (JsonParseException | IllegalStateException | NullPointerException | ClassCastException e) {
			throw new Failure(400, "contacts is not a list of contacts");
		}
		JsonArray data = new JsonArray();
		for (JsonObject m : b.table("memberships")) {
			JsonObject person = b.row("people", "personID", num(m, "personID"));
			long personID = num(m, "personID");
			if (num(m, "eventID") != eventID || num(m, "approved") != 1 || personID == me || person == null
					|| !emails.contains(str(person, "email").toLowerCase()))
				continue;
			if (link("allies", eventID, me, personID) == null) {
				JsonObject ally = new JsonObject();
				ally.addProperty("eventID", eventID);
				ally.addProperty("ownerID", me);
				ally.addProperty("personID", personID);
				b.table("allies").add(ally);
			}
			data.add(b.memberJson(person, eventID, me));
		}
		return data;
	}

	/**
	 * The event's approved members ranked by how many records tracking.create has stored for them in the event;
	 * engagement is the count over the highest count. One row holding the ranking, as the app reads it.
	 */
	JsonArray ranking(Map<String, String> p) throws Failure {
		b.requester(p);
		final long eventID = num(b.event(p), "eventID");
		final Map<Long, Integer> counts = new LinkedHashMap<Long, Integer>();
		for (JsonObject m : b.table("memberships"))
			if (num(m, "eventID") == eventID && num(m, "approved") == 1)
				counts.put(num(m, "personID"), 0);
		int max = 0;
		for (JsonObject record : b.table("tracking")) {
			Integer count = counts.get(num(record, "personID"));
			if (num(record, "eventID") == eventID && count != null) {
				counts.put(num(record, "personID"), count + 1);
				max = Math.max(max, count + 1);
			}
		}
		List<Long> people = new ArrayList<Long>(counts.keySet());
		Collections.sort(people, new Comparator<Long>() {
			@Override
			public int compare(Long a, Long c) {
				int byCount = counts.get(c).compareTo(counts.get(a));
				return byCount != 0 ? byCount : a.compareTo(c);
			}
		});
		JsonArray ranking = new JsonArray();
		for (long personID : people) {
			JsonObject person = b.row("people", "personID", personID);
			JsonObject row = new JsonObject();
			row.addProperty("personID", personID);
			row.addProperty("personName", str(person, "name"));
			row.addProperty("personImage", str(person, "image"));
			row.addProperty("engagement", max == 0 ? 0 : (double) counts.get(personID) / max);
			ranking.add(row);
		}
		JsonObject out = new JsonObject();
		out.add("ranking", ranking);
		return of(out);
	}

	/**
	 * Binds (or dismisses) the tag tagID to the requester; replies the tag.
	 */
	JsonArray tagBind(Map<String, String> p, boolean bind) throws Failure {
		long me = num(b.requester(p), "personID");
		JsonObject tag = b.row("tags", "tagID", id(p, "tagID"));
		if (tag == null)
			throw new Failure(404, "unknown tag");
		Iterator<JsonObject> rows = b.table("personTags").iterator();
		while (rows.hasNext()) {
			JsonObject row = rows.next();
			if (num(row, "personID") == me && num(row, "tagID") == num(tag, "tagID"))
				rows.remove();
		}
		if (bind) {
			JsonObject row = new JsonObject();
			row.addProperty("personID", me);
			row.addProperty("tagID", num(tag, "tagID"));
			b.table("personTags").add(row);
		}
		return of(tag);
	}

	/**
	 * The Facebook token is taken as the account's id there (as person.signInWithFacebook does); 406 when another
	 * person holds it.
	 */
	JsonArray facebookLink(Map<String, String> p) throws Failure {
		JsonObject person = b.requester(p);
		String facebookID = param(p, "facebookToken");
		if (facebookID.isEmpty())
			throw new Failure(400, "facebookToken is empty");
		for (JsonObject other : b.table("people"))
			if (other != person && str(other, "facebookID").equals(facebookID))
				throw new Failure(406, "Facebook account already linked to another person");
		person.addProperty("facebookID", facebookID);
		return of(personJson(person));
	}

	/**
	 * The person's tags of the event, as the app reads them.
	 */
	static JsonArray tags(Backend b, long personID, long eventID) {
		JsonArray tags = new JsonArray();
		for (JsonObject row : b.table("personTags")) {
			JsonObject tag = b.row("tags", "tagID", num(row, "tagID"));
			if (num(row, "personID") == personID && tag != null && num(tag, "eventID") == eventID)
				tags.add(tag);
		}
		return tags;
	}

	/**
	 * "1" when the owner holds a row of that table (favorites, allies) for the person in the event.
	 */
	static String flagOf(Backend b, String table, long eventID, long ownerID, long personID) {
		return link(b, table, eventID, ownerID, personID) == null ? "0" : "1";
	}

	private JsonObject link(String table, long eventID, long ownerID, long personID) {
		return link(b, table, eventID, ownerID, personID);
	}

	private static JsonObject link(Backend b, String table, long eventID, long ownerID, long personID) {
		for (JsonObject row : b.table(table))
			if (num(row, "eventID") == eventID && num(row, "ownerID") == ownerID && num(row, "personID") == personID)
				return row;
		return null;
	}

	private JsonObject member(long eventID, long personID) throws Failure {
		JsonObject person = b.row("people", "personID", personID);
		if (person == null || b.membership(eventID, personID) == null)
			throw new Failure(404, "person not in the event");
		return person;
	}
}
