/*
 * Shows MaterialsFragment for either one lecture or the whole current event. The choice depends on
 * whether a lecture ID from the intent, or from saved state after recreation, resolves to a stored
 * Lecture. Without an authenticated user the screen closes at once.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.fragment.MaterialsFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class MaterialsActivity extends ToolbarActivity {
	protected static final String TAG = "Materials";
	public Fragment currentFragment = null;

	public Event currentEvent = null;
	public Lecture currentLecture = null;
	/**
	 * Set when no lecture resolves; it switches the title to Directory instead of Materials.
	 */
	public boolean forEvent = false;

	private GlobalContents globalContents;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        tracking = Tracking.getInstance(this);

		setContentView(R.layout.activity_with_fragment);
		globalContents = GlobalContents.getGlobalContents(this);
		
		DatabaseHelper dh = ContentHelper.getDbHelper(this);
		
		// Nothing below runs for a signed-out user, so the title and fragment are never set up in
		// that case.
		if (globalContents.getAuthenticatedUser() == null) {
			finish();
		} else {
		
			currentEvent = globalContents.getCurrentEvent();
			
			if (savedInstanceState == null) {

				try {
					Dao<Lecture, Integer> lectureDao = dh.getLectureDao();
					// A missing extra defaults to -1. When that ID or a database error yields no
					// row, currentLecture stays null and the screen falls back to event mode.
					currentLecture = lectureDao.queryForId(getIntent().getIntExtra("lectureID", -1));
				} catch (SQLException e) {
				}

				if (currentLecture == null) {
					forEvent = true;
				}
				
				currentFragment = new MaterialsFragment();
			
				// The fragment is added only on first creation; after recreation the fragment
				// manager restores it, and currentFragment then stays null.
				getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
			} else {
				try {
					Dao<Lecture, Integer> lectureDao = dh.getLectureDao();
					currentLecture = lectureDao.queryForId(savedInstanceState.getInt("lectureID", -1));
				} catch (SQLException e) {
				}
				
				if (currentLecture == null) {
					forEvent = true;
				}
			}

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			if (forEvent) {
				getSupportActionBar().setTitle(R.string.Directory);
			} else {
				getSupportActionBar().setTitle(R.string.Materials);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (currentLecture != null) {
			// Stores the lecture's activity ID, or -1 when none, so onCreate can resolve the same
			// lecture and mode after recreation.
			outState.putInt("lectureID", currentLecture.getActivityID());
		} else {
			outState.putInt("lectureID", -1);
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (tracking != null) {
            tracking.dispatch();
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Routes the toolbar up arrow through onBackPressed so it gets the same slide-out
		// transition as the back key.
		case android.R.id.home:
			onBackPressed();
			return true;
		}

		return false;
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}
}
