package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.NotificationAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.News;
import com.dalmeria.inevent.fragment.NotificationsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Notifications tab, announcements sent and removed by staff. */
public class NotificationsTest extends InEventTestBase {

    /** Each card's button opens what its type says; the rsvp row drives the RSVP bar; news to an activity of others stays out. */
    @Test
    public void notificationCardsOpenTheirScreens() throws Exception {
        EventActivity home = openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");
        RecyclerView list = openFlow(home);
        assertEquals(View.VISIBLE, home.rsvpLayout.getVisibility());
        // An announcement to an activity Bruno does not attend stays out.
        assertNull(holder(list, "Room 2 moved to the first floor."));

        Intent feedback = tap(list, "Tell us about Mobile Summit 2030");
        assertEquals(DialogFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(101, feedback.getIntExtra("eventID", -1));
        assertEquals(605, tap(list, "Meeting with Ana Lima").getIntExtra("meetingID", -1));
        assertEquals(701, tap(list, "Which platform do you build for?").getIntExtra("quizID", -1));
        assertEquals(201, tap(list, "Opening keynote").getIntExtra("lectureID", -1));
        assertEquals("http://app.example/qr/2.png", tap(list, "Your QR code for the check-in").getStringExtra("photoUrl"));
        // A message from an attendee opens the chat with its sender.
        holder(list, "Carla Dias").itemView.performClick();
        assertEquals(3, started().getIntExtra("personID", -1));

        // Ask a question: an empty one is refused by the server, a real one is sent.
        holder(list, "Ask a question at Opening keynote").buttonAction.performClick();
        ask("");
        assertEquals(app().getString(R.string.toastNetworkError), toastText());
        holder(list, "Ask a question at Opening keynote").buttonAction.performClick();
        ask("Will the slides be shared?");
        assertEquals(app().getString(R.string.toastYourQuestionWasSent), toastText());
        assertEquals("Will the slides be shared?", serverRow("questions", "activityID", "201").get("text").getAsString());
    }

    /**
     * Staff send from the Notifications menu to the event (a too-short text is refused on the screen, blanks by the server) and, picking the
     * activity, to its attendees; the announcement then shows in the tab.
     */
    @Test
    public void staffSendAnnouncements() throws Exception {
        EventActivity home = openEventAs("ana@example.com", "staff123", "Mobile Summit 2030");
        RecyclerView list = openFlow(home);
        // With no activity stored yet the selector ends at once with RESULT_CANCELED; no message screen opens.
        chooseSendMessage(home, 1);
        ActivityController<?> none = opened(home, 2);
        assertTrue(none.get().isFinishing());
        shadowOf(home).receiveResult(none.getIntent(), shadowOf(none.get()).getResultCode(), null);
        for (ShadowActivity.IntentForResult next; (next = shadowOf(home).getNextStartedActivityForResult()) != null; )
            assertNotEquals(new ComponentName(app(), SendMessageActivity.class), next.intent.getComponent());
        assertTrue(home.currentFragment instanceof NotificationsFragment);
        chooseSendMessage(home, 0);
        SendMessageActivity send = (SendMessageActivity) opened(home, 4).get();
        EditText message = (EditText) send.findViewById(R.id.editMessage);
        message.setText("ok");
        send.findViewById(R.id.buttonOk).performClick();
        assertEquals(app().getString(R.string.errTextTooShort), message.getError().toString());
        // Blanks pass the length check; the server refuses them, and the screen shows its reason and stays.
        message.setText("   ");
        ShadowToast.reset();
        send.findViewById(R.id.buttonOk).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Conflict", toastText());
        assertFalse(send.isFinishing());
        sendText(send, "Lunch is served in the main hall.");
        assertEquals(app().getString(R.string.toastMessageSent), toastText());
        assertEquals("0", serverRow("news", "message", "Lunch is served in the main hall.").get("activityID").getAsString());

        // The selector lists the activity that the tab showed; the one picked comes back as the result code.
        assertNotNull(holder(list, "Opening keynote"));
        chooseSendMessage(home, 1);
        ActivityController<?> selector = opened(home, 2);
        ((RecyclerView) selector.get().findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        shadowOf(home).receiveResult(selector.getIntent(), shadowOf(selector.get()).getResultCode(), null);
        send = (SendMessageActivity) opened(home, 4).get();
        assertEquals("Opening keynote", ((TextView) send.findViewById(R.id.textType)).getText().toString());
        sendText(send, "Slides are online.");
        assertEquals("201", serverRow("news", "message", "Slides are online.").get("activityID").getAsString());

        ((NotificationsFragment) home.currentFragment).refresh(true);
        waitFor(() -> holder(list, "Slides are online.") != null);
        assertEquals("Announcement", holder(list, "Slides are online.").flowTitle.getText().toString());
    }

    /** Staff remove an announcement from its card; without the server the card stays with an error toast. */
    @Test
    public void staffRemoveAnAnnouncement() throws Exception {
        EventActivity home = openEventAs("ana@example.com", "staff123", "Mobile Summit 2030");
        final RecyclerView list = openFlow(home);
        int shown = list.getAdapter().getItemCount();
        // The card offers Delete once the user's staff role in the event has loaded.
        waitFor(() -> app().getString(R.string.buttonDelete).equals(holder(list, "Badges are at the front desk.").buttonAction.getText().toString()));
        pointAtNoServer();
        ShadowToast.reset();
        holder(list, "Badges are at the front desk.").buttonAction.performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(app().getString(R.string.toastSomethingWentWrong), toastText());

        System.setProperty("inevent.api", server.baseUrl());
        NotificationAdapter.ViewHolder card = holder(list, "Badges are at the front desk.");
        assertEquals(app().getString(R.string.buttonDelete), card.buttonAction.getText().toString());
        card.buttonAction.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == shown - 1);
        assertNull(holder(list, "Badges are at the front desk."));
        assertNull(serverRow("news", "newsID", "801"));
        assertNull(ContentHelper.getDbHelper(home).getNotificationDao().queryForId(801));
    }

    /** Only staff announce to the event or an activity and remove announcements; members message members, outsiders no one. */
    @Test
    public void announcementRules() throws Exception {
        String bruno = signInOnServer("bruno@example.com", "bruno123").getTokenID();
        String diego = signInOnServer("diego@example.com", "diego123").getTokenID();
        assertEquals(403, send(api -> News.createForEvent(bruno, "101", "Free coffee!", api)).status);
        assertEquals(403, send(api -> News.createForActivity(bruno, "201", "Free coffee!", api)).status);
        assertEquals(403, send(api -> News.createForPerson(diego, "101", "2", "Hello there", api)).status);
        assertEquals("3", send(api -> News.createForPerson(bruno, "101", "3", "See you at the keynote", api))
                .firstRow().getString("receiverID"));
        boolean[] removed = {true, false};
        News.remove(bruno, 803, app(), success -> { removed[0] = success; removed[1] = true; });
        waitFor(() -> removed[1]);
        assertFalse(removed[0]);
        assertNotNull(serverRow("news", "newsID", "803"));
    }

    private static void sendText(SendMessageActivity send, String text) throws Exception {
        ((EditText) send.findViewById(R.id.editMessage)).setText(text);
        send.findViewById(R.id.buttonOk).performClick();
        waitFor(send::isFinishing);
    }

    /** Taps the Notifications menu's send message, then the entry (0 event, 1 activity) of its dialog. */
    private static void chooseSendMessage(EventActivity home, int entry) throws Exception {
        // Staff's item comes once the user's role in the event has loaded.
        waitFor(() -> shadowOf(home).getOptionsMenu().findItem(R.id.action_send_message) != null);
        shadowOf(home).clickMenuItem(R.id.action_send_message);
        ViewGroup custom = (ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom);
        ListView entries = (ListView) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
        shadowOf(entries).populateItems();
        entries.performItemClick(entries.getChildAt(entry), entry, entry);
    }

    /** Opens the screen that the activity (or one of its fragments) started for that request code. */
    static ActivityController<? extends Activity> opened(Activity from, int requestCode) throws Exception {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(from).getNextStartedActivityForResult();
        } while (started.requestCode == -1);
        assertEquals(requestCode, started.requestCode & 0xffff);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started.intent).setup();
    }

    /** Types the text into the ask dialog and confirms it, then waits for the server's answer. */
    private static void ask(String text) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editQuestion)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowToast.reset();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
    }

    /** Taps the Flow tab and waits for its list to be filled from the server. */
    static RecyclerView openFlow(EventActivity home) throws Exception {
        tapTab(home, "Flow");
        final RecyclerView list = (RecyclerView) ((NotificationsFragment) home.currentFragment).getView().findViewById(R.id.recyclerView);
        // The tab asks the server 250 ms after it has shown the stored rows.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return list.getAdapter().getItemCount() > 0;
        });
        return list;
    }

    /** Taps the event's tab with that text; what was started before is dropped. */
    static void tapTab(EventActivity home, String text) {
        GridView tabs = (GridView) home.findViewById(R.id.bottomTab);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (text.equals(((TextView) tabs.getChildAt(i).findViewById(R.id.tabText)).getText().toString())) {
                tabs.performItemClick(tabs.getChildAt(i), i, i);
            }
        }
        idle();
        while (nextStarted() != null) ;
    }

    /** The card with that title or message, scrolled into view. */
    static NotificationAdapter.ViewHolder holder(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            NotificationAdapter.ViewHolder holder = (NotificationAdapter.ViewHolder) list.findViewHolderForAdapterPosition(i);
            if (holder != null && (title.equals(holder.flowTitle.getText().toString())
                    || holder.flowMessage.getVisibility() == View.VISIBLE
                    && title.equals(holder.flowMessage.getText().toString()))) return holder;
        }
        return null;
    }

    /** Taps the action button of the card with that title; the screen it starts. */
    private static Intent tap(RecyclerView list, String title) {
        holder(list, title).buttonAction.performClick();
        return started();
    }

    private static Intent started() {
        Intent next = nextStarted();
        assertNull(nextStarted());
        return next;
    }
}
