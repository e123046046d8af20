package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static apiserver.Backend.*;

/**
 * Stands in for the app's backend (see Backend): the feed's, photos' and materials' actions, and file uploads.
 *
 * Files: file.create keeps the multipart part "file" (ApiServer hands its bytes on as ISO-8859-1 text) as a row
 * of the table "files" (path, type, data in base64) and answers its URL on this server, where ApiServer serves it
 * back. Stored URLs may be paths on this server ("/files/..."): replies make them absolute.
 */
final class FeedActions extends Actions {

	/** Uploads larger than this are refused with 413, as the app expects. */
	private static final int MAX_UPLOAD = 20 * 1024 * 1024;
	private static final String[] URL_KEYS = { "picture", "video", "url", "photo", "externalPicture" };

	FeedActions(Backend b) {
		super(b);
	}

	@Override
	JsonArray handle(String action, Map<String, String> p) throws Failure {
		switch (action) {
			case "feed.find": return feedFind(p);
			case "feed.create": return feedCreate(p);
			case "feed.like": return feedLike(p, true);
			case "feed.unlike": return feedLike(p, false);
			case "feed.share": return feedShare(p);
			case "feed.remove": return feedRemove(p);
			case "feed.preview": return feedPreview(p);
			case "photo.find": return photoFind(p);
			case "photo.create": return photoCreate(p);
			case "material.find": return materialFind(p);
			case "material.create": return materialCreate(p);
			case "file.create": return fileCreate(p);
			default: return null;
		}
	}

	// ---- feed

	/**
	 * Posts of the event, or the company-wide posts of the company (the app counts the event's posts to page
	 * on), newest first, paged;
	 * selection approved+me keeps approved posts and the requester's own.
	 */
	JsonArray feedFind(Map<String, String> p) throws Failure {
		JsonObject requester = b.optionalRequester(p);
		long me = requester == null ? -1 : num(requester, "personID");
		Long eventID = optNumber(p, "eventID");
		long companyID = eventID != null ? 0 : id(p, "companyID");
		if (eventID != null)
			b.event(p);

		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject feed : b.table("feeds")) {
			boolean listed = eventID != null ? num(feed, "eventID") == eventID
					: num(feed, "eventID") == 0 && num(feed, "companyID") == companyID;
			if (listed && (num(feed, "approved") == 1 || num(feed, "personID") == me))
				found.add(feed);
		}
		Collections.sort(found, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				int byDate = Long.compare(num(b, "date"), num(a, "date"));
				return byDate != 0 ? byDate : Long.compare(num(b, "feedID"), num(a, "feedID"));
			}
		});
		JsonArray data = new JsonArray();
		for (JsonObject feed : page(found, p))
			data.add(feedJson(feed, me));
		return data;
	}

	/**
	 * A post of the company (staff of one of its events) or of the event (its approved members).
	 */
	JsonArray feedCreate(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		long personID = num(requester, "personID");
		JsonObject feed = new JsonObject();
		Long companyID = optNumber(p, "companyID");
		if (companyID != null) {
			if (!staffOfCompany(companyID, personID))
				throw new Failure(403, "only staff post to the company");
			feed.addProperty("companyID", companyID);
			feed.addProperty("eventID", 0);
		} else {
			JsonObject event = b.event(p);
			JsonObject m = b.membership(num(event, "eventID"), personID);
			if (m == null || num(m, "approved") != 1)
				throw new Failure(403, "not a member of the event");
			feed.addProperty("companyID", 0);
			feed.addProperty("eventID", num(event, "eventID"));
		}
		if (param(p, "text").trim().isEmpty())
			throw new Failure(409, "text is empty");

		feed.addProperty("feedID", b.nextId("feeds", "feedID"));
		feed.addProperty("personID", personID);
		feed.addProperty("type", "feed");
		for (String key : new String[] { "title", "text", "picture", "video", "externalUrl", "actionTitle", "actionUrl" })
			feed.addProperty(key, param(p, key));
		if (!param(p, "externalUrl").isEmpty()) {
			JsonObject preview = preview(param(p, "externalUrl"));
			feed.addProperty("externalTitle", preview == null ? "" : str(preview, "title"));
			feed.addProperty("externalPicture", preview == null ? "" : str(preview, "image"));
		}
		feed.addProperty("shares", 0);
		feed.addProperty("approved", 1);
		feed.addProperty("date", System.currentTimeMillis() / 1000);
		b.table("feeds").add(feed);
		return of(feedJson(feed, personID));
	}

	JsonArray feedLike(Map<String, String> p, boolean like) throws Failure {
		long personID = num(b.requester(p), "personID");
		JsonObject feed = feed(p);
		Iterator<JsonObject> likes = b.table("feedLikes").iterator();
		while (likes.hasNext()) {
			JsonObject l = likes.next();
			if (num(l, "feedID") == num(feed, "feedID") && num(l, "personID") == personID)
				likes.remove();
		}
		if (like) {
			JsonObject l = new JsonObject();
			l.addProperty("feedID", num(feed, "feedID"));
			l.addProperty("personID", personID);
			b.table("feedLikes").add(l);
		}
		return of(feedJson(feed, personID));
	}

	JsonArray feedShare(Map<String, String> p) throws Failure {
		long personID = num(b.requester(p), "personID");
		JsonObject feed = feed(p);
		feed.addProperty("shares", num(feed, "shares") + 1);
		return of(feedJson(feed, personID));
	}

	/**
	 * By the author, or by staff of the post's event; a company-wide post only by its author.
	 */
	JsonArray feedRemove(Map<String, String> p) throws Failure {
		long personID = num(b.requester(p), "personID");
		JsonObject feed = feed(p);
		if (num(feed, "personID") != personID && !isStaff(b.membership(num(feed, "eventID"), personID)))
			throw new Failure(403, "not the author or staff of the event");
		b.table("feeds").remove(feed);
		return new JsonArray();
	}

	/**
	 * The page's title, og:image and URL; empty data when the page can't be read.
	 */
	JsonArray feedPreview(Map<String, String> p) throws Failure {
		b.requester(p);
		JsonObject preview = preview(param(p, "url"));
		return preview == null ? new JsonArray() : of(preview);
	}

	JsonObject preview(String url) {
		String html;
		JsonObject file = url.startsWith(b.origin + "/") ? b.file(url.substring(b.origin.length())) : null;
		if (file != null) {
			html = new String(Base64.getDecoder().decode(str(file, "data")), StandardCharsets.UTF_8);
		} else {
			html = fetch(url);
		}
		Matcher title = Pattern.compile("(?is)<title>(.*?)</title>").matcher(html == null ? "" : html);
		if (!title.find())
			return null;
		Matcher image = Pattern.compile("(?is)<meta\\s+property=\"og:image\"\\s+content=\"([^\"]*)\"").matcher(html);
		JsonObject preview = new JsonObject();
		preview.addProperty("image", image.find() ? image.group(1) : "");
		preview.addProperty("title", title.group(1).trim());
		preview.addProperty("url", url);
		return preview;
	}

	/** A page elsewhere (not on this server, which answers one request at a time); null when it can't be read. */
	private static String fetch(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(3000);
			c.setReadTimeout(3000);
			if (c.getResponseCode() != 200)
				return null;
			return new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
		} catch (IOException | IllegalArgumentException | ClassCastException e) {
			return null;
		}
	}

	JsonObject feed(Map<String, String> p) throws Failure {
		JsonObject feed = b.row("feeds", "feedID", id(p, "feedID"));
		if (feed == null)
			throw new Failure(404, "unknown post");
		return feed;
	}

	/**
	 * The post with its author's name, image and headline, its like count and whether the requester liked it.
	 */
	JsonObject feedJson(JsonObject feed, long me) {
		JsonObject out = withUrls(feed);
		JsonObject person = b.row("people", "personID", num(feed, "personID"));
		out.addProperty("personName", person == null ? "" : str(person, "name"));
		out.addProperty("personImage", person == null ? "" : str(person, "image"));
		out.addProperty("personHeadline", person == null ? "" : str(person, "headline"));
		int likes = 0;
		boolean liked = false;
		for (JsonObject l : b.table("feedLikes")) {
			if (num(l, "feedID") == num(feed, "feedID")) {
				likes++;
				liked |= num(l, "personID") == me;
			}
		}
		out.addProperty("likes", likes);
		out.addProperty("liked", liked ? "1" : "0");
		return out;
	}

	boolean staffOfCompany(long companyID, long personID) {
		for (JsonObject event : b.table("events"))
			if (num(event, "companyID") == companyID && isStaff(b.membership(num(event, "eventID"), personID)))
				return true;
		return false;
	}

	// ---- photos and materials

	JsonArray photoFind(Map<String, String> p) throws Failure {
		b.requester(p);
		long eventID = num(b.event(p), "eventID");
		JsonArray data = new JsonArray();
		for (JsonObject photo : b.table("photos"))
			if (num(photo, "eventID") == eventID)
				data.add(withUrls(photo));
		return data;
	}

	/**
	 * A photo of the gallery, added by staff of the event.
	 */
	JsonArray photoCreate(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		long eventID = num(b.event(p), "eventID");
		if (!isStaff(b.membership(eventID, num(requester, "personID"))))
			throw new Failure(403, "only staff add photos");
		if (param(p, "url").isEmpty())
			throw new Failure(409, "url is empty");
		JsonObject photo = new JsonObject();
		photo.addProperty("photoID", b.nextId("photos", "photoID"));
		photo.addProperty("eventID", eventID);
		photo.addProperty("url", param(p, "url"));
		photo.addProperty("date", System.currentTimeMillis() / 1000);
		b.table("photos").add(photo);
		return of(withUrls(photo));
	}

	/**
	 * The materials of the activity, or all of the event's (its own and its activities'); each carries the
	 * tags of its activity (the activity's tagIDs, rows of tags), by which the app filters them.
	 */
	JsonArray materialFind(Map<String, String> p) throws Failure {
		b.requester(p);
		Long activityID = optNumber(p, "activityID");
		long eventID = activityID == null ? num(b.event(p), "eventID") : -1;
		JsonArray data = new JsonArray();
		for (JsonObject material : b.table("materials")) {
			if (activityID != null ? num(material, "activityID") != activityID : num(material, "eventID") != eventID)
				continue;
			JsonObject out = withUrls(material);
			JsonArray tags = new JsonArray();
			JsonObject activity = num(material, "activityID") == 0 ? null : b.row("activities", "activityID", num(material, "activityID"));
			JsonElement tagIDs = activity == null ? null : activity.get("tagIDs");
			if (tagIDs != null && tagIDs.isJsonArray())
				for (JsonElement tagID : tagIDs.getAsJsonArray()) {
					JsonObject tag = b.row("tags", "tagID", tagID.getAsLong());
					if (tag != null)
						tags.add(tag);
				}
			out.add("tags", tags);
			data.add(out);
		}
		return data;
	}

	/**
	 * A material of the activity or of the event, added by staff of the event.
	 */
	JsonArray materialCreate(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		Long activityID = optNumber(p, "activityID");
		long eventID;
		if (activityID != null) {
			JsonObject activity = b.row("activities", "activityID", activityID);
			if (activity == null)
				throw new Failure(404, "unknown activity");
			eventID = num(activity, "eventID");
		} else {
			eventID = num(b.event(p), "eventID");
		}
		if (!isStaff(b.membership(eventID, num(requester, "personID"))))
			throw new Failure(403, "only staff add materials");
		if (param(p, "name").isEmpty() || param(p, "url").isEmpty())
			throw new Failure(409, "name and url are required");
		JsonObject material = new JsonObject();
		material.addProperty("materialID", b.nextId("materials", "materialID"));
		material.addProperty("activityID", activityID == null ? 0 : activityID);
		material.addProperty("eventID", eventID);
		material.addProperty("name", param(p, "name"));
		material.addProperty("extension", param(p, "extension"));
		material.addProperty("url", param(p, "url"));
		material.addProperty("date", System.currentTimeMillis() / 1000);
		b.table("materials").add(material);
		return of(withUrls(material));
	}

	// ---- files

	/**
	 * Keeps the uploaded part under /files/<fileID>/<name>; a video gets the stored video placeholder as its
	 * thumbnail, an image itself.
	 */
	JsonArray fileCreate(Map<String, String> p) throws Failure {
		b.requester(p);
		if (!p.containsKey("file"))
			throw new Failure(409, "file part missing");
		byte[] bytes = p.get("file").getBytes(StandardCharsets.ISO_8859_1);
		if (bytes.length > MAX_UPLOAD)
			throw new Failure(413, "file too large");
		String name = param(p, "name").replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.isEmpty())
			name = "file";
		String lower = name.toLowerCase();
		String type = lower.endsWith(".png") ? "image/png" : lower.matches(".*\\.jpe?g") ? "image/jpeg"
				: lower.matches(".*\\.(mp4|3gp|webm|mov)") ? "video/" + lower.substring(lower.lastIndexOf('.') + 1)
				: lower.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";

		long fileID = b.nextId("files", "fileID");
		JsonObject file = new JsonObject();
		file.addProperty("fileID", fileID);
		file.addProperty("path", "/files/" + fileID + "/" + name);
		file.addProperty("type", type);
		file.addProperty("data", Base64.getEncoder().encodeToString(bytes));
		b.table("files").add(file);

		JsonObject out = new JsonObject();
		out.addProperty("url", b.origin + str(file, "path"));
		out.addProperty("thumbnail", type.startsWith("image/") ? b.origin + str(file, "path")
				: type.startsWith("video/") ? b.origin + "/files/0/video.png" : "");
		return of(out);
	}

	/** A copy of the row whose URLs on this server are made absolute. */
	JsonObject withUrls(JsonObject row) {
		JsonObject out = row.deepCopy();
		for (String key : URL_KEYS)
			if (str(out, key).startsWith("/files/"))
				out.addProperty(key, b.origin + str(out, key));
		return out;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
