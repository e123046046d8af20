/*
 * Shows an event schedule as a pager of day pages with one tab per day, and lets users search,
 * filter by tag, add lectures and create meeting slots. A load goes through LoadSchedule: the
 * server reply fills modelList, loadMeetings appends meetings, and resumeLoader splits the list
 * into per-day groups in splitList and builds one ScheduleDayFragment per group. Each day page
 * reads its group from the parent's splitList by position and registers its RecyclerView back for
 * the pull-to-refresh check. Search and tag filters rebuild the pages from a filtered copy,
 * leaving modelList intact. Screen results return through onActivityResult.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cocosw.bottomsheet.BottomSheet;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.LectureNewActivity;
import com.dalmeria.inevent.LectureSelectorActivity;
import com.dalmeria.inevent.MeetingSingleActivity;
import com.dalmeria.inevent.PersonScheduleActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.MViewPager;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.RowLayout;
import com.j256.ormlite.dao.Dao;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by a ToolbarActivity that exposes tablayout, fab and coordinatorLayout, since
 * onCreate casts the activity and onViewCreated reads those fields directly.
 */
public class OldScheduleFragment extends Fragment {
    private ToolbarActivity mainActivity = null;
    private DatabaseHelper dh = null;
    /**
     * Stays null if the DAO lookup in onCreate throws; onActivityResult reads lectures through it.
     */
    private Dao<Lecture, Integer> lectureDao = null;
    private Dao<Meeting, Integer> meetingDao = null;

    private CoordinatorLayout coordinatorLayout;
    private View progressBarLayout;
    private View scheduleContainer;
    private View layoutNoLectures;
    private View buttonRefresh;
    private MViewPager pager;
    private SchedulePagerAdapter adapter;
    /**
     * Full list of lectures and meetings from the last successful load, null until the first
     * reply. Search and tag filters read it but never replace it.
     */
    private List<SortableModel> modelList;
    /**
     * Per-day groups from splitInDays, indexed by pager position; day pages read their group from
     * here, so it is assigned before any page is created.
     */
    private Vector<List<SortableModel>> splitList;
    private GlobalContents globalContents;
    private View rootView;
    private Person user;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean lockSRL = false;
    /**
     * Day-page lists indexed by pager position, filled by setRecyclerView and read by the swipe
     * refresh scroll check in onResume.
     */
    private List<RecyclerView> pagerRecyclerView = new ArrayList<>();
    /**
     * Tags currently selected in the filter dialog; reset to empty whenever LoadSchedule(boolean)
     * runs or a tag filter matches nothing.
     */
    private List<Tag> filteredTags = new ArrayList<>();

    private Person userFromSchedule = null;
    /**
     * True when hosted by PersonScheduleActivity; then the schedule belongs to userFromSchedule,
     * and adding, binding and meeting creation target that person.
     */
    private boolean usersSchedule = false;

    /**
     * A position past the end is appended rather than placed, so indices match positions only when
     * pages register in increasing order; for example with size 1, position 3 lands at index 1. An
     * existing slot is overwritten when a page's view is recreated.
     */
    public void setRecyclerView(int position, RecyclerView recyclerView) {
        if (pagerRecyclerView.size() <= position) {
            pagerRecyclerView.add(recyclerView);
        } else {
            pagerRecyclerView.set(position, recyclerView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu runs and the search and refresh items appear.
        setHasOptionsMenu(true);

        dh = ContentHelper.getDbHelper(getActivity());

        // A SQLException only prints, leaving the DAO fields null.
        try {
            lectureDao = dh.getLectureDao();
            meetingDao = dh.getMeetingDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mainActivity = (ToolbarActivity) getActivity();
        splitList = new Vector<>();
        // The person whose schedule is shown is copied from the host only in the person-schedule
        // case; otherwise userFromSchedule stays null.
        usersSchedule = mainActivity instanceof PersonScheduleActivity;

        if (usersSchedule) {
            userFromSchedule = ((PersonScheduleActivity) mainActivity).userFromSchedule;
        }

        globalContents = GlobalContents.getGlobalContents(mainActivity);
        user = globalContents.getAuthenticatedUser();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_new_schedule, container,
                false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The tab strip stays hidden until resumeLoader has pages, where it is made visible again.
        mainActivity.tablayout.setVisibility(View.GONE);

        progressBarLayout = rootView.findViewById(R.id.progressBar);
        pager = (MViewPager) rootView.findViewById(R.id.pager);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipeRefreshLayout);
        layoutNoLectures = rootView.findViewById(R.id.layoutNoLectures);
        buttonRefresh = rootView.findViewById(R.id.buttonRefresh);
        coordinatorLayout = mainActivity.coordinatorLayout;

        // The progress overlay covers the first load and is hidden in resumeLoader's onPostExecute
        // once pages are built.
        progressBarLayout.setVisibility(View.VISIBLE);

        FloatingActionButton fab = mainActivity.fab;
        // The bottom sheet's menu depends on company mode, staff rights and whose schedule this
        // is; for example a company in meeting mode on a person's schedule always gets the person
        // menu, whatever the staff flag.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompanyTool companyTool = GlobalContents
                        .getCompanyTool(getActivity());
                int menu;
                if (!companyTool.isMeeting()) {
                    if (user.isStaff(mainActivity))
                        menu = R.menu.bottom_sheet_schedule_no_meeting_staff;
                    else
                        menu = R.menu.bottom_sheet_schedule_no_meeting;
                } else {
                    if (!usersSchedule) {
                        if (user.isStaff(mainActivity))
                            menu = R.menu.bottom_sheet_schedule_staff;
                        else
                            menu = R.menu.bottom_sheet_schedule;
                    } else {
                        menu = R.menu.bottom_sheet_schedule_person;
                    }
                }
                new BottomSheet.Builder(mainActivity, R.style.BottomSheet_StyleDialog)
                        .title(getString(R.string.headerActivityInteractions))
                        .sheet(menu)
                        .listener(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface currentDialog,
                                    int which) {
                                switch (which) {
                                    case R.id.item_new_lecture: {
                                        Intent intent = new Intent(
                                                getActivity(),
                                                LectureNewActivity.class);
                                        // Request code 1 returns to onActivityResult, where result
                                        // code 100 triggers a reload.
                                        startActivityForResult(intent, 1);
                                        GlobalContents
                                                .slideTransitionBegin(getActivity());
                                    }
                                    break;

                                    case R.id.item_add_lecture: {
                                        Intent intent = new Intent(
                                                getActivity(),
                                                LectureSelectorActivity.class);
                                        // On a person's schedule the selector receives the IDs of
                                        // lectures already in modelList so it can leave them out;
                                        // this reads modelList, which is filled by the first load.
                                        if (usersSchedule) {
                                            ArrayList<Integer> ids = new ArrayList<>();
                                            for (SortableModel model : modelList) {
                                                if (model instanceof Lecture)
                                                    ids.add(((Lecture) model)
                                                            .getActivityID());
                                            }
                                            intent.putIntegerArrayListExtra(
                                                    "excludeIds", ids);
                                        }
                                        // Request code 2: onActivityResult reads the result code
                                        // as the chosen lecture's ID.
                                        startActivityForResult(intent, 2);
                                        GlobalContents
                                                .slideTransitionBegin(getActivity());
                                    }
                                    break;

                                    case R.id.item_add_slot: {
                                        // The constructor itself starts the dialog chain, so the
                                        // instance is not kept.
                                        new NewMeeting();
                                    }
                                    break;

                                    case R.id.item_filter_tags: {
                                        filterTags();
                                    }
                                    break;
                                }
                            }
                        }).show();
            }
        });

        // Sets the refresh spinner to travel from offset 0 down to 100 pixels.
        swipeRefreshLayout.setProgressViewOffset(false, 0, 100);
        GlobalContents.setSwipeRefreshColors(swipeRefreshLayout);

        // The pager starts with no pages; resumeLoader swaps in the real list through
        // setFragmentList.
        adapter = new SchedulePagerAdapter(getChildFragmentManager(),
                new ArrayList<>());
        pager.setAdapter(adapter);

        scheduleContainer = rootView.findViewById(R.id.scheduleContainer);
        // Initial load without the spinner; the progress overlay covers the screen instead.
        loadSchedule(false);

        // Retry button inside the empty-state layout.
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSchedule(true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.getSupportActionBar().setTitle(R.string.Schedule);

        // Disables pull-to-refresh while a finger moves across the pager so horizontal page swipes
        // are not read as a pull, and re-enables it on release or cancel. Returning false leaves
        // the event to the pager.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        swipeRefreshLayout.setEnabled(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        swipeRefreshLayout.setEnabled(false);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        swipeRefreshLayout.setEnabled(true);
                        break;
                }

                return false;
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSchedule(true);
            }
        });
        // Tells the refresh layout whether the current page's list can still scroll up; only when
        // it cannot does a downward pull start a refresh.
        swipeRefreshLayout
                .setCanChildScrollUpCallback(new SwipeRefreshLayout.CanChildScrollUpCallback() {
                    @Override
                    public boolean canSwipeRefreshChildScrollUp() {
                        RecyclerView pagerList = null;
                        // A page that has not registered its list yet yields false, so refresh is
                        // allowed.
                        if (pagerRecyclerView.size() > pager.getCurrentItem())
                            pagerList = pagerRecyclerView.get(pager.getCurrentItem());
                        if (pagerList != null) {
                            // The first attached child's top goes negative once the list is
                            // scrolled; an empty list reports 0 and counts as at the top.
                            return (pagerList.getChildCount() > 0 ? pagerList.getChildAt(0)
                                    .getTop() : 0) < 0;
                        }
                        return false;
                    }
                });
    }

    /**
     * Shows the spinner only for user-started loads. The LoadSchedule constructor starts its work
     * by itself, so nothing else is called.
     */
    public void loadSchedule(boolean userRequest) {
        if (userRequest) {
            swipeRefreshLayout.setRefreshing(true);
        }

        new LoadSchedule(userRequest);
    }

    /**
     * Finds the day page whose first item has the same dd/MM as the lecture, both formatted in the
     * default time zone. Returns null when no page matches, including pages whose items have not
     * loaded yet, because their getDay is empty.
     */
    public ScheduleDayFragment getFragmentForDay(Lecture lecture) {
        SimpleDateFormat formatToCheck = new SimpleDateFormat("dd/MM");
        formatToCheck.setTimeZone(TimeZone.getDefault());

        ScheduleDayFragment fragment = null;
        // Dates are stored in seconds, so they are multiplied by 1000 for Date.
        Date toCheck = new Date(lecture.getDate() * 1000L);
        String day = formatToCheck.format(toCheck);

        List<ScheduleDayFragment> fragments = adapter.getFragments();
        for (ScheduleDayFragment fragment_ : fragments) {
            if (fragment_.getDay().equals(day)) {
                fragment = fragment_;
                break;
            }
        }

        return fragment;
    }

    /**
     * Simple class that extends FragmentStatePagerAdapter, defining a List of
     * Fragments to be showed on different Views and inflating behavior.
     */
    public class SchedulePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Kept so setFragmentList can remove the old page fragments directly.
         */
        private FragmentManager fm;
        private List<ScheduleDayFragment> fragmentList;

        public SchedulePagerAdapter(FragmentManager fm,
                List<ScheduleDayFragment> scheduleDayFragmentList) {
            super(fm);
            this.fm = fm;
            this.fragmentList = scheduleDayFragmentList;
        }

        /**
         * Removes every old page from the child manager in one transaction before swapping in the
         * new list. commitAllowingStateLoss lets this run even after the host has saved its state,
         * at the cost of the removal not being recorded in that state. notifyDataSetChanged,
         * together with getItemPosition, makes the pager rebuild every page.
         */
        public void setFragmentList(List<ScheduleDayFragment> fragmentList) {
            if (this.fragmentList != null && !this.fragmentList.isEmpty()) {
                FragmentTransaction ft = fm.beginTransaction();
                for (Fragment fragment : this.fragmentList) {
                    ft.remove(fragment);
                }
                ft.commitAllowingStateLoss();
            }
            this.fragmentList = fragmentList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        /**
         * Returning null means no page state is saved for the pager, so after recreation pages
         * come from the new list instead of being restored.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        /**
         * POSITION_NONE for every object makes the pager destroy and reinstantiate all pages on
         * each notifyDataSetChanged, so no stale day page survives a reload.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        public List<ScheduleDayFragment> getFragments() {
            return fragmentList;
        }

        /**
         * Returns the prebuilt fragment rather than creating one, so the pager always gets the
         * instance resumeLoader configured.
         */
        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        /**
         * Titles are always empty because title is never assigned; the tabs show custom views from
         * getDays instead.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentList.get(position).getTitle();
        }

        /**
         * Re-instantiates the page at position in the pager through the fragment's adapter field.
         */
        public void refresh(int position) {
            adapter.instantiateItem(pager, position);
        }
    }

    /**
     * Must be a child of OldScheduleFragment and carry a pos argument, since it casts
     * getParentFragment to reach splitList, setRecyclerView and loadSchedule.
     */
    public static class ScheduleDayFragment extends Fragment implements
            android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {
        private ToolbarActivity mainActivity = null;
        private DatabaseHelper dh = null;
        private Dao<Lecture, Integer> lectureDao = null;
        private Dao<Meeting, Integer> meetingDao = null;

        private View rootView;
        private ScheduleAdapter adapter;
        private GlobalContents globalContents;
        private String title = "";
        private AlertDialog dialog;
        /**
         * This day's items in sorted order; null until the background task in onViewCreated
         * starts, so getDay returns empty before then and addModel needs the task to have run.
         */
        private List<SortableModel> modelListForDay;
        private Person user;
        private Person userFromSchedule = null;
        private boolean usersSchedule = false;
        /**
         * Index of this page's group in the parent's splitList; -1 when neither argument nor saved
         * value exists.
         */
        private int pos = -1;

        /**
         * Keeps pos across recreation, since the pager adapter saves no page state.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("pos", pos);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mainActivity = (ToolbarActivity) getActivity();
            globalContents = GlobalContents.getGlobalContents(mainActivity);
            user = globalContents.getAuthenticatedUser();
            dh = ContentHelper.getDbHelper(getActivity());
            usersSchedule = mainActivity instanceof PersonScheduleActivity;

            if (usersSchedule) {
                userFromSchedule = ((PersonScheduleActivity) mainActivity).userFromSchedule;
            }

            // First creation reads the argument set in resumeLoader; a recreated fragment takes
            // the saved value.
            if (savedInstanceState == null) {
                pos = getArguments().getInt("pos", -1);
            } else {
                pos = savedInstanceState.getInt("pos", -1);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_schedule, container,
                    false);
            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Registers this page's list under pos for the parent's scroll check; this happens
            // before the background task may lower pos.
            RecyclerView recyclerView = (RecyclerView) rootView
                    .findViewById(R.id.recyclerView);
            ((OldScheduleFragment) getParentFragment()).setRecyclerView(pos, recyclerView);

            adapter = new ScheduleAdapter(mainActivity);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(
                    recyclerView.getContext());

            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            // Loads the day's items off the main thread: each lecture gets its speakers populated
            // from the database and getTags called, then the group is copied and sorted by
            // SortableModel's ordering. The adapter only receives the list in onPostExecute, on
            // the main thread.
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    modelListForDay = new ArrayList<>();

                    OldScheduleFragment parentFragment = ((OldScheduleFragment) getParentFragment());
                    // Clamps pos to the last group when the parent now holds fewer groups than
                    // when this page was created; with 3 groups, pos 4 becomes 2.
                    if (pos >= parentFragment.splitList.size()) {
                        pos = parentFragment.splitList.size() - 1;
                    }

                    List<SortableModel> modelList = parentFragment.splitList.get(pos);

                    for (SortableModel model : modelList) {
                        if (model instanceof Lecture) {
                            Lecture lecture = (Lecture) model;
                            try {
                                // A SQLException for one lecture only prints; that lecture is
                                // still shown.
                                lecture.populateSpeakers(dh);
                                lecture.getTags();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    modelListForDay.addAll(modelList);
                    Collections.sort(modelListForDay);

                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);

                    adapter.setDataList(modelListForDay);
                }
            }.execute();

            // Lectures open LectureActivity unless the host is in send-message mode, where the tap
            // returns the lecture ID as the activity's result code and closes it. Meetings open
            // MeetingSingleActivity. Both launches go through the parent with request code 1, so
            // result code 100 reaches the parent's onActivityResult and reloads.
            adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<ScheduleAdapter.ViewHolder>() {
                @Override
                public void onItemClick(View view, ScheduleAdapter.ViewHolder viewHolder) {
                    SortableModel model = viewHolder.object;
                    try {
                        if (model instanceof Lecture) {
                            Lecture lecture = (Lecture) model;
                            if (!mainActivity.toSendMessage) {
                                GlobalContents.getGlobalContents(mainActivity).setCurrentLecture(
                                        lecture);
                                Intent intent = new Intent(mainActivity,
                                        LectureActivity.class);
                                // On a person's schedule the lecture screen also receives that
                                // person's ID.
                                if (usersSchedule) {
                                    intent.putExtra("usersSchedule", true);
                                    intent.putExtra("userFromScheduleId",
                                            userFromSchedule.getPersonID());
                                }
                                intent.putExtra("lectureID",
                                        lecture.getActivityID());
                                getParentFragment().startActivityForResult(intent, 1);
                                GlobalContents.slideTransitionBegin(mainActivity);
                            } else {
                                mainActivity.setResult(lecture.getActivityID());
                                mainActivity.finish();
                                mainActivity
                                        .overridePendingTransition(
                                                R.animator.schedule_selector_transition,
                                                R.animator.schedule_selector_transition_back);

                            }
                        } else {
                            Meeting meeting = (Meeting) model;
                            Intent intent = new Intent(mainActivity, MeetingSingleActivity.class);
                            intent.putExtra("meetingID", meeting.getMeetingID());
                            getParentFragment().startActivityForResult(intent, 1);
                            GlobalContents.slideTransitionBegin(mainActivity);
                        }
                    } catch (NumberFormatException e) {
                        // A NumberFormatException anywhere in the click handling is printed and
                        // the tap is dropped.
                        e.printStackTrace();
                    }
                }
            });
        }

        public int getPos() {
            return pos;
        }

        /**
         * Pages are matched by this dd/MM string in getFragmentForDay. It is empty before the
         * items load or when the day has none.
         */
        public String getDay() {
            String s;
            SimpleDateFormat formatToCheck = new SimpleDateFormat("dd/MM");
            formatToCheck.setTimeZone(TimeZone.getDefault());

            if (modelListForDay != null && modelListForDay.size() > 0) {
                Date toCheck = new Date(modelListForDay.get(0).getDate() * 1000L);
                s = formatToCheck.format(toCheck);
            } else {
                s = "";
            }
            return s;
        }

        /**
         * Re-sorts after inserting so the new item appears in time order; needs modelListForDay
         * and the adapter, both set up in onViewCreated.
         */
        public void addModel(SortableModel model) {
            modelListForDay.add(model);
            Collections.sort(modelListForDay);
            adapter.setDataList(modelListForDay);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode,
                Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Handles the same request code 1 and result code 100 pair as the parent by asking the
            // parent to reload the whole schedule.
            if (requestCode == 1 && resultCode == 100) {
                onRefresh();
            }
        }

        @Override
        public void onRefresh() {
            ((OldScheduleFragment) getParentFragment()).loadSchedule(true);
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Builds a dialog of chips for the current event's tags, with chips already in filteredTags
     * shown selected. Tapping a chip toggles it in filteredTags at once, so the selection persists
     * even when the dialog is cancelled. OK filters the schedule by the selection, or reloads when
     * nothing is selected.
     */
    private void filterTags() {
        View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_filter_tags,
                null);
        RowLayout tagLayout = ((RowLayout) view.findViewById(R.id.layoutTags));

        try {
            Dao<Tag, Integer> tagDao = ContentHelper.getDbHelper(mainActivity).getTagDao();
            // Query: eventID equals the current event's ID and type differs from Tag.TYPE.person.
            List<Tag> tags = tagDao.queryBuilder().where().eq("eventID",
                    globalContents.getCurrentEvent().getEventID())
                    .and().ne("type", Tag.TYPE.person).query();

            // An empty result shows an error message, but the dialog still opens with no chips.
            if (tags.size() == 0) {
                SnackbarHelper.error(mainActivity.coordinatorLayout,
                        R.string.snackbar_text_no_tags_filter);
            }

            for (final Tag tag : tags) {
                final NewTextView tagView = new NewTextView(getActivity(), 2, 12);
                ViewGroup.LayoutParams layoutParams =
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                tagView.setHorizontallyScrolling(true);
                // Padding values are in pixels.
                tagView.setPadding(16, 8, 16, 8);
                tagView.setEllipsize(TextUtils.TruncateAt.END);
                tagView.setSingleLine(true);
                tagView.setMaxLines(1);
                tagView.setLayoutParams(layoutParams);
                tagView.setText(tag.getName().toUpperCase());
                tagView.setBackgroundResource(R.drawable.tag_text);

                // Selection is tested with indexOf, so it rests on Tag.equals. Selected chips get
                // white text on a tag-colored fill with no stroke; unselected ones get tag-colored
                // text, a 1-pixel tag-colored stroke and a near-white fill. Color.parseColor
                // throws IllegalArgumentException if a tag's color string is not a valid color.
                if (filteredTags.indexOf(tag) != -1) {
                    tagView.setTextColor(Color.parseColor("#ffffff"));
                    GradientDrawable drawable = (GradientDrawable) tagView.getBackground();
                    drawable.setStroke(0, Color.parseColor(tag.getColor()));
                    drawable.setColor(Color.parseColor(tag.getColor()));
                } else {
                    tagView.setTextColor(Color.parseColor(tag.getColor()));
                    GradientDrawable drawable = (GradientDrawable) tagView.getBackground();
                    drawable.setStroke(1, Color.parseColor(tag.getColor()));
                    drawable.setColor(Color.parseColor("#fefefe"));
                }

                // The tag rides on the view so the shared click listener can read it back.
                tagView.setTag(tag);

                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tag tag = (Tag) view.getTag();
                        NewTextView tagView = (NewTextView) view;

                        // Toggles using the same two looks as above and updates filteredTags to
                        // match.
                        if (filteredTags.indexOf(tag) == -1) {
                            tagView.setTextColor(Color
                                    .parseColor("#ffffff"));
                            GradientDrawable drawable = (GradientDrawable) tagView
                                    .getBackground();
                            drawable.setStroke(0,
                                    Color.parseColor(tag.getColor()));
                            drawable.setColor(Color.parseColor(tag
                                    .getColor()));

                            filteredTags.add(tag);
                        } else {
                            tagView.setTextColor(Color
                                    .parseColor(tag.getColor()));
                            GradientDrawable drawable = (GradientDrawable) tagView
                                    .getBackground();
                            drawable.setStroke(1,
                                    Color.parseColor(tag.getColor()));
                            drawable.setColor(Color.parseColor("#fefefe"));

                            filteredTags.remove(tag);
                        }
                    }
                });

                tagLayout.addView(tagView);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        new AlertDialog.Builder(mainActivity).setTitle(R.string.filter)
                .setView(view)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Any selection filters the loaded list; an empty one runs
                        // LoadSchedule(false), which also clears filteredTags.
                        if (filteredTags.size() > 0) {
                            new LoadSchedule(filteredTags);
                        } else {
                            new LoadSchedule(false);
                        }
                    }
                }).setNegativeButton(R.string.buttonCancel, null).create().show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Staff get a different menu resource; both must contain item_search with a SearchView
        // action view for the listener setup below.
        if (user != null && user.isStaff(getActivity())) {
            inflater.inflate(R.menu.schedule_staff, menu);
        } else {
            inflater.inflate(R.menu.schedule, menu);
        }

        MenuItem searchItem = menu.findItem(R.id.item_search);
        SearchView searchView = (SearchView) MenuItemCompat
                .getActionView(searchItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            String query;

            // Submitting runs the in-memory search over modelList; returning false leaves
            // SearchView's default submit handling in place.
            @Override
            public boolean onQueryTextSubmit(String text) {
                query = text;
                new LoadSchedule(query);
                return false;
            }
            // Clearing the text resets the view through LoadSchedule(false); other edits wait for
            // submit. Returning true marks the change as handled.
            @Override
            public boolean onQueryTextChange(String text) {
                query = text;
                if (query.equals("")) {
                    new LoadSchedule(false);
                }
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Constructs LoadSchedule directly, so it does not show the spinner that
            // loadSchedule(true) would.
            case R.id.item_refresh: {
                new LoadSchedule(true);
            }
            break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Each constructor is a different load: a text search or tag filter over modelList that goes
     * straight to resumeLoader, or a server fetch whose reply comes back to requestResults, this
     * class being the Delegate for that fetch.
     */
    private class LoadSchedule extends Delegate {
        private boolean shouldUpdate = false;
        private Event currentEvent;
        private Person currentPerson;

        /**
         * Matches lectures and meetings against the lowercased query through their isSimilar
         * methods. No match shows a message and keeps the current pages; otherwise the pages are
         * rebuilt from the matches. modelList is not changed, so a later reset restores
         * everything. Before the first load, while modelList is null, nothing happens.
         */
        public LoadSchedule(String query) {
            query = query.toLowerCase();

            if (modelList != null) {
                List<SortableModel> queriedLectures = new ArrayList<>();

                for (SortableModel model : modelList) {
                    if (model instanceof Lecture) {
                        Lecture lecture = (Lecture) model;

                        if (lecture.isSimilar(query)) {
                            queriedLectures.add(lecture);
                        }
                    } else if (model instanceof Meeting) {
                        Meeting meeting = (Meeting) model;

                        if (meeting.isSimilar(query, mainActivity)) {
                            queriedLectures.add(meeting);
                        }
                    }
                }

                if (queriedLectures.size() == 0) {
                    SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_zero_activities_found);
                } else {
                    resumeLoader(queriedLectures);
                }
            }
        }

        /**
         * Keeps only lectures carrying at least one of the given tags; meetings never appear in a
         * tag-filtered view. With no match the selection is cleared, so the next dialog opens with
         * nothing selected.
         */
        public LoadSchedule(List<Tag> tagList) {
            if (modelList != null) {
                List<SortableModel> queriedLectures = new ArrayList<>();

                for (SortableModel model : modelList) {
                    if (model instanceof Lecture) {
                        Lecture lecture = (Lecture) model;

                        if (lecture.hasAnyOfTags(tagList)) {
                            queriedLectures.add(model);
                        }
                    }
                }

                if (queriedLectures.size() == 0) {
                    SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_zero_activities_found);
                    filteredTags = new ArrayList<>();
                } else {
                    resumeLoader(queriedLectures);
                }
            }
        }

        /**
         * Clears the tag selection and asks the server for the activities of the schedule's
         * person with this object as the delegate. The token comes from user, the person ID from
         * the host PersonScheduleActivity, or from user on the signed-in user's own schedule.
         */
        public LoadSchedule(boolean userRequest) {
            currentPerson = globalContents.getAuthenticatedUser();
            currentEvent = globalContents.getCurrentEvent();

            filteredTags = new ArrayList<>();

            swipeRefreshLayout.setRefreshing(true);
            currentEvent.getActivitiesForPerson(user.getTokenID(), usersSchedule
                    ? ((PersonScheduleActivity) mainActivity).userFromSchedule.getPersonID()
                    : user.getPersonID(), new DefAPI(this));
        }

        /**
         * Rebuilds the pager from the given list: the background step splits it into day groups in
         * splitList, creates one page per group with its index as pos, picks the starting day and
         * inflates the tab views; onPostExecute swaps the pages in, attaches the tabs and hides
         * the progress overlay. splitInDays expects the list ordered by date.
         */
        private void resumeLoader(final List<SortableModel> modelList) {
            swipeRefreshLayout.setRefreshing(false);
            layoutNoLectures.setVisibility(View.GONE);

            new AsyncTask<String, String, String>() {
                private int currentDay;
                private View[] tabDays;
                private List<ScheduleDayFragment> fragmentList = new ArrayList<>();

                @Override
                protected String doInBackground(String... params) {
                    splitList = splitInDays(modelList);


                    // currentDay ends as the last group whose first item's UTC day of year is not
                    // after today's; for groups on days 100, 101 and 102 with today 101 it becomes
                    // 1. If every group lies in the future it stays 0. The year is compared
                    // first, then the day of year.
                    currentDay = 0;
                    int index = 0;
                    for (List<SortableModel> models : splitList) {
                        if (models.size() > 0) {
                            Calendar dateBegin = new GregorianCalendar(
                                    TimeZone.getTimeZone("UTC"));
                            dateBegin.setTime(new Timestamp(models.get(0)
                                    .getDate() * 1000L));
                            Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

                            if (dateBegin.get(Calendar.YEAR) < now.get(Calendar.YEAR)
                                    || (dateBegin.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                                    && dateBegin.get(Calendar.DAY_OF_YEAR) <= now
                                    .get(Calendar.DAY_OF_YEAR))) {
                                currentDay = index;
                            }
                        }

                        // Each page gets only its index and reads its items from splitList later,
                        // which is why splitList is assigned first.
                        ScheduleDayFragment scheduleDayFragment = new ScheduleDayFragment();
                        Bundle inArgs = new Bundle();
                        inArgs.putInt("pos", index);
                        scheduleDayFragment.setArguments(inArgs);

                        fragmentList.add(scheduleDayFragment);

                        index++;
                    }

                    // One custom tab view per group, in page order.
                    tabDays = getDays(splitList);

                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);

                    adapter.setFragmentList(fragmentList);
                    if (pager != null) {
                        pager.invalidate();
                    }

                    // With no groups there are no tabs to set up, but the tab strip is still shown
                    // below.
                    if (tabDays.length >  0) {
                        TabLayout tabLayout = mainActivity.tablayout;
                        // setupWithViewPager recreates the tabs from the adapter, so the custom
                        // views are attached afterwards; tab count and tabDays length both equal
                        // the group count.
                        tabLayout.setupWithViewPager(pager);

                        for (int i = 0; i < tabLayout.getTabCount(); i++) {
                            TabLayout.Tab tab = tabLayout.getTabAt(i);
                            tab.setCustomView(tabDays[i]);
                        }

                        // Position 0 is the default already, so the pager is moved only for later
                        // days.
                        if (currentDay != 0) {
                            pager.setCurrentItem(currentDay);
                        }
                    }

                    progressBarLayout.setVisibility(View.GONE);
                    mainActivity.tablayout.setVisibility(View.VISIBLE);
                }
            }.execute();

        }

        /**
         * Groups consecutive items sharing the same dd/MM in the default time zone; a new group
         * starts whenever that string changes, so input must be sorted by date and no group is
         * empty. For items on days A, A, B: item 0 matches the stamp, get(0) throws, an empty list
         * is added and the finally block fills it; item 1 joins group 0; item 2 differs, so day
         * becomes 1 and a new group holds it. The key has no year.
         */
        private Vector<List<SortableModel>> splitInDays(List<SortableModel> models) {
            Vector<List<SortableModel>> modelInDays;

            if (models.size() == 0) {
                modelInDays = new Vector<>();
            } else {
                modelInDays = new Vector<>();
                Date stamp = new Date(models.get(0).getDate() * 1000L);
                int day = 0;
                int size = models.size();

                SimpleDateFormat formatToCheck = new SimpleDateFormat("dd/MM");
                formatToCheck.setTimeZone(TimeZone.getDefault());

                for (int i = 0; i < size; i++) {
                    Date toCheck = new Date(models.get(i).getDate() * 1000L);

                    if (!formatToCheck.format(toCheck).equals(formatToCheck.format(stamp))) {
                        stamp = toCheck;
                        day++;

                        List<SortableModel> thatDay = new ArrayList<>();
                        thatDay.add(models.get(i));
                        modelInDays.add(thatDay);
                    } else {
                        try {
                            // The exception path creates only the first group; later same-day
                            // items find theirs present. The finally block adds the item in both
                            // cases.
                            modelInDays.get(day);
                        } catch (IndexOutOfBoundsException e) {
                            List<SortableModel> thatDay = new ArrayList<>();
                            modelInDays.add(thatDay);
                        } finally {
                            modelInDays.get(day).add(models.get(i));
                        }
                    }
                }
            }

            return modelInDays;
        }

        /**
         * Builds the tab views: upper-case weekday abbreviation above the dd/MM date, both from
         * each group's first item, which splitInDays guarantees exists. The formatters use the
         * default time zone, so the UTC calendar only carries the instant.
         */
        private View[] getDays(Vector<List<SortableModel>> models) {
            int size = models.size();
            View[] days = new View[size];

            for (int i = 0; i < size; i++) {
                Timestamp stamp = new Timestamp(models.get(i).get(0).getDate() * 1000L);
                Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                date.setTime(stamp);

                days[i] = mainActivity.getLayoutInflater().inflate(
                        R.layout.adapter_schedule_title, null);

                TextView dayText = (TextView) days[i]
                        .findViewById(R.id.dayText);
                TextView dayNumber = (TextView) days[i]
                        .findViewById(R.id.dayNumber);

                dayText.setText(new SimpleDateFormat("EEE").format(date.getTime()).toUpperCase());
                dayNumber.setText(new SimpleDateFormat("dd/MM").format(date.getTime()));
            }

            return days;
        }

        /**
         * On HTTP 200 with a non-empty data array each lecture is parsed, its tags saved to the
         * database, and only lectures whose approved value is the string 1 kept; modelList is
         * replaced and loadMeetings continues. Every other path falls to the end: a network error
         * message for a non-200 status or no connection, the empty layout when modelList is null
         * or empty, and the spinner stopped.
         */
        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result,
                                   String date) {

            if (hasInternet) {
                switch (response.getStatusLine().getStatusCode()) {
                    case HttpURLConnection.HTTP_OK:
                        try {
                            JSONArray lectures = result.getJSONArray("data");
                            int len = lectures.length();

                            if (len > 0) {
                                List<Lecture> allLectures = new ArrayList<>();
                                GlobalContents.getCompanyTool(mainActivity);

                                for (int i = 0; i < len; i++) {
                                    Lecture oneLecture = new Lecture(
                                            lectures.getJSONObject(i));

                                    JSONArray tagsArray = lectures
                                            .getJSONObject(i).getJSONArray(
                                                    "tags");
                                    for (int j = 0; j < tagsArray.length(); j++) {
                                        JSONObject tagJson = tagsArray.getJSONObject(j);
                                        Tag tag = new Tag(tagJson);
                                        // Tags are saved even for lectures that are then dropped
                                        // as unapproved.
                                        tag.saveToBD(mainActivity);
                                    }

                                    if (oneLecture.getApproved().equals("1")) {
                                        allLectures.add(oneLecture);
                                    }
                                }

                                modelList = new ArrayList<>();
                                modelList.addAll(allLectures);
                                loadMeetings();

                                // Returning skips the empty-state check below; resumeLoader later
                                // hides that layout and stops the spinner.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // An empty array or a JSONException ends here; modelList keeps its
                        // previous contents, so the empty layout appears only if nothing had been
                        // loaded before.
                        break;

                    default:
                        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                }
            } else {
                SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
            }

            if (modelList == null || modelList.size() == 0) {
                layoutNoLectures.setVisibility(View.VISIBLE);
            }

            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public Context getContext() {
            return mainActivity;
        }

        /**
         * Without a signed-in user the lectures are shown alone. Otherwise meetings are fetched
         * for the current event and userFromSchedule on a person's schedule, or the signed-in
         * user's own meetings otherwise; they are appended to modelList and the list re-sorted so
         * lectures and meetings interleave by SortableModel order. resumeLoader runs whatever the
         * reply, so a failed meeting request still shows the lectures.
         */
        private void loadMeetings() {
            if (user == null) {
                resumeLoader(modelList);
            } else {
                Delegate delegate = new Delegate() {
                    @Override
                    public void requestResults(boolean hasInternet, HttpResponse response,
                            JSONObject result,
                            String date) {
                        if (hasInternet && response.getStatusLine().getStatusCode() ==
                                HttpURLConnection.HTTP_OK) {
                            try {
                                JSONArray data = result.getJSONArray("data");

                                for (int i = 0; i < data.length(); i++) {
                                    Meeting meeting = new Meeting(data.getJSONObject(i),
                                            mainActivity);
                                    modelList.add(meeting);
                                }

                                Collections.sort(modelList);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        resumeLoader(modelList);
                    }

                    @Override
                    public Context getContext() {
                        return mainActivity;
                    }
                };

                if (usersSchedule)
                    Meeting.find(user.getTokenID(), globalContents.getCurrentEvent(),
                            userFromSchedule, new DefAPI(delegate));
                else
                    Meeting.find(user.getTokenID(), globalContents.getCurrentEvent(),
                            new DefAPI(delegate));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 comes from the lecture selector: RESULT_OK does nothing, 0 (the value of
        // RESULT_CANCELED) reports that all lectures are already added, and any other code is read
        // as the lecture ID, so 57 loads lecture 57 from the DAO. Request code 1 with result 100
        // reloads the schedule.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {

            } else if (resultCode == 0) {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_all_lecture_added);
            } else {
                try {
                    // The lecture must already be in the local database; a SQLException shows a
                    // toast and nothing is bound.
                    final Lecture lecture = lectureDao.queryForId(resultCode);
                    final ScheduleDayFragment fragment = getFragmentForDay(lecture);

                    // The lecture appears on its day page before the server confirms the bind;
                    // when no page matches that day, nothing changes until the reply triggers a
                    // full reload.
                    if (fragment != null) {
                        fragment.addModel(lecture);
                        pager.setCurrentItem(fragment.getPos());
                    }

                    Delegate delegate = new Delegate() {
                        @Override
                        public void requestResults(boolean hasInternet,
                                HttpResponse response,
                                JSONObject result, String date) {
                            // Any reply that came back over the network is reported as added,
                            // whatever its status code.
                            if (hasInternet) {
                                SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_lecture_added);

                                if (fragment == null)
                                    loadSchedule(true);
                            } else {
                                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            }
                        }

                        @Override
                        public Context getContext() {
                            return null;
                        }
                    };

                    // The own schedule binds the lecture to the signed-in user; a person's
                    // schedule binds it to userFromSchedule using the signed-in user's token.
                    if (!usersSchedule)
                        lecture.bind(user.getTokenID(),
                                new DefAPI(delegate));
                    else
                        lecture.bind(user.getTokenID(), userFromSchedule, new DefAPI(
                                delegate));
                } catch (SQLException e) {
                    ToastHelper.make(R.string.toastSomethingWentWrong, mainActivity);
                }
            }
        } else if (requestCode == 1 && resultCode == 100) {
            loadSchedule(true);
        }
    }

    /**
     * Asks for spot, date, time and duration in a chain of dialogs and then
     * creates the meeting slot.
     */
    private class NewMeeting {
        /**
         * Filled step by step by the dialogs: spot and capacity first, then date, time and
         * duration.
         */
        private String spot;
        private int capacity;
        /**
         * Both calendars are in UTC, so the picked date and time are taken as UTC values;
         * dateBegin keeps the seconds and milliseconds from construction because only date, hour
         * and minute are set.
         */
        private Calendar dateBegin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        private Calendar dateEnd = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

        /**
         * Creating the object is enough to start the chain; Cancel at any step ends it and nothing
         * is sent.
         */
        public NewMeeting() {
            askForSpot();
        }

        private void askForSpot() {
            View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_place,
                    null);
            final MaterialEditText spot = (MaterialEditText) view.findViewById(R.id.spot);
            final NumberPicker capacity = (NumberPicker) view.findViewById(R.id.capacity);
            // Capacity ranges from 1 to 99.
            capacity.setMinValue(1);
            capacity.setMaxValue(99);

            new AlertDialog.Builder(mainActivity).setTitle(R.string.action_new_meeting).setView(view)
                    .setPositiveButton(R.string.buttonNext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            NewMeeting.this.spot = spot.getText().toString();
                            NewMeeting.this.capacity = capacity.getValue();
                            askForDate();
                        }
                    }).setNegativeButton(R.string.buttonCancel, null).create().show();
        }

        private void askForDate() {
            View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_date,
                    null);
            final DatePicker date = (DatePicker) view.findViewById(R.id.date);
            // Event bounds are stored as strings of seconds and converted to milliseconds;
            // Long.parseLong throws NumberFormatException if they are not numeric.
            date.setMinDate(Long.parseLong(globalContents.getCurrentEvent().getDateBegin()) * 1000L);
            date.setMaxDate(Long.parseLong(globalContents.getCurrentEvent().getDateEnd()) * 1000L);

            new AlertDialog.Builder(mainActivity).setTitle(R.string.action_new_meeting).setView(view)
                    .setPositiveButton(R.string.buttonNext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int day = date.getDayOfMonth();
                            int month = date.getMonth();
                            int year = date.getYear();

                            // DatePicker months are zero-based like Calendar's, so the value
                            // passes through unchanged; the time of day is set in the next step.
                            dateBegin.set(year, month, day);
                            askForTime();
                        }
                    }).setNegativeButton(R.string.buttonCancel, null).create().show();
        }

        private void askForTime() {
            View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_new_meeting_time,
                    null);

            final TimePicker time = (TimePicker) view.findViewById(R.id.time);

            new AlertDialog.Builder(mainActivity).setTitle(R.string.action_new_meeting).setView(view)
                    .setPositiveButton(R.string.buttonNext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int hour = time.getCurrentHour();
                            int minute = time.getCurrentMinute();

                            // The picker returns a 0-23 hour
                            dateBegin.set(Calendar.HOUR_OF_DAY, hour);
                            dateBegin.set(Calendar.MINUTE, minute);

                            askForDuration();
                        }
                    }).setNegativeButton(R.string.buttonCancel, null).create().show();
        }

        private void askForDuration() {
            View view = mainActivity.getLayoutInflater().inflate(
                    R.layout.dialog_new_meeting_duration, null);

            final NumberPicker duration = (NumberPicker) view.findViewById(R.id.minutes);
            // Duration in minutes from 0 to 60; 0 gives an end equal to the start.
            duration.setMinValue(0);
            duration.setMaxValue(60);

            new AlertDialog.Builder(mainActivity).setTitle(R.string.action_new_meeting).setView(view)
                    .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int minutes = duration.getValue();

                            // The end is the start plus the duration, so 14:30 with 45 minutes
                            // gives 15:15, rolling into the next day past midnight.
                            dateEnd.setTime(dateBegin.getTime());
                            dateEnd.add(Calendar.MINUTE, minutes);

                            createNewMeeting();
                        }
                    }).setNegativeButton(R.string.buttonCancel, null).create().show();
        }

        /**
         * Shows a progress dialog, sends the create request and, on reply, saves the returned
         * meetings locally unless this is a person's schedule, then reports success and reloads;
         * the dialog is dismissed on every path. A JSONException only prints, so the success
         * message and reload still run.
         */
        private void createNewMeeting() {
            final ProgressDialog progressDialog = new ProgressDialog(mainActivity);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            // Touches outside do not dismiss the dialog while the request runs.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            Delegate delegate = new Delegate() {
                @Override
                public void requestResults(boolean hasInternet, HttpResponse response,
                        JSONObject result,
                        String stringBody) {
                    if (!hasInternet) {
                        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                    } else {
                        try {
                            JSONArray data = result.getJSONArray("data");

                            for (int i = 0; i < data.length(); i++) {
                                Meeting meeting = new Meeting(data.getJSONObject(i), mainActivity);
                                if (!usersSchedule) {
                                    meeting.saveToBD(mainActivity);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        SnackbarHelper.success(coordinatorLayout, R.string.snackbar_text_new_meeting_slot);
                        loadSchedule(false);
                    }

                    progressDialog.dismiss();
                }

                @Override
                public Context getContext() {
                    return null;
                }
            };

            // On a person's schedule userFromSchedule is passed so the slot belongs to that
            // person.
            if (!usersSchedule) {
                Meeting.create(user.getTokenID(),
                        globalContents.getCurrentEvent(), dateBegin, dateEnd, spot, capacity,
                        new DefAPI(delegate));
            } else {
                Meeting.create(user.getTokenID(),
                        globalContents.getCurrentEvent(), dateBegin, dateEnd, spot, capacity,
                        userFromSchedule, new DefAPI(delegate));
            }
        }
    }
}
