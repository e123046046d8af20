/*
 * Signs in with a LinkedIn account. The LinkedIn sign-in gives an access token, which is sent with
 * person.signInWithLinkedIn; the person in the reply becomes the authenticated user, the same way
 * the Facebook and password sign-ins store it. The screen then finishes with 107, or with
 * RESULT_CANCELED when LinkedIn or the server fails.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.SignInFragment;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.linkedin.platform.LISessionManager;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInWithLinkedInActivity extends ToolbarActivity {

	/**
	 * Shown when LinkedIn reports success and dismissed in requestResults, so it already exists by
	 * the time the server reply arrives.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The success callback reads the access token from this same session manager instance
		// after init completes.
		LISessionManager.getInstance(getApplicationContext()).init(this, new LISessionManager.AuthListener() {
			@Override
			public void onAuthSuccess() {
				dialog = ProgressDialog.show(SignInWithLinkedInActivity.this, "", getString(R.string.signInProgress), true);
				// Building the delegate sends the request at once; the reply comes back to its
				// requestResults, so the object needs no reference here.
				new SignInWithLinkedIn(LISessionManager.getInstance(getApplicationContext()).getAccessToken());
			}

			@Override
			public void onAuthError(String error) {
				ToastHelper.make(R.string.toastNetworkError, SignInWithLinkedInActivity.this);
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	class SignInWithLinkedIn extends Delegate {

		/**
		 * Field initializers run before the constructor body, so api is ready when the constructor
		 * passes it to Person.signInWithLinkedIn.
		 */
		private DefAPI api = new DefAPI(this);

		public SignInWithLinkedIn(String linkedInToken) {
			Person.signInWithLinkedIn(linkedInToken, api);
		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

		@Override
		public Context getContext() {
			return SignInWithLinkedInActivity.this;
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse r, JSONObject result, String value) {
			dialog.dismiss();

			// Starts as a failure and only turns into success once parsing and storing have all
			// finished without an exception.
			int resultCode = RESULT_CANCELED;
			// The short-circuit && means r is never read when there was no connection.
			if (hasInternet && r.getStatusLine().getStatusCode() == 200) {
				try {
					// The person is the first element of the reply's "data" array; a missing key
					// or an empty array throws JSONException, which leaves the result as a
					// failure.
					Person authenticatedPerson = new Person(result.getJSONArray("data").getJSONObject(0));

					Event event = GlobalContents.getGlobalContents(SignInWithLinkedInActivity.this).getCurrentEvent();
					if (event != null) {
						// The user is refreshed only when an event is already selected; with none,
						// the person is stored as parsed.
						authenticatedPerson.refresh(event, SignInWithLinkedInActivity.this);
					}

					new SignInFragment.BindDevice(authenticatedPerson, SignInWithLinkedInActivity.this);
					ContentHelper.getContentHelper(SignInWithLinkedInActivity.this).insertAuthenticatedUser(authenticatedPerson, SignInWithLinkedInActivity.this);

					resultCode = Codes.FOR_LOGIN_LINKEDIN_OK;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// One toast covers every failure: no connection, a status other than 200, or a parse
			// error.
			if (resultCode != Codes.FOR_LOGIN_LINKEDIN_OK) {
				ToastHelper.make(R.string.toastNetworkError, SignInWithLinkedInActivity.this);
			}
			// The result is set before finish so that the caller receives it.
			setResult(resultCode);
			finish();
		}
	}
}
