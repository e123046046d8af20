/*
 * Shows an event's schedule as one swipeable tab per day. Each tab mixes approved lectures read
 * from the local database with meetings fetched from the server, and lets users book, cancel,
 * remove or create meetings, or add people to them. refresh loads lectures in the background, then
 * requests meetings, saves each one locally, merges and sorts everything into the shared dataList,
 * and hands off to drawContent. drawContent cuts that list into UTC calendar days, builds one
 * MeetingDayFragment per day that holds only lecture and meeting IDs, and installs a fresh pager
 * adapter with custom tab views. Each day fragment reloads its rows from the database by those
 * IDs, and every server action ends by calling refresh again, so all tabs are rebuilt.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalmeria.inevent.MeetingActivity;
import com.dalmeria.inevent.PeopleSelectorActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.MeetingAdapter;
import com.dalmeria.inevent.adapter.MeetingBaseAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.MViewPager;
import com.dalmeria.view.SlidingTabLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by a MeetingActivity, because its user, host, event and coordinatorLayout fields
 * are read throughout and the cast in onCreate fails for any other activity type.
 */
public class MeetingsFragment extends Fragment {
    /**
     * Replaced by a new instance each time drawContent finishes; onActivityResult forwards results
     * to the fragments of whichever instance is current at that moment.
     */
    private MeetingPagerAdapter adapter;
    /**
     * Merged, sorted lectures and meetings for the whole event. refresh assigns a new list to it,
     * and drawContent reads it, so it always reflects the most recent refresh.
     */
    private List<SortableModel> dataList;
    private MeetingActivity mainActivity;
    /**
     * Shown once in onCreate and dismissed at the end of every meeting request in refresh;
     * dismissing a dialog that is already hidden has no effect.
     */
    private ProgressDialog progressDialog;
    private SlidingTabLayout tabs;
    private MViewPager pager;
    private View rootView;

    /**
     * Public so the day fragments can query through these DAOs directly; both stay null if the
     * database helper throws in onCreate.
     */
    public Dao<Lecture, Integer> lectureDao = null;
    public Dao<Meeting, Integer> meetingDao = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainActivity = (MeetingActivity) getActivity();

        // The dialog appears before any view exists and stays up until the network callback in
        // refresh completes, so it covers both the local query and the server request.
        progressDialog = new ProgressDialog(mainActivity);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.show();

        // Needed for onCreateOptionsMenu to be called at all; that method still inflates the menu
        // only for the host or staff.
        setHasOptionsMenu(true);

        DatabaseHelper dh = ContentHelper.getDbHelper(getActivity());
        try {
            lectureDao = dh.getLectureDao();
            meetingDao = dh.getMeetingDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_meetings, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabs = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
        pager = (MViewPager) rootView.findViewById(R.id.pager);

        // Starts with an empty list so the pager has an adapter before any data arrives;
        // drawContent later swaps in a new adapter holding the real day fragments.
        adapter = new MeetingPagerAdapter(getChildFragmentManager(), new ArrayList<MeetingDayFragment>());
        pager.setAdapter(adapter);

        // Null listener: on the first load, completion is signalled only by dismissing the
        // progress dialog.
        refresh(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // getFragments may return null when no child fragment was ever added, hence the check
        // before clearing the returned list.
        if(this.getChildFragmentManager().getFragments() != null) this.getChildFragmentManager().getFragments().clear();
    }

    /**
     * Lets a caller learn when a refresh has finished, including the meeting request; the
     * pull-to-refresh spinner in the day fragments uses it.
     */
    public static interface OnRefreshListener {
        void onRefreshCompleted();
    }

    /**
     * Reloads all data in two stages. Approved lectures for the current event come from the local
     * database on a background thread, then meetings are requested from the server from
     * onPostExecute on the UI thread. The listener is called after the request callback whether or
     * not the request succeeded, so a failed request still stops the spinner and redraws with
     * lectures only.
     */
    public void refresh(final OnRefreshListener onRefreshListener) {
        new AsyncTask<String, String, String>() {
            private List<SortableModel> list;

            @Override
            protected String doInBackground(String... params) {
                // Assigned before the query so that, if the query throws, the list is empty
                // rather than old data, and the meeting callback can still append to it.
                list = new ArrayList<>();

                try {
                    QueryBuilder<Lecture, Integer> queryBuilder = lectureDao.queryBuilder();
                    // Keeps only lectures whose eventID matches the current event and whose
                    // approved column equals 1, both compared as strings, ordered by dateBegin
                    // ascending before meetings are merged in.
                    Where<Lecture, Integer> where = queryBuilder.where();
                    where.eq("eventID", String.valueOf(mainActivity.event.getEventID())).and().eq("approved", "1");
                    queryBuilder.setWhere(where);
                    queryBuilder.orderBy("dateBegin", true);
                    list.addAll(queryBuilder.query());
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // Runs on the UI thread after the lecture query; the user's token, the event and
                // the host from the activity decide which meetings the server returns.
                Meeting.find(mainActivity.user.getTokenID(), mainActivity.event, mainActivity.host, new DefAPI(new Delegate() {
                    @Override
                    public void requestResults(boolean internet, HttpResponse response, JSONObject json, String descriptor) {
                        // Meetings are added only when there is network access and the status is
                        // 200; otherwise the list keeps the lectures alone. The drawContent
                        // runnable below goes through a Handler created inside this callback, so
                        // it runs later on the looper of the thread that calls the callback.
                        if(internet && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            try {
                                JSONArray jsonArray = json.getJSONArray("data");

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each element of the data array becomes a Meeting and is
                                    // written to the local database, so day fragments can later
                                    // load it by meetingID. It is then appended to the list.
                                    Meeting meeting = new Meeting(jsonArray.getJSONObject(i), mainActivity);
                                    meeting.saveToBD(mainActivity);
                                    list.add(meeting);
                                }

                                // Sorting uses SortableModel's natural order to interleave the
                                // meetings with the already ordered lectures. A JSONException
                                // stops the loop partway and skips this sort, leaving the meetings
                                // added so far at the end of the list.
                                Collections.sort(list);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        dataList = list;

                        (new Handler()).post(new Runnable() {
                            @Override
                            public void run() {
                                drawContent();
                            }
                        });

                        // Both run at once, before the posted drawContent executes, so the spinner
                        // and progress dialog stop before the tabs are rebuilt.
                        if(onRefreshListener != null) onRefreshListener.onRefreshCompleted();
                        if(progressDialog != null) progressDialog.dismiss();
                    }

                    @Override
                    public Context getContext() {
                        return mainActivity;
                    }
                }));
            }
        }.execute();
    }

    /**
     * Rebuilds the pager from dataList. The background part groups items into days and prepares
     * one fragment and one tab view per day; onPostExecute installs them on the UI thread. Each
     * fragment's arguments carry only IDs, so the fragment can be recreated from saved state and
     * reload its own rows.
     */
    public void drawContent() {
        new AsyncTask<String, String, String>() {
            // Index of the tab shown first; it stays 0 unless some day has already started.
            private int currentDay;
            private View[] tabDays;
            private List<MeetingDayFragment> fragmentList = new ArrayList<>();

            @Override
            protected String doInBackground(String... params) {
                // Relies on dataList being in date order, because splitInDays starts a new day
                // only when the date changes from one item to the next.
                Vector<List<SortableModel>> dataListSplit = splitInDays(dataList);
                ArrayList<Integer> lectures;
                ArrayList<Integer> meetings;
                currentDay = 0;
                int i = 0;

                for(List<SortableModel> models : dataListSplit) {
                    lectures = new ArrayList<>();
                    meetings = new ArrayList<>();

                    // Anything that is not a Lecture is cast to Meeting, so dataList must contain
                    // only these two types.
                    for(SortableModel model : models) {
                        if(model instanceof Lecture) {
                            lectures.add(((Lecture) model).getActivityID());
                        }
                        else {
                            meetings.add(((Meeting) model).getMeetingID());
                        }
                    }

                    // Every list from splitInDays has at least one item, so this check passes
                    // here. The loop keeps overwriting currentDay, ending on the last day whose
                    // first item falls on or before today by UTC year and DAY_OF_YEAR. With days at
                    // day-of-year 100, 101 and 102 and today at 101, currentDay ends as 1.
                    if(models.size() > 0) {
                        Calendar dateBegin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                        dateBegin.setTime(new Timestamp(models.get(0).getDate() * 1000L));
                        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

                        if(dateBegin.get(Calendar.YEAR) < now.get(Calendar.YEAR)
                                || (dateBegin.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                                && dateBegin.get(Calendar.DAY_OF_YEAR) <= now.get(Calendar.DAY_OF_YEAR))) {
                            currentDay = i;
                        }
                    }

                    MeetingDayFragment meetingDayFragment = new MeetingDayFragment();

                    // These keys are the ones MeetingDayFragment reads in onCreate and writes back
                    // in onSaveInstanceState.
                    Bundle args = new Bundle();
                    args.putIntegerArrayList("lectureList", lectures);
                    args.putIntegerArrayList("meetingList", meetings);

                    meetingDayFragment.setArguments(args);
                    fragmentList.add(meetingDayFragment);

                    i++;
                }

                // tabDays[i] lines up with fragmentList[i] because both are built from the same
                // day order.
                tabDays = getDays(dataListSplit);

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                try {
                    // Clears any child back stack before the adapter is replaced; any exception
                    // from this call is swallowed so the redraw continues.
                    getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } catch (Exception e) {
                }

                // A new adapter is built on every redraw and filled through setFragmentList, which
                // also notifies the pager of the change.
                adapter = new MeetingPagerAdapter(getChildFragmentManager(), new ArrayList<MeetingDayFragment>());
                adapter.setFragmentList(fragmentList);

                pager.setAdapter(adapter);
                pager.invalidate();

                tabs.setBackgroundColor(getResources().getColor(R.color.actionBarBackground));
                tabs.setSelectedIndicatorColors(getResources().getColor(R.color.tabStripColor));
                tabs.setFittingChildren(true);
                tabs.setTabType(SlidingTabLayout.TabType.CUSTOM);
                // Tabs are custom views taken from tabDays by position, which is why getPageTitle
                // returns an empty string; selecting a tab triggers nothing extra.
                tabs.setCustomTabViewInflater(new SlidingTabLayout.CustomTabViewInflater() {
                    @Override
                    public View inflate(int position) {
                        return tabDays[position];
                    }

                    @Override
                    public void newTabSelected(List<View> list, int position) {
                    }
                });
                tabs.setViewPager(pager, getActivity());

                // Index 0 is already the pager's default page, so only a later day needs an
                // explicit jump.
                if(currentDay != 0) {
                    pager.setCurrentItem(currentDay);
                }
            }
        }.execute();
    }

    /**
     * Serves a list of day fragments that were already built, instead of creating them on demand
     * in getItem.
     */
    public class MeetingPagerAdapter extends FragmentStatePagerAdapter {
        private List<MeetingDayFragment> fragmentList;

        public MeetingPagerAdapter(FragmentManager fm, List<MeetingDayFragment> fragmentList) {
            super(fm);

            this.fragmentList = fragmentList;
        }

        public void setFragmentList(List<MeetingDayFragment> fragmentList) {
            this.fragmentList = fragmentList;

            // Makes the pager query getCount and getItemPosition again for the new list.
            notifyDataSetChanged();
        }

        public List<MeetingDayFragment> getFragments() {
            return fragmentList;
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        /**
         * For a fragment no longer in the list, POSITION_NONE tells the pager to drop its page; a
         * fragment still in the list keeps its current index.
         */
        @Override
        public int getItemPosition(Object object) {
            MeetingDayFragment fragment = (MeetingDayFragment) object;
            int position = fragmentList.indexOf(fragment);

            if (position < 0) {
                return POSITION_NONE;
            } else {
                return position;
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    /**
     * One day's list of lectures and meetings. It holds only ID lists and reloads its rows through
     * the parent's DAOs. Every action calls back into the parent fragment for the user, the host,
     * the event and a full refresh.
     */
    public static class MeetingDayFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
        private MeetingBaseAdapter mAdapter;
        private List<SortableModel> dataList;
        private MeetingsFragment mainFragment;
        private ArrayList<Integer> lectureIds;
        private ArrayList<Integer> meetingIds;
        private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
        /**
         * Holds the same value in every day fragment; the parent forwards each activity result to
         * all of them, and askedForPerson decides which one acts.
         */
        private int REQUEST_PARTICIPANT_ID = 18;
        /**
         * Set when this fragment launches the person selector, and reset as soon as a matching
         * result arrives, so each result is handled at most once.
         */
        private boolean askedForPerson = false;
        private View rootView;
        private ListView mListView;

        /**
         * The meeting chosen for adding a participant; it is kept until onActivityResult uses it.
         */
        private Meeting selectedMeeting = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Must be a child of MeetingsFragment, whose mainActivity and DAOs are used
            // throughout.
            mainFragment = (MeetingsFragment) getParentFragment();

            // On first creation the IDs come from the arguments set in drawContent; after
            // recreation they come from the state saved in onSaveInstanceState.
            if(savedInstanceState == null) {
                lectureIds = getArguments().getIntegerArrayList("lectureList");
                meetingIds = getArguments().getIntegerArrayList("meetingList");
            }
            else {
                lectureIds = savedInstanceState.getIntegerArrayList("lectureList");
                meetingIds = savedInstanceState.getIntegerArrayList("meetingList");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putIntegerArrayList("lectureList", lectureIds);
            outState.putIntegerArrayList("meetingList", meetingIds);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_meetings_day, container, false);

            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            TextView textQuotaRemaining = (TextView) rootView.findViewById(R.id.textQuotaRemaining);

            mListView = (ListView) rootView.findViewById(R.id.listView);
            mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
            mPullToRefreshLayout.setScrollView(mListView);
            mPullToRefreshLayout.setOnRefreshListener(this);

            GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

            Person user = mainFragment.mainActivity.user;

            // The banner appears only when the user has used some quota and is not the host. With
            // amount 5 and remaining 3 it shows 3 on green; remaining 1 shows the orange message;
            // remaining 0 or less shows the amount 5 on red. With amount 5 and remaining 5 it
            // stays hidden.
            if(user.getMeetingQuotaAmount() != user.getMeetingQuotaRemaining() && mainFragment.mainActivity.host.getPersonID() != user.getPersonID()) {
                textQuotaRemaining.setVisibility(View.VISIBLE);

                if(user.getMeetingQuotaRemaining() > 1) {
                    textQuotaRemaining.setText(String.format(getString(R.string.text_quota_remaining_still), user.getMeetingQuotaRemaining()));
                    textQuotaRemaining.setBackgroundColor(getResources().getColor(R.color.infoBoxGreen));
                }
                else if(user.getMeetingQuotaRemaining() == 1) {
                    textQuotaRemaining.setText(getString(R.string.text_quota_remaining_just));
                    textQuotaRemaining.setBackgroundColor(getResources().getColor(R.color.infoBoxOrange));
                }
                else {
                    textQuotaRemaining.setText(String.format(getString(R.string.text_quota_remaining_none), user.getMeetingQuotaAmount()));
                    textQuotaRemaining.setBackgroundColor(getResources().getColor(R.color.infoBoxRed));
                }
            }
            else {
                textQuotaRemaining.setVisibility(View.GONE);
            }

            // The adapter starts empty and is filled by the AsyncTask at the end of this method.
            mAdapter = new MeetingAdapter(getActivity(), mainFragment.mainActivity.user, mainFragment.mainActivity.host);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // The meeting clicked most recently. CancelMeeting and RemoveMeeting read it, so
                // it must be set before either is constructed.
                private Meeting meeting;

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clicks on lecture rows do nothing; only Meeting rows open a dialog.
                    SortableModel model = mAdapter.getItem(position);

                    if(model instanceof Meeting) {
                        meeting = (Meeting) model;

                        // The branches are checked in order: staff first, then the host, then
                        // users who may subscribe, then everyone else. A staff member who is also
                        // the host gets the staff options.
                        if(mainFragment.mainActivity.user.isStaff(mainFragment.mainActivity)) {
                            String[] options = new String[]{
                                    getString(R.string.dialog_meeting_add_participant),
                                    getString(R.string.dialog_meeting_remove),
                                    getString(R.string.dialog_meeting_back)
                            };
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(mainFragment.mainActivity, android.R.layout.select_dialog_item, options);

                            new AlertDialog.Builder(mainFragment.mainActivity)
                                    .setTitle(getString(R.string.dialog_meeting_actions))
                                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // which is the index into options: 0 adds a
                                            // participant, 1 removes the meeting, and 2 (back)
                                            // only dismisses the dialog.
                                            switch (which) {
                                                case 0:
                                                    Intent i = new Intent(mainFragment.mainActivity, PeopleSelectorActivity.class);
                                                    // Started from the parent fragment, so the result
                                                    // reaches MeetingsFragment.onActivityResult, which
                                                    // passes it to every day fragment. The two fields
                                                    // set next mark this fragment as the requester.
                                                    mainFragment.startActivityForResult(i, REQUEST_PARTICIPANT_ID);
                                                    mainFragment.mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                                                    selectedMeeting = meeting;
                                                    askedForPerson = true;
                                                    break;
                                                case 1:
                                                    // Constructed only for its side effect: the
                                                    // constructor shows the confirmation dialog for the
                                                    // listener's meeting field.
                                                    new RemoveMeeting();
                                                    break;
                                            }

                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        }
                        else if(mainFragment.mainActivity.user.getPersonID() == mainFragment.mainActivity.host.getPersonID()) {
                            String[] options = new String[]{
                                    getString(R.string.dialog_meeting_remove),
                                    getString(R.string.dialog_meeting_back)
                            };
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(mainFragment.mainActivity, android.R.layout.select_dialog_item, options);

                            new AlertDialog.Builder(mainFragment.mainActivity)
                                    .setTitle(getString(R.string.dialog_meeting_actions))
                                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Index 0 is remove; index 1 (back) only closes the
                                            // dialog.
                                            if(which == 0) {
                                                new RemoveMeeting();
                                            }

                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        }
                        else if(meeting.isMaySubscribe()) {
                            // Timestamps are in seconds, hence the multiplication by 1000. The
                            // calendar's UTC zone does not affect the text, because
                            // SimpleDateFormat formats the Date in its own default time zone.
                            Calendar dateBegin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                            dateBegin.setTime(new Timestamp(meeting.getDateBegin() * 1000L));
                            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                            String localized = meeting.getPerson().getName();
                            String displayBeginTime = timeFormat.format(dateBegin.getTime());
                            String formattedText = String.format(getString(R.string.dialog_meeting_message), localized, displayBeginTime);

                            new AlertDialog.Builder(mainFragment.mainActivity)
                                    .setTitle(R.string.dialog_meeting_title)
                                    .setMessage(formattedText)
                                    .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Books the current user into the meeting. A 200
                                            // response triggers a full refresh and a success
                                            // message, and 406 is the quota case; any other status
                                            // code shows no message.
                                            meeting.bind(mainFragment.mainActivity.user.getTokenID(), new DefAPI(new Delegate() {
                                                @Override
                                                public void requestResults(boolean internet, HttpResponse response, JSONObject json, String descriptor) {
                                                    if(internet) {
                                                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                                            mainFragment.refresh(null);
                                                            SnackbarHelper.success(mainFragment.mainActivity.coordinatorLayout, R.string.toastMeetingConfirmed);
                                                        }
                                                        else if(response.getStatusLine().getStatusCode() == 406) { // user's quota has exceeded
                                                            SnackbarHelper.error(mainFragment.mainActivity.coordinatorLayout, R.string.toastMeetingQuotaExceeded);
                                                        }
                                                    }
                                                    else {
                                                        SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.toastNetworkError);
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
                                    .create().show();
                        }
                        else {
                            // A status other than -1 lets the user cancel; -1 leads to the message
                            // that the meeting is not available.
                            if(meeting.getStatus(mainFragment.mainActivity.user) != -1) {
                                String[] options = new String[] {
                                        getString(R.string.dialog_meeting_cancel),
                                        getString(R.string.dialog_meeting_back)
                                };
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(mainFragment.mainActivity, android.R.layout.select_dialog_item, options);

                                new AlertDialog.Builder(mainFragment.mainActivity)
                                        .setTitle(getString(R.string.dialog_meeting_actions))
                                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if(which == 0) {
                                                    new CancelMeeting();
                                                }

                                                dialog.dismiss();
                                            }
                                        }).create().show();
                            }
                            else {
                                SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.toastMeetingNotVacant);
                            }
                        }
                    }
                }

                // Asks for confirmation, showing the start time, and on yes dismisses the user's
                // booking on the server.
                class CancelMeeting {
                    public CancelMeeting() {
                        Calendar dateBegin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                        dateBegin.setTime(new Timestamp(meeting.getDateBegin() * 1000L));

                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        String displayBeginTime = timeFormat.format(dateBegin.getTime());
                        String message = String.format(getString(R.string.dialog_meeting_cancel_message), displayBeginTime);

                        new AlertDialog.Builder(mainFragment.mainActivity)
                                .setTitle(getString(R.string.dialog_meeting_cancel_title))
                                .setMessage(message)
                                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        cancelMeeting();
                                    }
                                })
                                .setNegativeButton(R.string.buttonNo, null)
                                .create().show();
                    }

                    /**
                     * The progress dialog cannot be closed by touching outside; the callback
                     * dismisses it in every branch.
                     */
                    private void cancelMeeting() {
                        final ProgressDialog progressDialog = new ProgressDialog(mainFragment.mainActivity);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setMessage(getString(R.string.progress_please_wait));
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();

                        meeting.dismiss(mainFragment.mainActivity.user.getTokenID(), new DefAPI(new Delegate() {
                            @Override
                            public void requestResults(boolean internet, HttpResponse response, JSONObject json, String descriptor) {
                                if(internet) {
                                    // Only success triggers a refresh. A 406 response shows that
                                    // the booking cannot be cancelled, and any other code is
                                    // reported as a network error.
                                    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // canceled successfully
                                        mainFragment.refresh(null);

                                        SnackbarHelper.success(mainFragment.mainActivity.coordinatorLayout, R.string.snackbar_text_your_meeting_canceled);
                                    }
                                    else if(response.getStatusLine().getStatusCode() == 406) {
                                        SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.snackbar_text_your_meeting_cant_be_canceled);
                                    }
                                    else {
                                        SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                                    }
                                }
                                else {
                                    SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                                }

                                progressDialog.dismiss();
                            }

                            @Override
                            public Context getContext() {
                                return mainFragment.mainActivity;
                            }
                        }));
                    }
                }

                // Asks for confirmation, showing the meeting's begin and end times, then deletes
                // the meeting on the server.
                class RemoveMeeting {
                    public RemoveMeeting() {
                        Calendar dateBegin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                        dateBegin.setTime(new Timestamp(meeting.getDateBegin() * 1000L));

                        Calendar dateEnd = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                        dateEnd.setTime(new Timestamp(meeting.getDateEnd() * 1000L));

                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        String displayTime = timeFormat.format(dateBegin.getTime());
                        // Produces text such as 14:00 - 14:30, with both times in the formatter's
                        // default time zone.
                        displayTime += " - " + timeFormat.format(dateEnd.getTime());

                        String message = String.format(getString(R.string.dialog_meeting_remove_message), displayTime);

                        new AlertDialog.Builder(mainFragment.mainActivity)
                                .setTitle(getString(R.string.dialog_meeting_remove_title))
                                .setMessage(message)
                                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeMeeting();
                                    }
                                })
                                .setNegativeButton(R.string.buttonNo, null)
                                .create().show();
                    }

                    private void removeMeeting() {
                        final ProgressDialog progressDialog = new ProgressDialog(mainFragment.mainActivity);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setMessage(getString(R.string.progress_please_wait));
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();

                        meeting.remove(mainFragment.mainActivity.user.getTokenID(), new DefAPI(new Delegate() {
                            @Override
                            public void requestResults(boolean internet, HttpResponse response, JSONObject json, String descriptor) {
                                if (internet) {
                                    // Success rebuilds all tabs through refresh without a message;
                                    // any other status, like a missing connection, shows the
                                    // network error.
                                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // delete successfully
                                        mainFragment.refresh(null);
                                    }
                                    else {
                                        SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.toastNetworkError);
                                    }
                                }
                                else {
                                    SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.toastNetworkError);
                                }

                                progressDialog.dismiss();
                            }

                            @Override
                            public Context getContext() {
                                return mainFragment.mainActivity;
                            }
                        }));
                    }
                }
            });

            // Loads this day's rows on a background thread and hands them to the adapter on the UI
            // thread.
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    try {
                        dataList = new ArrayList<>();
                        // Each query keeps only rows whose ID is in this day's list; the two
                        // results are merged and sorted together, so the final sort decides the
                        // order. If a query throws, dataList holds whatever was added before the
                        // failure.
                        dataList.addAll(mainFragment.lectureDao.queryBuilder().orderBy("dateBegin", true).where().in("activityID", lectureIds).query());
                        dataList.addAll(mainFragment.meetingDao.queryBuilder().orderBy("dateBegin", true).where().in("meetingID", meetingIds).query());

                        Collections.sort(dataList);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);

                    ArrayList<SortableModel> day = new ArrayList<>();

                    // Meetings without a person are left out of the list; lectures are always
                    // kept.
                    for(int i = 0; i < dataList.size(); i++) {
                        if(dataList.get(i) instanceof Meeting) {
                            if(((Meeting) dataList.get(i)).getPerson() != null) {
                                day.add(dataList.get(i));
                            }
                        }
                        else {
                            day.add(dataList.get(i));
                        }
                    }

                    mAdapter.setDataList(day);
                }
            }.execute();
        }

        @Override
        public void onRefresh() {
            // The spinner is turned on here and turned off only through the listener, which
            // refresh calls once the meeting request finishes.
            mPullToRefreshLayout.setRefreshing(true);

            mainFragment.refresh(new MeetingsFragment.OnRefreshListener() {
                @Override
                public void onRefreshCompleted() {
                    mPullToRefreshLayout.setRefreshing(false);
                }
            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Only the fragment that launched the selector acts; every other day fragment that
            // receives the same forwarded result ignores it.
            if(requestCode == REQUEST_PARTICIPANT_ID && askedForPerson && selectedMeeting != null) {
                askedForPerson = false;

                // Any result code other than RESULT_OK is used directly as the ID of the person to
                // look up; RESULT_OK itself leads to no action.
                if(resultCode != Activity.RESULT_OK) {
                    int personID = resultCode;
                    Person person = null;

                    try {
                        Dao<Person, Integer> peopleDao = ContentHelper.getDbHelper(mainFragment.mainActivity).getPersonDao();
                        person = peopleDao.queryForId(personID);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    // If the ID is not in the local person table, or the lookup throws, no dialog
                    // is shown.
                    if(person != null) {
                        final Person finalPerson = person;

                        new AlertDialog.Builder(mainFragment.mainActivity)
                                .setTitle(R.string.dialog_meeting_add_participant_title)
                                .setMessage(String.format(mainFragment.getString(R.string.dialog_meeting_add_participant_message), person.getName()))
                                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Binds the selected person rather than the current user;
                                        // unlike the self-booking path, success shows a message
                                        // but does not refresh the list.
                                        selectedMeeting.bind(mainFragment.mainActivity.user.getTokenID(), finalPerson.getPersonID(), new DefAPI(new Delegate() {
                                            @Override
                                            public void requestResults(boolean internet, HttpResponse response, JSONObject json, String descriptor) {
                                                if (internet) {
                                                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                                        SnackbarHelper.success(mainFragment.mainActivity.coordinatorLayout, R.string.snackbar_text_person_added_to_meeting);
                                                    }
                                                    else if (response.getStatusLine().getStatusCode() == 406) {
                                                        ToastHelper.make(R.string.toastMeetingQuotaExceededPerson, mainFragment.mainActivity);
                                                    }
                                                    else {
                                                        SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                                                    }
                                                } else {
                                                    SnackbarHelper.make(mainFragment.mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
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
                                .create().show();
                    }
                }
            }
        }
    }

    /**
     * Wizard for creating a meeting. Each dialog's Next button opens the next one, in the order
     * spot and capacity, date, time, then duration, and only the last one sends the request.
     * Cancelling any dialog ends the wizard without sending anything.
     */
    private class NewMeeting {
        /**
         * Created holding the current date and time. askForDate replaces year, month and day,
         * askForTime replaces hour and minute, and seconds and milliseconds keep their values from
         * construction.
         */
        private Calendar dateBegin = new GregorianCalendar();
        private Calendar dateEnd = new GregorianCalendar();
        private String spot;
        private int capacity;

        public NewMeeting() {
            // The constructor starts the wizard, so creating the object is all a caller needs to
            // do.
            askForSpot();
        }

        private void askForSpot() {
            View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_place, null);
            final MaterialEditText spot = (MaterialEditText) view.findViewById(R.id.spot);
            final NumberPicker capacity = (NumberPicker) view.findViewById(R.id.capacity);

            // Capacity can only be chosen from 1 to 99.
            capacity.setMinValue(1);
            capacity.setMaxValue(99);

            new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.action_new_meeting)
                    .setView(view)
                    .setPositiveButton(R.string.buttonNext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("MEETINGADD", "BEFORE SET SPOT");
                            // The values are read only when Next is pressed, then kept on the
                            // wizard for the final request.
                            NewMeeting.this.spot = spot.getText().toString();
                            NewMeeting.this.capacity = capacity.getValue();
                            Log.d("MEETINGADD", "AFTER SET SPOT");

                            askForDate();
                        }
                    })
                    .setNegativeButton(R.string.buttonCancel, null)
                    .create().show();
        }

        private void askForDate() {
            Log.d("MEETINGADD", "ASK FOR DATE");
            View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_date, null);
            final DatePicker date = (DatePicker) view.findViewById(R.id.date);

            Log.d("MEETINGADD", "BEGIN OF SET MIN/MAX TIMES");

            // limits the DatePicker to the event's begin and end dates
            date.setMinDate(Long.parseLong(mainActivity.event.getDateBegin()) * 1000L);
            // Event dates are strings of seconds, parsed and scaled to milliseconds; a non-numeric
            // string throws NumberFormatException here.
            date.setMaxDate(Long.parseLong(mainActivity.event.getDateEnd()) * 1000L);

            Log.d("MEETINGADD", "BEGIN OF DIALOG");

            new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.action_new_meeting)
                    .setView(view)
                    .setPositiveButton(R.string.buttonNext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int day = date.getDayOfMonth();
                            int month = date.getMonth();
                            int year = date.getYear();

                            // DatePicker months are zero-based, as is Calendar's month field, so
                            // the value is passed on unchanged.
                            NewMeeting.this.dateBegin.set(year, month, day);

                            askForTime();
                        }
                    })
                    .setNegativeButton(R.string.buttonCancel, null)
                    .create().show();
        }

        private void askForTime() {
            View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_time, null);
            final TimePicker time = (TimePicker) view.findViewById(R.id.time);

            new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.action_new_meeting)
                    .setView(view)
                    .setPositiveButton(R.string.buttonNext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The hour is read in the 0 to 23 range, which matches HOUR_OF_DAY.
                            int hour = time.getCurrentHour();
                            int minute = time.getCurrentMinute();

                            NewMeeting.this.dateBegin.set(Calendar.HOUR_OF_DAY, hour);
                            NewMeeting.this.dateBegin.set(Calendar.MINUTE, minute);

                            askForDuration();
                        }
                    })
                    .setNegativeButton(R.string.buttonCancel, null)
                    .create().show();
        }

        private void askForDuration() {
            View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_duration, null);
            final NumberPicker duration = (NumberPicker) view.findViewById(R.id.minutes);

            // Duration is chosen in minutes, from 0 to 60.
            duration.setMinValue(0);
            duration.setMaxValue(60);

            new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.action_new_meeting)
                    .setView(view)
                    .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int minutes = duration.getValue();

                            // dateEnd copies dateBegin and adds the minutes. A 14:30 start with 45
                            // minutes gives 15:15, and passing midnight moves dateEnd to the next
                            // day.
                            NewMeeting.this.dateEnd.setTime(NewMeeting.this.dateBegin.getTime());
                            NewMeeting.this.dateEnd.add(Calendar.MINUTE, minutes);

                            createNewMeeting();
                        }
                    })
                    .setNegativeButton(R.string.buttonCancel, null)
                    .create().show();
        }

        private void createNewMeeting() {
            final ProgressDialog progressDialog = new ProgressDialog(mainActivity);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // The request carries the spot, capacity, begin and end gathered by the wizard.
            Meeting.create(mainActivity.user.getTokenID(), mainActivity.event, dateBegin, dateEnd, spot, capacity, new DefAPI(new Delegate() {
                        @Override
                        public void requestResults(boolean internet, HttpResponse response, JSONObject json, String descriptor) {
                            // Without network a toast is shown. In every case the dialog is
                            // dismissed and the schedule reloaded, whatever the response status.
                            if (!internet) {
                                ToastHelper.make(R.string.toastNetworkError, mainActivity);
                            }

                            progressDialog.dismiss();
                            refresh(null);
                        }

                        @Override
                        public Context getContext() {
                            return null;
                        }
                    })
            );
        }
    }

    /**
     * Groups consecutive items by their dd/MM date in UTC. The input must be sorted by date,
     * because a day that reappears after another day starts a new group. Items at day D 09:00, D
     * 15:00 and D+1 08:00 yield [[first, second], [third]]; an empty list yields an empty Vector.
     */
    private Vector<List<SortableModel>> splitInDays(List<SortableModel> list) {
        Vector<List<SortableModel>> dayList;
        List<SortableModel> day;
        int size = list.size(), index = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        if(size == 0) {
            dayList = new Vector<>();
        }
        else {
            dayList = new Vector<>();
            // dateToCheck starts at the first item's date, so the first iteration always takes the
            // else branch.
            Date dateToCheck = new Date(list.get(0).getDate() * 1000L);

            for (int i = 0; i < size; i++) {
                Date date = new Date(list.get(i).getDate() * 1000L);

                // A different date starts a new group; after the increment, index equals the
                // position of that new list in the Vector.
                if (!dateFormat.format(date).equals(dateFormat.format(dateToCheck))) {
                    dateToCheck = date;
                    index++;
                    day = new ArrayList<>();
                    day.add(list.get(i));
                    dayList.add(day);
                }
                else {
                    // For the first item the Vector is still empty, so get throws and the catch
                    // adds the first list. finally then adds the item, whether or not the list
                    // already existed.
                    try {
                        dayList.get(index);
                    } catch (IndexOutOfBoundsException ioe) {
                        day = new ArrayList<>();
                        dayList.add(day);
                    } finally {
                        dayList.get(index).add(list.get(i));
                    }
                }
            }
        }

        return dayList;
    }

    /**
     * Builds one tab view per day from the first item in each list, so every list must be
     * non-empty, which splitInDays guarantees. Each tab shows the uppercased weekday abbreviation
     * above the dd/MM date, both formatted in UTC and the formatter's default locale.
     */
    private View[] getDays(Vector<List<SortableModel>> dayList) {
        int size = dayList.size();
        View[] tabDays = new View[size];

        for(int i = 0; i < size; i++) {
            Timestamp stamp = new Timestamp(dayList.get(i).get(0).getDate() * 1000L);

            Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            date.setTime(stamp);

            tabDays[i] = mainActivity.getLayoutInflater().inflate(R.layout.adapter_schedule_title, null);
            TextView dayText = (TextView) tabDays[i].findViewById(R.id.dayText);
            TextView dayNumber = (TextView) tabDays[i].findViewById(R.id.dayNumber);
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEE");
            dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dayDisplay = dayFormat.format(date.getTime()).toUpperCase();
            String dateDisplay = dateFormat.format(date.getTime());

            dayText.setText(dayDisplay);
            dayNumber.setText(dateDisplay);
        }

        return tabDays;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The add and refresh actions are offered only to the host or staff.
        if(mainActivity.user.getPersonID() == mainActivity.host.getPersonID() || mainActivity.user.isStaff(mainActivity)) {
            menuInflater.inflate(R.menu.menu_meeting, menu);
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // There is no break after starting the wizard, so selecting add also runs the refresh
            // case and returns true.
            case R.id.action_add:
                new NewMeeting();
            case R.id.action_refresh:
                refresh(null);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes every result on to all day fragments of the current adapter, because the person
        // selector is started from this fragment on a day fragment's behalf; each day fragment
        // checks its own flag before acting.
        final List<MeetingDayFragment> fragments = adapter.getFragments();

        for(MeetingDayFragment fragment : fragments) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
