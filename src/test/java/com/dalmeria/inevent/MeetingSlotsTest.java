package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.MeetingAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A host's meeting slots (MeetingActivity), reached from the host's profile, against the server's slots and quota. */
public class MeetingSlotsTest extends InEventTestBase {

    /**
     * An attendee who holds one slot already (600, of the schedule's seed) books a free slot, is refused another one over the
     * quota (2) and a full one, and cancels the booking.
     */
    @Test
    public void bookAndCancelAHostsSlot() throws Exception {
        MeetingActivity slots = hostSlots("carla@example.com", "carla123", "Bruno Costa");
        waitFor(() -> titles(slots).equals(Arrays.asList("Free slot", "Meeting with Bruno Costa", "Free slot", "Free slot", "Not available",
                "Free slot")));

        tapRow(slots, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitForText(slots, R.string.toastMeetingConfirmed);
        waitFor(() -> titles(slots).indexOf("Meeting with Bruno Costa") == 0);

        tapRow(slots, 2);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitForText(slots, R.string.toastMeetingQuotaExceeded);
        tapRow(slots, 4);
        waitForText(slots, R.string.toastMeetingNotVacant);

        tapRow(slots, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitForText(slots, R.string.snackbar_text_your_meeting_canceled);
        waitFor(() -> titles(slots).indexOf("Free slot") == 0);
    }

    /** The host, from his own post in the feed, opens his profile's meetings: each slot names its guests (600 of the seed, two). */
    @Test
    public void hostSeesTheGuestsOfHisSlots() throws Exception {
        EventActivity home = openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");
        FeedTest.row(FeedTest.feedList(home, 1002), 1002).findViewById(R.id.personName).performClick();
        started(PersonActivity.class).get().findViewById(R.id.actionSeeMeetings).performClick();
        MeetingActivity slots = started(MeetingActivity.class).get();
        waitFor(() -> titles(slots).contains("Meeting with: Ana Lima, Carla Dias"));
    }

    /** Signs in, opens the event, the People tab and the person's profile, then their meetings. */
    static MeetingActivity hostSlots(String username, String password, String host) throws Exception {
        EventActivity home = openEventAs(username, password, "Mobile Summit 2030");
        tap(home, "People");
        waitFor(() -> visibleTexts(home).contains(host));
        tap(home, host);
        PersonActivity person = started(PersonActivity.class).get();
        person.findViewById(R.id.actionSeeMeetings).performClick();
        return started(MeetingActivity.class).get();
    }

    /** Taps the view showing the text, or the nearest parent that takes taps. */
    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Taps the view under the root showing the text: its row in a list, or the nearest parent that takes taps. */
    static void tap(View root, String text) {
        List<TextView> views = new ArrayList<>();
        texts(root, views);
        for (TextView view : views) {
            if (view.getText().toString().equals(text)) {
                View target = view;
                while (!target.hasOnClickListeners() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
                    target = (View) target.getParent();
                }
                if (target.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) target.getParent();
                    int position = list.getPositionForView(target);
                    list.performItemClick(target, position, list.getItemIdAtPosition(position));
                } else {
                    target.performClick();
                }
                idle();
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\"");
    }

    private static void texts(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The screen that the app started last of that class, built and shown. */
    static <T extends Activity> ActivityController<T> started(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, startedIntent(screen)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return controller;
    }

    /** The intent of the last start of that screen. */
    static Intent startedIntent(Class<? extends Activity> screen) {
        Intent intent;
        do {
            intent = nextStarted();
        } while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(screen.getName())));
        assertNotNull(screen.getSimpleName() + " not started", intent);
        return intent;
    }

    /** Waits until the screen shows the string (a snackbar), letting animations run. */
    static void waitForText(Activity activity, int id) throws Exception {
        String text = activity.getString(id);
        settle(() -> visibleTexts(activity).contains(text));
    }

    /** Waits for the condition while the clock moves on, for work the app posts with a delay. */
    static void settle(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** Presses the button of the last dialog shown. */
    static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
    }

    private static ListView dayList(MeetingActivity slots) {
        for (ListView list : lists(slots.getWindow().getDecorView(), new ArrayList<>())) {
            if (list.getAdapter() instanceof MeetingAdapter && list.isShown()) return list;
        }
        return null;
    }

    private static List<ListView> lists(View view, List<ListView> out) {
        if (view instanceof ListView) out.add((ListView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) lists(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** The titles of the rows of the day shown. */
    static List<String> titles(MeetingActivity slots) {
        List<String> out = new ArrayList<>();
        ListView list = dayList(slots);
        if (list == null) return out;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.lectureTitle)).getText().toString());
        }
        return out;
    }

    static void tapRow(MeetingActivity slots, int position) {
        ListView list = dayList(slots);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }
}
