package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The event's materials (More → Directory): the list, opening one, the track filter and an upload. */
public class MaterialsTest extends InEventTestBase {

    /** The event-level materials are listed; a tap opens the file (tracked); an attendee's upload is refused. */
    @Test
    public void materialsOpenTheirFile() throws Exception {
        ActivityController<MaterialsActivity> controller = openMaterials("bruno@example.com", "bruno123");
        MaterialsActivity screen = controller.get();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        android.view.View row = list.getAdapter().getView(0, null, list);
        FeedTest.shows(row, "Guide.pdf", "PDF");
        row.findViewById(R.id.buttonDownload).performClick();
        assertEquals("http://app.example/materials/guide.pdf", FeedTest.started(Intent.ACTION_VIEW).getDataString());

        // Only staff add materials: the server refuses the file's material.
        pick(screen, "%PDF-1.4".getBytes("UTF-8"));
        waitFor(() -> visibleTexts(screen).contains(screen.getString(R.string.snackbar_text_network_error)));
        assertEquals(1, list.getAdapter().getCount());

        controller.pause().stop().destroy();
        waitFor(() -> serverRow("tracking", "target", "action/material/download") != null);
        assertEquals("901", serverRow("tracking", "target", "action/material/download").get("targetID").getAsString());
    }

    /** The menu's upload picks a file: file.create keeps it (fetched back by its URL), material.create lists it. */
    @Test
    public void staffUploadAMaterial() throws Exception {
        MaterialsActivity screen = openMaterials("ana@example.com", "staff123").get();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        byte[] bytes = "%PDF-1.4 agenda".getBytes("UTF-8");
        pick(screen, bytes);
        waitFor(() -> list.getAdapter().getCount() == 2);
        FeedTest.shows(list.getAdapter().getView(1, null, list), "Agenda.pdf");

        String url = serverRow("materials", "name", "Agenda.pdf").get("url").getAsString();
        assertEquals("pdf", serverRow("materials", "name", "Agenda.pdf").get("extension").getAsString());
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        // No tracks are known for the event yet.
        shadowOf(screen).clickMenuItem(R.id.item_filter);
        waitFor(() -> visibleTexts(screen).contains(screen.getString(R.string.snackbar_text_no_tags_filter)));
    }

    /** Picks a file named Agenda.pdf through the menu's upload. */
    private static void pick(Activity screen, byte[] bytes) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.item_upload);
        ShadowActivity.IntentForResult picker = FeedNewTest.forResult(screen);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        File file = new File(screen.getCacheDir(), "Agenda.pdf");
        Files.write(file.toPath(), bytes);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Signs in, opens event 101 and taps More → Directory. */
    private static ActivityController<MaterialsActivity> openMaterials(String username, String password) throws Exception {
        FeedTest.more(openEventAs(username, password, "Mobile Summit 2030")).findViewById(R.id.actionDirectory).performClick();
        return Robolectric.buildActivity(MaterialsActivity.class, FeedTest.started(MaterialsActivity.class)).setup();
    }
}
