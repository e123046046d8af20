package apiserver;

import com.google.gson.JsonArray;

import java.util.Map;

import static apiserver.Backend.*;

/**
 * Stands in for the app's backend (see Backend): the feed's, photos' and materials' actions, and file uploads.
 */
final class FeedActions extends Actions {

	FeedActions(Backend b) {
		super(b);
	}

	@Override
	JsonArray handle(String action, Map<String, String> p) throws Failure {
		switch (action) {
			default: return null;
		}
	}
}
