/*
 * Stand-in for the LinkedIn Mobile SDK sign-in (com.linkedin.platform.LISessionManager), which
 * can't be had here. init() answers at once: with the access token that the system property
 * "inevent.linkedin.token" gives, or with an error when that property is not set or empty. The
 * token doubles as the member's LinkedIn ID.
 */
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;

public class LISessionManager {

	private static final String TOKEN_PROPERTY = "inevent.linkedin.token";

	private static LISessionManager instance;

	private String accessToken;

	public static LISessionManager getInstance(Context context) {
		if (instance == null) {
			instance = new LISessionManager();
		}
		return instance;
	}

	/**
	 * Signs in and reports to the listener before returning.
	 */
	public void init(Activity activity, AuthListener listener) {
		String token = System.getProperty(TOKEN_PROPERTY);
		if (token == null || token.isEmpty()) {
			accessToken = null;
			listener.onAuthError("No LinkedIn account (" + TOKEN_PROPERTY + " is not set)");
		} else {
			accessToken = token;
			listener.onAuthSuccess();
		}
	}

	/**
	 * The token of the last successful sign-in, or null.
	 */
	public String getAccessToken() {
		return accessToken;
	}

	public interface AuthListener {
		void onAuthSuccess();

		void onAuthError(String error);
	}
}
