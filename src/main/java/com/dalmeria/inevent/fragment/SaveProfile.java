/*
 * Saves the edited profile from the fragment's fields. It diffs those fields against the stored
 * Person, copies in the new values and pushes the privacy switch. It then writes the Person
 * locally and as the authenticated user, sends an edit request naming the changed fields, and
 * finishes the activity without waiting. Construction also starts SaveTags, and requestResults
 * shows a single snackbar once as many responses have arrived as there are changed fields.
 */
package com.dalmeria.inevent.fragment;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

class SaveProfile extends Delegate {

	/**
	 * Counts edit responses; the snackbar shows only when this reaches the size of fieldList.
	 */
	private int counter;
	private List<String> fieldList;
	final ProfileEditFragment fragment;

	public SaveProfile(ProfileEditFragment fragment, String imageUrl) {
		this.fragment = fragment;

		counter = 0;
		new SaveTags(fragment);
		fieldList = new ArrayList<String>();

		// The diff must be taken before the setters below, because they overwrite the old values
		// it compares against. Email is neither diffed nor written back.
		if (!fragment.user.getName().equals(fragment.userName.getText().toString())) fieldList.add("name");
		if (!fragment.user.getRole().equals(fragment.userRole.getText().toString())) fieldList.add("role");
		if (!fragment.user.getCompany().equals(fragment.userCompany.getText().toString())) fieldList.add("company");
		if (!fragment.user.getCity().equals(fragment.userCity.getText().toString())) fieldList.add("city");
		if (!fragment.user.getTelephone().equals(fragment.userPhone.getText().toString())) fieldList.add("telephone");

		fragment.user.setName(fragment.userName.getText().toString());
		fragment.user.setRole(fragment.userRole.getText().toString());
		fragment.user.setCompany(fragment.userCompany.getText().toString());
		// The headline is derived from role and company; for example, "Chef" and "Bistro" give
		// "Chef @ Bistro".
		fragment.user.setHeadline(fragment.userRole.getText().toString() + " @ " + fragment.userCompany.getText().toString());
		fragment.user.setCity(fragment.userCity.getText().toString());
		fragment.user.setTelephone(fragment.userPhone.getText().toString());

		// The image field is included only when an upload returned a URL for a newly cropped
		// picture.
		if (!imageUrl.equals("") && fragment.changedPicture) {

			fragment.user.setImage(imageUrl);
			fieldList.add("image");
		}

		if (fragment.currentEvent != null) {
			// Inverted because a checked switch means not private.
			fragment.privacyManager.updatePrivacy(fragment.switchPrivate.isChecked() ? false : true);
		}

		DefAPI api = new DefAPI(this);

		fragment.user.saveToBD(fragment.mainActivity);

		GlobalContents.getGlobalContents(fragment.mainActivity).setAuthenticatedUser(fragment.user);
		try {
			fragment.user.edit(fieldList.toArray(new String[fieldList.size()]), api);
		} catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		fragment.mainActivity.finish();
	}

	@Override
	public void requestResults(boolean hasInternet, HttpResponse http_response, JSONObject json_obj, String json_str) {

		counter++;

		if (counter == fieldList.size()) {

			if (hasInternet) {

				switch (http_response.getStatusLine().getStatusCode()) {
					case 200:
						SnackbarHelper.success(fragment.mainActivity.coordinatorLayout, R.string.snackbar_text_content_updated);
						break;
					case 401:
						SnackbarHelper.error(fragment.mainActivity.coordinatorLayout, R.string.snackbar_text_sign_in);
						// A 401 also posts UnauthorizedEvent on the default EventBus for its
						// subscribers.
						EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
						break;
					default:
						SnackbarHelper.make(fragment.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
						break;
				}

			} else {
				SnackbarHelper.make(fragment.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
			}
		}
	}

	@Override
	public Context getContext() {
		return fragment.mainActivity;
	}
}
