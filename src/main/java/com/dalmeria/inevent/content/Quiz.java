/*
 * Models a quiz attached to an activity, with its options and per-option answer counts, built from
 * either an org.json or a Gson JSON object, and sends quiz requests to the backend. The two
 * parsing constructors fill the same fields in the same order: scalar fields first, then options,
 * then counts matched onto those options by ID. Each request method builds an HttpClientHelper
 * with an action and query parameters and hands it to the DefAPI together with that DefAPI's own
 * delegate receiver, so results reach that receiver rather than the caller. addAnswer and respond
 * read this instance's quizID, so it must be set first.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Quiz extends AbstractModel{
	
	private int quizID;
	private int activityID;
	private String text;
	private boolean answered;
	private int personAnswer;
	private List<Option> optionList;
	
	public Quiz() {}
	
	public Quiz(JSONObject json) {
		try {
			quizID = Integer.parseInt(getWithEH(json, "quizID"));
			activityID = Integer.parseInt(getWithEH(json, "activityID"));
			text = getWithEH(json, "text");
			// hasAnswered is parsed as an integer and only 1 counts as answered, so 0 or 2 give
			// false, while a non-numeric value throws NumberFormatException, which the catch below
			// does not handle.
			answered = Integer.parseInt(getWithEH(json, "hasAnswered")) == 1;
			personAnswer = Integer.parseInt(getWithEH(json, "personAnswer"));
			optionList = new ArrayList<Option>();
			if (json.getJSONArray("options") != null)
				for (int i=0 ; i < json.getJSONArray("options").length() ; i++) {
					Option op = new Option();
					op.optionID = Integer.parseInt(json.getJSONArray("options").getJSONObject(i).getString("quizOptionID"));
					op.text = json.getJSONArray("options").getJSONObject(i).getString("text");
					optionList.add(op);
				}
			if (json.getJSONArray("results") != null)
				for (int i=0 ; i < json.getJSONArray("results").length() ; i++) {
					JSONObject result = json.getJSONArray("results").getJSONObject(i);
					// Each result is matched to the first option with the same ID. Results naming
					// no known option are dropped, and options with no result keep count 0. For
					// example, options 7 and 9 with the single result {quizOptionID "9", count
					// "4"} leave 7 at 0 and set 9 to 4.
					for (int j=0 ; j < optionList.size() ; j++) {
						if (optionList.get(j).optionID == Integer.parseInt(result.getString("quizOptionID"))) {
							optionList.get(j).count = Integer.parseInt(result.getString("count"));
							break;
						}
					}
				}
		} catch(JSONException e) {
			// keep whatever options were read before the error
		}
	}

	/**
	 * Gson counterpart of the constructor above, with no catch. getAsJsonArray yields null for a
	 * missing key, so absent options or results are skipped, but any other parse failure
	 * propagates to the caller.
	 */
	public Quiz(JsonObject json) {
		quizID = Integer.parseInt(getWithEH(json, "quizID"));
		activityID = Integer.parseInt(getWithEH(json, "activityID"));
		text = getWithEH(json, "text");
		answered = Integer.parseInt(getWithEH(json, "hasAnswered")) == 1;
		personAnswer = Integer.parseInt(getWithEH(json, "personAnswer"));
		optionList = new ArrayList<Option>();
		if (json.getAsJsonArray("options") != null)
			for (int i=0 ; i < json.getAsJsonArray("options").size() ; i++) {
				Option op = new Option();
				op.optionID = Integer.parseInt(json.getAsJsonArray("options").get(i).getAsJsonObject().get("quizOptionID").getAsString());
				op.text = json.getAsJsonArray("options").get(i).getAsJsonObject().get("text").getAsString();
				optionList.add(op);
			}
		if (json.getAsJsonArray("results") != null)
			for (int i=0 ; i < json.getAsJsonArray("results").size() ; i++) {
				JsonObject result = json.getAsJsonArray("results").get(i).getAsJsonObject();
				for (int j=0 ; j < optionList.size() ; j++) {
					if (optionList.get(j).optionID == Integer.parseInt(result.get("quizOptionID").getAsString())) {
						optionList.get(j).count = Integer.parseInt(result.get("count").getAsString());
						break;
					}
				}
			}
	}
	
	/**
	 * Passes 0 as the second argument to newRequest, whereas find, create, addAnswer and respond
	 * pass 1.
	 */
	public static void get(String tokenID, String quizID, DefAPI defAPI) {
		HttpClientHelper http = new HttpClientHelper("backend.example");
		http.addParamForGet("action", "quiz.get");
		http.addParamForGet("tokenID", tokenID);
		http.addParamForGet("quizID", quizID);
		
		defAPI.newRequest(http, 0, defAPI.getDelegateReceiver());
	}
	
	public static void find(String tokenID, String activityID, DefAPI defAPI) {
		HttpClientHelper http = new HttpClientHelper("backend.example");
		http.addParamForGet("action", "quiz.find");
		http.addParamForGet("tokenID", tokenID);
		http.addParamForGet("activityID", activityID);
		
		defAPI.newRequest(http, 1, defAPI.getDelegateReceiver());
	}
	
	/**
	 * Only the text travels as a POST parameter.
	 */
	public static void create(String tokenID, String activityID, String text, DefAPI defAPI) {
		HttpClientHelper http = new HttpClientHelper("backend.example");
		http.addParamForGet("action", "quiz.create");
		http.addParamForGet("tokenID", tokenID);
		http.addParamForGet("activityID", activityID);
		http.addParamForPost("text", text);
		
		defAPI.newRequest(http, 1, defAPI.getDelegateReceiver());
	}
	
	/**
	 * Adds an option to this quiz on the server. The local optionList is not changed, so it stays
	 * stale until the quiz is fetched and parsed again.
	 */
	public void addAnswer(String tokenID, String text, DefAPI defAPI) {
		HttpClientHelper http = new HttpClientHelper("backend.example");
		http.addParamForGet("action", "quiz.option.create");
		http.addParamForGet("tokenID", tokenID);
		http.addParamForGet("quizID", String.valueOf(getQuizID()));
		http.addParamForPost("text", text);
		
		defAPI.newRequest(http, 1, defAPI.getDelegateReceiver());
	}
	
	/**
	 * Sends the chosen option ID. answered and personAnswer are not updated locally.
	 */
	public void respond(String tokenID, int quizOptionID, DefAPI defAPI) {
		HttpClientHelper http = new HttpClientHelper("backend.example");
		http.addParamForGet("action", "quiz.respond");
		http.addParamForGet("tokenID", tokenID);
		http.addParamForGet("quizID", String.valueOf(getQuizID()));
		http.addParamForGet("quizOptionID", String.valueOf(quizOptionID));
		
		defAPI.newRequest(http, 1, defAPI.getDelegateReceiver());
	}

	
	public int getQuizID() {
		return quizID;
	}

	public void setQuizID(int quizID) {
		this.quizID = quizID;
	}

	public int getActivityID() {
		return activityID;
	}

	public void setActivityID(int activityID) {
		this.activityID = activityID;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean hasAnswered() {
		return answered;
	}

	public void setAnswered(boolean answered) {
		this.answered = answered;
	}

	public int getPersonAnswer() {
		return personAnswer;
	}

	public void setPersonAnswer(int personAnswer) {
		this.personAnswer = personAnswer;
	}

	public List<Option> getOptionList() {
		return optionList;
	}

	public void setOptionList(List<Option> optionList) {
		this.optionList = optionList;
	}
	
	/**
	 * Holds one option. optionID and text come from "options", and count comes from "results" and
	 * stays 0 without a match.
	 */
	public static class Option {
		public int optionID;
		public String text;
		public int count;
	}
}
