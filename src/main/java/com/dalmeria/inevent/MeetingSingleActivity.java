/*
 * Shows one meeting and lets permitted users act on it. onCreate gets a meeting ID from saved
 * state or the launching intent and reads the meeting from the local ORMLite database. When the
 * meeting is not stored there, loadMeeting fetches it from the server instead. Both paths end in
 * draw, which fills the header, time range, place, guest list and action button. The inner classes
 * ExitMeeting, RemoveMeeting and EditMeeting each open a confirm or input dialog in their
 * constructor and then call the server. They read the shared meeting and user fields, so they must
 * only be created once draw has run.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.dalmeria.inevent.adapter.MeetingPeopleAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity manipulates single meetings exhibing information, and administrating the item
 */
public class MeetingSingleActivity extends ToolbarActivity {
    /**
     * Request code passed to startActivityForResult for the people picker and matched again in
     * onActivityResult; the two uses must stay equal.
     */
    private int REQUEST_PARTICIPANT_ID = 18;

    /**
     * Session state taken from GlobalContents in onCreate; user supplies the token for every
     * server call and the person ID for the permission checks in draw.
     */
    public GlobalContents globalContents;
    public Person user;
    public Event event;
    /**
     * Its isMeetingAdminDismiss flag, when set, keeps a non-staff user whose ID matches the
     * meeting's person from getting the action button.
     */
    public CompanyTool companyTool;

    /**
     * The meeting on screen; null until the database lookup or loadMeeting fills it, and replaced
     * wholesale by loadMeeting. draw and every inner class dereference it.
     */
    public Meeting meeting;
    /**
     * Kept as fields once onCreate resolves them; the DAO is only used there for the ID lookup.
     */
    public Dao<Meeting, Integer> meetingDao;
    public DatabaseHelper dh;

    /**
     * Constructing an instance is the whole action: the constructor shows a yes/no dialog quoting
     * the meeting's time range, and only Yes sends the dismiss request.
     */
    class ExitMeeting {

        public ExitMeeting() {
            Calendar calendarBegin = new GregorianCalendar();
            // getDateBegin is in seconds; multiplying by 1000L widens to long before the product,
            // since a value such as 1,500,000,000 seconds times 1000 would overflow an int.
            calendarBegin.setTime(new Timestamp(meeting.getDateBegin() * 1000L));
            calendarBegin.setTimeZone(TimeZone.getDefault());

            Calendar calendarEnd = new GregorianCalendar();
            calendarEnd.setTime(new Timestamp(meeting.getDateEnd() * 1000L));
            calendarEnd.setTimeZone(TimeZone.getDefault());

            // Builds a range such as "09:00 - 09:30" in the device's zone, which String.format
            // puts into the placeholder of the dialog message.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

            String duration = sdf.format(calendarBegin.getTime());
            duration += " - " + sdf.format(calendarEnd.getTime());

            new AlertDialog.Builder(MeetingSingleActivity.this)
                    .setTitle(getString(R.string.dialog_meeting_exit))
                    .setMessage(String.format(getString(R.string.dialog_meeting_exit_message), duration))
                    .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            _exitMeeting();
                        }
                    })
                    .setNegativeButton(R.string.buttonNo, null)
                    .create()
                    .show();
        }

        /**
         * Blocks the screen with a non-cancellable spinner and asks the server to dismiss the
         * meeting for this user's token. A 200 reply closes the activity; any other status, or no
         * connection, keeps it open with an error snackbar.
         */
        private void _exitMeeting() {
            final ProgressDialog progressDialog = new ProgressDialog(MeetingSingleActivity.this);

            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            meeting.dismiss(user.getTokenID(), new DefAPI(new Delegate() {
                @Override
                public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jsonResult, String stringResult) {
                    if(hasInternet) {
                        if(response.getStatusLine().getStatusCode() == 200) {
                            SnackbarHelper.success(coordinatorLayout, R.string.snackbar_text_exit_meeting);
                            finish();
                        } else {
                            SnackbarHelper.make(coordinatorLayout, R.string.toastNetworkError);
                        }
                    } else {
                        SnackbarHelper.make(coordinatorLayout, R.string.toastNetworkError);
                    }

                    // Reached on every path, including after finish(), so the spinner never
                    // outlives the request.
                    progressDialog.dismiss();
                }

                @Override
                public Context getContext() {
                    return MeetingSingleActivity.this;
                }
            }));
        }
    }

    /**
     * Same shape as ExitMeeting, but the confirmed action calls meeting.remove instead of dismiss,
     * with its own title, message and success snackbar.
     */
    class RemoveMeeting {

        public RemoveMeeting() {
            Calendar calendarBegin = new GregorianCalendar();
            calendarBegin.setTime(new Timestamp(meeting.getDateBegin() * 1000L));
            calendarBegin.setTimeZone(TimeZone.getDefault());

            Calendar calendarEnd = new GregorianCalendar();
            calendarEnd.setTime(new Timestamp(meeting.getDateEnd() * 1000L));
            calendarEnd.setTimeZone(TimeZone.getDefault());

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

            String duration = sdf.format(calendarBegin.getTime());
            duration += " - " + sdf.format(calendarEnd.getTime());

            new AlertDialog.Builder(MeetingSingleActivity.this)
                    .setTitle(getString(R.string.dialog_meeting_remove_title))
                    .setMessage(String.format(getString(R.string.dialog_meeting_remove_message), duration))
                    .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            _removeMeeting();
                        }
                    })
                    .setNegativeButton(R.string.buttonNo, null)
                    .create()
                    .show();
        }

        /**
         * On a 200 reply the activity finishes; any failure keeps it open and shows the network
         * error snackbar.
         */
        private void _removeMeeting() {
            final ProgressDialog progressDialog = new ProgressDialog(MeetingSingleActivity.this);

            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            meeting.remove(user.getTokenID(), new DefAPI(new Delegate() {
                @Override
                public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jsonResult, String stringResult) {
                    if(hasInternet) {
                        if(response.getStatusLine().getStatusCode() == 200) {
                            SnackbarHelper.success(coordinatorLayout, R.string.snackbar_text_meeting_slot_removed);
                            finish();
                        } else {
                            SnackbarHelper.make(coordinatorLayout, R.string.toastNetworkError);
                        }
                    } else {
                        SnackbarHelper.make(coordinatorLayout, R.string.toastNetworkError);
                    }

                    progressDialog.dismiss();
                }

                @Override
                public Context getContext() {
                    return MeetingSingleActivity.this;
                }
            }));
        }
    }

    /**
     * Edits only the meeting's spot: the constructor opens a text dialog prefilled with the
     * current spot, and OK stores the text in spot and calls save.
     */
    class EditMeeting {
        private String spot;

        public EditMeeting() {
            askForSpot();
        }

        private void askForSpot() {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_meeting_place, null);
            final MaterialEditText spotField = (MaterialEditText) dialogView.findViewById(R.id.spot);

            spotField.setText(meeting.getSpot());

            new AlertDialog.Builder(MeetingSingleActivity.this)
                .setTitle(R.string.action_edit)
                .setView(dialogView)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Copied into the field before save because save reads spot, not the view.
                        spot = spotField.getText().toString();
                        save();
                    }
                })
                .setNegativeButton(R.string.buttonCancel, null)
                .create()
                .show();
        }

        private void save() {
            // Names the only column sent in the edit request; any new editable column must be
            // listed here as well as set on meeting.
            String[] fields = {"spot",};

            // The local object changes before the server answers, and the draw call at the end of
            // this method shows the new spot at once; the database copy is written only on a 200
            // reply.
            meeting.setSpot(spot);

            meeting.edit(user, fields, new DefAPI(new Delegate() {
                @Override
                public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jsonResult, String stringResult) {
                    if(hasInternet) {
                        if(response.getStatusLine().getStatusCode() == 200) {
                            meeting.saveToBD(MeetingSingleActivity.this);
                            // Result code 100 tells the activity that launched this one that the
                            // meeting changed.
                            setResult(100);

                            SnackbarHelper.success(coordinatorLayout, R.string.snackbar_text_content_updated);
                        } else {
                            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                        }
                    } else {
                        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                    }
                }

                @Override
                public Context getContext() {
                    return MeetingSingleActivity.this;
                }
            }));

            draw();
        }
    }

    /**
     * Resolves which meeting to show. A recreated activity reads meetingID from its saved state, a
     * new one reads it from the intent extras, with -1 when the key is missing. No extras at all,
     * or a database error, ends the activity at once. A meeting missing from the local table is
     * fetched from the server; otherwise it is drawn straight from the database.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_meeting);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CollapsingToolbarLayout mCollapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        mCollapsingToolbarLayout.setTitle(getString(R.string.Meeting));

        int meetingID;

        if (savedInstanceState != null) {
            meetingID = savedInstanceState.getInt("meetingID", -1);
        } else {
            if (getIntent().getExtras() == null) {
                ToastHelper.make("NO MEETINGID", this);
                this.finish();
                return;
            }
            meetingID = getIntent().getExtras().getInt("meetingID", -1);
        }

        globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        companyTool = GlobalContents.getCompanyTool(this);

        dh = ContentHelper.getDbHelper(this);

        try {
            meetingDao = dh.getMeetingDao();

            // ORMLite's queryForId returns null rather than throwing when no row has this ID,
            // which is the case the null check below routes to loadMeeting.
            meeting = meetingDao.queryForId(meetingID);
        } catch (SQLException e) {
            this.finish();
            ToastHelper.make("CANT FIND MEETINGID EXCEPT", this);
            return;
        }

        getSupportActionBar().setTitle(R.string.headerProfileMeeting);

        if(meeting == null) {
            loadMeeting(meetingID);
        } else {
            draw();
        }
    }

    /**
     * Rebuilds every view from the meeting field and reattaches the button listener, so it can be
     * called again after an edit or a new guest to refresh the screen.
     */
    private void draw() {
        TextView meetingName = (TextView) findViewById(R.id.meetingName);
        TextView meetingDuration = (TextView) findViewById(R.id.meetingDuration);
        TextView meetingPlace = (TextView) findViewById(R.id.meetingPlace);

        ListView listPeople = (ListView) findViewById(R.id.listPeople);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);

        // The action button shows for staff, or for the user whose person ID matches
        // meeting.getPerson() when isMeetingAdminDismiss is off; everyone else gets no button.
        if(user.isStaff(this)) {
            fab.setVisibility(View.VISIBLE);
        } else if(meeting.getPerson().getPersonID() == user.getPersonID() && !companyTool.isMeetingAdminDismiss()) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = MeetingSingleActivity.this;
                // The permission check repeats at click time and picks the menu: staff get the
                // staff sheet, the matching person gets the plain one, and -1 means no sheet
                // opens.
                int menuID = -1;

                if(user.isStaff(activity)) {
                    menuID = R.menu.bottom_sheet_meeting_staff;
                } else if(meeting.getPerson().getPersonID() == user.getPersonID() && !companyTool.isMeetingAdminDismiss()) {
                    menuID = R.menu.bottom_sheet_meeting;
                }

                if(menuID != -1) {
                    new BottomSheet.Builder(MeetingSingleActivity.this, R.style.BottomSheet_StyleDialog)
                            .title(getString(R.string.headerActivityInteractions))
                            .sheet(menuID)
                            .listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Item IDs come from whichever menu was inflated; each case
                                    // starts one action, and the people picker answers through
                                    // onActivityResult with REQUEST_PARTICIPANT_ID.
                                    switch (which) {
                                        case R.id.item_remove_meeting:
                                            new RemoveMeeting();

                                            break;
                                        case R.id.item_add_person:
                                            Intent intent = new Intent(activity, PeopleSelectorActivity.class);
                                            startActivityForResult(intent, REQUEST_PARTICIPANT_ID);
                                            overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);

                                            break;
                                        case R.id.item_edit_spot:
                                            new EditMeeting();

                                            break;
                                        case R.id.item_exit_meeting:
                                            new ExitMeeting();

                                            break;
                                        default:
                                            return;
                                    }
                                }
                            }).show();
                }
            }
        });

        View layoutPeople = findViewById(R.id.layoutPeople);

        meetingName.setText(getString(R.string.text_meeting_with) + " " + meeting.getPerson().getName());

        Calendar calendarBegin = Calendar.getInstance();
        calendarBegin.setTimeInMillis(meeting.getDateBegin() * 1000L);

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTimeInMillis(meeting.getDateEnd() * 1000L);

        // The times come from the same seconds fields as the dialogs, formatted as "HH:mm ~ HH:mm"
        // with a formatter from UTCDate and underlined along the whole string.
        SimpleDateFormat sdf = UTCDate.format("HH:mm");

        String duration = sdf.format(calendarBegin.getTime());
        duration += " ~ " + sdf.format(calendarEnd.getTime());

        SpannableString content = new SpannableString(duration);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        meetingDuration.setText(content);

        meetingPlace.setText(meeting.getSpot());

        MeetingPeopleAdapter adapter = new MeetingPeopleAdapter(this, meeting);
        // Each guest entry needs personID, personName and checkIn, where a checkIn of 1 means
        // checked in and any other number means not. An entry missing a key is logged and skipped,
        // so one bad guest does not hide the rest.
        JSONArray people = meeting.getGuests();
        List<MeetingPeopleAdapter.Data> datalist = new ArrayList<>();

        for(int i = 0; i < people.length(); ++i) {
            try {
                JSONObject person = people.getJSONObject(i);

                MeetingPeopleAdapter.Data data = new MeetingPeopleAdapter.Data();
                data.personID = person.getInt("personID");
                data.personName = person.getString("personName");
                data.checkIn = (person.getInt("checkIn") == 1);

                datalist.add(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With no valid guests the whole people section is hidden instead of showing an empty
        // list.
        if(datalist.size() == 0) {
            layoutPeople.setVisibility(View.GONE);
        } else {
            layoutPeople.setVisibility(View.VISIBLE);
            adapter.setDataList(datalist);
            listPeople.setAdapter(adapter);
        }
    }

    /**
     * Fetches a meeting the local database lacks. On a 200 reply the first element of the data
     * array becomes the meeting, is stored through saveToBD so the next open reads it locally, and
     * is drawn. Every other outcome, including malformed JSON, shows an error and closes the
     * activity, since there is nothing to draw.
     */
    private void loadMeeting(int meetingID) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        Meeting.get(user.getTokenID(), meetingID, new DefAPI(new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jsonResult, String stringResult) {
                // Dismissed first because every branch below either draws or finishes.
                progressDialog.dismiss();

                if(hasInternet) {
                    if(response.getStatusLine().getStatusCode() == 200) {
                        try {
                            meeting = new Meeting(jsonResult.getJSONArray("data").getJSONObject(0), getApplicationContext());
                            meeting.saveToBD(MeetingSingleActivity.this);

                            draw();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                        }
                    } else {
                        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                    }
                } else {
                    SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                }

                MeetingSingleActivity.this.finish();
            }

            @Override
            public Context getContext() {
                return null;
            }
        }));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    /**
     * Every close, including those from the inner classes, passes through here, so the slide
     * transition runs however the activity ends.
     */
    @Override
    public void finish() {
        super.finish();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the ID is saved; onCreate uses it to read the meeting from the database again after
        // recreation.
        if (meeting != null) {
            savedInstanceState.putInt("meetingID", meeting.getMeetingID());
        } else if (getIntent().getExtras() != null) {
            savedInstanceState.putInt("meetingID", getIntent().getExtras().getInt("meetingID", -1));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * Handles the people picker's answer. Any result code other than RESULT_OK is treated as a
     * person's database ID. When that ID matches a stored person, the user is asked to confirm
     * before the server binds that person to the meeting.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PARTICIPANT_ID) {
            if (resultCode != RESULT_OK) {
                // ASK FOR CONFIRMATION TO ADD THE RESULT FROM SELECTION UI
                Person person = null;

                try {
                    Dao<Person, Integer> dao = ContentHelper.getDbHelper(MeetingSingleActivity.this).getPersonDao();
                    // An ID with no matching row gives null, so such a result ends without a
                    // dialog.
                    person = dao.queryForId(resultCode);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if(person != null) {
                    final Person finalPerson = person;

                    new AlertDialog.Builder(MeetingSingleActivity.this)
                            .setTitle(R.string.dialog_meeting_add_participant_title)
                            .setMessage(String.format(getString(R.string.dialog_meeting_add_participant_message), person.getName()))
                            .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // On a 200 reply the returned guest entry (data[0]) is added
                                    // to the meeting and draw refreshes the list. A 406 reply
                                    // means the person's meeting quota is full, and anything else
                                    // is reported as a network error.
                                    meeting.bind(user.getTokenID(), finalPerson.getPersonID(), new DefAPI(new Delegate() {
                                        @Override
                                        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject jsonResult, String stringResult) {
                                            if (hasInternet) {
                                                if (response.getStatusLine().getStatusCode() == 200) {
                                                    SnackbarHelper.success(coordinatorLayout, R.string.snackbar_text_person_added_to_meeting);

                                                    // Add the result to current meeting
                                                    try {
                                                        meeting.addGuest(jsonResult.getJSONArray("data").getJSONObject(0), MeetingSingleActivity.this);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    draw();
                                                } else if(response.getStatusLine().getStatusCode() == 406) {
                                                    ToastHelper.make(R.string.toastMeetingQuotaExceededPerson, MeetingSingleActivity.this);
                                                } else {
                                                    SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                                                }
                                            } else {
                                                SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                                            }
                                        }

                                        @Override
                                        public Context getContext() {
                                            return null;
                                        }
                                    }));
                                }
                            })
                            .setNegativeButton(R.string.buttonNo, null)
                            .create()
                            .show();
                }
            }
        }
    }
}
