/*
 * Syncs the user's tag changes by diffing the fragment's original userTags against the edited
 * userTagsNew. Each difference sends a remove or add request and updates the local binding, and
 * then userTagsNew becomes the user's tag list. Each response shows a success or network-error
 * snackbar.
 */
package com.dalmeria.inevent.fragment;

import android.content.Context;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

class SaveTags extends Delegate {

    final ProfileEditFragment fragment;

    public SaveTags(ProfileEditFragment profileEditFragment) {
        this.fragment = profileEditFragment;

        DefAPI api = new DefAPI(this);

        // For example, an original {A, B} and an edited {B, C} remove A and add C, leaving B
        // alone. Membership is tested with indexOf, so it follows Tag's equals.
        if (fragment.userTags.size() != 0 || fragment.userTagsNew.size() != 0) {

            for (Tag tag : fragment.userTags) {
                if (fragment.userTagsNew.indexOf(tag) == -1) {
                    fragment.user.removeTag(String.valueOf(tag.getId()), api);
                    fragment.user.dismissTag(tag, fragment.mainActivity);
                }
            }

            for (Tag tag : fragment.userTagsNew) {
                if (fragment.userTags.indexOf(tag) == -1) {
                    fragment.user.addTag(String.valueOf(tag.getId()), api);
                    fragment.user.bindTag(tag, fragment.mainActivity);
                }
            }
        }

        // Runs even when both lists are empty, which leaves the user with an empty tag list.
        fragment.user.setTags(fragment.userTagsNew);
    }

    @Override
    public void requestResults(boolean hasInternet, HttpResponse http_response, JSONObject json_obj, String json_str) {
        // One snackbar per tag request, so several tag changes can show several snackbars in turn.
        if (hasInternet) {
            if (http_response.getStatusLine().getStatusCode() == 200) {
                SnackbarHelper.success(fragment.mainActivity.coordinatorLayout, R.string.snackbar_text_content_updated);
            } else {
                SnackbarHelper.make(fragment.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            }
        } else {
            SnackbarHelper.make(fragment.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    @Override
    public Context getContext() {
        return fragment.mainActivity;
    }
}
