/*
 * Shows the signed-in user's own profile through ProfileFragment (other people are shown by
 * PersonActivity). The fragment uses the inherited currentFragment and mSimpleFacebook fields, so
 * this class does not redeclare them. Results go first to the fragments, then to SimpleFacebook
 * for the Facebook link, and the LinkedIn link result (request 5), which the fragment starts on
 * this activity, is passed on to the fragment.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.ProfileFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

public class ProfileActivity extends ToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracking = Tracking.getInstance(this);
		setContentView(R.layout.activity_with_fragment);

		if (GlobalContents.getGlobalContents(this).getAuthenticatedUser() == null) {
			startActivity(new Intent(this, SignInActivity.class));
			finish();
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			if (savedInstanceState == null) {
				currentFragment = new ProfileFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
			} else {
				currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (mSimpleFacebook != null) {
			mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
		}

		// The LinkedIn link is started on this activity, so its result is passed on by hand.
		if (requestCode == 5 && currentFragment != null) {
			currentFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracking.dispatch();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		GlobalContents.slideTransitionFinish(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
