package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.fragment.ScheduleFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Schedule tab: day pages, personal and general schedule, enrolment and the track filter. A tall screen lays out
 * every row of a day that also holds the meeting area's slots.
 */
@Config(qualifiers = "h1600dp")
public class ScheduleTest extends InEventTestBase {

    /** Midnight (UTC) that begins Mobile Summit 2030's first day, 20 May 2030. */
    private static final long FIRST_DAY = 1905465600L;

    /** Each test changes the schedule on the server: each starts from the seed. */
    @org.junit.Before
    public void fromSeed() throws Exception {
        restartServer();
    }

    /** The personal schedule loads through activity.find: one page per event day, rows that open the activity or meeting. */
    @Test
    public void browseByDay() throws Exception {
        EventActivity home = openSchedule("ana@example.com", "staff123", "Mobile Summit 2030");
        // Ana's activity and each meeting of the day she hosts or is a guest of (600, and the meeting area's), by time.
        int items = 1 + meetingsOfFirstDay(1);
        waitFor(() -> rowTexts(home).size() == items && rowOf(home, "Offline-first apps") >= 0
                && rowTexts(home).get(rowOf(home, "Offline-first apps")).contains("Paulo Nunes"));
        assertEquals(3, home.tablayout.getTabCount());
        int meetingRow = rowOf(home, "12:20");
        int lectureRow = rowOf(home, "Offline-first apps");
        assertTrue(meetingRow < lectureRow);
        assertTrue(rowTexts(home).get(meetingRow).containsAll(Arrays.asList("Meeting with Bruno Costa", "Lounge", "12:20", "12:50")));
        assertEquals(Arrays.asList("14:00", "15:30", "Offline-first apps", "Paulo Nunes", "Engineering"), rowTexts(home).get(lectureRow));

        DatabaseHelper db = ContentHelper.getDbHelper(home);
        assertEquals("Offline-first apps", db.getLectureDao().queryForId(202).getName());
        assertEquals("Engineering", db.getTagDao().queryForId(702).getName());
        assertEquals(1, db.getLectureTagDao().queryForEq("lecture_id", 202).size());
        assertEquals("Paulo Nunes", db.getSpeakerDao().queryForId(302).getName());
        assertEquals(1, db.getSpeakerLectureDao().queryForEq("lecture_id", 202).size());
        assertEquals("Lounge", db.getMeetingDao().queryForId(600).getSpot());
        assertNotNull(db.getPersonDao().queryForId(1));

        rows(home).getChildAt(lectureRow).performClick();
        Intent lecture = nextStarted();
        assertEquals(LectureActivity.class.getName(), lecture.getComponent().getClassName());
        assertEquals(202, lecture.getIntExtra("lectureID", 0));
        rows(home).getChildAt(meetingRow).performClick();
        Intent meeting = nextStarted();
        assertEquals(MeetingSingleActivity.class.getName(), meeting.getComponent().getClassName());
        assertEquals(600, meeting.getIntExtra("meetingID", 0));
    }

    /** A year-long event (its tool is kept for the next start): seven week pages and the month calendar in the toolbar. */
    @Test
    public void browseYearByWeek() throws Exception {
        EventActivity first = openEventAs("ana@example.com", "staff123", "Design Week 2031");
        waitFor(() -> ContentHelper.getDbHelper(first).getEventToolDao().queryForId(102) != null);
        org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        EventActivity home = org.robolectric.Robolectric.buildActivity(EventActivity.class, nextStarted()).setup().get();
        tapScheduleTab(home);
        assertEquals(7, home.tablayout.getTabCount());
        home.toolbarCalendar.performClick();
        assertEquals(View.VISIBLE, home.calendarLayout.getVisibility());
        String month = home.month.getText().toString();
        home.monthForward.performClick();
        idle();
        assertTrue(!month.equals(home.month.getText().toString()));
        // The title names the month that the calendar shows, forward and back.
        assertEquals(new java.text.SimpleDateFormat("MMMM yyyy", java.util.Locale.getDefault())
                .format(home.calendarView.getFirstDayOfCurrentMonth()), home.month.getText().toString());
        home.monthBack.performClick();
        idle();
        assertEquals(month, home.month.getText().toString());
    }

    /** The FAB flips to the general schedule (every activity, with +/-); back returns to the personal one. */
    @Test
    public void personalAndGeneral() throws Exception {
        EventActivity home = openSchedule("ana@example.com", "staff123", "Mobile Summit 2030");
        int meetings = meetingsOfFirstDay(1);
        waitFor(() -> rowTexts(home).size() == 1 + meetings);
        home.fabWheel.performClick();
        waitFor(() -> rowTexts(home).size() == 2 + meetings && rowTexts(home).get(0).contains("Opening keynote"));
        assertEquals(ScheduleFragment.Mode.GeneralCalendar, schedule(home).mode);
        assertTrue(rowTexts(home).get(0).containsAll(Arrays.asList("Marta Souza", "Keynotes", app().getString(R.string.md_add))));
        assertTrue(rowTexts(home).get(rowOf(home, "Offline-first apps")).contains(app().getString(R.string.md_remove)));

        home.onBackPressed();
        waitFor(() -> rowTexts(home).size() == 1 + meetings);
        assertEquals(ScheduleFragment.Mode.PersonalCalendar, schedule(home).mode);
        assertTrue(!home.isFinishing());
    }

    /** + and - on a row of the general schedule enrol and leave; a full activity answers 406. */
    @Test
    public void enrolAndLeave() throws Exception {
        EventActivity home = openSchedule("bruno@example.com", "bruno123", "Mobile Summit 2030");
        // Bruno hosts 600 and the meeting area's slots of the day.
        int meetings = meetingsOfFirstDay(2);
        waitFor(() -> rowTexts(home).size() == 1 + meetings);
        home.fabWheel.performClick();
        waitFor(() -> rowTexts(home).size() == 2 + meetings && rowOf(home, "Offline-first apps") >= 0);

        // Row 0: the keynote he is in; the workshop that is full.
        tapEnroll(home, rowOf(home, "Offline-first apps"));
        waitFor(() -> visibleTexts(home).contains(app().getString(R.string.snackbar_text_activity_is_full)));
        assertNull(enrollment("202", "2"));

        tapEnroll(home, 0);
        waitFor(() -> enrollment("201", "2") == null);
        waitFor(() -> "0".equals(ContentHelper.getDbHelper(home).getLectureDao().queryForId(201).getApproved()));
        tapEnroll(home, 0);
        waitFor(() -> enrollment("201", "2") != null);
    }

    /** The filter menu lists the event's tracks; choosing one keeps only its activities. */
    @Test
    public void filterByTrack() throws Exception {
        EventActivity home = openSchedule("ana@example.com", "staff123", "Mobile Summit 2030");
        int meetings = meetingsOfFirstDay(1);
        waitFor(() -> rowTexts(home).size() == 1 + meetings);
        home.fabWheel.performClick();
        waitFor(() -> rowTexts(home).size() == 2 + meetings);
        home.invalidateOptionsMenu();
        idle();
        shadowOf(home).clickMenuItem(R.id.item_filter);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list);
        assertEquals("Engineering", ((com.dalmeria.inevent.content.Tag) list.getItemAtPosition(2)).getName());
        list.setItemChecked(2, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Meetings stay; of the activities only the track's.
        waitFor(() -> rowTexts(home).size() == 1 + meetings);
        assertTrue(rowOf(home, "Offline-first apps") >= 0);
    }

    static EventActivity openSchedule(String user, String password, String event) throws Exception {
        EventActivity home = openEventAs(user, password, event);
        tapScheduleTab(home);
        return home;
    }

    static void tapScheduleTab(EventActivity home) {
        GridView tabs = (GridView) home.findViewById(R.id.bottomTab);
        tabs.performItemClick(tabs.getChildAt(1), 1, 1);
        // The week schedule asks for its first load 250 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static ScheduleFragment schedule(EventActivity home) {
        return (ScheduleFragment) home.currentFragment;
    }

    /** The list of the day page on screen. */
    static RecyclerView rows(EventActivity home) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
        try {
            // The pager's own record of which child shows which page.
            java.lang.reflect.Method infoForChild = ViewPager.class.getDeclaredMethod("infoForChild", View.class);
            infoForChild.setAccessible(true);
            for (int i = 0; i < pager.getChildCount(); i++) {
                Object info = infoForChild.invoke(pager, pager.getChildAt(i));
                if (info == null) continue;
                java.lang.reflect.Field position = info.getClass().getDeclaredField("position");
                position.setAccessible(true);
                if (position.getInt(info) == pager.getCurrentItem()) return (RecyclerView) pager.getChildAt(i).findViewById(R.id.recyclerView);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no page on screen");
    }

    /** The visible texts of each row of the page on screen. */
    static List<List<String>> rowTexts(EventActivity home) {
        List<List<String>> out = new ArrayList<>();
        RecyclerView list = rows(home);
        if (list.getVisibility() != View.VISIBLE) return out;
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            out.add(texts);
        }
        return out;
    }

    private static void collectTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectTexts(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The row of the page on screen that shows the text, or -1. */
    private static int rowOf(EventActivity home, String text) {
        List<List<String>> rows = rowTexts(home);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return i;
        return -1;
    }

    /** The server's meetings (the meeting area's table) of Mobile Summit 2030's first day that the person hosts or is a guest of. */
    private static int meetingsOfFirstDay(int personID) {
        int count = 0;
        for (com.google.gson.JsonElement row : server.rows("meetings")) {
            com.google.gson.JsonObject m = row.getAsJsonObject();
            boolean takesPart = m.get("personID").getAsInt() == personID;
            for (com.google.gson.JsonElement guest : m.getAsJsonArray("guests")) {
                takesPart |= guest.getAsJsonObject().get("personID").getAsInt() == personID;
            }
            long begin = m.get("dateBegin").getAsLong();
            if (m.get("eventID").getAsInt() == 101 && takesPart && begin >= FIRST_DAY && begin < FIRST_DAY + 86400) count++;
        }
        return count;
    }

    private static void tapEnroll(EventActivity home, int row) {
        View button = rows(home).getChildAt(row).findViewById(R.id.buttonEnroll);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static com.google.gson.JsonObject enrollment(String activityID, String personID) {
        for (com.google.gson.JsonElement row : server.rows("enrollments")) {
            com.google.gson.JsonObject e = row.getAsJsonObject();
            if (e.get("activityID").getAsString().equals(activityID) && e.get("personID").getAsString().equals(personID)) return e;
        }
        return null;
    }
}
