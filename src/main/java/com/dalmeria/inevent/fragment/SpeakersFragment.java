/*
 * Shows the current event's speakers in a searchable, pull-to-refresh list and opens a speaker's
 * detail screen when a row is tapped. onCreate loads the speakers already stored in the database
 * into the event, and onViewCreated shows them right away. A short delay later it starts a server
 * request through LoadSpeakers. A successful reply is parsed off the main thread, saved through
 * the DAOs, linked to stored lectures and the event, and then replaces the adapter's data. The
 * search box only narrows what the adapter shows; speakerList always keeps the full, unfiltered
 * set that searches run against.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SpeakerActivity;
import com.dalmeria.inevent.adapter.SpeakerAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeakersFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

	private View rootView = null;
	private ToolbarActivity mainActivity = null;
	private Dao<Speaker, Integer> speakerDao;
	private DatabaseHelper dh;
	private ListView listView;
	/**
	 * Full speaker set for the event; searches read it and never change it, and a successful load
	 * replaces it with a new list.
	 */
	private List<Speaker> speakerList = new ArrayList<Speaker>();
	private GlobalContents globalContents;
	private Event event;
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	private View layoutNoContent;
	private Dao<Lecture, Integer> lectureDao;

	private SpeakerAdapter adapter;
	/**
	 * Current search text; queryForSpeaker lowercases it in place before matching.
	 */
	private String query = new String("");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Yes, we have options menu.
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);

		// Loads the database helper and the current event
		dh = ContentHelper.getDbHelper(getActivity());
		globalContents = GlobalContents.getGlobalContents(getActivity());
		event = globalContents.getCurrentEvent();
		mainActivity = (ToolbarActivity) getActivity();

		// The DAOs are used later by the background parse, and populateSpeakers fills the event's
		// speakers from the database so onViewCreated can show stored data before the network
		// answers; if it throws, the DAOs may stay null.
		try {
			speakerDao = dh.getSpeakerDao();
			lectureDao = dh.getLectureDao();
			this.event.populateSpeakers(dh);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

	}

	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_speakers, container,
				false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Set the ActionBar title

		((ToolbarActivity)getActivity()).getSupportActionBar().setTitle(R.string.Speaker);

		// Initializes components
		listView = (ListView) rootView.findViewById(R.id.listView);
		layoutNoContent = rootView.findViewById(R.id.layoutNoContent);

		// And now, the no-content texts
		TextView imageBig = (TextView) rootView.findViewById(R.id.imageBig);
		TextView imageSmall = (TextView) rootView.findViewById(R.id.imageSmall);
		TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
		TextView textMessage = (TextView) rootView
				.findViewById(R.id.textMessage);
		imageBig.setText(R.string.md_dvr);
		imageSmall.setText(R.string.md_person);
		textTitle.setText(R.string.text_no_content_speakers_title);
		textMessage.setText(R.string.text_no_content_speakers_message);

		// Swipe and Refresh layout
		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView
				.findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		mPullToRefreshLayout.setScrollView(listView);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

		// Sets the empty text
		this.mainActivity.setEmptyText(getString(R.string.noSpeakers));

		// Starts from the stored speakers loaded in onCreate, so the list is not empty while the
		// first request is pending.
		this.speakerList = event.getSpeakers();

		this.adapter = new SpeakerAdapter(this.speakerList, this.mainActivity);

		this.listView.setAdapter(this.adapter);

		// Passes the speaker ID when a list item is pressed
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2,
					long arg3) {

				// The speaker comes from the row's view-holder tag rather than the click position,
				// so it matches whatever the adapter currently shows, filtered or not.
				int speakerID = ((SpeakerAdapter.ViewHolder) v.getTag()).speaker
						.getSpeakerID();

				Intent intent = new Intent(mainActivity, SpeakerActivity.class);
				intent.putExtra("speakerID", speakerID);
				mainActivity.startActivity(intent);
				GlobalContents.slideTransitionBegin(mainActivity);

			}
		});

		/**
		 * Refreshes after 125ms; the refresh circle is shown only when there
		 * are no stored speakers yet.
		 */
		Handler handler = new Handler(Looper.getMainLooper());
		// Posting to the main looper runs the refresh after the view setup above has finished;
		// with stored speakers the load happens quietly, and with none the spinner is shown.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (speakerList.size() > 0) {
					refresh(false);
				} else {
					refresh(true);
				}
			}
		}, 125);

	}

	/**
	 * Filters speakerList by the current query and hands the result to the adapter. A speaker
	 * matches if its lowercased name or headline contains the query, so "eng" keeps a speaker
	 * whose headline is "Data Engineer". An empty query matches everyone, because every string
	 * contains "". When speakerList is empty, nothing is changed.
	 */
	private void queryForSpeaker() {

		if (this.speakerList != null) {
			int len = this.speakerList.size();
			if (len > 0) {
				List<Speaker> curatedSpeakerList = new ArrayList<Speaker>();

				this.query = this.query.toLowerCase();
				for (Speaker speaker : this.speakerList) {

					if (speaker.getName().toLowerCase().contains(this.query)) {
						curatedSpeakerList.add(speaker);
					} else if (speaker.getHeadline().toLowerCase()
							.contains(this.query)) {
						curatedSpeakerList.add(speaker);
					}

				}
				this.adapter.setDataSet(curatedSpeakerList);
			}
		}
	}

	/** Method to create the Action Bar buttons. */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.people, menu);
		MenuItem searchItem = menu.findItem(R.id.item_search);

		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);
		// Each keystroke filters the list live; submitting runs the same filter and also hides the
		// keyboard.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				SpeakersFragment.this.query = query;
				queryForSpeaker();
				GlobalContents.dismissKeyboard(SpeakersFragment.this.mainActivity);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String text) {
				SpeakersFragment.this.query = text;
				queryForSpeaker();
				return true;
			}

		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_refresh:
			// Creating LoadSpeakers is enough to send the request, because its constructor makes
			// the call.
			new LoadSpeakers();
			return true;

		default:
			return super.onOptionsItemSelected(item);

		}
	}

	/**
	 * Loads the speakers from the server.
	 */
	private void refresh(boolean loud) {

		// loud == show the refresh circle
		if (loud) {
			mPullToRefreshLayout.setRefreshing(true);
		}

		// The swipe gesture and programmatic refreshes both go through onRefresh, so there is one
		// load path; only the spinner differs.
		onRefresh();

	}

	@Override
	public void onRefresh() {
		new LoadSpeakers();
	}

	/**
	 * Network delegate for one speaker load: the constructor sends the request, and the reply
	 * comes back through requestResults with this object as the DefAPI's delegate.
	 */
	class LoadSpeakers extends Delegate {

		public LoadSpeakers() {
			// The request is made with the authenticated user's token and the current event's ID
			// as a string.
			Speaker.find(globalContents.getAuthenticatedUser().getTokenID(),
					String.valueOf(globalContents.getCurrentEvent()
							.getEventID()), new DefAPI(this));
		}

		@Override
		public Context getContext() {
			return SpeakersFragment.this.mainActivity;
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response,
				JSONObject result, String extra) {

			// Every outcome ends by setting visibility from speakerList's size and stopping the
			// spinner, so the refresh circle never stays on after a reply.
			if (hasInternet) {

				switch (response.getStatusLine().getStatusCode()) {
				case HttpStatus.SC_OK:
					// Parsing and database writes run in an AsyncTask so the main thread is not
					// blocked; only onPostExecute touches views.
					class LoadSpeakersAsync extends
							AsyncTask<String, String, String> {
						private JSONObject result;
						private List<Speaker> loaded;
						private boolean failed = false;

						public LoadSpeakersAsync(JSONObject result) {
							super();
							this.result = result;
						}

						@Override
						protected String doInBackground(String... arg0) {

							try {
								JSONArray obj = this.result
										.getJSONArray("data");
								int length = obj.length();
								// A new list is built instead of the old one being cleared, so a
								// failed parse leaves only the speakers read before the error; it
								// replaces speakerList on the main thread, where searches read it.
								loaded = new ArrayList<Speaker>();
								for (int i = 0; i < length; i++) {
									Speaker speaker = new Speaker(
											obj.getJSONObject(i));

									try {
										// Each speaker is saved or updated before its lectures are
										// linked.
										speakerDao.createOrUpdate(speaker);

										JSONArray activities = obj
												.getJSONObject(i).getJSONArray(
														"activities");
										for (int j = 0; j < activities.length(); j++) {
											// An activity without "activityID" looks up ID 0; IDs
											// with no stored lecture are skipped rather than
											// failing the speaker.
											Lecture lecture = lectureDao
													.queryForId(activities
															.getJSONObject(j)
															.optInt("activityID",
																	0));
											if (lecture != null) {
												speaker.bindLecture(lecture,
														mainActivity);
											}
										}

									} catch (SQLException e) {
										// A database error for one speaker is only logged; that
										// speaker is still bound to the event and added to the
										// list below.
										e.printStackTrace();
									}
									speaker.bindEvent(event, mainActivity);
									loaded.add(speaker);
								}
								// The event is saved once, after all speakers have been bound to
								// it.
								event.saveToBD(mainActivity);
								publishProgress();
							} catch (JSONException e) {
								e.printStackTrace();
								failed = true;
							}
							return null;
						}

						@Override
						protected void onPostExecute(String result) {
							// The parse error is shown here, on the main thread.
							if (failed)
								SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
							if (loaded != null)
								speakerList = loaded;
							// Shows the no-content layout when the reply had no speakers,
							// otherwise the list.
							if (speakerList.size() == 0) {
								layoutNoContent.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							} else {
								layoutNoContent.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
							}
							// The full new list replaces the adapter's data, and the active search
							// filter is applied to it again.
							adapter.setDataSet(speakerList);
							queryForSpeaker();

							mPullToRefreshLayout.setRefreshing(false);
						}

					}
					LoadSpeakersAsync task = new LoadSpeakersAsync(result);
					task.execute("");

					break;

				// Any status other than 200 keeps the current list and only shows the error and
				// the matching layout.
				default:
					SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

					if (speakerList.size() == 0) {
						layoutNoContent.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					} else {
						layoutNoContent.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
					mPullToRefreshLayout.setRefreshing(false);
					break;
				}

			} else {
				// Without a connection, the stored speakers stay on screen, or the empty layout
				// shows if there are none.
				if (speakerList.size() == 0) {
					layoutNoContent.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					layoutNoContent.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
				SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
				mPullToRefreshLayout.setRefreshing(false);
			}

		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int option) {
		}

	}
}
