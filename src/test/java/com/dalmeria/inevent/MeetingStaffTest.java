package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.dalmeria.inevent.MeetingSlotsTest.answer;
import static com.dalmeria.inevent.MeetingSlotsTest.settle;
import static com.dalmeria.inevent.MeetingSlotsTest.started;
import static com.dalmeria.inevent.MeetingSlotsTest.startedIntent;
import static com.dalmeria.inevent.MeetingSlotsTest.tap;
import static com.dalmeria.inevent.MeetingSlotsTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Staff and meeting slots: a new slot from a person's schedule; one meeting (MeetingSingleActivity) opened from her own schedule, where she is a guest. */
public class MeetingStaffTest extends InEventTestBase {

    /** A person's schedule → FAB → new slot: the wizard (place and capacity, a date kept within the event, time, duration) → meeting.create for that person. */
    @Test
    public void staffCreatesASlotFromAPersonsSchedule() throws Exception {
        EventActivity home = openEventAs("ana@example.com", "staff123", "Mobile Summit 2030");
        tap(home, "People");
        settle(() -> visibleTexts(home).contains("Bruno Costa"));
        tap(home, "Bruno Costa");
        started(PersonActivity.class).get().findViewById(R.id.actionSeeSchedule).performClick();
        PersonScheduleActivity schedule = started(PersonScheduleActivity.class).get();
        schedule.fab.performClick();
        idle();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "New meeting slot");

        ((EditText) dialogView(R.id.spot)).setText("Garden");
        ((NumberPicker) dialogView(R.id.capacity)).setValue(3);
        answer(AlertDialog.BUTTON_POSITIVE);
        DatePicker date = (DatePicker) dialogView(R.id.date);
        // A date after the event: the picker keeps the event's last day.
        date.updateDate(2031, 0, 10);
        assertEquals(22, date.getDayOfMonth());
        answer(AlertDialog.BUTTON_POSITIVE);
        TimePicker time = (TimePicker) dialogView(R.id.time);
        time.setCurrentHour(14);
        time.setCurrentMinute(0);
        answer(AlertDialog.BUTTON_POSITIVE);
        ((NumberPicker) dialogView(R.id.minutes)).setValue(30);
        answer(AlertDialog.BUTTON_POSITIVE);

        waitForText(schedule, R.string.snackbar_text_new_meeting_slot);
        JsonObject slot = serverRow("meetings", "spot", "Garden");
        assertEquals(2, slot.get("personID").getAsInt());
        assertEquals(3, slot.get("capacity").getAsInt());
        assertEquals(1905688800 / 60, slot.get("dateBegin").getAsLong() / 60);
        assertEquals(1800, slot.get("dateEnd").getAsLong() - slot.get("dateBegin").getAsLong());
    }

    /** The details; check-in only while the meeting runs; the FAB sheet edits the place and leaves the meeting. */
    @Test
    public void detailsCheckInEditPlaceAndLeave() throws Exception {
        MeetingSingleActivity meeting = openFromSchedule("Booth 3");
        assertTrue(visibleTexts(meeting).containsAll(Arrays.asList("Meeting with Bruno Costa", "16:00 ~ 16:30", "Booth 3", "Ana Lima")));

        checkIn(meeting);
        waitForText(meeting, R.string.snackbar_text_you_cant_checkin_now);
        System.setProperty("apiserver.now", "1905524000");
        try {
            checkIn(meeting);
            waitForText(meeting, R.string.snackbar_text_youve_just_checked_in);
        } finally {
            System.clearProperty("apiserver.now");
        }
        assertEquals(1, guest(meeting603(), 1).get("checkIn").getAsInt());

        sheet(meeting, "Edit place");
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.spot)).setText("Room 5");
        answer(AlertDialog.BUTTON_POSITIVE);
        waitForText(meeting, R.string.snackbar_text_content_updated);
        assertEquals("Room 5", meeting603().get("spot").getAsString());

        sheet(meeting, "Leave meeting");
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(meeting::isFinishing);
        assertNull(guest(meeting603(), 1));
    }

    /** Staff adds a participant through the people selector (a second time: over that person's quota), then removes the slot. */
    @Test
    public void staffAddsAParticipantAndRemovesTheSlot() throws Exception {
        MeetingSingleActivity meeting = openFromSchedule("Booth 5");
        addPerson(meeting, "Carla Dias");
        waitForText(meeting, R.string.snackbar_text_person_added_to_meeting);
        settle(() -> visibleTexts(meeting).contains("Carla Dias"));
        addPerson(meeting, "Carla Dias");
        settle(() -> app().getString(R.string.toastMeetingQuotaExceededPerson).equals(toastText()));

        sheet(meeting, "Remove meeting slot");
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(meeting::isFinishing);
        assertNull(serverRow("meetings", "meetingID", "605"));
    }

    /** Ana (staff, a guest of Bruno's slots) opens her schedule, scrolls to the slot at that place and taps it. */
    private static MeetingSingleActivity openFromSchedule(String spot) throws Exception {
        EventActivity home = openEventAs("ana@example.com", "staff123", "Mobile Summit 2030");
        tap(home, "Schedule");
        settle(() -> scrolledTo(home, spot, home.getWindow().getDecorView()));
        tap(home, spot);
        return started(MeetingSingleActivity.class).get();
    }

    /** Whether the screen shows the text, scrolling each shown list under the view a row at a time until it does. */
    private static boolean scrolledTo(EventActivity home, String text, View view) {
        if (visibleTexts(home).contains(text)) return true;
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getAdapter() != null) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                idle();
                if (visibleTexts(home).contains(text)) return true;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (scrolledTo(home, text, ((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** Taps the check-in of the first guest and confirms. */
    private static void checkIn(MeetingSingleActivity meeting) {
        ListView people = (ListView) meeting.findViewById(R.id.listPeople);
        View row = people.getAdapter().getView(0, null, people);
        row.findViewById(R.id.personCheckIn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /** Opens the FAB's sheet and picks the item. */
    private static void sheet(MeetingSingleActivity meeting, String item) {
        meeting.findViewById(R.id.fab).performClick();
        idle();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
    }

    /** FAB → add participant → picks the person in the selector and confirms. */
    private static void addPerson(MeetingSingleActivity meeting, String name) throws Exception {
        sheet(meeting, "Add participant");
        Intent request = startedIntent(PeopleSelectorActivity.class);
        PeopleSelectorActivity selector = Robolectric.buildActivity(PeopleSelectorActivity.class, request).setup().get();
        settle(() -> visibleTexts(selector).contains(name));
        tap(selector, name);
        assertTrue(selector.isFinishing());
        shadowOf(meeting).receiveResult(request, shadowOf(selector).getResultCode(), null);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    private static View dialogView(int id) {
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
    }

    private static JsonObject meeting603() {
        return serverRow("meetings", "meetingID", "603");
    }

    private static JsonObject guest(JsonObject meeting, int personID) {
        for (JsonElement g : meeting.getAsJsonArray("guests")) {
            if (g.getAsJsonObject().get("personID").getAsInt() == personID) return g.getAsJsonObject();
        }
        return null;
    }
}
