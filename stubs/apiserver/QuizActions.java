package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static apiserver.Backend.*;

/**
 * Stands in for the app's backend (see Backend): the actions of quizzes, feedback questionnaires, questions and comments.
 *
 * Tables: quizzes (quizID, activityID, text), quizOptions (quizOptionID, quizID, text), quizAnswers (quizID,
 * quizOptionID, personID); feedbacks (feedbackID, eventID, activityID, meetingID, type, text, options
 * [{feedbackOptionID, value}]), feedbackAnswers (feedbackID, personID, value); questions (questionID, activityID,
 * personID, text, date, approved), questionVotes (questionID, personID); comments (commentID, activityID, personID,
 * text, date). Staff are the staff of the activity's event.
 */
final class QuizActions extends Actions {

	QuizActions(Backend b) {
		super(b);
	}

	@Override
	JsonArray handle(String action, Map<String, String> p) throws Failure {
		switch (action) {
			case "quiz.find": return quizFind(p);
			case "quiz.get": return quizGet(p);
			case "quiz.create": return quizCreate(p);
			case "quiz.option.create": return quizOptionCreate(p);
			case "quiz.respond": return quizRespond(p);
			case "feedback.find": return feedbackFind(p);
			case "feedback.respond": return feedbackRespond(p);
			case "question.find": return questionFind(p);
			case "question.create": return questionCreate(p);
			case "question.edit": return questionEdit(p);
			case "question.remove": return questionRemove(p);
			case "question.upvote": return questionUpvote(p);
			case "comment.find": return commentFind(p);
			case "comment.get": return of(commentJson(comment(p)));
			case "comment.create": return commentCreate(p);
			case "comment.remove": return commentRemove(p);
			default: return null;
		}
	}

	// ---- quizzes

	JsonArray quizFind(Map<String, String> p) throws Failure {
		long personID = num(b.requester(p), "personID");
		long activityID = num(activity(id(p, "activityID")), "activityID");
		JsonArray data = new JsonArray();
		for (JsonObject quiz : b.table("quizzes"))
			if (num(quiz, "activityID") == activityID)
				data.add(quizJson(quiz, personID));
		return data;
	}

	JsonArray quizGet(Map<String, String> p) throws Failure {
		return of(quizJson(quiz(p), num(b.requester(p), "personID")));
	}

	/**
	 * Staff of the activity's event add a quiz (its options follow through quiz.option.create).
	 */
	JsonArray quizCreate(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject activity = activity(id(p, "activityID"));
		staffOnly(activity, requester);
		String text = param(p, "text").trim();
		if (text.isEmpty())
			throw new Failure(409, "text is empty");
		JsonObject quiz = new JsonObject();
		quiz.addProperty("quizID", b.nextId("quizzes", "quizID"));
		quiz.addProperty("activityID", num(activity, "activityID"));
		quiz.addProperty("text", text);
		b.table("quizzes").add(quiz);
		return of(quizJson(quiz, num(requester, "personID")));
	}

	JsonArray quizOptionCreate(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject quiz = quiz(p);
		staffOnly(activity(num(quiz, "activityID")), requester);
		String text = param(p, "text").trim();
		if (text.isEmpty())
			throw new Failure(409, "text is empty");
		JsonObject option = new JsonObject();
		option.addProperty("quizOptionID", b.nextId("quizOptions", "quizOptionID"));
		option.addProperty("quizID", num(quiz, "quizID"));
		option.addProperty("text", text);
		b.table("quizOptions").add(option);
		return of(option);
	}

	/**
	 * One answer per person, one of the quiz's options; staff don't answer (401, as the app reads it).
	 */
	JsonArray quizRespond(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		long personID = num(requester, "personID");
		JsonObject quiz = quiz(p);
		if (isStaff(b.membership(num(activity(num(quiz, "activityID")), "eventID"), personID)))
			throw new Failure(401, "the organizer cannot answer");
		JsonObject option = b.row("quizOptions", "quizOptionID", id(p, "quizOptionID"));
		if (option == null || num(option, "quizID") != num(quiz, "quizID"))
			throw new Failure(404, "no such option in this quiz");
		if (answer(num(quiz, "quizID"), personID) != null)
			throw new Failure(406, "already answered");
		JsonObject answer = new JsonObject();
		answer.addProperty("quizID", num(quiz, "quizID"));
		answer.addProperty("quizOptionID", num(option, "quizOptionID"));
		answer.addProperty("personID", personID);
		b.table("quizAnswers").add(answer);
		return of(quizJson(quiz, personID));
	}

	/**
	 * The quiz as the requester sees it: their answer, and the answers counted per option.
	 */
	JsonObject quizJson(JsonObject quiz, long personID) {
		long quizID = num(quiz, "quizID");
		JsonObject mine = answer(quizID, personID);
		JsonObject out = new JsonObject();
		out.addProperty("quizID", quizID);
		out.addProperty("activityID", num(quiz, "activityID"));
		out.addProperty("text", str(quiz, "text"));
		out.addProperty("hasAnswered", mine == null ? 0 : 1);
		out.addProperty("personAnswer", mine == null ? 0 : num(mine, "quizOptionID"));
		JsonArray options = new JsonArray();
		JsonArray results = new JsonArray();
		for (JsonObject option : b.table("quizOptions")) {
			if (num(option, "quizID") != quizID)
				continue;
			JsonObject o = new JsonObject();
			o.addProperty("quizOptionID", num(option, "quizOptionID"));
			o.addProperty("text", str(option, "text"));
			options.add(o);
			int count = 0;
			for (JsonObject answer : b.table("quizAnswers"))
				if (num(answer, "quizOptionID") == num(option, "quizOptionID"))
					count++;
			JsonObject r = new JsonObject();
			r.addProperty("quizOptionID", num(option, "quizOptionID"));
			r.addProperty("count", count);
			results.add(r);
		}
		out.add("options", options);
		out.add("results", results);
		return out;
	}

	JsonObject answer(long quizID, long personID) {
		for (JsonObject answer : b.table("quizAnswers"))
			if (num(answer, "quizID") == quizID && num(answer, "personID") == personID)
				return answer;
		return null;
	}

	JsonObject quiz(Map<String, String> p) throws Failure {
		JsonObject quiz = b.row("quizzes", "quizID", id(p, "quizID"));
		if (quiz == null)
			throw new Failure(404, "unknown quiz");
		return quiz;
	}

	// ---- feedback questionnaires

	/**
	 * The questions of one feedbackID, or of an activity, a meeting or the event itself (selection
	 * prequalify: the event's prequalify ones), each with the requester's earlier answer as value.
	 */
	JsonArray feedbackFind(Map<String, String> p) throws Failure {
		long personID = num(b.requester(p), "personID");
		Long feedbackID = optNumber(p, "feedbackID");
		Long activityID = optNumber(p, "activityID");
		Long meetingID = optNumber(p, "meetingID");
		Long eventID = optNumber(p, "eventID");
		boolean prequalify = param(p, "selection").equals("prequalify");
		if (feedbackID == null && activityID == null && meetingID == null && eventID == null)
			throw new Failure(400, "eventID, activityID, meetingID or feedbackID is required");

		JsonArray data = new JsonArray();
		for (JsonObject item : b.table("feedbacks")) {
			boolean match;
			if (feedbackID != null)
				match = num(item, "feedbackID") == feedbackID;
			else if (activityID != null)
				match = num(item, "activityID") == activityID;
			else if (meetingID != null)
				match = num(item, "meetingID") == meetingID;
			else
				match = num(item, "eventID") == eventID && num(item, "activityID") == 0 && num(item, "meetingID") == 0
						&& str(item, "prequalify").equals("1") == prequalify;
			if (!match)
				continue;
			JsonObject out = new JsonObject();
			out.addProperty("feedbackID", num(item, "feedbackID"));
			out.addProperty("text", str(item, "text"));
			out.addProperty("type", str(item, "type"));
			JsonObject mine = feedbackAnswer(num(item, "feedbackID"), personID);
			out.addProperty("value", mine != null ? str(mine, "value") : noAnswer(str(item, "type")));
			out.add("options", item.has("options") ? item.get("options").deepCopy() : new JsonArray());
			data.add(out);
		}
		return data;
	}

	/**
	 * The value of an unanswered question as the app's widgets read it: no stars, no option, no options.
	 */
	static String noAnswer(String type) {
		return type.equals("integer") || type.equals("select") ? "0" : type.equals("multiple") ? "[]" : "";
	}

	/**
	 * answers = [{feedbackID, value}]: each value checked against its question's type, an unanswered
	 * one (see noAnswer) left out; a later answer of the same person replaces the earlier one.
	 */
	JsonArray feedbackRespond(Map<String, String> p) throws Failure {
		long personID = num(b.requester(p), "personID");
		JsonArray answers;
		try {
			answers = JsonParser.parseString(param(p, "answers")).getAsJsonArray();
		} catch (JsonParseException | IllegalStateException e) {
			throw new Failure(400, "answers is not a JSON array");
		}
		List<JsonObject> stored = new ArrayList<JsonObject>();
		for (JsonElement element : answers) {
			if (!element.isJsonObject())
				throw new Failure(400, "answers holds a non-object");
			JsonObject answer = element.getAsJsonObject();
			JsonObject item = b.row("feedbacks", "feedbackID", num(answer, "feedbackID"));
			if (item == null)
				throw new Failure(404, "unknown feedbackID");
			String value = feedbackValue(item, answer.get("value"));
			if (value.equals(noAnswer(str(item, "type"))))
				continue;
			JsonObject row = new JsonObject();
			row.addProperty("feedbackID", num(item, "feedbackID"));
			row.addProperty("personID", personID);
			row.addProperty("value", value);
			stored.add(row);
		}
		JsonArray data = new JsonArray();
		for (JsonObject row : stored) {
			JsonObject earlier = feedbackAnswer(num(row, "feedbackID"), personID);
			if (earlier != null)
				b.table("feedbackAnswers").remove(earlier);
			b.table("feedbackAnswers").add(row);
			data.add(row);
		}
		return data;
	}

	/**
	 * The answer as stored: integer 1..5, bool 1/0, select one option id, multiple a JSON array of option ids.
	 */
	static String feedbackValue(JsonObject item, JsonElement value) throws Failure {
		String type = str(item, "type");
		if (type.equals("multiple")) {
			if (value == null || !value.isJsonArray())
				throw new Failure(400, "a multiple answer is an array of options");
			for (JsonElement option : value.getAsJsonArray())
				checkOption(item, option.getAsString());
			return value.toString();
		}
		String text = value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
		if (type.equals("integer") && !text.matches("[0-5]"))
			throw new Failure(400, "a rating is 1 to 5");
		if (type.equals("bool"))
			flag(text);
		if (type.equals("select") && !text.equals("0"))
			checkOption(item, text);
		return text;
	}

	static void checkOption(JsonObject item, String optionID) throws Failure {
		if (item.has("options"))
			for (JsonElement option : item.getAsJsonArray("options"))
				if (str(option.getAsJsonObject(), "feedbackOptionID").equals(optionID))
					return;
		throw new Failure(400, "no such option: " + optionID);
	}

	JsonObject feedbackAnswer(long feedbackID, long personID) {
		for (JsonObject answer : b.table("feedbackAnswers"))
			if (num(answer, "feedbackID") == feedbackID && num(answer, "personID") == personID)
				return answer;
		return null;
	}

	// ---- questions

	/**
	 * The activity's questions, most votes first, with the votes and whether the requester upvoted;
	 * staff see every one, others the approved ones and their own.
	 */
	JsonArray questionFind(Map<String, String> p) throws Failure {
		final long personID = num(b.requester(p), "personID");
		JsonObject activity = activity(id(p, "activityID"));
		boolean staff = isStaff(b.membership(num(activity, "eventID"), personID));
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject question : b.table("questions"))
			if (num(question, "activityID") == num(activity, "activityID") && (staff
					|| str(question, "approved").equals("1") || num(question, "personID") == personID))
				found.add(questionJson(question, personID));
		Collections.sort(found, (x, y) -> Long.compare(num(y, "votes"), num(x, "votes")));
		JsonArray data = new JsonArray();
		for (JsonObject question : found)
			data.add(question);
		return data;
	}

	JsonArray questionCreate(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject activity = activity(id(p, "activityID"));
		String text = param(p, "text").trim();
		if (text.isEmpty())
			throw new Failure(409, "text is empty");
		JsonObject question = new JsonObject();
		question.addProperty("questionID", b.nextId("questions", "questionID"));
		question.addProperty("activityID", num(activity, "activityID"));
		question.addProperty("personID", num(requester, "personID"));
		question.addProperty("text", text);
		question.addProperty("date", System.currentTimeMillis() / 1000);
		question.addProperty("approved", "0");
		b.table("questions").add(question);
		return of(questionJson(question, num(requester, "personID")));
	}

	/**
	 * Staff approve (key approved, value 1/0).
	 */
	JsonArray questionEdit(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject question = question(p);
		staffOnly(activity(num(question, "activityID")), requester);
		if (!param(p, "key").equals("approved"))
			throw new Failure(400, "unknown key: " + param(p, "key"));
		question.addProperty("approved", flag(param(p, "value")));
		return of(questionJson(question, num(requester, "personID")));
	}

	/**
	 * The author or staff remove a question, with its votes.
	 */
	JsonArray questionRemove(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject question = question(p);
		if (num(question, "personID") != num(requester, "personID"))
			staffOnly(activity(num(question, "activityID")), requester);
		b.table("questions").remove(question);
		Iterator<JsonObject> votes = b.table("questionVotes").iterator();
		while (votes.hasNext())
			if (num(votes.next(), "questionID") == num(question, "questionID"))
				votes.remove();
		return new JsonArray();
	}

	/**
	 * Once per person.
	 */
	JsonArray questionUpvote(Map<String, String> p) throws Failure {
		long personID = num(b.requester(p), "personID");
		JsonObject question = question(p);
		if (upvoted(num(question, "questionID"), personID))
			throw new Failure(406, "already upvoted");
		JsonObject vote = new JsonObject();
		vote.addProperty("questionID", num(question, "questionID"));
		vote.addProperty("personID", personID);
		b.table("questionVotes").add(vote);
		return of(questionJson(question, personID));
	}

	JsonObject questionJson(JsonObject question, long personID) {
		long questionID = num(question, "questionID");
		int votes = 0;
		for (JsonObject vote : b.table("questionVotes"))
			if (num(vote, "questionID") == questionID)
				votes++;
		JsonObject out = withAuthor(question);
		out.addProperty("questionID", questionID);
		out.addProperty("votes", String.valueOf(votes));
		out.addProperty("upvoted", upvoted(questionID, personID) ? "1" : "0");
		out.addProperty("approved", str(question, "approved").equals("1") ? "1" : "0");
		return out;
	}

	boolean upvoted(long questionID, long personID) {
		for (JsonObject vote : b.table("questionVotes"))
			if (num(vote, "questionID") == questionID && num(vote, "personID") == personID)
				return true;
		return false;
	}

	JsonObject question(Map<String, String> p) throws Failure {
		JsonObject question = b.row("questions", "questionID", id(p, "questionID"));
		if (question == null)
			throw new Failure(404, "unknown question");
		return question;
	}

	// ---- comments

	/**
	 * The activity's comments, newest first.
	 */
	JsonArray commentFind(Map<String, String> p) throws Failure {
		b.requester(p);
		long activityID = num(activity(id(p, "activityID")), "activityID");
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject comment : b.table("comments"))
			if (num(comment, "activityID") == activityID)
				found.add(comment);
		Collections.sort(found, (x, y) -> num(x, "date") != num(y, "date") ? Long.compare(num(y, "date"), num(x, "date"))
				: Long.compare(num(y, "commentID"), num(x, "commentID")));
		JsonArray data = new JsonArray();
		for (JsonObject comment : found)
			data.add(commentJson(comment));
		return data;
	}

	/**
	 * Attendees comment; staff can't (406).
	 */
	JsonArray commentCreate(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject activity = activity(id(p, "activityID"));
		if (isStaff(b.membership(num(activity, "eventID"), num(requester, "personID"))))
			throw new Failure(406, "staff cannot comment");
		String text = param(p, "text").trim();
		if (text.isEmpty())
			throw new Failure(409, "text is empty");
		JsonObject comment = new JsonObject();
		comment.addProperty("commentID", b.nextId("comments", "commentID"));
		comment.addProperty("activityID", num(activity, "activityID"));
		comment.addProperty("personID", num(requester, "personID"));
		comment.addProperty("text", text);
		comment.addProperty("date", System.currentTimeMillis() / 1000);
		b.table("comments").add(comment);
		return of(commentJson(comment));
	}

	/**
	 * The author or staff remove a comment.
	 */
	JsonArray commentRemove(Map<String, String> p) throws Failure {
		JsonObject requester = b.requester(p);
		JsonObject comment = comment(p);
		if (num(comment, "personID") != num(requester, "personID"))
			staffOnly(activity(num(comment, "activityID")), requester);
		b.table("comments").remove(comment);
		return new JsonArray();
	}

	JsonObject commentJson(JsonObject comment) {
		JsonObject out = withAuthor(comment);
		out.addProperty("commentID", num(comment, "commentID"));
		out.addProperty("activityID", num(comment, "activityID"));
		return out;
	}

	JsonObject comment(Map<String, String> p) throws Failure {
		JsonObject comment = b.row("comments", "commentID", id(p, "commentID"));
		if (comment == null)
			throw new Failure(404, "unknown comment");
		return comment;
	}

	// ---- shared

	/**
	 * personID, personName, personImage, text and date of a question's or comment's author.
	 */
	JsonObject withAuthor(JsonObject row) {
		JsonObject author = b.row("people", "personID", num(row, "personID"));
		JsonObject out = new JsonObject();
		out.addProperty("personID", num(row, "personID"));
		out.addProperty("personName", author == null ? "" : str(author, "name"));
		out.addProperty("personImage", author == null ? "" : str(author, "image"));
		out.addProperty("text", str(row, "text"));
		out.addProperty("date", num(row, "date"));
		return out;
	}

	JsonObject activity(long activityID) throws Failure {
		JsonObject activity = b.row("activities", "activityID", activityID);
		if (activity == null)
			throw new Failure(404, "unknown activity");
		return activity;
	}

	void staffOnly(JsonObject activity, JsonObject requester) throws Failure {
		if (!isStaff(b.membership(num(activity, "eventID"), num(requester, "personID"))))
			throw new Failure(403, "staff only");
	}
}
