package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.NotificationAdapter;
import com.dalmeria.inevent.fragment.NotificationsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The Notifications tab, announcements sent and removed by staff. */
public class NotificationsTest extends InEventTestBase {

    /** Each card's button opens what its type says; the rsvp row drives the RSVP bar; news to an activity of others stays out. */
    @Test
    public void notificationCardsOpenTheirScreens() throws Exception {
        EventActivity home = openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");
        RecyclerView list = openFlow(home);
        assertEquals(View.VISIBLE, home.rsvpLayout.getVisibility());
        assertEquals(8, list.getAdapter().getItemCount());

        Intent feedback = tap(list, "How was the summit?");
        assertEquals(DialogFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(101, feedback.getIntExtra("eventID", -1));
        assertEquals(601, tap(list, "Meeting with Ana Lima").getIntExtra("meetingID", -1));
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
        GridView tabs = (GridView) home.findViewById(R.id.bottomTab);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if ("Flow".equals(((TextView) tabs.getChildAt(i).findViewById(R.id.tabText)).getText().toString())) {
                tabs.performItemClick(tabs.getChildAt(i), i, i);
            }
        }
        idle();
        while (nextStarted() != null) ;
        final RecyclerView list = (RecyclerView) ((NotificationsFragment) home.currentFragment).getView().findViewById(R.id.recyclerView);
        // The tab asks the server 250 ms after it has shown the stored rows.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return list.getAdapter().getItemCount() > 0;
        });
        return list;
    }

    /** The card with that title, scrolled into view. */
    static NotificationAdapter.ViewHolder holder(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            NotificationAdapter.ViewHolder holder = (NotificationAdapter.ViewHolder) list.findViewHolderForAdapterPosition(i);
            if (holder != null && title.equals(holder.flowTitle.getText().toString())) return holder;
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
