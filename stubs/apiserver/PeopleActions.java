package apiserver;

import com.google.gson.JsonArray;

import java.util.Map;

import static apiserver.Backend.*;

/**
 * Stands in for the app's backend (see Backend): the people's actions (favourites, chat, contacts, ranking, profile tags and links).
 */
final class PeopleActions extends Actions {

	PeopleActions(Backend b) {
		super(b);
	}

	@Override
	JsonArray handle(String action, Map<String, String> p) throws Failure {
		switch (action) {
			default: return null;
		}
	}
}
