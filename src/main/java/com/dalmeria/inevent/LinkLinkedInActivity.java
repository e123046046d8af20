/*
 * Links a LinkedIn account to the signed-in user. The LinkedIn sign-in gives the account's token,
 * which is sent as the user's linkedInID with person.edit. On success the stored user gets the ID
 * and the screen finishes with 105; otherwise it toasts the failure (406: the account is already
 * linked to another profile) and finishes with RESULT_CANCELED.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.linkedin.platform.LISessionManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class LinkLinkedInActivity extends ToolbarActivity {

	private GlobalContents globalContents;
	private Person user;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		globalContents = GlobalContents.getGlobalContents(this);
		// Only ProfileFragment opens this screen, and it shows a signed-in user.
		user = globalContents.getAuthenticatedUser();

		LISessionManager.getInstance(getApplicationContext()).init(this, new LISessionManager.AuthListener() {
			@Override
			public void onAuthSuccess() {
				dialog = ProgressDialog.show(LinkLinkedInActivity.this, "", getString(R.string.progress_linking_linkedin), true);
				new UpdateLinkedIn(LISessionManager.getInstance(getApplicationContext()).getAccessToken());
			}

			@Override
			public void onAuthError(String error) {
				ToastHelper.make(R.string.toastNetworkError, LinkLinkedInActivity.this);
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	class UpdateLinkedIn extends Delegate {

		private DefAPI api = new DefAPI(this);
		private String linkedInID;

		public UpdateLinkedIn(String linkedInID) {
			this.linkedInID = linkedInID;
			user.updateLinkedIn(linkedInID, api);
		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

		@Override
		public Context getContext() {
			return LinkLinkedInActivity.this;
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse r, JSONObject result, String value) {
			dialog.dismiss();

			if (!hasInternet) {
				ToastHelper.make(R.string.toastNetworkError, LinkLinkedInActivity.this);
				setResult(RESULT_CANCELED);
			} else {
				switch (r.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
						user.setLinkedInID(linkedInID);
						user.saveToBD(LinkLinkedInActivity.this);
						globalContents.setAuthenticatedUser(user);

						ToastHelper.make(R.string.toastAccountLinked, LinkLinkedInActivity.this);
						setResult(Codes.FOR_LINKEDIN_LINKAGE_OK);
						break;
					// The LinkedIn account already belongs to another profile.
					case HttpStatus.SC_NOT_ACCEPTABLE:
						ToastHelper.make(R.string.toastLinkedInAlreadyLinked, LinkLinkedInActivity.this);
						setResult(RESULT_CANCELED);
						break;
					default:
						ToastHelper.make(R.string.toastNetworkError, LinkLinkedInActivity.this);
						setResult(RESULT_CANCELED);
						break;
				}
			}
			finish();
		}
	}
}
