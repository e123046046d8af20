/*
 * Shows the current event's lectures and meetings one day per page in a ViewPager whose tabs sit
 * in the host activity's TabLayout, and lets a signed-in user switch between a personal and a
 * general schedule with the activity's FAB. In year duration the pager has seven pages, refilled
 * with the week that contains the chosen day, and a month calendar in the activity marks lecture
 * dates; otherwise there is one page per event day. Each Page queries the local ORMLite database
 * for its own day, applies the selected track filter and merges lectures with meetings in sorted
 * order. Reloading goes through EventBus: refreshSchedule posts a load request, onRefreshSchedule
 * forwards a successful response to be saved, and onScheduleSaved repopulates the pages. Saving or
 * an error then releases the modeLock and refreshLock flags that keep a second reload from
 * starting.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.MeetingSingleActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.adapter.ScheduleTrackAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.view.DividerItemDecoration;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.CalendarDayEvent;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import mbanje.kurt.fabbutton.FabButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The ScheduleFragment shows the calendar with the lectures of the current Event.
 */
public class ScheduleFragment extends Fragment {

    /**
     * Kept from onCreateView so Page.inflate and refreshTabs can inflate their layouts after view
     * creation.
     */
    private LayoutInflater layoutInflater;

    private Person user;
    private Event currentEvent;
    private GlobalContents globalContents;
    private EventActivity mainActivity;
    /**
     * Single track used to filter both the pages and the calendar dots; null means no filter. A
     * tag with ID -1 chosen in the dialog is turned back into null.
     */
    private Tag selectedTrack = null;

    private SchedulePagerAdapter schedulePagerAdapter;
    private Menu menu;
    /**
     * Written to the bundle under "savedDay" and restored in onCreate; only a click on a calendar
     * day changes it afterwards.
     */
    private Calendar currentSavedDay;


    /**
     * Looked up once in onCreate and shared by every Page and by refreshCalendarEvents.
     */
    private Dao<Lecture, Integer> lectureDao;
    private Dao<Meeting, Integer> meetingDao;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * In personal mode a signed-in user sees only approved lectures. Mode also picks the FAB
     * icons, the title, the empty-page texts, and whether pages are rebuilt each time the pager
     * instantiates them.
     */
    public Mode mode = Mode.PersonalCalendar;
    /**
     * modeLock is set by a FAB mode switch and refreshLock by the FAB or a pull-to-refresh.
     * resetState and onRefreshError clear both. While either is set, FAB clicks are ignored; while
     * refreshLock is set, a new swipe refresh is cancelled at once.
     */
    private boolean modeLock = false;
    private boolean refreshLock = false;
    /**
     * Swipe layout of the page that started the last pull-to-refresh. When it is set and no mode
     * switch is pending, resetState stops its spinner rather than the FAB progress.
     */
    private SwipeRefreshLayout refreshingLayout = null;

    /**
     * Must be set before onViewCreated, because the pager adapter constructor reads it to choose
     * between seven week pages and one page per event day.
     */
    public EventTool.Duration duration = EventTool.Duration.year;


    /**
     * Personal limits lectures to approved ones and is the mode onRefreshError falls back to;
     * General lists every lecture of the event.
     */
    public enum Mode {
        PersonalCalendar, GeneralCalendar
    }

    /**
     * The host activity is cast to EventActivity, so the fragment can only run inside one; its
     * FAB, toolbar and calendar views are used throughout.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.globalContents = GlobalContents.getGlobalContents(getActivity());
        this.currentEvent = this.globalContents.getCurrentEvent();
        this.user = this.globalContents.getAuthenticatedUser();
        this.mainActivity = (EventActivity) getActivity();
        setHasOptionsMenu(true);

        // If the database helper throws, the exception is only printed and the DAO fields keep
        // their previous value.
        try {
            this.lectureDao = ContentHelper.getDbHelper(getActivity()).getLectureDao();
            this.meetingDao = ContentHelper.getDbHelper(getActivity()).getMeetingDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Defaults to now. On recreation the saved millis replace it, and the default falls back
        // to the current time when the key is absent.
        this.currentSavedDay = new GregorianCalendar();
        if(savedInstanceState != null) {
            long savedDay = savedInstanceState.getLong("savedDay", new Date().getTime());
            this.currentSavedDay.setTimeInMillis(savedDay);
        }
    }

    /**
     * Subscribing only between onResume and onPause means load results posted while paused do not
     * reach this fragment. resetState then clears both locks, so a reload that was pending before
     * the pause cannot keep blocking the FAB.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        configureScheduleFab();
        configureTitle();
        resetState();
    }


    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void configureScheduleFab() {
        // The FAB belongs to the activity and may be null, hence the null checks in both branches.
        final FabButton fab = this.mainActivity.fabWheel;
        CompanyTool companyTool = GlobalContents.getCompanyTool(this.mainActivity);
        // Anonymous users and companies that block edits get no FAB, so they cannot switch modes.
        if(this.user == null || companyTool.isBlockEdits()) {
            if(fab != null) {
                fab.setVisibility(View.GONE);
            }
        } else {
            if(fab != null) {
                // The icon pair is swapped between modes: personal shows the edit icon first and
                // the complete icon second, general shows the reverse.
                if(this.mode == Mode.PersonalCalendar)
                    fab.setIcon(getResources().getDrawable(R.drawable.m_ic_action_edit_light), getResources().getDrawable(R.drawable.ic_fab_complete));
                else
                    fab.setIcon(getResources().getDrawable(R.drawable.ic_fab_complete), getResources().getDrawable(R.drawable.m_ic_action_edit_light));
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Whatever the current mode, a click flips it, posts a reload for the new
                        // mode and starts indeterminate progress on the FAB. The progress runs
                        // until resetState or onRefreshError stops it.
                        if(!modeLock && !refreshLock) {
                            if (mode == Mode.PersonalCalendar) {
                                mode = Mode.GeneralCalendar;
                                refreshSchedule();

                                fab.setIndeterminate(true);
                                fab.showProgress(true);
                            } else {
                                mode = Mode.PersonalCalendar;
                                refreshSchedule();

                                fab.setIndeterminate(true);
                                fab.showProgress(true);
                            }

                            // Both locks are set so that neither a second FAB click nor a swipe
                            // refresh can start another load before this one is saved or fails.
                            modeLock = true;
                            refreshLock = true;
                        }
                    }
                });
            }
        }
    }

    private void configureTitle() {
        // In year duration the title is left untouched, because jumpToDay writes the month and
        // week range into the activity's toolbar calendar views instead.
        if(duration != EventTool.Duration.year) {
            if(mode == Mode.PersonalCalendar) {
                mainActivity.getSupportActionBar().setTitle(R.string.PersonalSchedule);
            } else {
                mainActivity.getSupportActionBar().setTitle(R.string.GeneralSchedule);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("savedDay", this.currentSavedDay.getTimeInMillis());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        this.layoutInflater = inflater;

        return inflater.inflate(R.layout.fragment_year_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is built here rather than in the field declarations because its constructor
        // reads duration and currentEvent, which must already be set.
        this.viewPager = (ViewPager) ((ViewGroup) view).findViewById(R.id.viewPager);
        this.schedulePagerAdapter = new SchedulePagerAdapter();
        this.viewPager.setAdapter(this.schedulePagerAdapter);

        // Tabs come from the activity's shared TabLayout, which refreshTabs later fills with
        // custom day views.
        this.tabLayout = ((ToolbarActivity) getActivity()).tablayout;
        this.tabLayout.setupWithViewPager(this.viewPager);

        // Unlocking before the first jump lets it also select the page and draw the tab views;
        // while locked, jumpToDay only assigns days to the pages.
        this.schedulePagerAdapter.unlock();
        this.schedulePagerAdapter.jumpToDay((Calendar) this.currentSavedDay.clone());


        // Only year duration wires the activity's month calendar overlay; other durations hide it.
        if(this.duration == EventTool.Duration.year) {
            this.mainActivity.toolbarCalendar.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The toolbar calendar button toggles the overlay between visible and
                            // gone.
                            if (mainActivity.calendarLayout.getVisibility() == View.GONE) {
                                mainActivity.calendarLayout.setVisibility(View.VISIBLE);
                            } else {
                                mainActivity.calendarLayout.setVisibility(View.GONE);
                            }
                        }
                    }
            );

            this.mainActivity.calendarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener sits on calendarLayout itself, so a tap on it hides the
                    // overlay, provided that layout is a RelativeLayout.
                    if (view instanceof RelativeLayout) {
                        mainActivity.calendarLayout.setVisibility(View.GONE);
                    }
                }
            });

            this.mainActivity.monthBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainActivity.calendarView.showPreviousMonth();
                }
            });

            this.mainActivity.monthForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainActivity.calendarView.showNextMonth();
                }
            });


            this.mainActivity.calendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
                @Override
                public void onDayClick(Date dateClicked) {
                    // The clicked date is placed in a calendar in the default time zone, so
                    // jumpToDay zeroes hour, minute, second and millisecond locally. The page
                    // therefore starts at local midnight of the clicked date.
                    Calendar dateCalendar = new GregorianCalendar();
                    dateCalendar.setTime(dateClicked);
                    schedulePagerAdapter.jumpToDay(dateCalendar);
                    currentSavedDay.setTime(dateClicked);
                    mainActivity.calendarLayout.setVisibility(View.GONE);
                }

                @Override
                public void onMonthScroll(Date firstDayOfShownMonth) {
                    // The header shows the month of the date the library passes in (the first day
                    // of the month now shown). It uses the default locale's full month name and
                    // year, with only the first character upper-cased.
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(firstDayOfShownMonth);
                    SimpleDateFormat dateformat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
                    String dateString = dateformat.format(calendar.getTime());
                    // Upper-casing just the first character keeps the rest of a lower-case month
                    // name from the locale unchanged; charAt(0) assumes the formatted text is not
                    // empty.
                    dateString = Character.toString(dateString.charAt(0)).toUpperCase() + dateString.substring(1);
                    mainActivity.month.setText(dateString);
                }
            });

            // Initial header text and calendar position both use the current month.
            Calendar calendar = new GregorianCalendar();
            SimpleDateFormat dateformat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            String dateString = dateformat.format(calendar.getTime());
            dateString = Character.toString(dateString.charAt(0)).toUpperCase() + dateString.substring(1);
            this.mainActivity.month.setText(dateString);
            this.mainActivity.calendarView.setCurrentDate(new GregorianCalendar().getTime());
        } else {
            // Outside year duration the calendar view is hidden, and the toolbar calendar
            // listeners are never set.
            this.mainActivity.calendarView.setVisibility(View.GONE);
        }

        // In week duration a reload is posted 250 ms later (500 / 2) on a Handler bound to the
        // main thread, and only when UpdateManager reports the "schedule" key as due.
        if(this.duration == EventTool.Duration.week && UpdateManager.shouldUpdate("schedule", getActivity())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshSchedule();
                }
            }, 500 / 2);
        }
    }


    private void filterTracks() {
        final List<Tag> paramsList = loadTracks();

        // Shows an error snackbar rather than an empty dialog. In practice the filter item is only
        // in the menu when loadTracks found tags.
        if(paramsList.size() == 0) {
            SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_tags_filter);
        } else {
            // Builds a single-choice list of the event's tracks. The dialog cannot be cancelled,
            // so OK is its only way out.
            View promptView = LayoutInflater.from(this.mainActivity).inflate(R.layout.dialog_select_tags, null);
            final ListView listView = (ListView) promptView.findViewById(R.id.list);
            final ScheduleTrackAdapter adapter = new ScheduleTrackAdapter(this.mainActivity, paramsList);

            AlertDialog askTags = new AlertDialog.Builder(this.mainActivity)
                    .setTitle(R.string.tracksDialogTitle)
                    .setView(promptView)
                    .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int pos) {

                            // With CHOICE_MODE_SINGLE at most one position is true, and the loop
                            // stops at the first one. If nothing is checked, selectedTrack keeps
                            // its previous value.
                            SparseBooleanArray checked = listView.getCheckedItemPositions();
                            for(int i=0; i<checked.size(); i++) {
                                int position = checked.keyAt(i);
                                if(checked.valueAt(i)) {
                                    Tag selectedTag = adapter.getItem(position);
                                    selectedTrack = selectedTag;
                                    break;
                                }
                            }

                            // item_filter is only inflated when tracks exist, which is also the
                            // only way to reach this dialog.
                            MenuItem menuItem = menu.findItem(R.id.item_filter);
                            // The entry with ID -1 clears the filter and shows the empty filter
                            // icon; any other choice shows the filled icon.
                            if(selectedTrack != null && selectedTrack.getId() == -1) {
                                selectedTrack = null;
                                menuItem.setIcon(mainActivity.getResources().getDrawable(R.drawable.m_ic_action_filter_empty));
                            } else {
                                menuItem.setIcon(mainActivity.getResources().getDrawable(R.drawable.m_ic_action_filter_filled));
                            }

                            // Re-jumping to the day already shown re-runs the page queries and, in
                            // year duration, the calendar dots, so the new filter applies at once.
                            schedulePagerAdapter.jumpToDay(schedulePagerAdapter.getCurrentDay());
                        }
                    })
                    .setCancelable(false)
                    .create();

            // The adapter must be set before setItemChecked, so that the stored track can be found
            // by its position in the list.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setAdapter(adapter);

            // Without a current track, the first row is preselected.
            if (selectedTrack != null) {
                listView.setItemChecked(adapter.getItemPosition(selectedTrack), true);
            } else {
                listView.setItemChecked(0, true);
            }

            askTags.show();
        }
    }

    private List<Tag> loadTracks() {
        List<Tag> trackList = new ArrayList<>();
        try {


            Dao<Tag, Integer> daoTag = ContentHelper.getDbHelper(this.mainActivity).getTagDao();

            // Returns the current event's tags whose type is anything but person. The list stays
            // empty when the query throws, so callers treat a failure like "no tracks".
            trackList = daoTag.queryBuilder().where().eq("eventID", globalContents.getCurrentEvent().getEventID()).and().ne("type", Tag.TYPE.person).query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return trackList;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshSchedule(LectureService.LectureMeetingListEvent ev) {

        // A null body is handled as a failed request (snackbar, personal mode after a mode switch,
        // both locks released); the save event is posted only when a body is present.
        if(ev.response.body() == null) {
            onRefreshError(new LectureService.LectureErrorEvent(null));


        }  else {
            // The save request carries whether the data belongs to the personal calendar, along
            // with the user, the event and the application context rather than the activity.
            EventBus.getDefault().post(new LectureService.LectureMeetingListSaveEvent(ev.response, mode == Mode.PersonalCalendar, user, currentEvent, getActivity().getApplicationContext()));
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScheduleSaved(LectureService.LectureMeetingListSavedEvent ev) {
        // Any exception while repopulating is swallowed so that resetState below always runs and
        // releases the locks.
        try {
            schedulePagerAdapter.jumpToDay(schedulePagerAdapter.getCurrentDay());
        } catch (Exception e) {}

        resetState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshError(LectureService.LectureErrorEvent ev) {
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

        // After a failed mode switch, or when no swipe layout is tracked, the FAB progress stops
        // and the fragment returns to personal mode with its icons and title. Otherwise only the
        // swipe spinner is stopped.
        if(modeLock || refreshingLayout == null) {
            this.mainActivity.fabWheel.showProgress(false);
            FabButton fab = this.mainActivity.fabWheel;
            this.mode = Mode.PersonalCalendar;
            fab.setIcon(getResources().getDrawable(R.drawable.m_ic_action_edit_light), getResources().getDrawable(R.drawable.ic_fab_complete));
            configureTitle();
        } else {
            refreshingLayout.setRefreshing(false);
        }

        // Both locks are cleared whichever branch ran, so the user can retry.
        refreshLock = false;
        modeLock = false;


    }


    private void resetState() {
        // Works like onRefreshError but keeps the current mode. The FAB icons are redrawn to match
        // whichever mode the finished load was for.
        if(modeLock || refreshingLayout == null) {
            this.mainActivity.fabWheel.showProgress(false);
            FabButton fab = this.mainActivity.fabWheel;
            if(mode == Mode.PersonalCalendar)
                fab.setIcon(getResources().getDrawable(R.drawable.m_ic_action_edit_light), getResources().getDrawable(R.drawable.ic_fab_complete));
            else
                fab.setIcon(getResources().getDrawable(R.drawable.ic_fab_complete), getResources().getDrawable(R.drawable.m_ic_action_edit_light));
            configureTitle();
        } else {
            refreshingLayout.setRefreshing(false);
        }

        refreshLock = false;
        modeLock = false;
    }

    private void refreshCalendarEvents() {
        try {
            // Loads every lecture of the event ordered by start time, ignoring mode and approval,
            // so the calendar marks all lecture days.
            QueryBuilder<Lecture, Integer> pQb1 = lectureDao.queryBuilder();
            Where<Lecture, Integer> pQw1 = pQb1.where();
            pQw1.eq("eventID", String.valueOf(this.currentEvent.getEventID()));
            pQb1.setWhere(pQw1);
            pQb1.orderBy("dateBegin", true);
            List<Lecture> lectureListRaw = pQb1.query();


            List<Lecture> lectureList = new ArrayList<>();
            // The track filter reuses the same hasAnyOfTags test as the pages, using a one-element
            // tag list.
            if(selectedTrack != null) {
                List<Tag> tagList = new ArrayList<>();
                tagList.add(selectedTrack);
                for(Lecture lecture : lectureListRaw) {
                    if(lecture.hasAnyOfTags(tagList)) {
                        lectureList.add(lecture);
                    }
                }
            } else {
                lectureList = lectureListRaw;
            }

            // Lecture dates are stored in seconds, so they are multiplied by 1000L for the
            // calendar; for example 86,400 becomes 86,400,000 ms. The long literal keeps the
            // product from overflowing int.
            List<CalendarDayEvent> calendarDayEventList = new ArrayList<>();
            for(Lecture lecture : lectureList) {
                CalendarDayEvent calendarDayEvent = new CalendarDayEvent(lecture.getDate() * 1000L, ContextCompat.getColor(getActivity(), R.color.textHeader));
                calendarDayEventList.add(calendarDayEvent);
            }

            // Old dots are removed first, so days that no longer pass the filter lose their mark.
            this.mainActivity.calendarView.removeAllEvents();
            this.mainActivity.calendarView.addEvents(calendarDayEventList);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Cleared first so items from the activity or an earlier inflate are not duplicated. The
        // schedule menu, with its filter item, appears only when the event has tracks.
        menu.clear();
        // This calls loadTracks, which queries the tag table each time the menu is built.
        if(!loadTracks().isEmpty())
            inflater.inflate(R.menu.schedule, menu);


        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The filter dialog opens only after onCreateOptionsMenu has stored the menu, because the
        // dialog updates the filter icon through it.
        if(item.getItemId() == R.id.item_filter) {
            if(this.menu != null) {
                filterTracks();
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void refreshSchedule() {
        EventBus.getDefault().post(new LectureService.LoadLectureListEvent(user, currentEvent, this.mode == Mode.PersonalCalendar));
    }

    /**
     * One pager page bound to a single day. Its view is inflated lazily and kept across
     * destroyItem, so a later build can reuse it, and it starts a pull-to-refresh for the whole
     * schedule.
     */
    private class Page implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {
        private Calendar day;
        private View view = null;

        private ScheduleAdapter adapter;
        private RecyclerView recyclerView;
        private SwipeRefreshLayout swipeRefreshLayout;
        private View layoutNoContent;
        private List<SortableModel> modelList;

        public Page(Calendar day) {
            // The given calendar is truncated to midnight in place and kept as is, not copied.
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            this.day = day;
        }

        private void inflate(ViewGroup container) {
            // Each inflation creates a new ScheduleAdapter, RecyclerView decoration and layout
            // manager, so a forced rebuild starts from a fresh list.
            view = layoutInflater.inflate(R.layout.pager_year_schedule, container, false);
            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            swipeRefreshLayout.setOnRefreshListener(this);
            adapter = new ScheduleAdapter(getActivity());
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1, R.drawable.divider));
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The custom SwipeRefreshLayout is given the RecyclerView as its scroll view.
            swipeRefreshLayout.setScrollView(recyclerView);
            layoutNoContent = view.findViewById(R.id.layoutNoContent);
        }

        private void populate() {
            // Does nothing before inflate, so populating unbuilt pages from jumpToDay is harmless;
            // those pages query when they are first built.
            if(view != null) {

                TextView imageBig = (TextView) view.findViewById(R.id.imageBig);
                TextView imageSmall = (TextView) view.findViewById(R.id.imageSmall);
                TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
                TextView textMessage = (TextView) view.findViewById(R.id.textMessage);

                // Empty-state texts depend on mode, so the personal and general schedules explain
                // an empty day differently.
                imageBig.setText(R.string.md_event);
                imageSmall.setText(R.string.md_person);

                if(mode == Mode.GeneralCalendar) {
                    textTitle.setText(R.string.text_no_content_year_schedule_title);
                    textMessage.setText(R.string.text_no_content_year_schedule_message);
                } else {
                    textTitle.setText(R.string.text_no_content_year_schedule_personal_title);
                    textMessage.setText(R.string.text_no_content_year_schedule_personal_message);
                }

                // The adapter gets the mode before its data, so rows are built with the current
                // mode.
                try {
                    adapter.setMode(mode);

                    QueryBuilder<Lecture, Integer> pQb1 = lectureDao.queryBuilder();
                    Where<Lecture, Integer> pQw1 = pQb1.where();


                    // The end bound is the next calendar day's midnight, which is usually 86,400
                    // seconds later but follows Calendar's own day arithmetic.
                    Calendar nDay = new GregorianCalendar();
                    nDay.setTime(day.getTime());
                    nDay.add(Calendar.DATE, 1);

                    // Bounds are epoch seconds as strings, matching how dateBegin is compared in
                    // the lecture and meeting tables.
                    String dateBegin = String.valueOf(day.getTimeInMillis() / 1000L);
                    String dateEnd = String.valueOf(nDay.getTimeInMillis() / 1000L);

                    // The start bound is inclusive and the end bound exclusive, so a lecture
                    // starting exactly at the next midnight matches only the next day.
                    pQw1.eq("eventID", String.valueOf(currentEvent.getEventID())).
                            and().ge("dateBegin", dateBegin ).and().lt("dateBegin", dateEnd);
                    // The approval filter applies only to a signed-in user in personal mode;
                    // anonymous users always see every lecture of the day.
                    if(user != null && mode == Mode.PersonalCalendar)
                        pQw1.and().eq("approved", "1");

                    pQb1.setWhere(pQw1);
                    pQb1.orderBy("dateBegin", true);
                    List<Lecture> lectureListRaw = pQb1.query();


                    List<Lecture> lectureList = new ArrayList<>();
                    List<Meeting> meetingList = new ArrayList<>();
                    // The track filter is applied in memory after the query, keeping only lectures
                    // that carry the selected tag.
                    if(selectedTrack != null) {
                        List<Tag> tagList = new ArrayList<>();
                        tagList.add(selectedTrack);

                        for(Lecture lecture : lectureListRaw) {
                            if(lecture.hasAnyOfTags(tagList)) {
                                lectureList.add(lecture);
                            }
                        }
                    } else {
                        lectureList = lectureListRaw;
                    }

                    // Meetings are loaded only for a signed-in user. They must start on or after
                    // this day's start and end by the next midnight.
                    if(user != null) {
                        List<Meeting> meetingListToFilter = meetingDao.queryBuilder().orderBy("dateBegin", true).where().eq("eventID", String.valueOf(currentEvent.getEventID())).and().ge("dateBegin", dateBegin).and().le("dateEnd", dateEnd).query();

                        // A meeting is kept when it has a person and either the user has a status
                        // other than -1 on it or the user is that person. Exceptions from one
                        // meeting only skip that meeting.
                        for(Meeting meeting : meetingListToFilter) {
                            try {
                                if(meeting.getPerson() != null) {
                                    if(meeting.getStatus(user) != -1 || meeting.getPerson().getPersonID() == user.getPersonID()) {
                                        meetingList.add(meeting);
                                    }
                                }
                            } catch (Exception e) {}
                        }
                    }


                    // modelList is replaced rather than cleared, so the adapter is handed a new
                    // list on every populate.
                    modelList = new ArrayList<>();

                    // Speakers are loaded from the database for each lecture before display; the
                    // lecture query itself does not fill them.
                    for(int i = 0; i < lectureList.size(); i++) {
                        lectureList.get(i).populateSpeakers(ContentHelper.getDbHelper(getActivity()));
                    }

                    modelList.addAll(lectureList);
                    modelList.addAll(meetingList);
                    // Lectures and meetings are merged, then ordered by SortableModel's natural
                    // ordering.
                    Collections.sort(modelList);
                    adapter.setDataList(modelList);
                    // Lectures are stored as GlobalContents' current lecture and opened by
                    // activity ID; meetings are opened by meeting ID. Both use request code 1 and
                    // the shared slide transition.
                    adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<ScheduleAdapter.ViewHolder>() {
                        @Override
                        public void onItemClick(View view, ScheduleAdapter.ViewHolder viewHolder) {
                            SortableModel model = viewHolder.object;
                            try {
                                if (model instanceof Lecture) {
                                    Lecture lecture = (Lecture) model;
                                    GlobalContents.getGlobalContents(mainActivity).setCurrentLecture(lecture);
                                    Intent newIntent = new Intent(mainActivity, LectureActivity.class);
                                    newIntent.putExtra("lectureID", lecture.getActivityID());
                                    startActivityForResult(newIntent, 1);
                                    GlobalContents.slideTransitionBegin(mainActivity);

                                } else {
                                    Meeting meeting = (Meeting) model;
                                    Intent intent = new Intent(mainActivity, MeetingSingleActivity.class);
                                    intent.putExtra("meetingID", meeting.getMeetingID());
                                    startActivityForResult(intent, 1);
                                    GlobalContents.slideTransitionBegin(mainActivity);
                                }
                            } catch(NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // An empty day hides the list and shows the no-content layout, which uses the
                    // texts set above.
                    if (this.modelList.size() == 0) {
                        layoutNoContent.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        layoutNoContent.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        public View build(ViewGroup container, boolean force) {
            // The existing view is reused unless forced. instantiateItem forces a rebuild in
            // general mode, so general pages are re-inflated and re-queried each time the pager
            // creates them.
            if(view == null || force) {
                this.inflate(container);
                this.populate();
            }

            // The returned view is also the pager's key object, matching the identity check in
            // isViewFromObject.
            container.addView(view);
            return view;
        }

        public void destroy(ViewGroup container) {
            if(view != null) {
                container.removeView(view);
            }
        }

        @Override
        public void onRefresh() {
            // Only one reload at a time: a second swipe while refreshLock is set just stops its
            // own spinner.
            if(!refreshLock) {
                refreshLock = true;
                // Recording this page's layout lets resetState stop this spinner once the reload
                // is saved.
                refreshingLayout = swipeRefreshLayout;

                refreshSchedule();
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        public void setDay(Calendar day) {
            this.day = day;
            this.day.set(Calendar.MILLISECOND, 0);
            this.day.set(Calendar.SECOND, 0);
            this.day.set(Calendar.MINUTE, 0);
            this.day.set(Calendar.HOUR_OF_DAY, 0);

            // The new day is shown at once if the page already has a view; otherwise the next
            // build queries it.
            if(this.view != null) {
                populate();
            }
        }

        public Calendar getDay() {
            return this.day;
        }
    }

    public class SchedulePagerAdapter extends PagerAdapter {

        private List<Page> dataList;
        /**
         * Starts locked so that a jumpToDay before unlock only assigns days, without selecting
         * pages or touching the tabs.
         */
        private boolean lock = true;

        public SchedulePagerAdapter() {
            this.dataList = new ArrayList<>();

            // Year duration uses seven placeholder pages whose days jumpToDay overwrites with the
            // current week.
            if(ScheduleFragment.this.duration == EventTool.Duration.year) {
                this.dataList.add(new Page(new GregorianCalendar()));
                this.dataList.add(new Page(new GregorianCalendar()));
                this.dataList.add(new Page(new GregorianCalendar()));
                this.dataList.add(new Page(new GregorianCalendar()));
                this.dataList.add(new Page(new GregorianCalendar()));
                this.dataList.add(new Page(new GregorianCalendar()));
                this.dataList.add(new Page(new GregorianCalendar()));
            } else {
                // One page per event day. Days are the whole 24-hour periods between start and
                // end, plus one. For example, a start at 09:00 on day one and an end at 18:00 on
                // day three differ by 57 hours, giving 2 + 1 = 3 pages.
                Calendar dateBegin = ScheduleFragment.this.currentEvent.getDateBeginCal();
                Calendar dateEnd = ScheduleFragment.this.currentEvent.getDateEndCal();


                // Math.abs keeps the count positive even if the end lies before the start.
                long diff = dateEnd.getTimeInMillis() - dateBegin.getTimeInMillis();
                int days = (int) TimeUnit.MILLISECONDS.toDays(Math.abs(diff)) + 1;

                for(int i = 0; i < days; i++) {
                    Calendar day = new GregorianCalendar();
                    day.setTime(dateBegin.getTime());
                    this.dataList.add(new Page(day));
                    // The begin calendar is advanced in place, one day per page, while each page
                    // gets its own copy.
                    dateBegin.add(Calendar.DATE, 1);
                }
            }
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            Page page = this.dataList.get(position);

            // Passes force in general mode so those pages are rebuilt, not reused, whenever they
            // are instantiated.
            return page.build(collection, mode == Mode.GeneralCalendar);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {

            Page page = this.dataList.get(position);
            page.destroy(collection);
        }

        @Override
        public int getCount() {
            return this.dataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity comparison is enough.
            return (view == object);
        }

        public void unlock() {
            this.lock = false;
        }

        private void setDay(Calendar day, int position) {
            this.dataList.get(position).setDay(day);
        }

        public Calendar getDay(int position) {
            // Returns null past the last page; refreshTabs uses that to stop.
            return position >= this.dataList.size() ? null : this.dataList.get(position).getDay();
        }

        public Calendar getCurrentDay() {
            // Depends on onViewCreated having set viewPager.
            return getDay(ScheduleFragment.this.viewPager.getCurrentItem());
        }

        public void jumpToDay(Calendar day) {
            // The caller's calendar is truncated to midnight in place.
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);

            if(ScheduleFragment.this.duration == EventTool.Duration.year) {
                // DAY_OF_WEEK runs from Sunday (1) to Saturday (7), so the seven pages always run
                // from Sunday to Saturday.
                int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);

                // English uses month/day in the toolbar week range; every other language uses
                // day/month.
                boolean isEnglish = Locale.getDefault().getISO3Language().equals(Locale.ENGLISH.getISO3Language());

                SimpleDateFormat formatterTitle = new SimpleDateFormat("MMMM", Locale.getDefault());
                SimpleDateFormat formatterText;
                if (isEnglish) {
                    formatterText = new SimpleDateFormat("MM/dd", Locale.getDefault());
                } else {
                    formatterText = new SimpleDateFormat("dd/MM", Locale.getDefault());
                }

                String monthString = formatterTitle.format(day.getTime());
                // The month title follows the chosen day, not the week's first day, so a week
                // spanning two months shows the chosen day's month.
                monthString = Character.toString(monthString.charAt(0)).toUpperCase() + monthString.substring(1);
                ScheduleFragment.this.mainActivity.toolbarCalendarTitle.setText(monthString);

                // Fill the seven pages with the week that contains the given day
                for (int i = 1; i <= 7; i++ ) {
                    // For a Wednesday (4), offsets run from -3 to 3, filling pages 0 to 6 from
                    // Sunday to Saturday, and page 3 is selected below.
                    int offset = i - dayOfWeek;

                    Calendar nDay = new GregorianCalendar();
                    nDay.setTime(day.getTime());
                    nDay.add(Calendar.DATE, offset);

                    // The toolbar text becomes first day " - " last day: the first iteration
                    // writes the start and the seventh appends the end.
                    if(i == 1) {
                        ScheduleFragment.this.mainActivity.toolbarCalendarText.setText(formatterText.format(nDay.getTime()));
                    } else if (i == 7) {
                        ScheduleFragment.this.mainActivity.toolbarCalendarText.setText(ScheduleFragment.this.mainActivity.toolbarCalendarText.getText() + " - " + formatterText.format(nDay.getTime()));
                    }


                    setDay(nDay, i-1);
                }

                // Only after unlock are the pager moved and the tabs redrawn. Calendar dots are
                // refreshed even while locked.
                if(!lock) {
                    ScheduleFragment.this.viewPager.setCurrentItem(dayOfWeek - 1);
                    refreshTabs();
                }
                // Runs on every year-duration jump, so a filter change also updates the calendar
                // marks.
                refreshCalendarEvents();
            } else {
                // Days before the event select the first page and days after it select the last.
                // Otherwise the page is the number of whole days since the start; with a start at
                // midnight, a day at the next midnight is 24 hours later and selects page 1.
                Calendar dateBegin = ScheduleFragment.this.currentEvent.getDateBeginCal();
                Calendar dateEnd = ScheduleFragment.this.currentEvent.getDateEndCal();

                // The two bounds compare the truncated day with the event's full start and end
                // instants.
                if(dateBegin.after(day)) {
                    ScheduleFragment.this.viewPager.setCurrentItem(0);
                } else if(dateEnd.before(day)) {
                    ScheduleFragment.this.viewPager.setCurrentItem(this.dataList.size() - 1);
                } else {
                    // Whole days from the first page's midnight (the day is a midnight too).
                    long diff = day.getTimeInMillis() - this.dataList.get(0).getDay().getTimeInMillis();
                    int dayOfYear = (int) TimeUnit.MILLISECONDS.toDays(Math.abs(diff));
                    ScheduleFragment.this.viewPager.setCurrentItem(dayOfYear);
                }

                // Every page is repopulated so that filter or mode changes reach pages outside the
                // visible one; pages without a view skip the query.
                for(Page page : this.dataList) {
                    page.populate();
                }


                // The tab views are redrawn only once the adapter is unlocked.
                if(!lock) {
                    refreshTabs();
                }
            }
        }

        private void refreshTabs() {
            // Each tab gets a new custom view with the upper-cased short weekday and the day as
            // day/month in the default locale.
            for(int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                View tabView = layoutInflater.inflate(R.layout.adapter_schedule_title, null);
                TextView dayText = (TextView) tabView.findViewById(R.id.dayText);
                TextView dayNumber = (TextView) tabView.findViewById(R.id.dayNumber);

                // getDay is null past the last page, and the loop stops at the first such tab.
                Date date = getDay(i) == null ? null : getDay(i).getTime();
                if (date != null) {

                    dayText.setText(new SimpleDateFormat("EEE").format(date).toUpperCase());
                    dayNumber.setText(new SimpleDateFormat("dd/MM").format(date));
                    View customView = tab.getCustomView();
                    // The old custom view is detached from its parent before the new one is set.
                    if (customView != null && customView.getParent() != null) {
                        ((ViewGroup)customView.getParent()).removeView(customView);
                    }
                    tab.setCustomView(tabView);
                } else {
                    // Later tabs would also lack a page day, so the loop ends here.
                    break;
                }
            }
        }

    }
}
