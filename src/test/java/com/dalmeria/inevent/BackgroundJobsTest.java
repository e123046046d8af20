package com.dalmeria.inevent;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;

import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.fragment.NetworkingPeopleFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundJobsTest extends InEventTestBase {

    /** Each push uri, delivered to GcmReceiver as GCM delivers it, posts its notification, whose tap opens its screen. */
    @Test
    public void pushesPostTheirNotifications() throws Exception {
        EventActivity home = openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");

        // A payload of another company is dropped.
        push("537", "news/event.create", "101", "Hello");
        assertTrue(notifications().isEmpty());

        // The news pushes share one slot and open the event on its notifications tab.
        for (String uri : new String[] {"news/person.create", "news/activity.create", "news/event.create"}) {
            push("536", uri, "101", "Doors open at 9");
            assertEquals(1, notifications().size());
            EventActivity opened = Robolectric.buildActivity(EventActivity.class, tap(posted("New message"))).setup().get();
            assertEquals(EventActivity.Type.NOTIFICATIONS, opened.currentFragmentType);
        }
        push("536", "event.person/rsvp", "101", null);
        assertEquals(EventActivity.Type.NOTIFICATIONS, tap(posted("Mobile Summit 2030")).getSerializableExtra("showPage"));
        push("536", "event.person/checkIn", "101", null);
        assertNull(posted("Mobile Summit 2030").contentIntent);
        push("536", "meeting/ask", "101", "Bruno asked for a meeting");
        assertEquals(MainActivity.class.getName(), tap(posted("Changes in")).getComponent().getClassName());

        // Two quizzes in a row: each notification opens its own quiz.
        push("536", "quiz/create", "101", "Which platform?", "value", "701");
        Notification first = posted("New quiz");
        push("536", "quiz/create", "101", "Which language?", "value", "702");
        assertEquals(701, tap(first).getIntExtra("quizID", 0));
        assertEquals(702, tap(posted("New quiz")).getIntExtra("quizID", 0));

        // Event feedback: a notification only when the event has questions (Design Week has none).
        push("536", "feedback/event.create", "102", null);
        push("536", "feedback/event.create", "101", null);
        waitFor(() -> posted("Mobile Summit 2030") != null);
        assertNull(posted("Design Week 2031"));
        Intent feedback = tap(posted("Mobile Summit 2030"));
        assertEquals(DialogFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(101, feedback.getIntExtra("eventID", 0));

        // Activity feedback, for an activity that the schedule tab has stored.
        openTab(home, 1);
        waitFor(() -> ContentHelper.getDbHelper(app()).getLectureDao().queryForId(201) != null);
        push("536", "feedback/activity.create", "101", null, "activityID", "201");
        waitFor(() -> posted("Opening keynote") != null);
        assertEquals(201, tap(posted("Opening keynote")).getIntExtra("activityID", 0));
    }

    /** A chat from an unknown sender loads the sender and the conversations, then notifies; with that chat open it only refreshes it. */
    @Test
    public void chatPushOpensTheChat() throws Exception {
        openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");
        Context app = app();

        push("536", "chat/send", "101", "Welcome to the summit!", "value", "1");
        waitFor(() -> posted("New message") != null);
        Person ana = ContentHelper.getDbHelper(app).getPersonDao().queryForId(1);
        assertEquals("Ana Lima", ana.getName());
        waitFor(() -> ContentHelper.getDbHelper(app).getChatDao().queryForId(1) != null);
        Intent open = tap(posted("New message"));
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("personID", 0));

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ListView list = (ListView) chat.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(notifications().isEmpty());

        // Ana writes again while the chat is open: the list refreshes and no notification is posted.
        Person anaSignedIn = signInOnServer("ana@example.com", "staff123");
        Event summit = ContentHelper.getDbHelper(app).getEventDao().queryForId(101);
        Person bruno = ContentHelper.getContentHelper(app).getAuthenticatedUser(app);
        assertEquals(200, send(api -> Chat.create(anaSignedIn, summit, bruno, "Coffee at 10?", api)).status);
        push("536", "chat/send", "101", "Coffee at 10?", "value", "1");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(notifications().isEmpty());
    }

    /** With offline push, the event, an enrolled activity and a meeting that the services load set alarms; each one fired ends in its notification. */
    @Test
    public void alarmsEndInTheirNotifications() throws Exception {
        // Carla is enrolled in the keynote (not in the design review) and is a guest of Bruno's meeting 600.
        EventActivity first = openEventAs("carla@example.com", "carla123", "Mobile Summit 2030");
        // The people tab loads the meeting's host, the schedule tab the activities and meetings.
        openTab(first, 2);
        waitFor(() -> ContentHelper.getDbHelper(app()).getPersonDao().queryForId(2) != null);
        openTab(first, 1);
        waitFor(() -> alarm("meetingID", 600, true) != null && alarm("activityID", 201, false) != null);
        assertNull(alarm("activityID", 203, false));

        fire(alarm("eventID", 101, false));
        waitFor(() -> posted("Mobile Summit 2030") != null);
        assertEquals(101, tap(posted("Mobile Summit 2030")).getIntExtra("eventID", 0));
        fire(alarm("activityID", 201, false));
        waitFor(() -> posted("Opening keynote") != null);
        assertEquals(DialogFeedbackActivity.class.getName(), tap(posted("Opening keynote")).getComponent().getClassName());
        fire(alarm("meetingID", 600, false));
        Intent checkIn = tap(posted("Meeting with Bruno Costa"));
        assertEquals(MeetingSingleActivity.class.getName(), checkIn.getComponent().getClassName());
        assertEquals(600, checkIn.getIntExtra("meetingID", 0));
        fire(alarm("meetingID", 600, true));
        assertEquals(600, tap(posted("Meeting feedback")).getIntExtra("meetingID", 0));
    }

    /** An attendee not yet present asks to be discoverable and names the adapter after the personID; a staff member's check-in screen finds that name. */
    @Test
    public void attendeeBeaconIsFoundByStaff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");
        Intent discoverable = nextStarted();
        while (!BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(discoverable.getAction())) discoverable = nextStarted();
        assertEquals(0, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, -1));
        String beacon = BluetoothAdapter.getDefaultAdapter().getName();
        assertEquals("2", beacon);

        // On a staff member's phone, the check-in screen of the More tab lists the device of that name.
        storeSignedInUser("ana@example.com", "staff123");
        Robolectric.buildActivity(MainActivity.class).setup();
        EventActivity staff = Robolectric.buildActivity(EventActivity.class, nextStarted()).setup().get();
        waitFor(() -> GlobalContents.getGlobalContents(staff).getAuthenticatedUser().isStaff(staff));
        openTab(staff, 4);
        staff.findViewById(R.id.actionCheckIn).performClick();
        CheckInActivity checkIn = Robolectric.buildActivity(CheckInActivity.class, nextStarted()).setup().get();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(beacon);
        checkIn.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        waitFor(() -> visibleTexts(checkIn).contains("Bruno Costa"));
    }

    /** The people and speaker lists that the services load are saved into their tables; a second people load within the interval is skipped. */
    @Test
    public void preloadedListsAreSaved() throws Exception {
        EventActivity first = openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");
        DatabaseHelper db = ContentHelper.getDbHelper(app());
        waitFor(() -> db.getSpeakerDao().queryForId(301) != null && db.getSpeakerEventDao().countOf() == 2);
        assertEquals("Marta Souza", db.getSpeakerDao().queryForId(301).getName());
        openPeople(first);
        waitFor(() -> db.getPersonDao().queryForId(1) != null);
        assertEquals("Ana Lima", db.getPersonDao().queryForId(1).getName());
        // Carla is private: only staff see her.
        assertNull(db.getPersonDao().queryForId(3));

        // Ana moves to another city; the people tab opened again within the interval keeps the stored
        // list, a pull to refresh loads the new city.
        Person ana = signInOnServer("ana@example.com", "staff123");
        ana.setCity("Recife");
        assertEquals(200, send(api -> {
            try {
                ana.edit(new String[] {"city"}, api);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }).status);
        EventActivity again = Robolectric.buildActivity(EventActivity.class, first.getIntent()).setup().get();
        NetworkingPeopleFragment people = openPeople(again);
        Thread.sleep(500);
        idle();
        assertEquals("Sao Paulo", db.getPersonDao().queryForId(1).getCity());
        people.onRefresh();
        waitFor(() -> db.getPersonDao().queryForId(1).getCity().equals("Recife"));
    }

    /** Taps the tab and lets its screen start its first load (after a short delay). */
    private static void openTab(EventActivity home, int position) {
        GridView tabs = (GridView) home.findViewById(R.id.bottomTab);
        tabs.performItemClick(tabs.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the people tab; its people list. */
    private static NetworkingPeopleFragment openPeople(EventActivity home) {
        openTab(home, 2);
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof NetworkingFragment) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    if (child instanceof NetworkingPeopleFragment) return (NetworkingPeopleFragment) child;
                }
            }
        }
        throw new AssertionError("no people list");
    }

    /** The screens and actions that the event home queues are sent when it stops; the server stores them and its ranking counts them. */
    @Test
    public void trackingIsSentWhenTheScreenStops() throws Exception {
        EventActivity first = openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");
        ActivityController<EventActivity> home = Robolectric.buildActivity(EventActivity.class, first.getIntent()).setup();
        openTab(home.get(), 4);
        home.get().findViewById(R.id.actionPeopleRanking).performClick();
        assertFalse(trackedBy(2).contains("action/more/ranking"));

        // The ranking screen comes to the front: the event home stops.
        home.pause().stop();
        waitFor(() -> trackedBy(2).contains("screen/more") && trackedBy(2).contains("action/more/ranking"));
        Intent next = nextStarted();
        while (!PeopleRankingActivity.class.getName().equals(next.getComponent().getClassName())) next = nextStarted();
        PeopleRankingActivity ranking = Robolectric.buildActivity(PeopleRankingActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> visibleTexts(ranking).contains("Bruno Costa"));
        List<String> texts = visibleTexts(ranking);
        assertNotEquals("0%", texts.get(texts.indexOf("Bruno Costa") + 1));
    }

    /** The targets of the server's tracking records of the person in event 101. */
    private static List<String> trackedBy(int personID) {
        List<String> targets = new ArrayList<>();
        for (JsonElement row : server.rows("tracking")) {
            JsonObject record = row.getAsJsonObject();
            if (record.get("personID").getAsInt() == personID && record.get("eventID").getAsString().equals("101")) {
                targets.add(record.get("target").getAsString());
            }
        }
        return targets;
    }

    /** The scheduled alarm whose broadcast carries that id (and forFeedback), or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarm(String key, int id, boolean forFeedback) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
            if (broadcast.getIntExtra(key, -1) == id && broadcast.getBooleanExtra("forFeedback", false) == forFeedback) return alarm;
        }
        return null;
    }

    /** Fires the alarm through the AlarmManager and runs the service that its receiver starts. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(InEventAlarmIntent.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(InEventAlarmIntent.class, started).create().handleIntent().destroy();
        idle();
    }

    /** Sends the push as GCM's broadcast and runs the service that the receiver starts. */
    private static void push(String companyID, String uri, String eventID, String message, String... keyValues) {
        Intent broadcast = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.dalmeria.inevent")
                .putExtra("companyID", companyID).putExtra("uri", uri).putExtra("eventID", eventID);
        if (message != null) broadcast.putExtra("message", message);
        for (int i = 0; i < keyValues.length; i += 2) broadcast.putExtra(keyValues[i], keyValues[i + 1]);
        app().sendBroadcast(broadcast);
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent().destroy();
        idle();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The shown notification with that title, or null. */
    private static Notification posted(String title) {
        for (Notification n : notifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    /** The screen that tapping the notification opens. */
    private static Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }
}
