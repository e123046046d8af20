package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Tag;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The event's materials (More → Directory, or Event information → Materials): the list, opening one, the track filter and an upload. */
public class MaterialsTest extends InEventTestBase {

    /** Lets this test's requests end and signs out, so that no reply of its session reaches the next test (a stale one can sign it out). */
    @After
    public void endSession() throws Exception {
        endSignedOut();
    }

    /** Activity → Materials lists that activity's materials alone (material.find by its activityID). */
    @Test
    public void anActivitysMaterials() throws Exception {
        LectureActivity lecture = LectureTest.openActivity("bruno@example.com", "bruno123", true, 0, "Opening keynote");
        lecture.findViewById(R.id.actionMaterial).performClick();
        MaterialsActivity screen = Robolectric.buildActivity(MaterialsActivity.class, FeedTest.started(MaterialsActivity.class)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        FeedTest.shows(list.getAdapter().getView(0, null, list), "Keynote.pdf", "Keynotes");
    }

    /** Event information → Materials lists all the event's materials; a tap opens the file (tracked); a track filters them; an attendee's upload is refused. */
    @Test
    public void materialsOpenTheirFileAndFilterByTrack() throws Exception {
        EventActivity home = openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");
        FeedTest.more(home).findViewById(R.id.actionEventInformation).performClick();
        Activity info = Robolectric.buildActivity(EventInformationActivity.class, FeedTest.started(EventInformationActivity.class)).setup().get();
        // The event's tracks come with its information.
        waitFor(() -> ContentHelper.getDbHelper(info).getTagDao().countOf() >= 2);
        info.findViewById(R.id.actionSeeMaterials).performClick();
        ActivityController<MaterialsActivity> controller = Robolectric.buildActivity(MaterialsActivity.class,
                FeedTest.started(MaterialsActivity.class)).setup();
        MaterialsActivity screen = controller.get();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        android.view.View row = list.getAdapter().getView(0, null, list);
        FeedTest.shows(row, "Guide.pdf", "PDF");
        row.findViewById(R.id.buttonDownload).performClick();
        assertEquals("http://app.example/materials/guide.pdf", FeedTest.started(Intent.ACTION_VIEW).getDataString());

        shadowOf(screen).clickMenuItem(R.id.item_filter);
        AlertDialog tracks = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = (ListView) tracks.findViewById(R.id.list);
        assertEquals("Keynotes", ((Tag) choices.getAdapter().getItem(1)).getName());
        choices.performItemClick(null, 1, 701);
        tracks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        FeedTest.shows(list.getAdapter().getView(0, null, list), "Keynote.pdf", "Keynotes");

        // Only staff add materials: the server refuses the file's material.
        pick(screen, "Notes.pdf", "%PDF-1.4".getBytes("UTF-8"));
        waitFor(() -> visibleTexts(screen).contains(screen.getString(R.string.snackbar_text_network_error)));
        assertNull(serverRow("materials", "name", "Notes.pdf"));

        controller.pause().stop().destroy();
        waitFor(() -> serverRow("tracking", "target", "action/material/download") != null);
        assertEquals("901", serverRow("tracking", "target", "action/material/download").get("targetID").getAsString());
    }

    /** The menu's upload picks a file: file.create keeps it (fetched back by its URL), material.create lists it. */
    @Test
    public void staffUploadAMaterial() throws Exception {
        MaterialsActivity screen = openMaterials("ana@example.com", "staff123").get();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        byte[] bytes = "%PDF-1.4 agenda".getBytes("UTF-8");
        pick(screen, "Agenda.pdf", bytes);
        waitFor(() -> list.getAdapter().getCount() == 3);
        FeedTest.shows(list.getAdapter().getView(2, null, list), "Agenda.pdf");

        String url = serverRow("materials", "name", "Agenda.pdf").get("url").getAsString();
        assertEquals("pdf", serverRow("materials", "name", "Agenda.pdf").get("extension").getAsString());
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        // A phone's file picker hands back a content address, not a file path: the file is read through it.
        byte[] slides = "%PDF-1.4 slides".getBytes("UTF-8");
        Uri document = Uri.parse("content://com.example.documents/document/Slides.pdf");
        shadowOf(screen.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(slides));
        shadowOf(screen).clickMenuItem(R.id.item_upload);
        shadowOf(screen).receiveResult(FeedNewTest.forResult(screen).intent, Activity.RESULT_OK, new Intent().setData(document));
        waitFor(() -> list.getAdapter().getCount() == 4);
        try (InputStream in = new URL(serverRow("materials", "name", "Slides.pdf").get("url").getAsString()).openStream()) {
            assertArrayEquals(slides, in.readAllBytes());
        }

        // No tracks are known for the event yet.
        shadowOf(screen).clickMenuItem(R.id.item_filter);
        waitFor(() -> visibleTexts(screen).contains(screen.getString(R.string.snackbar_text_no_tags_filter)));
    }

    /** Picks a file through the menu's upload. */
    private static void pick(Activity screen, String name, byte[] bytes) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.item_upload);
        ShadowActivity.IntentForResult picker = FeedNewTest.forResult(screen);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        File file = new File(screen.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Signs in, opens event 101 and taps More → Directory. */
    private static ActivityController<MaterialsActivity> openMaterials(String username, String password) throws Exception {
        FeedTest.more(openEventAs(username, password, "Mobile Summit 2030")).findViewById(R.id.actionDirectory).performClick();
        return Robolectric.buildActivity(MaterialsActivity.class, FeedTest.started(MaterialsActivity.class)).setup();
    }
}
