/*
 * Tests staff actions on one attendee's schedule screen, reached each time from the keynote's
 * attendance list (through LectureTest helpers), then her profile, then its See schedule action.
 * Actions start from the FAB and an item of its bottom sheet. Screens started for a result are
 * built by hand, and their result code is fed back with receiveResult. Outcomes are checked in
 * visible texts and in the server's activities and enrollments rows.
 */
package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Staff tools on one attendee's schedule (PersonScheduleActivity), reached from the attendance list and the person's profile. */
public class PersonScheduleTest extends InEventTestBase {

    /** Each test changes the schedule on the server: each starts from the seed. */
    @org.junit.Before
    public void fromSeed() throws Exception {
        restartServer();
    }

    /** Her activities and the meeting slots she hosts; add an activity from the selector; with none left the selector says so. */
    @Test
    public void attendeeScheduleAddsAnActivity() throws Exception {
        PersonScheduleActivity schedule = openCarlasSchedule();
        // Waits for both of her seeded activities first, so the negative check that follows is not
        // made on an empty screen.
        waitFor(() -> visibleTexts(schedule).containsAll(Arrays.asList("Opening keynote", "Offline-first apps")));
        // Her meetings are those meeting.find gives for her personID, the slots she hosts: none; she is only a guest of 600.
        assertFalse(visibleTexts(schedule).contains("Meeting with Bruno Costa"));

        ShadowActivity.IntentForResult selector = tapSheetItem(schedule, R.id.item_add_lecture);
        assertEquals(LectureSelectorActivity.class.getName(), selector.intent.getComponent().getClassName());
        LectureSelectorActivity select = Robolectric.buildActivity(LectureSelectorActivity.class, selector.intent).setup().get();
        // The selector's last three texts are the two times and the name of the one activity left
        // to add.
        assertEquals(Arrays.asList("10:00", "11:00", "Live design review"), visibleTexts(select).subList(visibleTexts(select).size() - 3, visibleTexts(select).size()));
        ((android.support.v7.widget.RecyclerView) select.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // The selector's result code goes back to the schedule with no data intent, and the
        // schedule then records the enrollment on the server.
        shadowOf(schedule).receiveResult(selector.intent, shadowOf(select).getResultCode(), null);
        // Polls the server until person 3 is enrolled in activity 203.
        waitFor(() -> serverEnrollment("203", "3"));
        waitFor(() -> visibleTexts(schedule).contains(app().getString(R.string.snackbar_text_lecture_added)));
        waitFor(() -> visibleTexts(schedule).contains("Live design review"));

        // Every activity of the event is hers now: the selector closes at once.
        selector = tapSheetItem(schedule, R.id.item_add_lecture);
        LectureSelectorActivity none = Robolectric.buildActivity(LectureSelectorActivity.class, selector.intent).setup().get();
        // With nothing left to offer, the selector finishes during setup, yet its result code is
        // still handed back to the schedule.
        assertTrue(none.isFinishing());
        shadowOf(schedule).receiveResult(selector.intent, shadowOf(none).getResultCode(), null);
        waitFor(() -> visibleTexts(schedule).contains(app().getString(R.string.snackbar_text_all_lecture_added)));
    }

    /** New activity: activity.create with its name, then activity.edit for the fields. */
    @Test
    public void staffCreatesAnActivity() throws Exception {
        PersonScheduleActivity schedule = openCarlasSchedule();
        ShadowActivity.IntentForResult started = tapSheetItem(schedule, R.id.item_new_lecture);
        LectureNewActivity create = Robolectric.buildActivity(LectureNewActivity.class, started.intent).setup().get();
        ((EditText) create.findViewById(R.id.editTextName)).setText("Tools panel");
        ((EditText) create.findViewById(R.id.editTextDescription)).setText("Builders compare notes.");
        ((EditText) create.findViewById(R.id.editTextPlace)).setText("Room 3");
        // Begin and end fall on the same picked day, at 16:00 and 17:00.
        pickDateTime(create.findViewById(R.id.editTextDateBegin), 16);
        pickDateTime(create.findViewById(R.id.editTextDateEnd), 17);
        shadowOf(create).clickMenuItem(R.id.action_save);
        // The result code is checked right after save, without waiting for the server.
        assertEquals(100, shadowOf(create).getResultCode());

        // Also waits for the location, because the row can exist after create with only its name
        // before the edit fills in the other fields.
        waitFor(() -> serverRow("activities", "name", "Tools panel") != null
                && serverRow("activities", "name", "Tools panel").get("location").getAsString().equals("Room 3"));
        com.google.gson.JsonObject row = serverRow("activities", "name", "Tools panel");
        assertEquals("Builders compare notes.", row.get("description").getAsString());
        // The pickers set the day, hour and minute; the seconds stay those of the moment the screen opened.
        assertEquals(1905609600L / 60, row.get("dateBegin").getAsLong() / 60);
        assertEquals(1905613200L / 60, row.get("dateEnd").getAsLong() / 60);
        assertEquals("101", row.get("eventID").getAsString());
    }

    /** New meeting slot opens the meeting wizard for her. */
    @Test
    public void meetingSlotOpensTheWizard() throws Exception {
        PersonScheduleActivity schedule = openCarlasSchedule();
        tapSheetItem(schedule, R.id.item_add_slot);
        AlertDialog wizard = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.action_new_meeting), shadowOf(wizard).getTitle().toString());
        // The spot view belongs to the wizard's layout, so finding it shows the right dialog
        // opened.
        assertNotNull(wizard.findViewById(R.id.spot));
    }

    /** Attendance list of the keynote, tap Carla, her profile, See schedule. */
    private static PersonScheduleActivity openCarlasSchedule() throws Exception {
        PresenceActivity presence = LectureTest.openPresence();
        ListView list = (ListView) presence.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            // There is no break, so every row containing the name is clicked.
            if (visibleTextsOf(list.getChildAt(i)).contains("Carla Dias")) list.performItemClick(list.getChildAt(i), i, i);
        }
        PersonActivity person = Robolectric.buildActivity(PersonActivity.class, LectureTest.started(PersonActivity.class)).setup().get();
        // The action exists before it is shown, so the wait checks both presence and visibility
        // before clicking.
        waitFor(() -> person.findViewById(R.id.actionSeeSchedule) != null && person.findViewById(R.id.actionSeeSchedule).isShown());
        person.findViewById(R.id.actionSeeSchedule).performClick();
        return Robolectric.buildActivity(PersonScheduleActivity.class, LectureTest.started(PersonScheduleActivity.class)).setup().get();
    }

    /** FAB, then the bottom sheet's item; the screen it starts for a result, if any. */
    private static ShadowActivity.IntentForResult tapSheetItem(PersonScheduleActivity schedule, int item) {
        schedule.fab.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's list is found by walking the decor view, and each adapter item is a MenuItem
        // matched by its ID.
        AbsListView list = findList(sheet.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The click uses getChildAt(i), which assumes every adapter item is laid out as a
            // child at the same index.
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == item) list.performItemClick(list.getChildAt(i), i, i);
        }
        idle();
        // Skips the plain starts (code -1) that share the queue.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(schedule).getNextStartedActivityForResult();
        } while (started != null && started.requestCode == -1);
        // Returns null when nothing was started for a result.
        return started;
    }

    /**
     * Searches depth first and returns the first AbsListView found, or null when none is in the
     * tree.
     */
    private static AbsListView findList(View view) {
        if (view instanceof AbsListView) return (AbsListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The date dialog set to 21 May 2030, then the time dialog to hour:00. */
    private static void pickDateTime(View field, int hour) {
        // The field opens its date dialog when it gains focus, so its focus listener is called
        // directly.
        field.getOnFocusChangeListener().onFocusChange(field, true);
        AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) date.findViewById(R.id.date)).updateDate(2030, 4, 21);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        ((TimePicker) time.findViewById(R.id.time)).setCurrentHour(hour);
        ((TimePicker) time.findViewById(R.id.time)).setCurrentMinute(0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static java.util.List<String> visibleTextsOf(View view) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Collects the text of every TextView under the view, depth first, without checking
        // whether it is visible.
        if (view instanceof android.widget.TextView) out.add(((android.widget.TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(visibleTextsOf(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static boolean serverEnrollment(String activityID, String personID) {
        // Returns true at the first enrollment row whose activity and person IDs both match as
        // strings.
        for (com.google.gson.JsonElement row : server.rows("enrollments")) {
            com.google.gson.JsonObject e = row.getAsJsonObject();
            if (e.get("activityID").getAsString().equals(activityID) && e.get("personID").getAsString().equals(personID)) return true;
        }
        return false;
    }
}
