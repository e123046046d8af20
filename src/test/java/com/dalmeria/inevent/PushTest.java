package com.dalmeria.inevent;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Person;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends InEventTestBase {

    /** Each push uri, delivered to GcmReceiver as GCM delivers it, posts its notification, whose tap opens its screen. */
    @Test
    public void pushesPostTheirNotifications() throws Exception {
        openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");

        // A payload of another company is dropped.
        push("537", "news/event.create", "101", "Hello", null);
        assertTrue(notifications().isEmpty());

        // The news pushes share one slot and open the event on its notifications tab.
        for (String uri : new String[] {"news/person.create", "news/activity.create", "news/event.create"}) {
            push("536", uri, "101", "Doors open at 9", null);
            assertEquals(1, notifications().size());
            EventActivity home = Robolectric.buildActivity(EventActivity.class, tap(posted("New message"))).setup().get();
            assertEquals(EventActivity.Type.NOTIFICATIONS, home.currentFragmentType);
        }
        push("536", "event.person/rsvp", "101", null, null);
        assertEquals(EventActivity.Type.NOTIFICATIONS, tap(posted("Mobile Summit 2030")).getSerializableExtra("showPage"));
        push("536", "event.person/checkIn", "101", null, null);
        assertNull(posted("Mobile Summit 2030").contentIntent);
        push("536", "meeting/ask", "101", "Bruno asked for a meeting", null);
        assertEquals(MainActivity.class.getName(), tap(posted("Changes in")).getComponent().getClassName());

        // Two quizzes in a row: each notification opens its own quiz.
        push("536", "quiz/create", "101", "Which platform?", "701");
        Notification first = posted("New quiz");
        push("536", "quiz/create", "101", "Which language?", "702");
        assertEquals(701, tap(first).getIntExtra("quizID", 0));
        assertEquals(702, tap(posted("New quiz")).getIntExtra("quizID", 0));

        // Event feedback: a notification only when the event has questions (Design Week has none).
        push("536", "feedback/event.create", "102", null, null);
        push("536", "feedback/event.create", "101", null, null);
        waitFor(() -> posted("Mobile Summit 2030") != null);
        assertNull(posted("Design Week 2031"));
        Intent feedback = tap(posted("Mobile Summit 2030"));
        assertEquals(DialogFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(101, feedback.getIntExtra("eventID", 0));
    }

    /** A chat from an unknown sender loads the sender and the conversations, then notifies; with that chat open it only refreshes it. */
    @Test
    public void chatPushOpensTheChat() throws Exception {
        openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");
        Context app = app();

        push("536", "chat/send", "101", "Welcome to the summit!", "1");
        waitFor(() -> posted("New message") != null);
        Person ana = ContentHelper.getDbHelper(app).getPersonDao().queryForId(1);
        assertEquals("Ana Lima", ana.getName());
        waitFor(() -> ContentHelper.getDbHelper(app).getChatDao().queryForId(801) != null);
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
        push("536", "chat/send", "101", "Coffee at 10?", "1");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(notifications().isEmpty());
    }

    /** Sends the push as GCM's broadcast and runs the service that the receiver starts. */
    private static void push(String companyID, String uri, String eventID, String message, String value) {
        Intent broadcast = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.dalmeria.inevent")
                .putExtra("companyID", companyID).putExtra("uri", uri).putExtra("eventID", eventID);
        if (message != null) broadcast.putExtra("message", message);
        if (value != null) broadcast.putExtra("value", value);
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
