/*
 * Shows the speakers of the current event through SpeakersFragment, which sets the title and
 * loads the list with the signed-in user's token; a user who is not signed in is sent to
 * SignInActivity. onDestroy calls the tracker's dispatch.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.SpeakersFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

/**
 * Activity to show the event speakers within the fragment
 */
public class SpeakersActivity extends ToolbarActivity
{
	public GlobalContents globalContents;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		tracking = Tracking.getInstance(this);

		setContentView(R.layout.activity_with_fragment);

		globalContents = GlobalContents.getGlobalContents(this);

		//check user info
		if (globalContents.getAuthenticatedUser() == null) {
			Intent intent = new Intent(this, SignInActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if(savedInstanceState == null)
		{
			currentFragment = new SpeakersFragment();
			// Added only on first creation, because the fragment manager restores the fragment
			// after a recreation.
			getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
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
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// The home button goes back
		case android.R.id.home:
			this.onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
