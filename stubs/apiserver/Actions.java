package apiserver;

import com.google.gson.JsonArray;

import java.util.Map;

/**
 * Stands in for the app's backend (see Backend): the actions of one area of the app, kept apart so
 * that each area reads on its own. Backend asks each area in turn for an action that its own
 * switch does not hold; the area works on Backend's tables through its package-level helpers.
 */
abstract class Actions {

	final Backend b;

	Actions(Backend b) {
		this.b = b;
	}

	/**
	 * The reply to the action, or null when it is not one of this area's.
	 */
	abstract JsonArray handle(String action, Map<String, String> p) throws Backend.Failure;
}
