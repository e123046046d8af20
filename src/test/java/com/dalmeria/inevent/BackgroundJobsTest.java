package com.dalmeria.inevent;

import android.widget.GridView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;

public class BackgroundJobsTest extends InEventTestBase {

    /** The screens and actions that the event home queues are sent when it stops, and the server stores them for the user. */
    @Test
    public void trackingIsSentWhenTheScreenStops() throws Exception {
        EventActivity first = openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");
        ActivityController<EventActivity> home = Robolectric.buildActivity(EventActivity.class, first.getIntent()).setup();
        GridView tabs = (GridView) home.get().findViewById(R.id.bottomTab);
        tabs.performItemClick(tabs.getChildAt(4), 4, 4);
        idle();
        home.get().findViewById(R.id.actionSeeSpeakers).performClick();
        assertFalse(trackedBy(2).contains("action/more/speakers"));

        home.pause().stop();
        waitFor(() -> trackedBy(2).contains("screen/more") && trackedBy(2).contains("action/more/speakers"));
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
}
