/*
 * Hosts one event's screens. A bottom tab bar switches among fragments that are looked up by an
 * enum type, and a history stack drives hardware-back navigation. onCreate takes the current event
 * from the shared GlobalContents, reads stored event tool settings and badges from the local
 * database, builds the tabs from company settings and shows the first page. Data refreshes go out
 * as EventBus requests, and the @Subscribe handlers take the replies on the main thread, save them
 * and update shared state. The progress dialog field decides which of two handlers takes a loaded
 * event, and a main-thread handler attempts an advertisement load every five minutes.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.BottomTabAdapter;
import com.dalmeria.inevent.content.Badge;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.fragment.EventActivityDrawerFragment;
import com.dalmeria.inevent.fragment.EventEditInformationFragment;
import com.dalmeria.inevent.fragment.EventInformationFragment;
import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.fragment.MoreFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.fragment.NotificationsFragment;
import com.dalmeria.inevent.fragment.ProfileFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.BTCheckInHelper;
import com.dalmeria.inevent.helper.EventActivityHelper;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.NotificationHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SpeakerService;
import com.dalmeria.view.ControllableAppBarLayout;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.j256.ormlite.dao.Dao;
import com.sromku.simple.fb.SimpleFacebook;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import mbanje.kurt.fabbutton.FabButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint({ "DefaultLocale", "NewApi" })
public class EventActivity extends ToolbarActivity implements
		EventActivityDrawerFragment.NavigationDrawerCallbacks, ActionPermission {
	public static final String TAG = "EventActivity";

	/**
	 * Enum used to identify the current displayed fragment
	 */
	public enum Type {
		/**
		 * The enum names also serve as fragment tags through "" + which, so SCHEDULE is stored
		 * under the tag "SCHEDULE". EXIT leaves the event rather than showing a fragment.
		 */
		FEED, EVENT, SCHEDULE, NETWORKING, NOTIFICATIONS, MORE, EVENT_EDIT, PROFILE_EDIT, EXIT, SIGN_IN
	};

	/**
	 * Current displayed fragment
	 */
	public Type currentFragmentType = null;
	/* Track the history of opened screens */
	private Stack<Type> fragmentHistory = new Stack<Type>();

	// Shown only on the schedule screen. Pressing back from the general calendar turns on its
	// indeterminate progress.
	public FabButton fabWheel;
	public View toolbarCalendar;

	public TextView toolbarCalendarText;
	public TextView toolbarCalendarTitle;

	public View calendarLayout;

	public TextView monthBack;
	public TextView month;
	public TextView monthForward;

	public CompactCalendarView calendarView;

	// Each starts as a zero placeholder and is replaced by a stored badge, then by a freshly
	// loaded one, whose target matches.
	public Badge badgeEvent;
	public Badge badgeFlow;
	public Badge badgeSchedule;
	public Badge badgeNetworking;

	public View rsvpLayout;

	public Event currentEvent = null;

	public EventTool eventTool;

	private SparseArray<Fragment> fragments;

	private GridView bottomTab;
	private BottomTabAdapter bottomTabAdapter;
	private ContentHelper contentHelper;

	// Starts null; onActivityResult is written to tolerate that.
	public SimpleFacebook mSimpleFacebook = null;

	// Request codes matched in onActivityResult, where 4, 5 and 6 also appear as literals.
	public static final int FLOW_FRAG_ACCESS_STORAGE_REQ_CODE_PICK = 1;
	public static final int FLOW_FRAG_ACCESS_STORAGE_REQ_CODE_CROP = 2;
	public static final int FLOW_FRAG_TAKE_PICTURE_REQ_CODE = 3;
	public static final int NETWORKING_FRAG_READ_CONTACTS_REQ_CODE = 0;

	private GlobalContents globalContents;

	private Type pageToShow;

	private ControllableAppBarLayout appbar;

	// Set by onBackPressed just before it calls loadFragment, so the screen being left is not
	// pushed back onto the history; loadFragment clears it again.
	private boolean loadFragmentFromBack = false;

	// Gates the periodic advertisement load. It is set true in onCreate and false in onPause and
	// onStop.
	private boolean displayAd = false;

	// Created while the activity is constructed on the main thread, so posted runnables run there.
	private Handler handler = new Handler();

	// Non-null once refreshEvent() has run; the two EventLoaded handlers branch on it.
	private ProgressDialog progressDialog;

	// The one manager for this activity. getPermissionManager hands it out, and permission results
	// are forwarded to it.
	private final PermissionsManager permissionsManager = new PermissionsManager();

	// ////////////////////////////////////////////////////
	// On Back Pressed
	// //////////////////////////////////////////////////

	@Override
	public void onBackPressed() { // when hardware-back button pressed
		// With an empty history, back falls through to the default behaviour of the superclass.
		if (fragmentHistory.size() == 0)
			super.onBackPressed();
		else {
			/* Custom logic if Schedule is displaying General Calendar */
			if (currentFragment != null
					&& currentFragment instanceof ScheduleFragment) {
				ScheduleFragment fragment = (ScheduleFragment) currentFragment;
				// In the general calendar, back returns to the personal calendar and starts the
				// wheel's progress animation. The history and the shown screen stay untouched.
				if (fragment.mode == ScheduleFragment.Mode.GeneralCalendar) {
					fragment.mode = ScheduleFragment.Mode.PersonalCalendar;
					fragment.refreshSchedule();

					fabWheel.setIndeterminate(true);
					fabWheel.showProgress(true);

					return;
				}
			}

			/* Standard logic for back navigation */
			Type loadFragment = Type.EXIT;
			// Drop every history entry equal to the screen on display, so back never reloads the
			// page already visible.
			while (fragmentHistory.size() > 0
					&& fragmentHistory.peek() == currentFragmentType)
				fragmentHistory.pop();

			// Step back to the newest older entry; with none left, loadFragment stays EXIT. With
			// one entry left, the user is warned that one more back press leaves.
			if (fragmentHistory.size() > 0) {
				// Trace from launch: the first load pushes null, so opening FEED and then SCHEDULE
				// leaves [null, FEED]. Back pops FEED. The next back finds [null], shows the toast
				// and pops null, for which loadFragment returns at once. A third back sees an
				// empty stack and uses the default behaviour.
				if (fragmentHistory.size() == 1)
					ToastHelper.make(R.string.press_back_one_more_time, this);

				loadFragment = fragmentHistory.pop();
			}

			if (currentFragmentType != Type.EXIT) {
				loadFragmentFromBack = true;
				loadFragment(loadFragment, false);
			} else {
				finish();
			}
		}
	}

	// //////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////
	// ON CREATE
	// ////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_fragment_and_bottom_tab);

		tracking = Tracking.getInstance(this);
		
		// Registers this activity with the shared contents object before anything reads from it.
		globalContents = GlobalContents.getGlobalContents(this);
		globalContents.setEAActivity(this);

		displayAd = true;

		currentEvent = globalContents.getCurrentEvent();

		if (currentEvent == null) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		} // no event => no point trying to move along
		else {
			// Registers only when an event exists. onResume registers again and onStop
			// unregisters.
			EventBusHelper.register(EventBus.getDefault(), this);
			toolbarCalendar = findViewById(R.id.toolbarCalendar);

			toolbarCalendarText = (TextView) findViewById(R.id.toolbarCalendarText);
			toolbarCalendarTitle = (TextView) findViewById(R.id.toolbarCalendarTitle);

			calendarLayout = findViewById(R.id.calendarLayout);
			monthBack = (TextView) findViewById(R.id.monthBack);
			month = (TextView) findViewById(R.id.month);
			monthForward = (TextView) findViewById(R.id.monthForward);

			calendarView = (CompactCalendarView) findViewById(R.id.calendarView);

			rsvpLayout = findViewById(R.id.rsvpLayout);

			tablayout = (TabLayout) findViewById(R.id.tablayout);

			bottomTab = (GridView) findViewById(R.id.bottomTab);

			fab = (FloatingActionButton) findViewById(R.id.fab);
			fabWheel = (FabButton) findViewById(R.id.fab2);
			layoutEmpty = findViewById(R.id.layoutEmpty);
			textEmptyText = (TextView) findViewById(R.id.textEmptyText);
			layoutNoNetwork = findViewById(R.id.layoutNoNetwork);

			appbar = (ControllableAppBarLayout) findViewById(R.id.appbar);

			unavailableContentHandler = new UnavailableContent(layoutEmpty,
					layoutNoNetwork);

			contentHelper = ContentHelper.getContentHelper(this);

			// Null for a guest. Every network refresh below is posted only when a signed-in person
			// is present.
			Person person = globalContents.getAuthenticatedUser();

			// Events with automatic enrollment need a user, so sign-in starts under request code
			// 6. A result of 106 in onActivityResult then resets updates and reloads the event.
			if (person == null && currentEvent.isAutomaticEnrollment()) {
				Intent intent = new Intent(this, SignInActivity.class);
				startActivityForResult(intent, 6);

				GlobalContents.slideTransitionBegin(this);
			}

			DatabaseHelper dbHelper = ContentHelper.getDbHelper(this);
			Dao<EventTool, Integer> dao;

			try {
				dao = dbHelper.getEventToolDao();
				// The stored tool is keyed by the event ID. A database error leaves eventTool
				// null, and the default below is used instead.
				eventTool = dao.queryForId(currentEvent.getEventID());
			} catch (SQLException e) {

				e.printStackTrace();
			}

			// Default tool for this event when none is stored. refreshEventTool then asks
			// EventService for current settings.
			if (eventTool == null)
				eventTool = new EventTool(currentEvent.getEventID(), true);

			refreshEventTool();

			// Zero placeholders keep every badge field non-null even when the table is empty. A
			// stored badge replaces the one with the same target, a later duplicate target wins,
			// and unknown targets are ignored.
			badgeEvent = new Badge(0, 0, 0, "event", 0);
			badgeFlow = new Badge(0, 0, 0, "flow", 0);
			badgeSchedule = new Badge(0, 0, 0, "schedule", 0);
			badgeNetworking = new Badge(0, 0, 0, "networking", 0);

			try {
				List<Badge> values = dbHelper.getBadgeDao().queryForAll();
				for (Badge badge : values) {
					switch (badge.getTarget()) {
					case "event":
						badgeEvent = badge;
						break;
					case "flow":
						badgeFlow = badge;
						break;
					case "schedule":
						badgeSchedule = badge;
						break;
					case "networking":
						badgeNetworking = badge;
						break;

					}
				}
			} catch (SQLException e) {

				e.printStackTrace();
			}
			// Badges, person, event and speakers are requested from the network only with a
			// signed-in user; each method checks for null itself.
			refreshBadges(person);

			refreshPerson(person);
			refreshEvent(person);
			// Preloads the event's speakers; ApplicationSubscribers saves the list.
			if (person != null)
				EventBus.getDefault().post(new SpeakerService.LoadSpeakerListEvent(person.getTokenID(), currentEvent));

			// Tabs are added in order: feed or event first, then schedule, networking,
			// notifications and more, each subject to the company settings.
			bottomTabAdapter = new BottomTabAdapter(this);

			CompanyTool companyTool = GlobalContents.getCompanyTool(this);

			if (companyTool.isFeed()) {
				bottomTabAdapter.addToDataList(new BottomTabAdapter.Data(
						Type.FEED, companyTool.getTabText("feed",
								getString(R.string.feedTitle)),
						R.string.md_speaker_notes));
			} else {
				bottomTabAdapter.addToDataList(new BottomTabAdapter.Data(
						Type.EVENT, companyTool.getTabText("event",
								getString(R.string.eventTitle)),
						R.string.md_event));
			}

			// Year-long events label the schedule tab as a calendar and others as a schedule. The
			// same duration chooses the fragment mode in loadFragment.
			if (companyTool.isSchedule())
				if (eventTool.getDuration() == EventTool.Duration.year)
					bottomTabAdapter
							.addToDataList(new BottomTabAdapter.Data(
									Type.SCHEDULE, companyTool.getTabText(
											"schedule",
											getString(R.string.calendarTitle)),
									R.string.md_event_note));
				else
					bottomTabAdapter
							.addToDataList(new BottomTabAdapter.Data(
									Type.SCHEDULE, companyTool.getTabText(
											"schedule",
											getString(R.string.scheduleTitle)),
									R.string.md_event_note));

			// Networking needs both the feature flag and a company that is not anonymous.
			if (companyTool.isNetworking() && !companyTool.isAnonymous())
				bottomTabAdapter.addToDataList(new BottomTabAdapter.Data(
						Type.NETWORKING, companyTool.getTabText("networking",
								getString(R.string.peopleTitle)),
						R.string.md_people));

			bottomTabAdapter.addToDataList(new BottomTabAdapter.Data(
					Type.NOTIFICATIONS, companyTool.getTabText("notification",
							getString(R.string.flowTitle)), R.string.md_public));

			bottomTabAdapter.addToDataList(new BottomTabAdapter.Data(Type.MORE,
					companyTool.getTabText("more", getString(R.string.menuTitle)),
					R.string.md_menu));

			bottomTab.setAdapter(bottomTabAdapter);

			// One column per tab keeps the grid to a single row. For example, feed, schedule,
			// notifications and more give four tabs and four columns.
			bottomTab.setNumColumns(bottomTabAdapter.getCount());

			bottomTab.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView,
										View view, int pos, long id) {
					// The tapped position indexes the Data entries in the order they were added,
					// and that entry's type goes to loadFragment.
					BottomTabAdapter.Data data = bottomTabAdapter.getItem(pos);
					loadFragment(data.type, false);
				}
			});

			// Callers may choose the start page through the "showPage" extra, which holds a Type.
			pageToShow = (Type) getIntent().getSerializableExtra("showPage");

			// The default page matches the first tab added above.
			if (pageToShow == null) { // default page
				if (companyTool.isFeed())
					pageToShow = Type.FEED;
				else
					pageToShow = Type.EVENT;
			}
			loadFragment(pageToShow, false);

			//load advertisement
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The flag only skips the load itself. The runnable keeps running either way.
					if (displayAd) {
						if (companyTool.isAd())
							globalContents.loadAdvertisement(EventActivity.this);
					}

					// Reposts itself every 5 * 60 * 1000 = 300000 ms. onDestroy removes the
					// pending post.
					handler.postDelayed(this, 5 * 60 * 1000);
				}
			});

			// NOTIFICATION //////////////////
			if (companyTool.isOfflinePush())
				NotificationHelper.setupForEvent(currentEvent, this);
		}

		/* Publish a Bluetooth Check In widget */
		BTCheckInHelper btCheckInHelper = BTCheckInHelper.getInstance(this);

		// Runs whether or not an event exists. A discoverable duration of 0 asks the system to
		// keep the device discoverable with no time limit.
		if (btCheckInHelper.isElegibleToPublishCheckIn()) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
			startActivity(discoverableIntent);

			// init publishing during resume
		}
	}

	// Pops back stack entries synchronously, one at a time, until the count reaches zero.
	// loadFragment calls it when no fragment is current yet.
	private void cleanFragmentManager() {
		FragmentManager manager = getSupportFragmentManager();

		while (manager.getBackStackEntryCount() > 0) {
			manager.popBackStackImmediate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventBusHelper.register(EventBus.getDefault(), this);

		/* Start advertising a Bluetooth Check In widget */
		BTCheckInHelper btCheckInHelper = BTCheckInHelper.getInstance(this);

		// Publishing is started on every resume while the device is eligible.
		if (btCheckInHelper.isElegibleToPublishCheckIn()) {
			btCheckInHelper.startPublishing();
		}
	}

	// /////////////////////////////////////////////////////
	// PERSON
	// ///////////////////////////////////////////

	public void refreshPerson(Person person) {
		// Asks PersonService to reload the signed-in user, and the reply arrives in onPerson. A
		// null person posts nothing.
		if (person != null)
			EventBus.getDefault().post(
					new PersonService.RefreshAuthenticatedPersonEvent(person,
							currentEvent, getApplicationContext()));
	}

	// Loads the event without a progress dialog. While no dialog exists, the reply is saved by
	// onRefreshedEvent.
	public void refreshEvent(Person person) {
		if (person != null)
			EventBus.getDefault().post(
					new EventService.LoadEvent(person, currentEvent));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPerson(PersonService.PersonEvent ev) {
		// A null body changes nothing. Otherwise the session token of the user already signed in
		// is copied onto the new record, which is then saved and made the authenticated user. This
		// relies on refreshPerson posting only for a non-null user.
		if (ev.response.body() != null) {
			ev.response.body().setTokenID(
					globalContents.getAuthenticatedUser().getTokenID());
			ev.response.body().saveToBD(this);
			globalContents.setAuthenticatedUser(ev.response.body());
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRefreshedEvent(EventService.EventLoaded ev) {
		// A reload started by refreshEvent() is handled by onRefreshEvent.
		if (progressDialog != null)
			return;

		// Saves the event locally and makes it the shared current event. The activity's own
		// currentEvent field is left as it was.
		Event event = ev.response.body();

		if (event != null) {
			event.saveToBD(this);
			globalContents.setCurrentEvent(event);
		}
	}

	// The reply is handled by onBadgeList.
	public void refreshBadges(Person person) {
		if (person != null)
			EventBus.getDefault().post(
					new EventService.LoadBadgesEvent(person, currentEvent));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBadgeList(EventService.BadgeListEvent ev) {

		// Uses the same target mapping as the stored badges in onCreate, so a later badge with a
		// repeated target wins.
		if (ev.response.body() != null)
			for (Badge badge : ev.response.body()) {
				switch (badge.getTarget()) {
				case "event":
					badgeEvent = badge;
					break;
				case "flow":
					badgeFlow = badge;
					break;
				case "schedule":
					badgeSchedule = badge;
					break;
				case "networking":
					badgeNetworking = badge;
					break;

				}
			}

		// The response is passed on as received so EventService can store it.
		EventBus.getDefault().post(
				new EventService.BadgeListSaveEvent(ev.response,
						getApplicationContext()));
	}

	/* Store in instance if rotation occur */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the displayed screen type under "WHICH_FRAGMENT" before the superclass writes its
		// state.
		outState.putSerializable("WHICH_FRAGMENT", currentFragmentType);
		super.onSaveInstanceState(outState);
	}

	// /////////////////////////////////////////////
	// LOAD PAGE
	// /////////////////////////////////////////////
	public void loadFragment(final Type which, boolean forceRefresh) {
		if (which == null) {
			return;
		}

		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		FragmentManager fragmentManager = getSupportFragmentManager();
		Person person = globalContents.getAuthenticatedUser();

		// Clears the session's current event, tracks the exit, returns to MainActivity and
		// finishes. History and fragments are left alone.
		if (which == Type.EXIT) {
			// clean current event
			globalContents.destroyCurrentEventForSession();
			tracking.track(new Tracking.Data(currentEvent.getEventID(),
					"action/event/exit", 0,	new Date().getTime()));

			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		} else if (which != currentFragmentType || forceRefresh) {

			// Reached only for a different screen type or when forceRefresh is set; tapping the
			// tab already shown does nothing.
			bottomTabAdapter.setSelected(which);

			// setup collection
			if (fragments == null)
				fragments = new SparseArray<Fragment>();

			// push fragment to history
			if (!loadFragmentFromBack) {
				// don't push EVENT_EDIT and PROFILE_EDIT to history
				if (currentFragmentType != Type.EVENT_EDIT
						&& currentFragmentType != Type.PROFILE_EDIT)
					fragmentHistory.push(currentFragmentType);
			} else
				loadFragmentFromBack = false;

			currentFragmentType = which;

			// Every screen starts from a reset state, with no toolbar shadow, tabs, buttons,
			// calendar header or RSVP bar. Each case below turns on only what it needs.
			setToolbarShadowVisibility(View.GONE);

			boolean addFragment = false;
			// look up an already created fragment by its tag
			Fragment fragment = fragmentManager.findFragmentByTag(""
					+ which);

			tablayout.setVisibility(View.GONE);

			fab.setVisibility(View.GONE);
			fabWheel.setVisibility(View.GONE);

			boolean allowCollapseToolbar = false;
			tablayout.setTabMode(TabLayout.MODE_FIXED);

			CompanyTool companyTool = GlobalContents.getCompanyTool(this);
			toolbarCalendar.setVisibility(View.GONE);

			rsvpLayout.setVisibility(View.GONE);

			{
				View layoutNoContent = findViewById(R.id.layoutNoContent);
				if(layoutNoContent != null)
					layoutNoContent.setVisibility(View.GONE);
			}

			// Quick preview hides the up arrow on every screen except EVENT, which turns it back
			// on. Selecting it exits through onOptionsItemSelected.
			if(companyTool.isQuickPreview()){
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			}
			// fragment switch block
			switch (which) {
				case FEED:// load feed

					fab.setImageDrawable(ContextCompat.getDrawable(this,
							R.drawable.m_ic_action_new_light));

					if (fragment == null) {
						fragment = new FeedFragment();
						addFragment = true;
					}

					tracking.track(new Tracking.Data(currentEvent.getEventID(),
							"screen/event", 0, new Date().getTime()));

					break;
				case EVENT:// load event
					// With forceRefresh, an existing event fragment is refreshed with a delay
					// instead of being recreated.
					if (fragment == null) {
						fragment = new EventInformationFragment();
						addFragment = true;
					} else if (forceRefresh) {
						((EventInformationFragment) fragment).refreshWithDelay();
					}

					if(companyTool.isQuickPreview()){
						getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					}

					tracking.track(new Tracking.Data(currentEvent.getEventID(),
							"screen/event", 0, new Date().getTime()));

					break;
				case NOTIFICATIONS:// load notifications & social
					// Screens that need a signed-in user post UnauthorizedEvent and return before
					// any transaction is made.
					if (person != null) {
						if (fragment == null) {
							fragment = new NotificationsFragment();
							addFragment = true;
						}

						tracking.track(new Tracking.Data(
								currentEvent.getEventID(),
								"screen/notifications", 0, new Date()
								.getTime()));

						tracking.track(new Tracking.Data(
								currentEvent.getEventID(),
								"screen/social", 0,
								new Date().getTime()));
					} else {
						EventBus.getDefault().post(
								new InEvent.UnauthorizedEvent());
						return;
					}

					break;
				case SCHEDULE:// load schedule
					tablayout.setTabMode(TabLayout.MODE_SCROLLABLE);

					if (fragment == null) {
						// The duration is fixed when the fragment is first created, so a reused
						// ScheduleFragment keeps the mode it started with.
						if (eventTool.getDuration() == EventTool.Duration.year) {
							fragment = new ScheduleFragment();
							((ScheduleFragment) fragment).duration = EventTool.Duration.year;
						} else {
							fragment = new ScheduleFragment();
							((ScheduleFragment) fragment).duration = EventTool.Duration.week;
						}
						addFragment = true;
					}

					// Year-long events show the custom calendar header in place of a toolbar
					// title.
					if (eventTool.getDuration() == EventTool.Duration.year) {
						getSupportActionBar().setTitle("");
						toolbarCalendar.setVisibility(View.VISIBLE);
					} else
						getSupportActionBar().setTitle(
								companyTool.getTabText("schedule",
										getString(R.string.Schedule)));

					allowCollapseToolbar = true;

					fabWheel.setIcon(
							getResources().getDrawable(
									R.drawable.m_ic_action_edit_light),
							getResources().getDrawable(
									R.drawable.ic_fab_complete));

					fabWheel.setVisibility(View.VISIBLE);
					tablayout.setVisibility(View.VISIBLE);

					setToolbarShadowVisibility(View.INVISIBLE);

					tracking.track(new Tracking.Data(currentEvent.getEventID(),
							"screen/schedule", 0, new Date().getTime()));

					break;
				case NETWORKING:// load networking
					if (person != null) {
						allowCollapseToolbar = true;

						fab.setVisibility(View.VISIBLE);
						fab.setImageDrawable(ContextCompat.getDrawable(this,
								R.drawable.m_ic_filter_list_light));

						tablayout.setVisibility(View.VISIBLE);

						if (fragment == null) {
							fragment = new NetworkingFragment();
							addFragment = true;
						}

						if (forceRefresh)
							((NetworkingFragment) fragment).refresh();

						setToolbarShadowVisibility(View.INVISIBLE);

						tracking.track(new Tracking.Data(
								currentEvent.getEventID(),
								"screen/people", 0, new Date().getTime()));
					} else {
						EventBus.getDefault().post(
								new InEvent.UnauthorizedEvent());
						return;
					}

					break;
				case EVENT_EDIT:// eventedit
					// Editing needs a user and an approved value of exactly "1"; getApproved must
					// not return null here.
					if (person == null || !currentEvent.getApproved().equals("1")) {
						EventBus.getDefault().post(
								new InEvent.UnauthorizedEvent());
						return;
					} else {
						if (fragment == null) {
							fragment = new EventEditInformationFragment();
							addFragment = true;
						}

						tracking.track(new Tracking.Data(
								currentEvent.getEventID(),
								"screen/event/edit", 0, new Date().getTime()));
					}
					break;
				case MORE:
					if (fragment == null) {
						fragment = new MoreFragment();
						addFragment = true;
					}

					tracking.track(new Tracking.Data(currentEvent.getEventID(),
							"screen/more", 0, new Date().getTime()));
					break;
			}

			// Types with no case here (PROFILE_EDIT, SIGN_IN) keep whatever fragment the tag
			// lookup found. When none exists, nothing is committed.
			if (fragment != null) {
				// With no current fragment, leftover back stack entries are popped first.
				if (currentFragment == null
						&& fragmentManager.getBackStackEntryCount() > 0)
					cleanFragmentManager();

				// New fragments replace the container's content under their type tag, so later tag
				// lookups find them. Existing ones are detached and re-attached, keeping the same
				// instance.
				if (addFragment) {
					if (currentFragment != null)
						fragmentTransaction.detach(currentFragment).replace(
								R.id.container, fragment, "" + which);
					else
						fragmentTransaction.replace(R.id.container, fragment,
								"" + which);
				} else {
					if (currentFragment != null)
						fragmentTransaction.detach(currentFragment).attach(
								fragment);
					else
						fragmentTransaction.attach(fragment);
				}

				fragmentTransaction.commit();

				// The next call detaches this fragment, so the field must follow every commit.
				currentFragment = fragment;

				// change layout params
				if (allowCollapseToolbar)
					((AppBarLayout.LayoutParams) toolbar.getLayoutParams())
							.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
									| AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
				else
					((AppBarLayout.LayoutParams) toolbar.getLayoutParams())
							.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);

				((ControllableAppBarLayout) appbar).expandToolbar(true);

			}
		}
	}

	// /////////////////////////////////////////////
	// ON STOP
	// /////////////////////////////////////////////
	@Override
	protected void onStop() {
		super.onStop();

		displayAd = false;

		// Errors from dispatching tracking data are swallowed so that stopping continues.
		try {
			tracking.dispatch();
		} catch (Exception e){}

		// Pairs with the registrations in onCreate and onResume.
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		displayAd = false;
	}

	@Override
	protected void onDestroy() {
		// Removes the pending advertisement runnable so the five-minute loop ends with the
		// activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// /////////////////////////////////////////////
	// ACTIVITY RESULT
	// /////////////////////////////////////////
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// mSimpleFacebook starts null, and the catch lets the handling below run while it stays
		// null.
		try {
			mSimpleFacebook.onActivityResult(this, requestCode, resultCode,
					data);
		} catch (NullPointerException e) {
		}

		switch (requestCode) {
			case FLOW_FRAG_ACCESS_STORAGE_REQ_CODE_PICK:
				// Only a result code of 100 is logged; nothing else happens for this request.
				if (resultCode == 100) {
					Log.d("onActivityResult", "TRUE");
				}
				break;

			case FLOW_FRAG_ACCESS_STORAGE_REQ_CODE_CROP:
				EventActivityHelper.getHelper().inSchedule = false;

				// A result other than RESULT_OK (nothing picked) or RESULT_CANCELED (nothing to
				// pick) opens a message screen, with the result code passed as "LECTURE". The reply
				// comes back under request code 4.
				if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED) {
					// send private message
					Intent intent = new Intent(this, SendMessageActivity.class);
					intent.putExtra("TARGET", 1);
					intent.putExtra("LECTURE", resultCode);
					startActivityForResult(intent, 4);
					overridePendingTransition(
							R.animator.schedule_selector_transition,
							R.animator.schedule_selector_transition_back);
				}
				break;

			case FLOW_FRAG_TAKE_PICTURE_REQ_CODE:
				EventActivityHelper.getHelper().inSchedule = false;

				// Any result other than RESULT_OK, including RESULT_CANCELED, opens the message
				// screen with TARGET 2 and the result code under "PERSON". The reply returns under
				// request code 4.
				if (resultCode != RESULT_OK) {
					// send private message
					Intent intent = new Intent(this, SendMessageActivity.class);
					intent.putExtra("TARGET", 2);
					intent.putExtra("PERSON", resultCode);
					startActivityForResult(intent, 4);
					overridePendingTransition(
							R.animator.schedule_selector_transition,
							R.animator.schedule_selector_transition_back);
				}
				break;

			case 5:
				// Swaps the current fragment for a new ProfileFragment in two commits. This
				// bypasses loadFragment, so currentFragmentType and the history stay unchanged.
				getSupportFragmentManager().beginTransaction()
						.remove(currentFragment).commit();
				currentFragment = new ProfileFragment();
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.container,
								currentFragment).commit();

				break;
			case 6: //From Sign In
				// 106 is the sign-in result treated as success here: update state is reset and the
				// event is reloaded behind a progress dialog.
				if(resultCode == 106){
					UpdateManager.reset(this);
					refreshEvent();
				}
				break;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Home or up leaves the event the same way Type.EXIT does in loadFragment.
				globalContents.destroyCurrentEventForSession();
				tracking.track(new Tracking.Data(currentEvent.getEventID(),
						"action/event/exit", 0,	new Date().getTime()));
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
				result = true;
				break;
		}

		return result;
	}

	// ////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////
	// Navigation drawer implementation

	@Override
	public void onNavigationDrawerItemSelected(int position) {
	}

	@Override
	public PermissionsManager getPermissionManager() {
		return permissionsManager;
	}

	// ///
	// RELOAD EVENT

	public void refreshEvent() {
		// The dialog shows progress and also marks that the next EventLoaded reply belongs to this
		// reload. The current user passed to LoadEvent may be null here.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.progress_please_wait));
		progressDialog.show();
		EventBus.getDefault().post(
				new EventService.LoadEvent(globalContents.getAuthenticatedUser(), currentEvent));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRefreshEvent(EventService.EventLoaded ev) {
		// Loads not started through refreshEvent() are left to onRefreshedEvent.
		if (progressDialog == null)
			return;
		if (ev.response.body() != null) {

			Event event = ev.response.body();
			event.saveToBD(getApplicationContext());
			// Unlike onRefreshedEvent, this also replaces the activity's currentEvent and stores
			// the event for the session.
			this.currentEvent = event;
			globalContents.setCurrentEvent(event);
			globalContents.storeCurrentEventForSession();
			fragments = new SparseArray<>();
			// Without a feed, EVENT is shown. If EVENT is already current, loadFragment with
			// forceRefresh false does nothing, so the shown page is not rebuilt.
			if(!GlobalContents.getCompanyTool(this).isFeed())
				loadFragment(Type.EVENT, false);
			invalidateOptionsMenu();
		}
		// The dialog is dismissed whether or not the reply had a body.
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRefreshEventError(EventService.EventErrorEvent ev) {
		// Shows a network error toast for any EventErrorEvent and closes the dialog if one exists.
		ToastHelper.make(R.string.toastNetworkError, this);

		if (progressDialog != null)
			progressDialog.dismiss();
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	// //////////////
	// EVENT TOOL
	private void refreshEventTool() {
		// Requests fresh event tool settings for the current event.
		EventBus.getDefault().post(
				new EventService.LoadEventTool(currentEvent,
						getApplicationContext()));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Forwarded so that requests made through getPermissionManager receive their results.
		permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
