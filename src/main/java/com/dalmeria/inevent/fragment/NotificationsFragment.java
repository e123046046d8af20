/*
 * Shows the current event's internal notification feed, first from the local database and then
 * from the network in pages of 25, and shows an RSVP bar when the feed's first item asks for one.
 * Data moves through EventBus: onResume posts a database-load event that is handled off the main
 * thread, and both that result and each network reply become a LoadNotificationsOnUiEvent that is
 * merged into the list on the main thread. The offset and counter fields are shared by that merge
 * handler, onRefresh and the endless-scroll listener, and are reset to zero whenever a fresh first
 * page is wanted. Staff users also get a menu that opens screens for sending a message.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LectureSelectorActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.adapter.MenuEventAdapter;
import com.dalmeria.inevent.adapter.NotificationAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EndlessRecyclerOnScrollListener;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.NotificationService;
import com.dalmeria.inevent.service.PersonService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private GlobalContents globalContents;
	private Person user;
	private View rootView = null;
	private EventActivity mainActivity = null;
	private NotificationAdapter adapter;
	/**
	 * Kept in a field so the row click listener can dismiss the dialog after starting a screen.
	 */
	private AlertDialog dialog = null;
	private View layoutNoContent;
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	private RecyclerView notificationList;
	/**
	 * Start index for the next page request; it stays 0 until a full page of 25 arrives, and while
	 * it is 0 an incoming page replaces the list instead of merging into it.
	 */
	private int offset = 0;
	/**
	 * Number of full pages received since the last reset, used with offset in the page-advance
	 * step.
	 */
	private int counter = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

	}

	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {



		mainActivity = (EventActivity) getActivity();
		CompanyTool companyTool = GlobalContents.getCompanyTool(mainActivity);
		mainActivity.getSupportActionBar().setTitle(companyTool.getTabText("notification", getString(R.string.Flow)));


		rootView = inflater.inflate(R.layout.fragment_flow_inner, container,
				false);
		notificationList = (RecyclerView) rootView.findViewById(R.id.recyclerView);
		layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
		TextView imageBig = (TextView) rootView.findViewById(R.id.imageBig);
		TextView imageSmall = (TextView) rootView.findViewById(R.id.imageSmall);
		TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
		TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);
		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		mPullToRefreshLayout.setScrollView(notificationList);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

		adapter = new NotificationAdapter(mainActivity);


		imageBig.setText(R.string.md_public);
		imageSmall.setText(R.string.md_person);
		textTitle.setText(R.string.text_no_content_flow_internal_title);
		textMessage.setText(R.string.text_no_content_flow_internal_message);

		LinearLayoutManager layoutManager = new LinearLayoutManager(notificationList.getContext());

		notificationList.setItemAnimator(new DefaultItemAnimator());
		notificationList.setLayoutManager(layoutManager);

		notificationList.setAdapter(adapter);



		return rootView;
	}

	private void setupRsvp(int status) {

		Calendar now = new GregorianCalendar();
		Calendar dateEnd = new GregorianCalendar();
		// getDateEnd is treated as seconds since the epoch held as text, so it is parsed and
		// scaled to milliseconds; text that is not a number makes parseLong throw.
		dateEnd.setTime(new Timestamp(Long.parseLong(mainActivity.currentEvent.getDateEnd()) * 1000L));
		dateEnd.setTimeZone(TimeZone.getDefault());
		now.setTimeZone(TimeZone.getDefault());
		// -1: the user has not answered the RSVP yet
		if (status == -1
				&& now.getTimeInMillis() <= dateEnd.getTimeInMillis()) {

			// The bar appears only for an unanswered RSVP while the event has not ended; at
			// exactly the end millisecond it still shows.
			mainActivity.rsvpLayout.setVisibility(View.VISIBLE);

			mainActivity.rsvpLayout.findViewById(R.id.actionAcceptRsvp).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean handled = false;
					// Acts only on finger lift and returns true to consume that event; every other
					// touch action returns false and is passed on.
					if (event.getAction() == MotionEvent.ACTION_UP) {

						// Posts an accept (1) and hides the bar at once without waiting;
						// onRsvpSuccessEvent or onRsvpErrorEvent report the outcome later.
						EventBus.getDefault().post(new PersonService.SendRsvpEvent(user, mainActivity.currentEvent, 1));
						mainActivity.rsvpLayout.setVisibility(View.GONE);

						handled = true;
					}

					return handled;
				}
			});

			mainActivity.rsvpLayout.findViewById(R.id.actionDeclineRsvp).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean handled = false;
					if (event.getAction() == MotionEvent.ACTION_UP) {

						// Same as accept, but sends 0 for decline.
						EventBus.getDefault().post(new PersonService.SendRsvpEvent(user, mainActivity.currentEvent, 0));
						mainActivity.rsvpLayout.setVisibility(View.GONE);

						handled = true;
					}

					return handled;
				}
			});

			
		} else {

			// Hides the bar for an already answered RSVP or for an event that has ended.
			mainActivity.rsvpLayout.setVisibility(View.GONE);
		}
	}

	public void refresh(boolean loud) {
		// loud only decides whether the spinner is switched on here before the request is sent.
		if (loud)
			mPullToRefreshLayout.setRefreshing(true);
		onRefresh();
	}

	@Override
	public void onRefresh() {


		// Hidden while loading; the error handler shows it again if the list is still empty.
		layoutNoContent.setVisibility(View.GONE);

		// Because of this reset the ternary below always sends 0, and the reply is treated as a
		// first page that replaces the list.
		offset = 0;
		counter = 0;

		EventBus.getDefault().post(new NotificationService.LoadNotificationListEvent(user, mainActivity.currentEvent, "internal", 25,offset >= 25 ? offset:0));

		// A new scroll listener is set on each refresh and replaces the previous one.
		configureEndlessScrollListener();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onListNotificationsEvent(NotificationService.NotificationListEvent event) {

		// A missing or empty body becomes an error event flagged as empty content, so the error
		// handler can show the empty-state layout without a network snackbar.
		if (event.response.body() != null && !event.response.body().isEmpty()) {

			List<Notification> notificationList = event.response.body();
			// When the first item has type rsvp, its status drives setupRsvp and the item is
			// removed so it does not appear as a regular row.
			if(notificationList.size()>0 && notificationList.get(0).type.equals("rsvp")) {
				setupRsvp(notificationList.get(0).rsvp);
				notificationList.remove(0);
			}



			EventBus.getDefault().post(new NotificationService.NotificationListSaveEvent(event.response, getActivity().getApplicationContext()));

			EventBus.getDefault().post(new LoadNotificationsOnUiEvent(notificationList));
		} else {
			EventBus.getDefault().post( new NotificationService.NotificationErrorEvent(new Throwable()).setEmptyContent(true));

		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadNotificationErrorEvent(NotificationService.NotificationErrorEvent event) {
		// The empty-state layout appears only when nothing is listed, so a failed refresh leaves
		// rows already shown visible; the snackbar is skipped for the empty-content errors posted
		// above.
		if(adapter.getItemCount()==0)
			layoutNoContent.setVisibility(View.VISIBLE);
		if (!event.isEmptyContent())
			SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

		mPullToRefreshLayout.setRefreshing(false);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRsvpSuccessEvent(PersonService.SendRsvpSuccessEvent event) {
		SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.toastThankYouRSVP);
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRsvpErrorEvent(PersonService.PersonErrorEvent event) {
		SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadNotificationsOnUiEvent(LoadNotificationsOnUiEvent event) {
		List<Notification> notifications = event.notifications;
		int pageSize = notifications.size();
		// offset 0 means a fresh first page, from the database or from onRefresh, which replaces
		// the adapter's list.
		if(offset==0) {

			sortListOfNotifications(notifications);
			adapter.setDataList(notifications);
			if (notifications.size() == 0) {
				layoutNoContent.setVisibility(View.VISIBLE);
			}
		}else {
			// For later pages the rows already shown are appended to the incoming page and the
			// whole set is sorted again, so display order comes from timestamps, not from arrival
			// order.
			for (int i = 0; i < adapter.getItemCount(); i++) {
				notifications.add(adapter.getItem(i));
			}

			sortListOfNotifications(notifications);
			adapter.setDataList(notifications);

		}
		// A full page of 25 means more may exist, so offset moves forward. For example: counter 0
		// gives offset 25, then counter 1 gives 50. Only the incoming page is counted, not the
		// items already shown.
		if(pageSize==25) {
			offset = pageSize + (counter * 25);
			counter++;
		}
		adapter.notifyDataSetChanged();

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				mPullToRefreshLayout.setRefreshing(false);

			}
		}, 250);
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLoadNotificationsFromDBEvent(LoadNotificationsFromDBEvent event) {
		List<Notification> notifications = new ArrayList<>();
		try {
			Dao<Notification, Integer> notificationDao = ContentHelper.getDbHelper(mainActivity).getNotificationDao();
			// Only rows for the current event, newest timestamp first.
			notifications = notificationDao.queryBuilder().orderBy("timestamp", false).where().eq("eventID", mainActivity.currentEvent.getEventID()).query();
		} catch (SQLException e) {

		}

		// An empty cache, including one left empty by a failed query, makes the follow-up network
		// refresh loud so the spinner is visible.
		boolean loud = notifications.size() == 0;

		EventBus.getDefault().post(new LoadNotificationsOnUiEvent(notifications));

		refreshFeedOnMainThread(loud);
	}

	private void refreshFeedOnMainThread(final boolean loud) {
		// The network refresh is skipped when UpdateManager reports the notifications key as
		// updated within 75 seconds (75 * 1000 ms); the delayed post also moves the call from the
		// background thread onto the main looper.
		if (UpdateManager.shouldUpdate("notifications", getActivity(), 75 * 1000L)) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					refresh(loud);
				}
			}, 250);
		}
	}

	/**
	 * Returns null, after printing the stack trace, when the DAO lookup throws.
	 */
	private Dao<Lecture, Integer> getLectureDao() {
		Dao<Lecture, Integer> lectureDao = null;
		try {
			lectureDao = ContentHelper.getDbHelper(mainActivity).getLectureDao();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return lectureDao;
	}

	public void onResume() {
		super.onResume();

		// Registration comes before the post so this fragment receives its own database-load
		// event.
		EventBus.getDefault().register(this);
		offset = 0;
		counter = 0;
		EventBus.getDefault().post(new NotificationsFragment.LoadNotificationsFromDBEvent());

		// user is assigned after the post, but the network request that reads it runs from a
		// Runnable posted to the main looper, which cannot run until this method returns.
		globalContents = GlobalContents.getGlobalContents(mainActivity);
		user = globalContents.getAuthenticatedUser();


	};

	public void onPause() {
		super.onPause();

		// Once unregistered, replies that arrive while paused are not delivered to this fragment.
		EventBus.getDefault().unregister(this);
		if(mPullToRefreshLayout!=null)
			mPullToRefreshLayout.setRefreshing(false);
	};



	private void configureEndlessScrollListener() {
		notificationList.setOnScrollListener(new EndlessRecyclerOnScrollListener((LinearLayoutManager)notificationList.getLayoutManager()) {
			@Override
			public void onLoadMore(int current_page, final int totalItemCount) {

				// More pages are requested only when the list holds over 10 items, and the request
				// uses the current offset, which moves only after a full page.
				if (totalItemCount > 10) {

					mPullToRefreshLayout.setRefreshing(true);
					// The user is read again from GlobalContents here rather than taken from the
					// field.
					Person user = GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser();


					EventBus.getDefault().post(new NotificationService.LoadNotificationListEvent(user, mainActivity.currentEvent, "internal", 25, offset));
				}

			}
		});
	}

	private void sortListOfNotifications(List<Notification> notificationList) {


		if (!notificationList.isEmpty()) {

			Collections.sort(notificationList, new Comparator<Notification>() {
				@Override
				public int compare(final Notification lhs, final Notification rhs) {

					// Newest first: the larger timestamp sorts earlier, and explicit comparisons
					// avoid the overflow that subtraction could give; Collections.sort is stable,
					// so equal timestamps keep their order.
					return (lhs.getTimestamp() > rhs.getTimestamp() ? -1 : (lhs.getTimestamp() < rhs.getTimestamp() ? 1 : 0));
				}
			});
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// user is assigned in onResume; while it is null or not staff, no menu items are added.
		if (user!=null) {

			if (user.isStaff(mainActivity)) {
				inflater.inflate(R.menu.flow_staff, menu);
			}

		}

		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean functionSelected = false;

		switch (item.getItemId()) {

			case R.id.action_send_message:


				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				builder.setTitle(R.string.dialog_send_message_title);
				// The first child of the dialog layout is taken as the ListView.
				View list = mainActivity.getLayoutInflater().inflate(R.layout.dialog_select_message, null);
				ListView listView = (ListView) ((ViewGroup)list).getChildAt(0);

				List<MenuEventAdapter.Data> dataList = new ArrayList<>();

				// Two fixed rows: tag 0 for the whole event and tag 1 for an activity.
				MenuEventAdapter.Data eventData = new MenuEventAdapter.Data();
				eventData.title = mainActivity.getString(R.string.dialog_send_message_event);
				eventData.subtitle = "";
				eventData.icon = getString(R.string.md_event);
				eventData.tag = 0;
				eventData.badge = 0;
				dataList.add(eventData);

				MenuEventAdapter.Data activityData = new MenuEventAdapter.Data();
				activityData.title = mainActivity.getString(R.string.dialog_send_message_activity);
				activityData.subtitle = "";
				activityData.icon = getString(R.string.md_group);
				activityData.tag = 1;
				activityData.badge = 0;
				dataList.add(activityData);

				// This local adapter shadows the notification adapter field and serves only the
				// dialog's list.
				MenuEventAdapter adapter = new MenuEventAdapter(getActivity());
				adapter.setDataList(dataList);
				adapter.setSelectedPosition(-1);

				listView.setAdapter(adapter);
				builder.setView(list);

				// dialog is assigned before the click listener is set, so the listener can dismiss
				// it.
				dialog = builder.show();

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// Id 0 opens the message screen aimed at the event (TARGET 0, request code
						// 4), and id 1 opens the lecture picker (request code 2); both are started
						// from the activity, so results go there, and any other id only closes the
						// dialog.
						MenuEventAdapter.ViewHolder identification = (MenuEventAdapter.ViewHolder) view.getTag();


						switch (identification.identification.id) {
							case 0:

								Intent intent = new Intent(mainActivity, SendMessageActivity.class);
								intent.putExtra("TARGET", 0);

								mainActivity.startActivityForResult(intent, 4);
								mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
								break;
							case 1:
								intent = new Intent(mainActivity, LectureSelectorActivity.class);
								mainActivity.startActivityForResult(intent, 2);
								mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);

								break;

							default:
								break;
						}

						dialog.dismiss();
					}
				});

				functionSelected = true;
				break;


			default:

				functionSelected = super.onOptionsItemSelected(item);
				break;
		}


			return functionSelected;
	}

	/**
	 * Carries a page from the database or the network to the main-thread merge handler, which may
	 * add items to this list.
	 */
	private static class LoadNotificationsOnUiEvent {
		List<Notification> notifications = new ArrayList<>();
		public LoadNotificationsOnUiEvent(List<Notification> notifications) {
			this.notifications = notifications;
		};
	}

	/**
	 * Marker event that starts the background database load.
	 */
	private static class LoadNotificationsFromDBEvent {};
}
