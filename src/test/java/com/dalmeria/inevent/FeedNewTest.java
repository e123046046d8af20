package com.dalmeria.inevent;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new post from the feed's button: its checks, the link preview, a photo through the camera and crop screens. */
public class FeedNewTest extends InEventTestBase {

    /** Lets this test's requests end and signs out, so that no reply of its session reaches the next test (a stale one can sign it out). */
    @After
    public void endSession() throws Exception {
        endSignedOut();
    }

    /** An attendee's post: too short, then a link whose page can't be read, then one whose title is shown; it goes to the event. */
    @Test
    public void attendeePostsALinkToTheEvent() throws Exception {
        EventActivity home = openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");
        RecyclerView list = FeedTest.feedList(home, 1001);
        ShadowActivity.IntentForResult start = newPost(home);
        Activity screen = Robolectric.buildActivity(FeedNewActivity.class, start.intent).setup().get();
        EditText text = (EditText) screen.findViewById(R.id.text);
        // Attendees give no title or action button.
        assertTrue(!visible(screen, R.id.title) && !visible(screen, R.id.addAction));

        text.setText("Hi");
        shadowOf(screen).clickMenuItem(R.id.action_create);
        assertEquals(screen.getString(R.string.errTextTooShort), text.getError().toString());

        String origin = server.baseUrl().replace("/api/", "");
        text.setText("Tickets: " + origin + "/files/2/none.html");
        waitFor(() -> visibleTexts(screen).contains(screen.getString(R.string.snackbar_text_could_not_fetch)));
        text.setText("Tickets are out: " + origin + "/files/2/tickets.html");
        waitFor(() -> visibleTexts(screen).contains("Mobile Summit 2030 tickets"));

        create(screen);
        waitFor(screen::isFinishing);
        JsonObject post = FeedTest.post("text", "Tickets are out: " + origin + "/files/2/tickets.html");
        assertEquals("101", post.get("eventID").getAsString());
        assertEquals(origin + "/files/2/tickets.html", post.get("externalUrl").getAsString());

        // Back on the feed, the post shows on top with its link card.
        shadowOf(home).receiveResult(start.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> FeedTest.position(list, post.get("feedID").getAsInt()) == 0);
        FeedTest.shows(FeedTest.row(list, post.get("feedID").getAsInt()), "Mobile Summit 2030 tickets");
    }

    /** Staff give a title and an action button; their post goes to the company and shows in its feed. */
    @Test
    public void staffPostsWithTitleAndActionToTheCompany() throws Exception {
        EventActivity home = openEventAs("ana@example.com", "staff123", "Mobile Summit 2030");
        FeedTest.feedList(home, 1001);
        waitFor(() -> GlobalContents.getGlobalContents(home).getAuthenticatedUser().isStaff(home));
        ShadowActivity.IntentForResult start = newPost(home);
        Activity screen = Robolectric.buildActivity(FeedNewActivity.class, start.intent).setup().get();

        screen.findViewById(R.id.addAction).performClick();
        AlertDialog action = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) action.findViewById(R.id.title)).setText("Book a seat");
        ((EditText) action.findViewById(R.id.url)).setText("http://app.example/seats");
        action.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((EditText) screen.findViewById(R.id.title)).setText("Badges");
        ((EditText) screen.findViewById(R.id.text)).setText("Pick up your badge at the desk.");
        create(screen);
        waitFor(screen::isFinishing);

        JsonObject post = FeedTest.post("title", "Badges");
        assertEquals("536", post.get("companyID").getAsString());
        assertEquals("0", post.get("eventID").getAsString());
        assertEquals("http://app.example/seats", post.get("actionUrl").getAsString());
        RecyclerView company = FeedTest.companyFeed(home, 2);
        FeedTest.shows(FeedTest.row(company, post.get("feedID").getAsInt()), "Badges", "Book a seat");
    }

    /** A photo from the camera, cropped, is uploaded first (file.create), then posted with its URL. */
    @Test
    public void attendeePostsAPhoto() throws Exception {
        EventActivity home = openEventAs("carla@example.com", "carla123", "Mobile Summit 2030");
        RecyclerView list = FeedTest.feedList(home, 1001);
        ShadowActivity.IntentForResult start = newPost(home);
        Activity screen = Robolectric.buildActivity(FeedNewActivity.class, start.intent).setup().get();

        // The files already held (the seed's, the ads' pictures among them) come first: the upload is the row file.create adds after them.
        int filesBefore = server.rows("files").size();
        takePhoto(screen, () -> screen.findViewById(R.id.addPhoto).performClick());
        assertTrue(visible(screen, R.id.picture));
        ((EditText) screen.findViewById(R.id.text)).setText("The stage is ready");
        shadowOf(screen).clickMenuItem(R.id.action_create);
        // A post with media is sent in the background: the screen says so and closes.
        AlertDialog sending = (AlertDialog) ShadowDialog.getLatestDialog();
        sending.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());

        waitFor(() -> FeedTest.post("text", "The stage is ready") != null);
        JsonObject post = FeedTest.post("text", "The stage is ready");
        assertEquals("101", post.get("eventID").getAsString());
        String picture = post.get("picture").getAsString();
        assertEquals(picture, server.rows("files").get(filesBefore).getAsJsonObject().get("path").getAsString(), picture.replaceFirst("^http://[^/]*", ""));

        shadowOf(home).receiveResult(start.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> FeedTest.position(list, post.get("feedID").getAsInt()) == 0);
        assertEquals(android.view.View.VISIBLE, FeedTest.row(list, post.get("feedID").getAsInt()).findViewById(R.id.picture).getVisibility());
    }

    /**
     * Taps "post". The screen waits for the reply with a local class registered on EventBus, which calls it by
     * reflection: Android's runtime allows that for public methods, the JVM only once they are made accessible.
     */
    private static void create(Activity screen) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.action_create);
        Field byType = EventBus.class.getDeclaredField("subscriptionsByEventType");
        byType.setAccessible(true);
        for (List<?> subscriptions : ((Map<?, List<?>>) byType.get(EventBus.getDefault())).values()) {
            for (Object subscription : subscriptions) {
                Object subscriberMethod = field(subscription, "subscriberMethod");
                ((Method) field(subscriberMethod, "method")).setAccessible(true);
            }
        }
    }

    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** The device's media store, as far as a camera intent needs it: a file to be written keeps its file Uri. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** Taps the feed's button; the new-post screen it starts for its result. */
    private static ShadowActivity.IntentForResult newPost(EventActivity home) {
        home.fab.performClick();
        ShadowActivity.IntentForResult start = forResult(home);
        assertEquals(FeedNewActivity.class.getName(), start.intent.getComponent().getClassName());
        return start;
    }

    /** Taps, plays the camera (writes a PNG where it is asked to), then runs the crop screen stand-in. */
    static void takePhoto(Activity screen, Runnable tap) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        tap.run();
        ShadowActivity.IntentForResult chooser = forResult(screen);
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGOQizqBFTEMLQkAGBlQATpZBa0AAAAASUVORK5CYII="));
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = forResult(screen);
        Activity cropScreen = Robolectric.buildActivity(com.android.camera.CropImage.class, crop.intent).setup().get();
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
    }

    /** The next screen started for a result (plain starts share the queue with code -1). */
    static ShadowActivity.IntentForResult forResult(Activity activity) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && started.requestCode == -1);
        return started;
    }

    private static boolean visible(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == android.view.View.VISIBLE;
    }
}
