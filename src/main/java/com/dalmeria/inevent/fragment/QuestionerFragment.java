/*
 * Shows the questions asked during one lecture and lets the user ask a new one. The lecture comes
 * from the saved instance state, read back from the database by its ID, or else from
 * GlobalContents. Staff get QuestionerStaffAdapter, which approves or ignores questions; everyone
 * else gets QuestionerAdapter, which upvotes and removes one's own. Both adapters switch the
 * pull-to-refresh spinner on while their own requests run. Each refresh runs GetQuestions, which
 * replaces the adapter's list; a question sent with AskQuestion is followed by a refresh.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.QuestionerAdapter;
import com.dalmeria.inevent.adapter.QuestionerBaseAdapter;
import com.dalmeria.inevent.adapter.QuestionerStaffAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class QuestionerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private ToolbarActivity mainActivity = null;

	// The lecture whose questions are listed; its activity ID is sent to the server and saved in
	// the instance state.
	private Lecture lecture = null;

	private GlobalContents globalContents;
	private DatabaseHelper dh = null;

	private QuestionerBaseAdapter questionAdapter = null;
	private View layoutNoQuestions;

	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (ToolbarActivity) getActivity();
		setHasOptionsMenu(true);
		dh = ContentHelper.getDbHelper(mainActivity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the lecture's ID is kept; onCreateView reads the lecture back from the database.
		outState.putInt("lectureID", lecture.getActivityID());
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		globalContents = GlobalContents.getGlobalContents(mainActivity);

		if (savedInstanceState != null) {
			int id = savedInstanceState.getInt("lectureID");
			try {
				// Made current again so later reads of the current lecture return it.
				lecture = dh.getLectureDao().queryForId(id);
				globalContents.setCurrentLecture(lecture);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			lecture = globalContents.getCurrentLecture();
		}

		// Covers a missing current lecture, a database error and an unknown ID alike.
		if (lecture == null) {
			ToastHelper.make(R.string.toastActivityInexistent, mainActivity);
			mainActivity.finish();
			return null;
		}

		mainActivity.getSupportActionBar().setTitle(R.string.Questions);

		return elaborateView(inflater, container);
	}

	private View elaborateView(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(R.layout.fragment_questioner, container, false);

		layoutNoQuestions = rootView.findViewById(R.id.layoutNoQuestions);

		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

		ListView questionList = (ListView) rootView.findViewById(R.id.listView);

		// Staff moderate the questions; everyone else votes on them.
		if (globalContents.getAuthenticatedUser().isStaff(mainActivity))
			questionAdapter = new QuestionerStaffAdapter(mainActivity, mPullToRefreshLayout);
		else
			questionAdapter = new QuestionerAdapter(mainActivity, mPullToRefreshLayout);
		questionList.setAdapter(questionAdapter);

		mPullToRefreshLayout.setScrollView(questionList);

		// The first load runs 250 ms after the view is built, as in QuizFragment.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				onRefresh();
			}
		}, 250);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.questioner, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_refresh:
				onRefresh();
				break;
			case R.id.action_ask:
				ask();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRefresh() {
		mPullToRefreshLayout.setRefreshing(true);
		new GetQuestions();
	}

	/**
	 * Opens the dialog for a new question; an empty text is refused with a toast.
	 */
	private void ask() {
		View askView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_ask_new, null);
		final EditText editQuestion = (EditText) askView.findViewById(R.id.editQuestion);

		new AlertDialog.Builder(mainActivity)
				.setTitle(R.string.askQuestion)
				.setView(askView)
				.setPositiveButton(R.string.buttonAsk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = editQuestion.getText().toString().trim();
						GlobalContents.dismissKeyboard(mainActivity);
						if (text.equals(""))
							ToastHelper.make(R.string.toastEmptyFields, mainActivity);
						else
							new AskQuestion(text);
					}
				})
				.setNegativeButton(R.string.buttonCancel, null)
				.show();
	}

	// Asks the server for the lecture's questions and replaces the adapter's list with them.
	class GetQuestions extends Delegate {

		private DefAPI api = null;

		public GetQuestions() {
			api = new DefAPI(this);
			Question.find(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(lecture.getActivityID()), api);
		}

		@Override
		public void requestResults(boolean success, HttpResponse request, JSONObject result, String title) {
			if (success) {
				switch (request.getStatusLine().getStatusCode()) {
					case 200:
						try {
							JSONArray questions = result.getJSONArray("data");

							List<Question> dataSet = new ArrayList<>();
							for (int i = 0; i < questions.length(); i++)
								dataSet.add(new Question(questions.getJSONObject(i)));

							layoutNoQuestions.setVisibility(dataSet.size() == 0 ? View.VISIBLE : View.GONE);
							questionAdapter.setDataSet(dataSet);
						} catch (JSONException e) {
							ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
							e.printStackTrace();
						}
						break;
					case 401:
						ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
						EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
						break;
					default:
						ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
						break;
				}
			} else
				ToastHelper.make(R.string.toastCantSynchronize, mainActivity);

			mPullToRefreshLayout.setRefreshing(false);
		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}
	}

	// Sends a new question for the lecture; on success the list is loaded again to show it.
	class AskQuestion extends Delegate {

		private DefAPI api = null;

		public AskQuestion(String text) {
			mPullToRefreshLayout.setRefreshing(true);
			api = new DefAPI(this);
			Question.create(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(lecture.getActivityID()), text, api);
		}

		@Override
		public void requestResults(boolean success, HttpResponse request, JSONObject result, String title) {
			mPullToRefreshLayout.setRefreshing(false);
			if (success) {
				switch (request.getStatusLine().getStatusCode()) {
					case 200:
						ToastHelper.make(R.string.toastYourQuestionWasSent, mainActivity);
						onRefresh();
						break;
					case 401:
						ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
						EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
						break;
					default:
						ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
						break;
				}
			} else
				ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}
	}
}
