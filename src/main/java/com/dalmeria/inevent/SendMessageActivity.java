/*
 * Lets the user write a message to the current event, a lecture or a person, chosen by the integer
 * TARGET extra, and sends it through the News API. onCreate reads the target and loads the lecture
 * or person from the local database to show its name. It also keeps the event and target IDs as
 * strings for the send step. Pressing send checks the text, shows a progress dialog and builds a
 * local Delegate subclass whose constructor starts the request. Its requestResults callback
 * dismisses the dialog and then either closes the screen or reports the error. Every exit sets
 * result 103.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.News;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.NewTextView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * Activity to send new message in the event
 *
 * Start this activity passing an {@code Intent} with the extra "TARGET" for the code of the
 * message target (0 for the event, 1 for an activity, 2 for a person) and the extra
 * "LECTURE" or "PERSON" with the id of the target activity or person
 */
@SuppressLint("NewApi")
public class SendMessageActivity extends ActionBarActivity {

    /**
     * Obtained in onCreate; a DAO below is fetched only for the target that needs it.
     */
    private DatabaseHelper dh = null;

    private Dao<Lecture, Integer> lectureDao = null;
    private Dao<Person, Integer> personDao = null;

    private Lecture lecture;
    private Person person;

    /**
     * 0 means the event, 1 a lecture and 2 a person; any other value leaves the icon and header
     * unset and targetID null.
     */
    private int target;
    /**
     * eventID always holds the current event. targetID is null for the event target and otherwise
     * holds the lecture or person ID as text, so 15 becomes "15".
     */
    private String eventID, targetID;

    private ProgressDialog progressDialog;

    @Override
    public void onBackPressed() {
        // Back, cancel and a successful send all return 103 and play the same closing animation.
        setResult(103);
        finish();
        overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message);

        final NewTextView imageType = (NewTextView) findViewById(R.id.imageType);
        final TextView textType = (TextView) findViewById(R.id.textType);

        Bundle bundle = getIntent().getExtras();
        // getInt returns 0 when TARGET is missing, so the message then goes to the whole event.
        target = bundle.getInt("TARGET");

        dh = ContentHelper.getDbHelper(this);
        eventID = String.valueOf(GlobalContents.getGlobalContents(this).getCurrentEvent().getEventID());

        switch (target) {
            case 0:
                imageType.setText(R.string.md_event);
                textType.setText(R.string.dialog_send_message_event);
                // A message to the event needs nothing beyond eventID.
                targetID = null;
                break;
            case 1:
                imageType.setText(R.string.md_people);
                int lectureID = bundle.getInt("LECTURE");

                try {
                    lectureDao = dh.getLectureDao();
                    lecture = lectureDao.queryForId(lectureID);
                    targetID = String.valueOf(lectureID);
                    textType.setText(lecture.getName());
                } catch (SQLException e) {
                    e.printStackTrace();
                    // A database error finishes the activity before any message can be written;
                    // the person case below does the same.
                    finish();
                }
                break;
            case 2:
                imageType.setText(R.string.md_person);
                int personID = bundle.getInt("PERSON");

                try {
                    personDao = dh.getPersonDao();
                    person = personDao.queryForId(personID);
                    targetID = String.valueOf(personID);
                    textType.setText(person.getName());
                } catch (SQLException e) {
                    e.printStackTrace();
                    finish();
                }
                break;
        }

        final Button cancel = (Button) findViewById(R.id.buttonCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the same exit path as onBackPressed.
                setResult(103);
                finish();
                overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
            }
        });

        final Button send = (Button) findViewById(R.id.buttonOk);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText messageToSend = (EditText) findViewById(R.id.editMessage);
                // Messages shorter than three characters are rejected inline: "ok" (2) shows the
                // error and "yes" (3) is sent. Spaces count toward the length.
                if (messageToSend.getText().toString().length() < 3) {
                    messageToSend.setError(getString(R.string.errTextTooShort));
                } else {
                    progressDialog = new ProgressDialog(SendMessageActivity.this);
                    progressDialog.setMessage(getString(R.string.progress_please_wait));
                    // Touching outside does not close the dialog, so it stays until requestResults
                    // runs.
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    // Declared inside the click handler so it can read target, eventID and
                    // targetID from the activity; creating it starts the request.
                    class SendNews extends Delegate {
                        /**
                         * The API object is built with this delegate, so the reply arrives at
                         * requestResults.
                         */
                        private DefAPI api = new DefAPI(this);

                        public SendNews(String message) {
                            switch (target) {
                                case 0:
                                    News.createForEvent(
                                            GlobalContents.getGlobalContents(SendMessageActivity.this).getAuthenticatedUser().getTokenID(),
                                            eventID,
                                            message,
                                            api);
                                    break;
                                case 1:
                                    // A message to a lecture sends only its ID, without the event
                                    // ID.
                                    News.createForActivity(
                                            GlobalContents.getGlobalContents(SendMessageActivity.this).getAuthenticatedUser().getTokenID(),
                                            targetID,
                                            message,
                                            api);
                                    break;
                                case 2:
                                    // A message to a person sends both the event ID and the person
                                    // ID.
                                    News.createForPerson(
                                            GlobalContents.getGlobalContents(SendMessageActivity.this).getAuthenticatedUser().getTokenID(),
                                            eventID,
                                            targetID,
                                            message,
                                            api);
                                    break;
                            }
                        }

                        @Override
                        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject json, String stringResponse) {
                            progressDialog.dismiss();

                            // Without a connection the screen stays open with a network toast, so
                            // the user can retry with the same text.
                            if (hasInternet) {
                                switch (response.getStatusLine().getStatusCode()) {
                                    // Only HTTP 200 closes the screen; any other status, such as
                                    // 403, shows the server's reason phrase and keeps the text for
                                    // another try.
                                    case HttpStatus.SC_OK:
                                        ToastHelper.make(R.string.toastMessageSent, SendMessageActivity.this);

                                        setResult(103);
                                        finish();
                                        overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                                        break;
                                    default:
                                        ToastHelper.make(response.getStatusLine().getReasonPhrase(), SendMessageActivity.this);
                                        break;
                                }
                            } else {
                                ToastHelper.make(R.string.toastNetworkError, SendMessageActivity.this);
                            }
                        }

                        @Override
                        public Context getContext() {
                            return null;
                        }
                    }

                    new SendNews(messageToSend.getText().toString());
                }
            }
        });
    }
}
