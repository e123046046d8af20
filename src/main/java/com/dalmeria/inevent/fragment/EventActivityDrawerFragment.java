package com.dalmeria.inevent.fragment;

import android.support.v4.app.Fragment;

/**
 * Navigation drawer of EventActivity. Only its callback interface is used: EventActivity implements
 * it, and nothing shows the drawer itself.
 */
public class EventActivityDrawerFragment extends Fragment {

	/**
	 * Implemented by the activity that hosts the drawer, to hear which item was picked.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}
}
