package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.fragment.LectureEditFragment;
import com.dalmeria.inevent.fragment.LectureFragment;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LectureActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener {
	protected final static String TAG = "Lecture";
	public final static String PREFS_NAME = "com.dalmeria.inevent";

	public Fragment currentFragment = null;
	public Event currentEvent = null;
	public Person currentUser = null;
	public Lecture currentLecture = null;
	public com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	public Tracking tracking;

	private GlobalContents globalContents;
	private Dao<Lecture, Integer> lectureDao = null;
	private boolean inEditMode = false;
	public boolean usersSchedule = false;
	public Person userFromSchedule = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracking =  Tracking.getInstance(this);
		setContentView(R.layout.activity_lecture);
		layoutEmpty = findViewById(R.id.layoutEmpty);
		textEmptyText = (TextView) findViewById(R.id.textEmptyText);
		layoutNoNetwork = findViewById(R.id.layoutNoNetwork);
		unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);
		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
		globalContents = GlobalContents.getGlobalContents(this);
		currentEvent = globalContents.getCurrentEvent();
		currentUser = globalContents.getAuthenticatedUser();

		int id;
		if(savedInstanceState != null) {
			id = savedInstanceState.getInt("lectureID");
		} else {
			Intent intent = getIntent();
			id = intent.getIntExtra("lectureID", -1);
		}

		DatabaseHelper dh = ContentHelper.getDbHelper(this);
		try {
			lectureDao = dh.getLectureDao();
			currentLecture = lectureDao.queryForId(id);
		} catch (SQLException e1) {
			e1.printStackTrace();
			finish();
			return;
		}

		if(currentLecture == null)
			finish();
		else {
			tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/activity", currentLecture.getActivityID(), (new Date()).getTime()));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			int userFromScheduleId = -1;
			if (savedInstanceState == null) {
				Intent intent = getIntent();
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// Create the lecture detail fragment and add it to the activity
					// using a fragment transaction.
					if (extras.get("forEdit") != null) {
						currentFragment = new LectureEditFragment();
						getSupportFragmentManager().beginTransaction()
								.add(R.id.container, currentFragment).commit();
						return;
					} else {
						usersSchedule = extras.getBoolean("usersSchedule", false);
						userFromScheduleId = extras.getInt("userFromScheduleId", -1);
					}
				}

				currentFragment = new LectureFragment();
				((LectureFragment) currentFragment).setLoadedScrollViewListener(new LectureFragment.LoadedScrollViewListener() {
					@Override
					public void loaded(ScrollView scrollView) {
						mPullToRefreshLayout.setScrollView(scrollView);
					}
				});
				getSupportFragmentManager().beginTransaction()
						.add(R.id.container, currentFragment).commit();
			} else {
				usersSchedule = savedInstanceState.getBoolean("usersSchedule", false);
				userFromScheduleId = savedInstanceState.getInt("userFromScheduleId", -1);
			}
			if(userFromScheduleId != -1) {
				try {
					Dao<Person, Integer> personDao = ContentHelper.getDbHelper(this).getPersonDao();
					userFromSchedule = personDao.queryForId(userFromScheduleId);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if (userFromSchedule == null)
					finish();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
		outState.putBoolean("usersSchedule", usersSchedule);
		if(userFromSchedule != null)
			outState.putInt("userFromScheduleId", userFromSchedule.getPersonID());
		outState.putInt("lectureID", currentLecture.getActivityID());
	}

	public void updateFragments() {
		try {
			currentFragment = new LectureFragment();
			((LectureFragment)currentFragment).setLoadedScrollViewListener(new LectureFragment.LoadedScrollViewListener() {
				@Override
				public void loaded(ScrollView scrollView) {
					mPullToRefreshLayout.setScrollView(scrollView);
				}
			});

			getSupportFragmentManager().beginTransaction().replace(R.id.container,
					currentFragment).commitAllowingStateLoss();
		} catch(Exception e) { }
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		GlobalContents.slideTransitionFinish(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(tracking != null)
			tracking.dispatch();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The state read back in onCreate must also be kept on an ordinary recreation
		outState.putBoolean("usersSchedule", usersSchedule);
		if(userFromSchedule != null)
			outState.putInt("userFromScheduleId", userFromSchedule.getPersonID());
		if(currentLecture != null)
			outState.putInt("lectureID", currentLecture.getActivityID());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;

		int id = item.getItemId();
		switch(id) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				returnValue = false;
				break;
		}

		return returnValue;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onRefresh() {
		new RefreshLecture();
	}

	class RefreshLecture extends Delegate {
		private DefAPI api = new DefAPI(this);
		public RefreshLecture() {
			unavailableContentHandler.dismiss();
			if(currentUser != null)
				currentLecture.get(currentUser.getTokenID(), api);
			else
				currentLecture.get(api);
		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

		@Override
		public Context getContext() {
			return LectureActivity.this;
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject json, String raw) {
			if(hasInternet)
				switch(response.getStatusLine().getStatusCode()) {
					case 200:
						try {
							JSONArray lecture = json.getJSONArray("data");
							Lecture thisLecture = new Lecture(lecture.getJSONObject(0));
							thisLecture.dismissSpeakers(LectureActivity.this);
							thisLecture.saveToBD(LectureActivity.this);
							JSONArray speakersArray = lecture.getJSONObject(0).getJSONArray("speakers");
							for(int j=0; j < speakersArray.length(); j++) {
								JSONObject speakerJson = speakersArray.getJSONObject(j);
								Speaker speaker = new Speaker(speakerJson);
								speaker.saveToBD(LectureActivity.this);
								speaker.bindLecture(thisLecture, LectureActivity.this);
								speaker.bindEvent(currentEvent, LectureActivity.this);
							}
							globalContents.setCurrentLecture(thisLecture);
							currentLecture = thisLecture;
							updateFragments();
						} catch (JSONException e) {
							unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
							e.printStackTrace();
						}
						break;
					case 404:
						setResult(100);
						ToastHelper.make(R.string.toastActivityNoLongerExists, LectureActivity.this);
						finish();
						break;
					default:
						unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
						break;
				}
			else
				unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
			mPullToRefreshLayout.setRefreshing(false);
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {

		}
	}
}
