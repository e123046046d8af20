/*
 * Lets the user pick one person of the current event through PeopleSingleFragment. The choice is
 * returned as the result code: the fragment sets the chosen person's ID and finishes. Leaving
 * without a choice sets RESULT_OK (-1), which the callers read as "nothing chosen". Both ways out
 * use the selector transition the callers opened the screen with.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.fragment.PeopleSingleFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class PeopleSelectorActivity extends ToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_fragment);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The fragment sets the title; on recreation the FragmentManager restores it.
		if (savedInstanceState == null) {
			currentFragment = new PeopleSingleFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		// The fragment's search and refresh items reach it through the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// -1 is RESULT_OK, the code the callers treat as "no person chosen".
		setResult(-1);
		finish();
		overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
	}

}
