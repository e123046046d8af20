/*
 * Shows a rating questionnaire for an event, an activity, a meeting or a single feedback item,
 * chosen by intent extras, and posts the answers back. onCreate finds the target in the local
 * database, records a tracking entry and builds the answer dialog without showing it, then starts
 * LoadFeedback. LoadFeedback requests the questions and fills the shared FeedbackAdapter from the
 * JSON reply. It shows the dialog only when there is at least one question. Pressing OK starts
 * SendFeedback, which reads the answers back out of the same adapter, submits them and finishes
 * once the reply arrives. Every failure path also finishes the activity.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalmeria.inevent.adapter.FeedbackAdapter;
import com.dalmeria.inevent.adapter.FeedbackAdapter.Option;
import com.dalmeria.inevent.adapter.FeedbackAdapter.TYPE;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogFeedbackActivity extends Activity {

    /**
     * Request code for callers that start this activity for a prequalify questionnaire. The result
     * code below has the same value, 16, and is set as soon as the prequalify request is sent, not
     * when answers are submitted.
     */
    public static final int REQ_PREQUALIFY_FEEDBACK = 16;
    public static final int RES_PREQUALIFY_FEEDBACK_OK = 16;

    private Tracking tracking;
    private GlobalContents globalContents;
    private FeedbackAdapter feedbackAdapter;
    private ListView listView;
    private ProgressBar progressBar;
    private AlertDialog alertDialog;
    private Person user;
    private Event event;
    private Lecture lecture;
    private Meeting meeting;
    /**
     * Each ID is read from the intent, and -1 means the extra was absent. Which one is set decides
     * the questionnaire that gets loaded.
     */
    private int activityID;
    private int feedbackID;
    private int eventID;
    private int meetingID;
    /**
     * When true, the error and empty-result toasts are suppressed and the activity simply
     * finishes.
     */
    private boolean preQualify;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);

        // Every extra defaults to -1. At least one must be set, or the activity closes right away.
        eventID = getIntent().getIntExtra("eventID", -1);
        activityID = getIntent().getIntExtra("activityID", -1);
        feedbackID = getIntent().getIntExtra("feedbackID", -1);
        meetingID = getIntent().getIntExtra("meetingID", -1);
        preQualify = getIntent().getBooleanExtra("preQualify", false);

        if (eventID == -1 && activityID == -1 && feedbackID == -1 && meetingID == -1) {
            Log.d("DialogFeedbackActivity", "no id to work with");
            finish();
        }
        else {
            globalContents = GlobalContents.getGlobalContents(this);
            user = globalContents.getAuthenticatedUser();

            if (user == null) {
                Log.d("DialogFeedbackActivity", "no user to work with");
                finish();
            }
            else {
                // Only the eventID, activityID and meetingID paths read the database. A request
                // carrying only feedbackID skips all three branches and leaves event, lecture and
                // meeting null. LoadFeedback copes with that because it calls the static
                // Event.getSingleFeedback.
                DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
                try {
                    // eventID is tested first here, so when several IDs are passed the event is
                    // the record that gets loaded and tracked.
                    if (eventID != -1) {
                        Dao<Event, Integer> dao = dh.getEventDao();
                        event = dao.queryForId(eventID);

                        // queryForId gives null when no row has that ID. Returning early means no
                        // dialog is built for a missing record.
                        if (event == null) {
                            finish();
                            return;
                        }

                        tracking.track(new Tracking.Data(event.getEventID(), "action/feedback/event", event.getEventID(), new Date().getTime()));
                    }
                    else if (activityID != -1) {
                        Dao<Lecture, Integer> dao = dh.getLectureDao();
                        lecture = dao.queryForId(activityID);
                        // Activities and meetings are tracked under the currently selected event,
                        // so both the record and a current event are required.
                        event = globalContents.getCurrentEvent();

                        if (lecture == null || event == null) {
                            finish();
                            return;
                        }

                        tracking.track(new Tracking.Data(event.getEventID(), "action/feedback/activity", lecture.getActivityID(), new Date().getTime()));
                    }
                    else if (meetingID != -1) {
                        Dao<Meeting, Integer> dao = dh.getMeetingDao();
                        meeting = dao.queryForId(meetingID);
                        event = globalContents.getCurrentEvent();

                        if (meeting == null || event == null) {
                            Log.d("DialogFeedbackActivity", "no meeting to work with");
                            finish();
                            return;
                        }

                        tracking.track(new Tracking.Data(event.getEventID(), "action/feedback/meeting", meeting.getMeetingID(), new Date().getTime()));
                    }

                    // The dialog is only built here and stays hidden until LoadFeedback shows it.
                    // The adapter set on the list is the same object that LoadFeedback fills and
                    // SendFeedback reads.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    LayoutInflater inflater = getLayoutInflater();
                    View view = inflater.inflate(R.layout.dialog_feedback_with_message, null);
                    listView = (ListView) view.findViewById(R.id.listView);
                    progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                    feedbackAdapter = new FeedbackAdapter(this);
                    listView.setAdapter(feedbackAdapter);
                    listView.setItemsCanFocus(true);
                    listView.setClickable(true);
                    builder.setView(view);
                    builder.setTitle(getString(R.string.rating));
                    builder.setPositiveButton(getString(R.string.buttonOk),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Constructing SendFeedback is enough to collect and send the
                                    // answers. The activity stays open until its reply arrives.
                                    new SendFeedback();
                                }
                            });
                    builder.setNegativeButton(getString(R.string.buttonCancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });

                    alertDialog = builder.create();
                    // Cancelling, for example with back, closes the whole activity.
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                    // Outside touches must not close the dialog by accident.
                    alertDialog.setCanceledOnTouchOutside(false);

                    // Started only after the dialog and adapter exist, because its reply handler
                    // fills the adapter and shows the dialog.
                    new LoadFeedback();
                } catch (SQLException e) {
                    e.printStackTrace();
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dispatches the tracking entries recorded in onCreate.
        tracking.dispatch();
    }

    /**
     * Requests the questionnaire in its constructor and shows a cancellable progress dialog.
     * requestResults then turns the JSON reply into FeedbackAdapter rows.
     */
    class LoadFeedback extends Delegate {

        /**
         * Set when the user cancels the progress dialog. Any reply that arrives afterwards is
         * ignored, since the activity is already finishing.
         */
        private boolean dismissed = false;
        private ProgressDialog dialog;

        public LoadFeedback() {
            DefAPI api = new DefAPI(this);

            // activityID is checked before eventID here, the reverse of the order in onCreate.
            // feedbackID is the last case and needs no loaded record.
            if (activityID != -1) {
                lecture.getFeedback(user.getTokenID(), api);
            }
            else if (eventID != -1) {
                if (preQualify) {
                    event.getPreQualifyFeedback(user.getTokenID(), api);

                    // The OK result is set when the prequalify request is made, so the caller
                    // receives it whether or not the user answers.
                    setResult(RES_PREQUALIFY_FEEDBACK_OK);
                }
                else {
                    event.getFeedback(user.getTokenID(), api);
                }
            }
            else if (meetingID != -1) {
                meeting.getFeedback(user.getTokenID(), api);
            }
            else if (feedbackID != -1) {
                Event.getSingleFeedback(feedbackID, user.getTokenID(), api);
            }
            else {
                finish();

                return;
            }

            dialog = new ProgressDialog(DialogFeedbackActivity.this);
            dialog.setMessage(getString(R.string.progress_please_wait));
            dialog.setIndeterminate(true);
            // Cancelling, for example with back, closes the whole activity rather than just the
            // progress dialog.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dismissed = true;

                    finish();
                }
            });
            dialog.show();
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String request) {
            if (!dismissed) {
                dialog.dismiss();

                if (hasInternet) {
                    // Only a 200 reply is parsed. A 401 asks the user to sign in again, and any
                    // other status is treated as no questionnaire.
                    switch (response.getStatusLine().getStatusCode()) {
                        case HttpStatus.SC_OK:
                            try {
                                // Each element of data is one question. For example, an element
                                // with feedbackID "7", type "select" and one option with
                                // feedbackOptionID 3 and value "Yes" becomes a SELECT row with ID
                                // 7 and a single Option (3, "Yes").
                                JSONArray data = result.getJSONArray("data");

                                List<FeedbackAdapter.Data> dataList = new ArrayList<>();

                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject object = data.getJSONObject(i);

                                    FeedbackAdapter.Data feedbackData = new FeedbackAdapter.Data();
                                    // feedbackID arrives as a string and is parsed to an int.
                                    // SendFeedback turns it back into a string.
                                    feedbackData.feedbackID = Integer.parseInt(object.getString("feedbackID"));
                                    feedbackData.title = object.getString("text");
                                    // The server's value becomes the row's starting answer.
                                    // SendFeedback later sends only rows whose value is non-empty.
                                    feedbackData.value = object.getString("value");
                                    String type = object.getString("type");
                                    if (type.equals("text")) {
                                        feedbackData.type = TYPE.TEXT;
                                    }
                                    else if (type.equals("integer")) {
                                        feedbackData.type = TYPE.INTEGER;
                                    }
                                    else if (type.equals("bool")) {
                                        feedbackData.type = TYPE.BOOL;
                                    }
                                    else if (type.equals("multiple")) {
                                        feedbackData.type = TYPE.MULTIPLE;
                                    }
                                    else if (type.equals("select")) {
                                        feedbackData.type = TYPE.SELECT;
                                    }

                                    // Only choice questions read an options array. getJSONArray
                                    // throws JSONException when the key is missing, which abandons
                                    // the whole list.
                                    if (feedbackData.type == TYPE.MULTIPLE || feedbackData.type == TYPE.SELECT) {
                                        feedbackData.options = new ArrayList<>();

                                        JSONArray options = object.getJSONArray("options");

                                        for (int j = 0; j < options.length(); j++) {
                                            JSONObject option = options.getJSONObject(j);

                                            Option o = new Option();
                                            o.feedbackOptionID = option.getInt("feedbackOptionID");
                                            o.feedbackOptionText = option.getString("value");

                                            feedbackData.options.add(o);
                                        }
                                    }

                                    dataList.add(feedbackData);
                                }

                                // The list is handed to the adapter before the empty check, so the
                                // adapter is replaced even when the activity then finishes.
                                feedbackAdapter.setDataList(dataList);

                                listView.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);

                                // An empty list finishes without showing the dialog. Outside
                                // prequalify mode, the user is told that no rating is available.
                                if (data.length() == 0) {
                                    if (!preQualify) {
                                        ToastHelper.make(R.string.toastNoFeedbackAvailable, DialogFeedbackActivity.this);
                                    }

                                    finish();
                                }
                                else {
                                    alertDialog.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                finish();
                            }

                            break;
                        case HttpStatus.SC_UNAUTHORIZED:
                            if (!preQualify) {
                                ToastHelper.make(R.string.toastPleaseSignInAgain, DialogFeedbackActivity.this);
                            }
                            finish();
                            break;
                        default:
                            if (!preQualify) {
                                ToastHelper.make(R.string.toastNoFeedbackAvailable, DialogFeedbackActivity.this);
                            }
                            finish();
                            break;
                    }
                }
                else {
                    if (!preQualify) {
                        ToastHelper.make(R.string.toastNoFeedbackAvailable, DialogFeedbackActivity.this);
                    }
                    finish();
                }
            }
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return DialogFeedbackActivity.this;
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {}
    }

    /**
     * Collects the current answers from the adapter and posts them in one request. It then reports
     * the outcome with a toast and finishes.
     */
    class SendFeedback extends Delegate {

        private ProgressDialog progressDialog;

        public SendFeedback() {
            DefAPI api = new DefAPI(this);

            List<FeedbackAdapter.Data> dataList = feedbackAdapter.getDataList();

            JSONArray array = new JSONArray();
            try {
                for (FeedbackAdapter.Data data : dataList) {
                    // Unanswered questions are left out. With an answer of "4" for question 12 and
                    // none for question 13, the payload is [{"feedbackID":"12","value":"4"}].
                    if (!data.value.equals("")) {
                        JSONObject object = new JSONObject();
                        object.put("feedbackID", String.valueOf(data.feedbackID));

                        // A multiple-choice answer is held as JSON array text such as "[3,5]" and
                        // is sent as a real array. Text that fails to parse throws and closes the
                        // activity below.
                        if (data.type == TYPE.MULTIPLE) {
                            object.put("value", new JSONArray(data.value));
                        } else {
                            object.put("value", data.value);
                        }

                        array.put(object);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                finish();
                return;
            }

            // When nothing is answered, no request is made, but the user still gets the thanks
            // toast.
            if (array.length() == 0) {
                ToastHelper.make(R.string.toastThanksFeedback, DialogFeedbackActivity.this);
                finish();
            } else {
                Event.feedback(user.getTokenID(), array.toString(), api);

                progressDialog = new ProgressDialog(DialogFeedbackActivity.this);
                progressDialog.setMessage(getString(R.string.progress_please_wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String request) {
            // Every outcome, including no connection, ends in finish, so the activity never stays
            // open after a submission.
            progressDialog.dismiss();

            if (hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK:
                        ToastHelper.make(R.string.toastThanksFeedback, DialogFeedbackActivity.this);
                        break;
                    case HttpStatus.SC_UNAUTHORIZED:
                        ToastHelper.make(R.string.toastPleaseSignInAgain, DialogFeedbackActivity.this);
                        break;
                    default:
                        ToastHelper.make(R.string.toastCantSynchronize, DialogFeedbackActivity.this);
                        break;
                }
            }
            else {
                ToastHelper.make(R.string.toastCantSynchronize, DialogFeedbackActivity.this);
            }

            finish();
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return DialogFeedbackActivity.this;
        }
    }
}
