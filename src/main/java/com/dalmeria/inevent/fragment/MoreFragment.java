/*
 * Builds the More tab. It caches the signed-in user, current event, feature flags and host
 * activity in onCreate, and onViewCreated reads those fields, so onCreate must run first.
 * onViewCreated shows or hides each action row according to the flags and to whether a user is
 * signed in, and wires click handlers that record a tracking entry, open another screen or post a
 * logout event. Quick-action tiles, shown only to signed-in users, act on a lecture starting
 * within an hour of now, loaded from the local database. Tapping a tile opens a step dialog that
 * picks a lecture and then sends a question or comment through the inner delegate classes, looks
 * up a quiz, or opens feedback or materials. onActivityResult turns a scanned code into a person
 * screen.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.AboutUsActivity;
import com.dalmeria.inevent.CheckInActivity;
import com.dalmeria.inevent.DialogFeedbackActivity;
import com.dalmeria.inevent.DialogQuizActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.EventInformationActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.PeopleRankingActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.PhotoActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScannerActivity;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.SpeakersActivity;
import com.dalmeria.inevent.SponsorsActivity;
import com.dalmeria.inevent.adapter.MoreAdapter;
import com.dalmeria.inevent.adapter.ScheduleSimpleAdapter;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.dialog.StepDialog;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.Picture;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inflate and, also, control all events in More tab.
 */
public class MoreFragment extends Fragment {

    /**
     * Authenticated user, or null when nobody is signed in; null selects the signed-out branch of
     * onViewCreated and skips the whole quick-action setup.
     */
    private Person user;

    /**
     * Current event; its sponsor flag is one of the two ways the scanner and check-in rows become
     * visible.
     */
    private Event event;
    /**
     * Grid of quick-action tiles whose order comes from the feature flags checked in
     * onViewCreated.
     */
    public GridView gridView;
    /**
     * Kept so onActivityResult can show snackbars on this view after the view setup has finished.
     */
    private View rootView;


    /**
     * Shared application state: the signed-in user, the current event, image loading and the
     * session event.
     */
    private GlobalContents globalContents;
    /**
     * Feature flags for the company, each deciding whether a row or tile is shown.
     */
    private CompanyTool companyTool;
    /**
     * Host activity cast once in onCreate; onCreate throws ClassCastException if the fragment is
     * attached to any other activity type, and later code reads its coordinatorLayout, tracking
     * and currentEvent.
     */
    private EventActivity mainActivity;


    /**
     * Lectures whose start falls inside the two-hour window around now. It starts empty and is
     * replaced by the database query in onViewCreated. On a query error it keeps its previous
     * value, which makes the quick actions disappear.
     */
    private List<Lecture> lectureList = new ArrayList<>();


    /**
     * Caches the shared objects before any view exists, so every listener set up later reads the
     * same user, event and flags for the life of this fragment.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //GET GLOBAL INFORMATIONS
        globalContents = GlobalContents.getGlobalContents(getActivity());
        companyTool = GlobalContents.getCompanyTool(getActivity());
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        mainActivity = (EventActivity) getActivity();
    }

    /**
     * Only inflates the layout; attachToRoot is false because the fragment framework adds the
     * returned view to the container itself.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    /**
     * Runs once per created view and does all wiring. It first builds the quick-action grid, then
     * splits on user: signed-in users get sign-out, profile, event information and the
     * lecture-based quick actions, while signed-out users get only sign-in. After that it sets up
     * the rows that apply to both cases, then sets the action bar title.
     */
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        gridView = (GridView) view.findViewById(R.id.gridview);
        // Final so the grid click listener can map a clicked position back to its tile type
        // through the same adapter.
        final MoreAdapter adapter = new MoreAdapter(getActivity());
        // Tiles are appended in a fixed order (question, comment, quiz, feedback, material), and
        // only when their flag is on. Position in the grid is therefore position in this list.
        List<MoreAdapter.Data> moreItems = new ArrayList<>();

        if(companyTool.isQuestion())
            moreItems.add(new MoreAdapter.Data(MoreAdapter.Type.QUESTION, R.string.quickQuestion, R.string.md_question_answer));
        if(companyTool.isComment())
            moreItems.add(new MoreAdapter.Data(MoreAdapter.Type.COMMENT, R.string.quickComment, R.string.md_comment));
        if(companyTool.isQuiz())
            moreItems.add(new MoreAdapter.Data(MoreAdapter.Type.QUIZ, R.string.quickQuiz, R.string.md_poll));
        if(companyTool.isFeedback())
            moreItems.add(new MoreAdapter.Data(MoreAdapter.Type.FEEDBACK, R.string.quickFeedback, R.string.md_star_rate));
        if(companyTool.isMaterial())
            moreItems.add(new MoreAdapter.Data(MoreAdapter.Type.MATERIAL, R.string.quickMaterial, R.string.md_cloud_download));
        adapter.setDataList(moreItems);

        gridView.setAdapter(adapter);

        // At most five tiles can be added, so this switches to three columns only when all five
        // flags are on; with four or fewer the column count from the layout stays.
        if(moreItems.size() > 4) {
            gridView.setNumColumns(3);
            gridView.invalidate();
        }

        // Signed-in branch; everything down to the grid click listener needs a user.
        if(user != null) {
            view.findViewById(R.id.actionSignIn).setVisibility(View.GONE);

            //LOAD USER PICTURE
            Picture profilePicture = ((Picture) view.findViewById(R.id.personPicture));
            // Loads the user's image into the profile picture view.
            globalContents.getImageLoader(user.getImage(), profilePicture);

            // Checked for null before use, so the code runs with a layout that has no sign-out
            // view.
            View btnSignOut = view.findViewById(R.id.actionSignOut);
            if(btnSignOut != null) {
                // When logout is blocked the button is hidden and gets no listener at all.
                if(GlobalContents.getCompanyTool(getActivity()).isBlockLogout()) {
                    btnSignOut.setVisibility(View.GONE);
                }else {
                    btnSignOut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Asks for confirmation first; the title is the signOutAsk string
                            // formatted with the app name, and "No" just closes the dialog.
                            new AlertDialog.Builder(mainActivity)
                                    .setTitle(String.format(getString(R.string.signOutAsk), getString(R.string.app_name)))
                                    .setPositiveButton(getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            ((EventActivity) mainActivity).tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/logout", 0, new Date().getTime()));

                                            // Sign-out is not done here: an UnauthorizedEvent is
                                            // posted on the default EventBus and the sign-out is
                                            // left to its subscribers.
                                            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());

                                            dialog.dismiss();


                                        }
                                    }).setNegativeButton(getString(R.string.buttonNo), null).show();
                        }
                    });
                }
            }


            // Anonymous mode hides the edit-profile row; otherwise it opens the profile screen
            // with the slide transition.
            if(companyTool.isAnonymous() == true){
                view.findViewById(R.id.actionEditProfile).setVisibility(View.GONE);
            } else {

                view.findViewById(R.id.actionEditProfile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        getActivity().startActivity(intent);
                        GlobalContents.slideTransitionBegin(getActivity());
                    }
                });

            }

            // Event information is only reachable when the feed flag is on.
            if (companyTool.isFeed()) {
                view.findViewById(R.id.actionEventInformation).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), EventInformationActivity.class);
                        getActivity().startActivity(intent);
                        GlobalContents.slideTransitionBegin(getActivity());
                    }
                });
            } else {
                view.findViewById(R.id.actionEventInformation).setVisibility(View.GONE);
            }


            //LOOK FOR LECTURES
            Calendar cal = UTCDate.convert(Calendar.getInstance());
            cal.add(Calendar.HOUR, -1);

            // Milliseconds divided by 1000 gives seconds. It is turned into a string for
            // comparison against the stored dateBegin column.
            String dateBegin = "" + (cal.getTimeInMillis() / 1000);

            // Adds two hours because the calendar was already moved back one hour, which leaves
            // the end one hour after now.
            cal.add(Calendar.HOUR, 2);
            String dateEnd = "" + (cal.getTimeInMillis() / 1000);

            // A helper is opened just for this query and always closed in the finally block,
            // whether the query succeeds or throws.
            DatabaseHelper databaseHelper = null;
            try {
                databaseHelper = new DatabaseHelper(mainActivity);
                Dao<Lecture, Integer> dao = databaseHelper.getLectureDao();
                // Both bounds are inclusive, so a lecture starting exactly at either edge of the
                // window is included.
                lectureList = dao.queryBuilder().where()
                        .ge("dateBegin", dateBegin).and()
                        .le("dateBegin", dateEnd).query();
            } catch (SQLException e) {
                // The error is only logged; lectureList keeps its old value (empty on first load),
                // so the panel below is hidden instead of the screen failing.
                Log.e("MoreFragment", "Could not load lectures", e);
            } finally {
                if (databaseHelper != null)
                    databaseHelper.close();
            }

            //CASE NO LECTURE WILL SHOW NOW
            if(lectureList == null || lectureList.size() == 0)
                view.findViewById(R.id.layoutQuickActions).setVisibility(View.GONE);


            //ONCLICK AT ITEM WILL ASK LECTURE AND OPEN DIALOG ACTION BY SWITCH CASE
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // Progress dialog for the quiz lookup; the quiz callback dismisses it.
                ProgressDialog dialog;
                // Set when the user cancels the progress dialog, so a late quiz response is
                // dropped instead of opening a screen.
                boolean canceled = false;
                // Lecture chosen in the first dialog step. It is read by each action's onComplete
                // and keeps the last choice across later clicks.
                Lecture lecture = null;

                // Builds a new step dialog on every tap. Step one lists the lectures in the
                // window; question and comment add a second step with a text field. Completing the
                // dialog runs the action for the tapped tile type on the selected lecture.
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    MoreAdapter.Type type = adapter.getType(position);


                    // Checked again at click time; with an empty list a snackbar is shown instead
                    // of a dialog.
                    if(lectureList != null && lectureList.size() != 0) {

                        final StepDialog stepDialog = new StepDialog(getActivity());
                        View layoutSelectLecture = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_lecture, null, false);
                        final ListView listView = (ListView) layoutSelectLecture.findViewById(R.id.listView);


                        // The lecture picker gets its own adapter over the same list loaded for
                        // the window.
                        final ScheduleSimpleAdapter scheduleSimpleAdapter = new ScheduleSimpleAdapter();
                        scheduleSimpleAdapter.setDataList(lectureList);

                        listView.setAdapter(scheduleSimpleAdapter);

                        stepDialog.addStep(getString(R.string.dialog_quick_actions_title), layoutSelectLecture, true);

                        // Selecting a row stores that lecture in the listener field and advances
                        // the dialog. Every later step reads the lecture from that field.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                //ALSO, WE CAN GET LECTURE OBJECT FROM LIST
                                Lecture item = (Lecture) scheduleSimpleAdapter.getItem(position);
                                lecture = item;

                                stepDialog.next();
                            }
                        });


                        // Question and comment add a text step before completing. Quiz, feedback
                        // and material have only the picker step, so their onComplete runs right
                        // after a lecture is chosen.
                        switch (type) {
                            case QUESTION:

                                // Inflated with no parent because the view is handed to the step
                                // dialog as a step's content.
                                View askQuestionView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_ask_new, null);
                                final EditText toAsk = (EditText) askQuestionView.findViewById(R.id.editQuestion);
                                stepDialog.addStep(getString(R.string.askQuestion), askQuestionView)
                                        .setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
                                    @Override
                                    public void onNext(StepDialog.Step step) {
                                    }

                                    @Override
                                    public void onPrevious(StepDialog.Step step) {
                                    }

                                    @Override
                                    public void onComplete() {
                                        // Creating AskQuestion sends the request in its
                                        // constructor; the object then acts as the delegate that
                                        // receives the response.
                                        new AskQuestion(lecture.getActivityID(), toAsk.getText().toString());
                                    }
                                }).create().show();

                                break;

                            case COMMENT:
                                // Same shape as the question case, but the text goes to the
                                // comment endpoint.
                                View commentView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_comment, null);
                                final EditText comment = (EditText) commentView.findViewById(R.id.editComment);
                                stepDialog.addStep(getString(R.string.sendComment), commentView)
                                        .setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
                                    @Override
                                    public void onNext(StepDialog.Step step) {
                                    }

                                    @Override
                                    public void onPrevious(StepDialog.Step step) {
                                    }

                                    @Override
                                    public void onComplete() {
                                        // The SendComment constructor sends the comment for the
                                        // selected lecture's activity ID right away.
                                        new SendComment(lecture.getActivityID(), comment.getText().toString());
                                    }
                                }).create().show();

                                break;

                            case QUIZ:

                                // The quiz case adds no step of its own; choosing a lecture
                                // completes the dialog and starts the lookup.
                                stepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
                                    @Override
                                    public void onNext(StepDialog.Step step) {
                                    }

                                    @Override
                                    public void onPrevious(StepDialog.Step step) {
                                    }

                                    @Override
                                    public void onComplete() {

                                                // An indeterminate progress dialog is shown while
                                                // the quiz request runs, and its cancel listener
                                                // raises the canceled flag.
                                                dialog = new ProgressDialog(mainActivity);
                                                dialog.setMessage(getString(R.string.progress_please_wait));
                                                dialog.setIndeterminate(true);
                                                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialogInterface) {
                                                        canceled = true;
                                                    }
                                                });
                                                dialog.show();
                                                // Asks the server for quizzes of the selected
                                                // lecture using the user's token; the activity ID is
                                                // sent as a string.
                                                Quiz.find(user.getTokenID(), String.valueOf(lecture.getActivityID()), new DefAPI(new Delegate() {
                                                    @Override
                                                    public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {

                                                                // Dismissed first so the progress dialog closes on
                                                                // every outcome, including a dropped canceled
                                                                // response.
                                                                dialog.dismiss();

                                                                // A canceled request resets the flag for the next
                                                                // lookup and ignores this response completely.
                                                                if (canceled) {
                                                                    canceled = false;
                                                                } else if (hasInternet) {
                                                                    switch (response.getStatusLine().getStatusCode()) {
                                                                        case HttpStatus.SC_OK:
                                                                            try {
                                                                                // The response holds an array under "data". An empty
                                                                                // array means the lecture has no quiz; otherwise the
                                                                                // first element's quizID opens the quiz screen.
                                                                                // Example: data [{"quizID":7}, …] starts
                                                                                // DialogQuizActivity with quizID 7.
                                                                                JSONArray data = result.getJSONArray("data");
                                                                                if (data.length() == 0)
                                                                                    SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_quiz);
                                                                                else {
                                                                                    int quizID = data.getJSONObject(0).getInt("quizID");

                                                                                    Intent intent = new Intent(mainActivity, DialogQuizActivity.class);
                                                                                    intent.putExtra("quizID", quizID);
                                                                                    mainActivity.startActivity(intent);
                                                                                }
                                                                            } catch (JSONException e) {
                                                                                // A malformed body, or a missing "data" or "quizID"
                                                                                // key, shows the same no-quiz message as an empty
                                                                                // list.
                                                                                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_quiz);
                                                                            }
                                                                            break;
                                                                        // Any status other than 200 is shown as a network
                                                                        // error, the same as having no connection.
                                                                        default:
                                                                            SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                                                                            break;
                                                                    }
                                                                } else {
                                                                    SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                                                                }
                                                            }

                                                            // The delegate uses the host activity as its
                                                            // context.
                                                            @Override
                                                            public Context getContext() {
                                                                return mainActivity;
                                                            }


                                                        })

                                                );
                                            }

                }).create().show();
                break;

            case
            FEEDBACK:

                stepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
                    @Override
                    public void onNext (StepDialog.Step step){
                    }

                    @Override
                    public void onPrevious (StepDialog.Step step){
                    }

                    @Override
                    public void onComplete () {
                        // Feedback completes as soon as a lecture is picked and passes its
                        // activity ID under the "activityID" key.
                        Intent intent = new Intent(mainActivity, DialogFeedbackActivity.class);
                        intent.putExtra("activityID", lecture.getActivityID());
                        mainActivity.startActivity(intent);
                    }
                }).

                        create().show();

                break;

            case
            MATERIAL:
                stepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
                    @Override
                    public void onNext (StepDialog.Step step){
                    }

                    @Override
                    public void onPrevious (StepDialog.Step step){
                    }

                    @Override
                    public void onComplete () {
                        // The lecture's activity ID goes to the materials screen under the
                        // "lectureID" key, unlike the directory row further down, which opens the
                        // same screen with no extra.
                        Intent intent = new Intent(mainActivity, MaterialsActivity.class);
                        intent.putExtra("lectureID", lecture.getActivityID());
                        mainActivity.startActivity(intent);
                        GlobalContents.slideTransitionBegin(mainActivity);
                    }
                }).

                        create().show();

                break;

            default:
                break;
        }

    }else

    {

        // Shown when a tile is tapped while no lecture falls inside the window.
        SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_lectures);
    }

}

        }

            );



        }else

    {
        // Signed-out branch: quick actions, profile editing and sign-out are hidden, leaving only
        // sign-in.
        view.findViewById(R.id.layoutQuickActions).setVisibility(View.GONE);
        view.findViewById(R.id.actionEditProfile).setVisibility(View.GONE);
        view.findViewById(R.id.actionSignOut).setVisibility(View.GONE);
        view.findViewById(R.id.actionSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SignInActivity.class);
                // Started through the activity with request code 6, so the result goes to the
                // activity's onActivityResult and not to this fragment's.
                getActivity().startActivityForResult(intent, 6);
                GlobalContents.slideTransitionBegin(getActivity());
            }
        });
    }

        // From here on the rows apply whether or not a user is signed in; each is hidden when its
        // flag is off.
        if(companyTool.isAboutUs()==true){
        view.findViewById(R.id.actionAboutUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutUsActivity.class);
                // Opens the about screen, then records the click against the current event's ID.
                mainActivity.startActivity(intent);
                ((EventActivity) mainActivity).tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/more/about", 0, new Date().getTime()));
                GlobalContents.slideTransitionBegin(mainActivity);

            }
        });

    }else{
        view.findViewById(R.id.actionAboutUs).setVisibility(View.GONE);
    }

        if(companyTool.isMultipleEvents() == true){
        view.findViewById(R.id.actionSearchEvents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving the event clears the session's current event, records the exit, goes
                // back to the main screen and finishes the event activity, so Back does not return
                // to this event.
                globalContents.destroyCurrentEventForSession();
                ((EventActivity) mainActivity).tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/event/exit", 0, new Date().getTime()));
                Intent intent = new Intent(mainActivity, MainActivity.class);
                mainActivity.startActivity(intent);
                mainActivity.finish();
            }
        });
    } else {
        view.findViewById(R.id.actionSearchEvents).setVisibility(View.GONE);
    }

        // The scanner row needs the scanner flag plus either a staff user or a sponsor event; the
        // user null check comes first, so a signed-out user still sees it on a sponsor event.
        if(companyTool.isScanner() && ((user != null && user.isStaff(mainActivity)) || event.isSponsor())){
        view.findViewById(R.id.actionScanner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ScannerActivity.class);
                i.putExtra("type", ScannerActivity.TYPE.person);
                // Started from the fragment with request code 12, so the result arrives in this
                // fragment's onActivityResult.
                startActivityForResult(i, 12);
            }
        });

    } else {
        view.findViewById(R.id.actionScanner).setVisibility(View.GONE);
    }

        // Check-in uses the same staff-or-sponsor rule as the scanner but does not wait for a
        // result.
        if (companyTool.isCheckIn() && ((user != null && user.isStaff(mainActivity))||event.isSponsor())) {
        view.findViewById(R.id.actionCheckIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), CheckInActivity.class);
                startActivity(i);
            }
        });

    } else {
        view.findViewById(R.id.actionCheckIn).setVisibility(View.GONE);
    }

        // Rows with a configurable label take their title from getTabText, with the bundled string
        // as the default when no custom text is set.
        if(!companyTool.isRanking()){
        ((View) view.findViewById(R.id.actionPeopleRanking)).setVisibility(View.GONE);
    }else{
        ((TextView) view.findViewById(R.id.titleRanking)).setText(companyTool.getTabText("ranking", getString(R.string.buttonSeeRanking)));
        ((View) view.findViewById(R.id.actionPeopleRanking)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EventActivity) mainActivity).tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/more/ranking", 0, new Date().getTime()));
                Intent intent = new Intent(mainActivity, PeopleRankingActivity.class);
                mainActivity.startActivity(intent);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        });

    }


        // The directory row follows the same material flag as the material tile, but opens the
        // materials screen with no lecture extra.
        if(!companyTool.isMaterial()){
        view.findViewById(R.id.actionDirectory).setVisibility(View.GONE);
    }else{
        ((TextView) view.findViewById(R.id.titleDirectory)).setText(companyTool.getTabText("material", getString(R.string.buttonSeeDirectory)));
        view.findViewById(R.id.actionDirectory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EventActivity) mainActivity).tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/more/directory", 0, new Date().getTime()));
                Intent intent = new Intent(mainActivity, MaterialsActivity.class);
                mainActivity.startActivity(intent);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        });

    }

        // Speakers row: it is hidden without the flag, and otherwise gets a custom label, tracking
        // and the slide transition.
        if(!companyTool.isSpeaker()){
        view.findViewById(R.id.actionSeeSpeakers).setVisibility(View.GONE);
    }else{
        ((TextView) view.findViewById(R.id.titleSpeakers)).setText(companyTool.getTabText("speaker", getString(R.string.buttonSeeSpeakers)));
        view.findViewById(R.id.actionSeeSpeakers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EventActivity) mainActivity).tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/more/speakers", 0, new Date().getTime()));
                Intent intent = new Intent(mainActivity, SpeakersActivity.class);
                mainActivity.startActivity(intent);
                GlobalContents.slideTransitionBegin(getActivity());
            }
        });

    }

        // Sponsors row, wired the same way as speakers.
        if(!companyTool.isSponsors()){
        view.findViewById(R.id.actionSeeSponsors).setVisibility(View.GONE);
    }else{
        ((TextView) view.findViewById(R.id.titleSponsors)).setText(companyTool.getTabText("sponsor", getString(R.string.buttonSeeSponsors)));
        view.findViewById(R.id.actionSeeSponsors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EventActivity) mainActivity).tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/more/sponsors", 0, new Date().getTime()));
                Intent intent = new Intent(mainActivity, SponsorsActivity.class);
                mainActivity.startActivity(intent);
                GlobalContents.slideTransitionBegin(getActivity());
            }
        });

    }
        // Photos row, wired the same way as speakers.
        if(!companyTool.isPhoto()){
        view.findViewById(R.id.actionSeePhotos).setVisibility(View.GONE);
    }else{
        ((TextView) view.findViewById(R.id.titlePhotos)).setText(companyTool.getTabText("photo", getString(R.string.buttonSeePhotos)));
        view.findViewById(R.id.actionSeePhotos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EventActivity) mainActivity).tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/more/photos", 0, new Date().getTime()));
                Intent intent = new Intent(mainActivity, PhotoActivity.class);
                mainActivity.startActivity(intent);
                GlobalContents.slideTransitionBegin(getActivity());
            }
        });

    }

        // The action bar title uses the custom "more" text when set, else the menu title string.
        mainActivity.getSupportActionBar().setTitle(companyTool.getTabText("more", getString(R.string.menuTitle)));
        }


/**
 * Only handles scanner results (request 12). Result 112 carries the scanned text under "code",
 * which must parse as an integer person ID. Example: "42" opens PersonActivity with personID 42.
 * Result 1112 reports denied permissions, and any other result code is ignored.
 */
@Override
public void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // 12: scanner request; 112: code read; 1112: permissions denied
        if(requestCode ==12){

        if(resultCode==112){
        try {
        String code = data.getExtras().getString("code");
        // Any failure here, such as no extras or a non-numeric code, falls into the catch and
        // shows the invalid QR code message.
        int personID=Integer.parseInt(code);
        Intent intent=new Intent(getActivity(),PersonActivity.class);
        intent.putExtra("personID", personID);
        getActivity().startActivity(intent);
        GlobalContents.slideTransitionBegin(getActivity());
        }catch(Exception e){
        SnackbarHelper.make(rootView,R.string.snackbar_text_invalid_qrcode);
        }
        }else if(resultCode==1112){
        SnackbarHelper.make(rootView,R.string.all_permissions_denied);
        }
        }
        }

/**
 * Inner class that sends a comment and reports the outcome. Being non-static, it reads the
 * fragment's globalContents and mainActivity; the constructor fires the request and passes this
 * object in as the delegate.
 */
class SendComment extends Delegate {

    public SendComment (int activityID, String message){
        // The token is read again from the shared state at send time, not from the user cached in
        // onCreate.
        Comment.create(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(activityID), message, new DefAPI(this));
    }

    @Override
    public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            // Only status 200 counts as sent. Any other status and a missing connection both show
            // the network error message.
            if (hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK:
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastCommentSent);
                        break;
                    default:
                        SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                        break;
                }
            } else {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
            }
        }

        /**
         * The delegate uses the host activity as its context.
         */
        @Override
        public Context getContext () {
            return mainActivity;
        }
    }

    /**
     * Same pattern as SendComment, but the question endpoint is called and a different success
     * message is shown.
     */
    class AskQuestion extends Delegate {

        public AskQuestion(int activityID, String question) {
            // Sends the question with the current user's token and the activity ID as a string.
            Question.create(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(activityID), question, new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            // Only 200 is success; every other status and a missing connection show the network
            // error message.
            if (hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK:
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastYourQuestionWasSent);
                        break;
                    default:
                        SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                        break;
                }
            } else {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
            }

        }

        /**
         * The delegate uses the host activity as its context.
         */
        @Override
        public Context getContext() {
            return mainActivity;
        }


    }
}
