/*
 * Shows the sponsors through SponsorsFragment. It records one screen view for the current event
 * with Tracking when created and calls the tracker's dispatch when destroyed.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.SponsorsFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

/**
 * Activity to show the app sponsors within the fragment
 */
public class SponsorsActivity extends ToolbarActivity
{
	public GlobalContents globalContents;
	public Tracking tracking;
	public Event currentEvent;
	public Person currentPerson;

	// Current fragment for the sponsors
	public Fragment currentFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Obtained first so the tracker exists for both the view recorded below and the dispatch
		// in onDestroy.
		tracking = Tracking.getInstance(this);
		
		setContentView(R.layout.activity_with_fragment);
		
		globalContents = GlobalContents.getGlobalContents(this);
		currentEvent = globalContents.getCurrentEvent();

		// Set the title name for the toolbar
		this.getSupportActionBar().setTitle(R.string.Sponsors);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if (currentPerson != null)
		{
			// Each view is tracked as the event ID, the "screen/sponsors" path, the person ID and
			// the current time in milliseconds.
			tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/sponsors", currentPerson.getPersonID(), new Date().getTime()));
		} else {
			// Without a current person, 0 is recorded in place of the person ID.
			tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/sponsors", 0, new Date().getTime()));
		}

		if(savedInstanceState == null)
		{
			currentFragment = new SponsorsFragment();
			// Added only on first creation, because the fragment manager restores the fragment
			// after a recreation.
			getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Calls dispatch once the screen goes away, after the view recorded in onCreate.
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
		boolean falhou = false;

		// Check the selected item in the toolbar
		switch (item.getItemId()) {

		// The home button goes back
		case android.R.id.home:
			this.onBackPressed();
			falhou = true;
			break;
		default:
			// Items other than home go to the default handling, which decides the return value.
			falhou = super.onOptionsItemSelected(item);
			break;
		}

		return falhou;
	}
}
