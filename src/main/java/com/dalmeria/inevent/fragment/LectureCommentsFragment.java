/*
 * Shows, refreshes, posts and deletes the comments of the current lecture. The lecture comes from
 * GlobalContents on first creation, or is reloaded from the database by the id saved in
 * onSaveInstanceState. Each network operation is an inner Delegate subclass: its constructor sends
 * the request through DefAPI, and its requestResults callback updates the screen. A successful
 * post or delete starts a fresh GetComments so the list matches the server. The pull-to-refresh
 * spinner is switched on when a request starts and off in its callback. The adapter sends delete
 * requests back through CommentActionListener.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.CommentAdapter;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class LectureCommentsFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, CommentAdapter.CommentActionListener {
	// Assigned in onCreate and used as the context for toasts, database access and every
	// Delegate's getContext.
	private Activity mainActivity = null;
	// The lecture whose comments are shown; if it is still null in onCreateView, the activity is
	// finished.
	private Lecture lecture = null;
	private View rootView = null;
	// Together with container, kept from onCreateView so that elaborateView can inflate the layout
	// without parameters.
	private LayoutInflater inflater = null;
	private ViewGroup container = null;
	private GlobalContents globalContents;
	private DatabaseHelper dh = null;
	private Dao<Lecture, Integer> lectureDao = null;
	private CommentAdapter commentAdapter = null;
	private ListView commentList = null;
	private EditText toComment = null;
	// The app's own SwipeRefreshLayout subclass, used because it offers setScrollView for the
	// list.
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout = null;
	// Shown only when the last successful fetch returned zero comments.
	private View layoutNoComments;
	private EditText messageText;
	private View sendMessage;

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		mainActivity = getActivity();
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		dh = ContentHelper.getDbHelper(mainActivity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the lecture's activity id is saved; onCreateView uses it to reload the lecture from
		// the database when the fragment is recreated.
		outState.putInt("lectureID", lecture.getActivityID());
		super.onSaveInstanceState(outState);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		globalContents = GlobalContents.getGlobalContents(mainActivity);
		// On restore, the lecture is read by id and made current again in GlobalContents. If an
		// SQLException occurs the activity finishes, and lecture stays null, so the check below
		// applies as well.
		if (savedInstanceState != null) {
			int id = savedInstanceState.getInt("lectureID");
			dh = ContentHelper.getDbHelper(mainActivity);
			try {
				lectureDao = dh.getLectureDao();
				lecture = lectureDao.queryForId(id);
				globalContents.setCurrentLecture(lecture);
			} catch (SQLException e) {
				e.printStackTrace();
                mainActivity.finish();
			}
		} else
            lecture = globalContents.getCurrentLecture();
		// Covers both the case where no current lecture exists and the case where the database
		// lookup found no row, since ORMLite's queryForId returns null for an unknown id.
		if (lecture == null) {
			ToastHelper.make(R.string.toastActivityInexistent, mainActivity);
            mainActivity.finish();
            return null;
		} else {
			this.inflater = inflater;
			this.container = container;
		}
		return elaborateView();
	}

	@SuppressLint("InflateParams")
	private View elaborateView() {
		rootView = inflater.inflate(R.layout.fragment_lecture_comments, container, false);
		messageText = (EditText) rootView.findViewById(R.id.messageText);
		sendMessage = rootView.findViewById(R.id.sendMessage);
		layoutNoComments = rootView.findViewById(R.id.layoutNoComments);
		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
        commentList = (ListView) rootView.findViewById(R.id.listView);
        // The adapter starts with no data; GetComments later replaces adapter.data with a new
        // list.
        commentAdapter = new CommentAdapter(mainActivity, null, this);
        commentList.setAdapter(commentAdapter);
        mPullToRefreshLayout.setScrollView(commentList);
        // The first load runs 250 ms after the view is built, posted on the main thread, rather
        // than inside onCreateView.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        }, 250);
		sendMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Creating the object is enough: its constructor validates the text and sends the
				// request, and the same instance receives the callback.
				new SendComment(messageText.getText().toString());
			}
		});
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes items added by the activity or other fragments so that only the lecture_comment
		// menu is shown.
		menu.clear();
		inflater.inflate(R.menu.lecture_comment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Both branches still fall through to super, and its return value is used.
			case android.R.id.home:
                mainActivity.finish();
                break;
            case R.id.action_refresh:
                onRefresh();
                break;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void deleteComment(Comment comment) {
        new DeleteComment(comment);
    }

	@Override
	public void onRefresh() {
        // Turned off again in GetComments.requestResults, on every path through it.
        mPullToRefreshLayout.setRefreshing(true);
        new GetComments();
	}

    class GetComments extends Delegate {
        private DefAPI api = new DefAPI(this);

        public GetComments() {
            // Sent with the authenticated user's token and the lecture id as a string; DefAPI
            // reports the result back to requestResults on this delegate.
            Comment.find(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(lecture.getActivityID()), api);
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String errorMessage) {
            if (hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    case 200: //SUCESSO!!! WOOOOOOOHOOOOO
                        try {
                            // A missing "data" key, or an entry that cannot be read, jumps to the
                            // catch and shows the can't-synchronize toast.
                            JSONArray comments = result.getJSONArray("data");
                            if (comments.length() == 0)
                                layoutNoComments.setVisibility(View.VISIBLE);
                            else
                                layoutNoComments.setVisibility(View.GONE);
                            commentAdapter.data = new ArrayList<>();
                            // Walks the array backwards, so the server's order is reversed; for
                            // example, [A, B, C] is listed as C, B, A.
                            for (int i = comments.length() - 1; i >= 0; i--) {
                                Comment toAdd = new Comment(comments.getJSONObject(i));
                                commentAdapter.data.add(toAdd);
                            }
                            commentAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
                            e.printStackTrace();
                        }
                        break;
                    case 401:
                        ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
                        break;
                    default:
                        ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
                        break;
                }
            } else
                ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
            // Runs after every branch, so the spinner always stops once a response or failure
            // arrives.
            mPullToRefreshLayout.setRefreshing(false);
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }

    class DeleteComment extends Delegate {

        public DeleteComment(Comment comment) {
            // Switched on before the request; requestResults turns it off first, whatever the
            // outcome.
            mPullToRefreshLayout.setRefreshing(true);
            comment.remove(
                    globalContents.getAuthenticatedUser().getTokenID(),
                    new DefAPI(this)
            );
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String errorMessage) {
            mPullToRefreshLayout.setRefreshing(false);
            if (hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    case 200: //SUCESSO!!! WOOOOOOOHOOOOO
                        // The list is fetched again instead of removing the comment locally, so
                        // the screen shows the server's state.
                        new GetComments();
                        ToastHelper.make(R.string.toastCommentDeleted, mainActivity);
                        break;
                    case 401:
                        ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
                        break;
                    case 406: //ignorado
                        break;
                    default:
                        ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
                        break;
                }
            } else
                ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }

    class SendComment extends Delegate {
        public SendComment(String comment) {
            // Text shorter than three characters, e.g. "ok", gets an inline error; no request is
            // sent and the spinner is not started.
            if(comment.length() < 3)
                messageText.setError(getString(R.string.errTextTooShort));
            else {
                // The input is cleared before the request is sent and is not restored if the post
                // fails.
                messageText.setText("");
                mPullToRefreshLayout.setRefreshing(true);
                Comment.create(
                        globalContents.getAuthenticatedUser().getTokenID(),
                        String.valueOf(lecture.getActivityID()), //campo/id
                        comment, //texto
                        new DefAPI(this)
                );
            }
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String errorMessage) {
            mPullToRefreshLayout.setRefreshing(false);
            if (hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    case 200: //SUCESSO!!! WOOOOOOOHOOOOO
                        // A full reload brings in the new comment with the server's data instead
                        // of inserting it locally.
                        new GetComments();
                        ToastHelper.make(R.string.toastCommentSent, mainActivity);
                        break;
                    case 401:
                        ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
                        break;
                    case 406:
                        // For a post, 406 is reported with the cannot-be-staff message, whereas
                        // DeleteComment ignores the same code.
                        ToastHelper.make(R.string.toastCannotBeStaff, mainActivity);
                        break;
                    default:
                        ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
                        break;
                }
            } else
                ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }
    }

}
