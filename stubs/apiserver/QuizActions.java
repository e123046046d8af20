package apiserver;

import com.google.gson.JsonArray;

import java.util.Map;

import static apiserver.Backend.*;

/**
 * Stands in for the app's backend (see Backend): the actions of quizzes, feedback questionnaires, questions and comments.
 */
final class QuizActions extends Actions {

	QuizActions(Backend b) {
		super(b);
	}

	@Override
	JsonArray handle(String action, Map<String, String> p) throws Failure {
		switch (action) {
			default: return null;
		}
	}
}
