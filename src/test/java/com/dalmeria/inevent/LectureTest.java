/*
 * Tests LectureActivity by signing in through the base class's helpers, opening the schedule
 * through ScheduleTest and tapping the activity's row, then driving the screen's buttons, dialogs
 * and menu as a person would. Each test restarts the API server from its seed first, so the
 * renames, delays, deletes and attendance changes of one test never reach another. Results are
 * checked in three places: what the screen shows, the rows the app keeps in its local database,
 * and the server's own rows through serverRow and enrollmentOf. The helpers at the end are shared
 * with other tests; each opened screen is built from the intent that the previous screen started.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.support.v7.widget.SearchView;
import android.widget.TimePicker;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Lecture;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The activity screen (LectureActivity) opened from a row of the schedule, and its attendee and staff tools. */
public class LectureTest extends InEventTestBase {

    /** Each test changes the schedule on the server: each starts from the seed. */
    @org.junit.Before
    public void fromSeed() throws Exception {
        // The port stays the same, so the app's network client, which already holds the address,
        // reaches the new server without being rebuilt.
        restartServer();
    }

    /** Name, description, times, progress, place and speakers; its buttons; pull to refresh, and a removed activity closes. */
    @Test
    public void activityDetails() throws Exception {
        // Staff account, personal schedule (not the general one), first day page.
        LectureActivity screen = openActivity("ana@example.com", "staff123", false, 0, "Offline-first apps");
        List<String> texts = visibleTexts(screen);
        for (String text : new String[] {"Offline-first apps", "Queues, sync and conflicts.", "14:00", "15:30", "Room 2",
                "Paulo Nunes", app().getString(R.string.lecture_hasnt_started)}) {
            // The expected text is also the failure message, so a failing run names the text that
            // is missing.
            assertTrue(text, texts.contains(text));
        }

        ListView speakers = (ListView) screen.findViewById(R.id.listSpeakers);
        speakers.performItemClick(speakers.getChildAt(0), 0, 0);
        // speakerID must be the seeded speaker's ID; the default 0 means a missing extra cannot
        // pass.
        assertEquals(302, started(SpeakerActivity.class).getIntExtra("speakerID", 0));
        screen.findViewById(R.id.actionAddCalendar).performClick();
        Intent calendar = nextStarted();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("Offline-first apps", calendar.getStringExtra("title"));
        // beginTime is in milliseconds: the seeded begin of 1905516000 seconds times 1000.
        assertEquals(1905516000000L, calendar.getLongExtra("beginTime", 0));

        // Share offers the apps it knows, with the activity's link.
        ResolveInfo facebook = new ResolveInfo();
        // Robolectric's package manager knows no apps, so one share target is registered for
        // ACTION_SEND of image/jpeg; the share action then has something to offer.
        facebook.activityInfo = new android.content.pm.ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "Share";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), facebook);
        screen.findViewById(R.id.actionShare).performClick();
        // The started intent wraps the share intent in EXTRA_INTENT; its text must carry the link
        // of activity 202.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://share.example/mobilesummit/#event/202"));

        // Each pair is a button and the screen it must start; started() takes each intent in turn,
        // so one button starting the wrong screen, or none, fails here.
        Object[][] buttons = {{R.id.actionSeeComments, LectureCommentsActivity.class}, {R.id.actionSeeQuestions, QuestionerActivity.class},
                {R.id.actionSeeQuizzes, QuizActivity.class}, {R.id.actionSendFeedback, DialogFeedbackActivity.class},
                {R.id.actionMaterial, MaterialsActivity.class}};
        for (Object[] button : buttons) {
            screen.findViewById((Integer) button[0]).performClick();
            started((Class<?>) button[1]);
        }

        // Pull to refresh: activity.get; once the activity is removed on the server, 404 closes the screen.
        screen.onRefresh();
        // Waiting for both the refresh to end and the speaker to be shown again means the reload's
        // reply was handled and the list rebuilt.
        waitFor(() -> !((com.dalmeria.inevent.helper.SwipeRefreshLayout) screen.findViewById(R.id.pullToRefreshLayout)).isRefreshing()
                && visibleTexts(screen).contains("Paulo Nunes"));
        assertFalse(screen.isFinishing());
        // The token of the user that openActivity stored; the removal goes straight to the server
        // through send, not through the screen.
        final String token = com.dalmeria.inevent.content.GlobalContents.getGlobalContents(app()).getAuthenticatedUser().getTokenID();
        send(api -> Lecture.remove(token, new String[] {"202"}, api));
        // This refresh now gets a 404 for activity 202, which must close the screen with the toast
        // and result code 100.
        screen.onRefresh();
        waitFor(screen::isFinishing);
        assertEquals(app().getString(R.string.toastActivityNoLongerExists), toastText());
        assertEquals(100, shadowOf(screen).getResultCode());
    }

    /**
     * Reminders: each activity keeps its own alarm (type 1), beside the alarms that offline push sets, and a second choice on one
     * replaces its first; when an alarm goes off its notification opens its activity.
     */
    @Test
    public void reminder() throws Exception {
        // The same EventActivity serves both activities below, so there is a single sign-in.
        EventActivity home = ScheduleTest.openSchedule("ana@example.com", "staff123", "Mobile Summit 2030");
        LectureActivity screen = openActivity(home, false, 0, "Offline-first apps");
        // Choice 1 then choice 0 on the same activity: only the second, 15 minutes before, may
        // remain.
        remind(screen, 1);
        remind(screen, 0);
        assertTrue(visibleTexts(screen).contains(app().getString(R.string.snackbar_text_reminder_created)));
        // The keynote is on the general schedule; its reminder is 5 minutes before.
        remind(openActivity(home, true, 0, "Opening keynote"), 1);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE));
        java.util.Map<Integer, ShadowAlarmManager.ScheduledAlarm> reminders = new java.util.HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            Intent fired = shadowOf(scheduled.operation).getSavedIntent();
            // Only alarms whose saved intent has type 1 are reminders; put returns the earlier
            // alarm for that activityID, so a second reminder for one activity fails assertNull.
            if (fired.getIntExtra("type", -1) == 1) assertNull(reminders.put(fired.getIntExtra("activityID", 0), scheduled));
        }
        assertEquals(2, reminders.size());
        // (1905516000 − 15 × 60) × 1000 = 1905515100000 ms, the 15-minute choice that replaced the
        // 5-minute one.
        assertEquals((1905516000L - 15 * 60) * 1000L, reminders.get(202).triggerAtTime);
        // (1905501600 − 5 × 60) × 1000 = 1905501300000 ms for the keynote.
        assertEquals((1905501600L - 5 * 60) * 1000L, reminders.get(201).triggerAtTime);
        // The receiver is called by hand with each alarm's saved intent, as if the alarm had gone
        // off.
        new InEventAlarmReceiver().onReceive(app(), shadowOf(reminders.get(201).operation).getSavedIntent());
        new InEventAlarmReceiver().onReceive(app(), shadowOf(reminders.get(202).operation).getSavedIntent());

        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, shown.size());
        // The order of the two notifications is not assumed; the one for activity 202 is picked by
        // its title.
        Notification offline = shown.get(0).extras.getString(Notification.EXTRA_TITLE).equals("Offline-first apps") ? shown.get(0) : shown.get(1);
        assertEquals("Starts at 14:00, Room 2", offline.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(offline.contentIntent).getSavedIntent();
        // The screen built from the notification's intent shows the description, so that intent
        // carries which activity to open.
        LectureActivity opened = Robolectric.buildActivity(LectureActivity.class, open).setup().get();
        assertTrue(visibleTexts(opened).contains("Queues, sync and conflicts."));
    }

    /** Taps the activity's reminder and the dialog's choice (0: 15 minutes before, 1: 5 minutes before). */
    private static void remind(LectureActivity screen, int choice) {
        screen.findViewById(R.id.actionReminder).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        // Runs what the choice queued on the main thread, such as the snackbar that the test reads
        // next.
        idle();
    }

    /** Watch: the stream screen plays the address that activity.stream.get gives, beside the live comments. */
    @Test
    public void liveStream() throws Exception {
        // "Live design review" is on the second day page of the general schedule.
        LectureActivity screen = openActivity("ana@example.com", "staff123", true, 1, "Live design review");
        screen.findViewById(R.id.actionWatchStream).performClick();
        StreamActivity stream = Robolectric.buildActivity(StreamActivity.class, started(StreamActivity.class)).setup().get();
        // Stream 203 in the local database means the stream reply was handled before the video's
        // address is read.
        waitFor(() -> ContentHelper.getDbHelper(stream).getStreamDao().queryForId(203) != null);
        VideoView video = (VideoView) stream.findViewById(R.id.videoView);
        // Robolectric's VideoView shadow records the URI the screen set on the player.
        assertEquals("http://app.example/live/203.m3u8", shadowOf(video).getVideoURIString());
        assertTrue(visibleTexts(stream).contains("Send"));
    }

    /** Staff edit: each changed field goes to activity.edit; an end before the begin answers 406. */
    @Test
    public void staffEdit() throws Exception {
        LectureActivity screen = openActivity("ana@example.com", "staff123", false, 0, "Offline-first apps");
        screen.findViewById(R.id.actionEdit).performClick();
        idle();
        ((EditText) screen.findViewById(R.id.editTextName)).setText("Offline-first sync");
        EditText end = (EditText) screen.findViewById(R.id.editTextDateEnd);
        // The focus listener is called directly to open the date dialog; confirming the date then
        // opens the time dialog read below.
        end.getOnFocusChangeListener().onFocusChange(end, true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        ((TimePicker) time.findViewById(R.id.time)).setCurrentHour(8);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(screen).clickMenuItem(R.id.action_save);

        // The null check comes first: toastText returns null before any toast, and equals on it
        // would throw.
        waitFor(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null && toastText().equals(app().getString(R.string.toastCreatedButDateWrong)));
        // The new name is stored even though the end is refused.
        waitFor(() -> "Offline-first sync".equals(serverRow("activities", "activityID", "202").get("name").getAsString()));
        // 1905521400 − 1905516000 = 5400 s, the seeded 90 minutes: the end on the server is
        // unchanged.
        assertEquals(1905521400L, serverRow("activities", "activityID", "202").get("dateEnd").getAsLong());
    }

    /** Staff delay: 10 minutes, with the later activities of the day; the server moves both and the app keeps them. */
    @Test
    public void staffDelay() throws Exception {
        // Keynote, general schedule, first day page.
        LectureActivity screen = openActivity("ana@example.com", "staff123", true, 0, "Opening keynote");
        screen.findViewById(R.id.actionDelay).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(10);
        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The local database keeps begins as strings of seconds: 1905516000 + 600 = 1905516600 for
        // activity 202.
        waitFor(() -> "1905516600".equals(ContentHelper.getDbHelper(screen).getLectureDao().queryForId(202).getDateBegin()));
        // 1905501600 + 600 = 1905502200 for the keynote itself, in the app and on the server.
        assertEquals("1905502200", ContentHelper.getDbHelper(screen).getLectureDao().queryForId(201).getDateBegin());
        assertEquals(1905502200L, serverRow("activities", "activityID", "201").get("dateBegin").getAsLong());
        // The next day's activity stays.
        assertEquals(1905588000L, serverRow("activities", "activityID", "203").get("dateBegin").getAsLong());
        // The screen shows the keynote's new begin.
        waitFor(() -> visibleTexts(screen).contains("10:10"));
    }

    /** Staff delete: after the confirmation activity.remove; the screen closes with 100 and the row is gone. */
    @Test
    public void staffDelete() throws Exception {
        LectureActivity screen = openActivity("ana@example.com", "staff123", true, 1, "Live design review");
        screen.findViewById(R.id.actionRemove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        assertEquals(100, shadowOf(screen).getResultCode());
        // The row is gone from both the local database and the server.
        assertNull(ContentHelper.getDbHelper(screen).getLectureDao().queryForId(203));
        assertNull(serverRow("activities", "activityID", "203"));
    }

    /** Staff attendance: the enrolled people, a search by name, and present on/off stored by the server. */
    @Test
    public void attendance() throws Exception {
        PresenceActivity presence = openPresence();
        // The search field is the action view of the options menu's search item.
        SearchView search = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(shadowOf(presence).getOptionsMenu().findItem(R.id.item_search));
        search.setQuery("carl", false);
        idle();
        // The query "carl" hides Bruno, so the first presence toggle on screen is Carla's.
        assertFalse(visibleTexts(presence).contains("Bruno Costa"));
        ToggleButton toggle = (ToggleButton) presence.findViewById(R.id.presenceToggle);
        toggle.performClick();
        // Person 3's enrollment in activity 201; present is read as a string, "1" after the first
        // tap and "0" after the second.
        waitFor(() -> "1".equals(enrollmentOf("201", "3").get("present").getAsString()));
        toggle.performClick();
        waitFor(() -> "0".equals(enrollmentOf("201", "3").get("present").getAsString()));
    }

    /** The server refuses the staff tools to an attendee of the event: delete, delay, attendance, enrolling someone else. */
    @Test
    public void staffToolsNeedStaff() throws Exception {
        // Bruno signs in only on the server; nothing is stored in the app, and send's context-free
        // delegate keeps a refusal from signing anyone out.
        String token = signInOnServer("bruno@example.com", "bruno123").getTokenID();
        // The keynote built from the first seeded activities row, the one that the last check
        // reads as 201.
        Lecture keynote = new Lecture(server.rows("activities").get(0).getAsJsonObject());
        // A Person with only personID 3 set, the one that bind enrolls.
        com.dalmeria.inevent.content.Person carla = new com.dalmeria.inevent.content.Person();
        carla.setPersonID(3);
        assertEquals(403, send(api -> keynote.remove(token, api)).status);
        assertEquals(403, send(api -> keynote.delay(token, 10, true, api)).status);
        assertEquals(403, send(api -> keynote.presence(token, api)).status);
        assertEquals(403, send(api -> keynote.bind(token, carla, api)).status);
        // The keynote's begin is still the seed's, so the refused delay changed nothing.
        assertEquals(1905501600L, serverRow("activities", "activityID", "201").get("dateBegin").getAsLong());
    }

    /** Signs in, opens the schedule (general if asked), the day page and the activity's row. */
    static LectureActivity openActivity(String user, String password, boolean general, int day, String name) throws Exception {
        return openActivity(ScheduleTest.openSchedule(user, password, "Mobile Summit 2030"), general, day, name);
    }

    /** On the open schedule: the general one if asked, the day page and the activity's row. */
    static LectureActivity openActivity(EventActivity home, boolean general, int day, String name) throws Exception {
        // Waits for rows first, so the switch to the general schedule and the tab change act on a
        // loaded schedule.
        waitFor(() -> !ScheduleTest.rowTexts(home).isEmpty());
        if (general) home.fabWheel.performClick();
        if (day > 0) {
            home.tablayout.getTabAt(day).select();
            // The clock moves 1 s, so work that the tab change posts with a delay up to that runs
            // before rows are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        waitFor(() -> rowOf(home, name) >= 0);
        // rowOf's index into rowTexts is used as a child position of the list that
        // ScheduleTest.rows returns.
        ScheduleTest.rows(home).getChildAt(rowOf(home, name)).performClick();
        // started checks that the tap opened LectureActivity, then the screen is built from that
        // intent.
        return Robolectric.buildActivity(LectureActivity.class, started(LectureActivity.class)).setup().get();
    }

    /** As staff: the keynote, then People. */
    static PresenceActivity openPresence() throws Exception {
        LectureActivity screen = openActivity("ana@example.com", "staff123", true, 0, "Opening keynote");
        screen.findViewById(R.id.actionSeePeople).performClick();
        PresenceActivity presence = Robolectric.buildActivity(PresenceActivity.class, started(PresenceActivity.class)).setup().get();
        // Both seeded enrolled people must be listed before a test uses the screen.
        waitFor(() -> visibleTexts(presence).containsAll(java.util.Arrays.asList("Bruno Costa", "Carla Dias")));
        return presence;
    }

    private static int rowOf(EventActivity home, String name) {
        List<List<String>> rows = ScheduleTest.rowTexts(home);
        // The first row whose texts include the name; -1 keeps openActivity's waitFor polling.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(name)) return i;
        return -1;
    }

    /** The next screen started, which must be of that class. */
    static Intent started(Class<?> screen) {
        Intent next = nextStarted();
        // nextStarted takes the intent off the queue; if nothing started it is null and
        // getComponent throws, failing the test.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static com.google.gson.JsonObject enrollmentOf(String activityID, String personID) {
        for (com.google.gson.JsonElement row : server.rows("enrollments")) {
            com.google.gson.JsonObject e = row.getAsJsonObject();
            // Both IDs are compared as strings, which getAsString gives for numeric and string
            // JSON values alike.
            if (e.get("activityID").getAsString().equals(activityID) && e.get("personID").getAsString().equals(personID)) return e;
        }
        return null;
    }
}
