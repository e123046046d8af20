/*
 * Opens an event as a signed-in user and follows the More tab to the sponsors list and the
 * speakers list, checking the list contents, search, the detail screens and what they start.
 * Navigation uses the static helpers of MeetingSlotsTest (tap, started, startedIntent, settle).
 * The local search helper sets the toolbar SearchView's query, names reads speaker names from a
 * list's adapter, and tracked scans the server's tracking rows for an action.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sponsors and speakers of an event, from the More tab, as the server serves them. */
public class SponsorsSpeakersTest extends InEventTestBase {

    /** More → Sponsors: sponsor.find fills the list, the search keeps the matching companies, a sponsor shows its contacts and tracks each button. */
    @Test
    public void sponsorsListSearchAndContact() throws Exception {
        EventActivity home = openEventAs("carla@example.com", "carla123", "Mobile Summit 2030");
        MeetingSlotsTest.tap(home, "More");
        home.findViewById(R.id.actionSeeSponsors).performClick();
        SponsorsActivity sponsors = MeetingSlotsTest.started(SponsorsActivity.class).get();
        final ListView list = (ListView) sponsors.findViewById(R.id.listView);
        // The sponsor list fills asynchronously from the server, so the count is polled until it
        // reaches its single entry.
        waitFor(() -> list.getAdapter().getCount() == 1);

        search(sponsors, "studio");
        assertEquals(0, list.getAdapter().getCount());
        search(sponsors, "ACME");
        // After a search that matched nothing, a new query gets its match back, so each query
        // filters the full list and not the last result.
        assertEquals(1, list.getAdapter().getCount());
        // The click goes through a row view freshly built by the adapter for position 0, with id
        // 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        ActivityController<SponsorActivity> controller = MeetingSlotsTest.started(SponsorActivity.class);
        SponsorActivity sponsor = controller.get();
        List<String> texts = visibleTexts(sponsor);
        // The list of texts is passed as the failure message, so a failing run shows everything
        // that was visible.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("http://acme.example", "hello@acme.example",
                "+55 11 5555-0100", "Tools for mobile teams.")));
        sponsor.findViewById(R.id.actionOpenWebsite).performClick();
        assertEquals("http://acme.example", shadowOf(sponsor).getNextStartedActivity().getDataString());
        sponsor.findViewById(R.id.actionCall).performClick();
        // The call action builds a tel URI from the number exactly as shown, spaces included.
        assertEquals("tel:+55 11 5555-0100", shadowOf(sponsor).getNextStartedActivity().getDataString());
        // The activity is paused, stopped and destroyed before the wait, so anything it sends
        // during teardown is counted as well.
        controller.pause().stop().destroy();
        waitFor(() -> tracked("action/sponsor/website") && tracked("action/sponsor/call"));
    }

    /** More → Speakers: speaker.find fills the list, the search keeps names or headlines that match, a speaker (speaker.get) shows the bio and opens their activity. */
    @Test
    public void speakersListSearchAndDetail() throws Exception {
        final EventActivity home = openEventAs("carla@example.com", "carla123", "Mobile Summit 2030");
        MeetingSlotsTest.tap(home, "More");
        home.findViewById(R.id.actionSeeSpeakers).performClick();
        SpeakersActivity speakers = MeetingSlotsTest.started(SpeakersActivity.class).get();
        final ListView list = (ListView) speakers.findViewById(R.id.listView);
        // The speaker list fills from the server and is polled until both speakers are in.
        waitFor(() -> list.getAdapter().getCount() == 2);

        search(speakers, "nobody");
        assertEquals(0, list.getAdapter().getCount());
        // This query matches a speaker by headline, not by name, and leaves only that speaker.
        search(speakers, "sync inc");
        assertEquals(Arrays.asList("Paulo Nunes"), names(list));
        search(speakers, "marta");
        assertEquals(Arrays.asList("Marta Souza"), names(list));
        // The whole schedule (schedule tab, then its mode button) stores the activities that a speaker's page lists.
        MeetingSlotsTest.tap(home, "Schedule");
        home.fabWheel.performClick();
        // Tapping the mode button loads the whole schedule, and the wait lasts until lecture 201
        // is stored, since the speaker's page lists only stored activities.
        MeetingSlotsTest.settle(() -> ContentHelper.getDbHelper(home).getLectureDao().queryForId(201) != null);
        // The list opens with the speakers stored when the event opened; its own speaker.find, in by now, keeps the search.
        assertEquals(Arrays.asList("Marta Souza"), names(list));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        SpeakerActivity speaker = MeetingSlotsTest.started(SpeakerActivity.class).get();
        final ListView lectures = (ListView) speaker.findViewById(R.id.lecturesListView);
        // The lecture list fills asynchronously and must end with exactly the one activity of this
        // speaker.
        waitFor(() -> lectures.getAdapter().getCount() == 1);
        assertTrue(visibleTexts(speaker).containsAll(Arrays.asList("CTO @ Acme", "Builds mobile platforms.")));
        lectures.performItemClick(lectures.getAdapter().getView(0, null, lectures), 0, 0);
        Intent lecture = MeetingSlotsTest.startedIntent(LectureActivity.class);
        // The default of -1 makes a missing lectureID extra fail the check instead of passing by
        // chance.
        assertEquals(201, lecture.getIntExtra("lectureID", -1));
    }

    /**
     * Builds each row through getView with no view to reuse and reads its speakerName text, so the
     * result reflects the adapter's current filtered contents.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.speakerName)).getText().toString());
        }
        return out;
    }

    /**
     * The first idle lets the toolbar menu and its SearchView be ready. setQuery with submit set
     * to false only changes the text, so filtering runs through the query-change listener, and the
     * second idle lets it finish. The activity must be a ToolbarActivity or the cast fails.
     */
    static void search(Activity activity, String text) {
        idle();
        SearchView view = (SearchView) MenuItemCompat.getActionView(((ToolbarActivity) activity).toolbar.getMenu().findItem(R.id.item_search));
        view.setQuery(text, false);
        idle();
    }

    /**
     * Scans every tracking row on the test server and returns true at the first one whose target
     * equals the given action; with no match it returns false.
     */
    private static boolean tracked(String target) {
        for (JsonElement row : server.rows("tracking")) {
            if (row.getAsJsonObject().get("target").getAsString().equals(target)) return true;
        }
        return false;
    }
}
