package com.dalmeria.inevent;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.GridView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.view.TouchImageView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The event's gallery (More → Photos), its full-screen pager and the staff's upload. */
public class PhotoTest extends InEventTestBase {

    /** Lets this test's requests end and signs out, so that no reply of its session reaches the next test (a stale one can sign it out). */
    @After
    public void endSession() throws Exception {
        endSignedOut();
    }

    /** The grid shows the event's photos; a tap opens the pager at that photo, which zooms, downloads and shares it. */
    @Test
    public void galleryOpensAPhotoFullScreen() throws Exception {
        PhotoActivity gallery = openGallery("bruno@example.com", "bruno123");
        GridView grid = (GridView) gallery.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        // Attendees get no upload.
        assertNull(shadowOf(gallery).getOptionsMenu().findItem(R.id.action_file_upload));

        grid.getAdapter().getView(1, null, grid).performClick();
        Intent open = FeedTest.started(FullScreenPhotoActivity.class);
        assertEquals(1, open.getIntExtra("position", -1));
        Activity photo = Robolectric.buildActivity(FullScreenPhotoActivity.class, open).setup().get();
        ViewPager pager = (ViewPager) photo.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // Two fingers spreading apart zoom the photo in.
        TouchImageView image = FeedTest.find(pager, TouchImageView.class);
        // Once its image has come, as setting it fits the image again.
        waitFor(() -> image.getDrawable() != null);
        float fitted = scale(image);
        pinch(image);
        assertTrue(scale(image) > fitted);

        String url = server.baseUrl().replace("/api/", "/files/0/video.png");
        photo.findViewById(R.id.actionDownload).performClick();
        DownloadManager downloads = (DownloadManager) photo.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(url, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        photo.findViewById(R.id.actionShare).performClick();
        Intent share = (Intent) FeedTest.started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
    }

    /** Staff upload a photo (camera, then crop): file.create, then photo.create, and the grid shows it; a lost session signs out. */
    @Test
    public void staffUploadsAPhoto() throws Exception {
        PhotoActivity gallery = openGallery("ana@example.com", "staff123");
        GridView grid = (GridView) gallery.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() == 2);

        // The files already held (the seed's, the ads' pictures among them) come first: the upload is the row file.create adds after them.
        int filesBefore = server.rows("files").size();
        FeedNewTest.takePhoto(gallery, () -> shadowOf(gallery).clickMenuItem(R.id.action_file_upload));
        waitFor(() -> grid.getAdapter().getCount() == 3);
        assertTrue(visibleTexts(gallery).contains(gallery.getString(R.string.snackbar_text_content_updated)));
        String url = server.rows("photos").get(2).getAsJsonObject().get("url").getAsString();
        String uploadID = server.rows("files").get(filesBefore).getAsJsonObject().get("fileID").getAsString();
        assertTrue(url, url.startsWith(server.baseUrl().replace("/api/", "/files/" + uploadID + "/")));

        // A cancelled pick opens no crop screen.
        shadowOf(gallery).clickMenuItem(R.id.action_file_upload);
        shadowOf(gallery).receiveResult(FeedNewTest.forResult(gallery).intent, Activity.RESULT_CANCELED, null);
        assertNull(FeedNewTest.forResult(gallery));

        // A server that no longer knows the session answers 401: the app signs out.
        ApiServer other = ApiServer.start(0);
        try {
            System.setProperty("inevent.api", other.baseUrl());
            FeedNewTest.takePhoto(gallery, () -> shadowOf(gallery).clickMenuItem(R.id.action_file_upload));
            waitFor(() -> GlobalContents.getGlobalContents(gallery).getAuthenticatedUser() == null);
            FeedTest.started(MainActivity.class);
        } finally {
            other.stop();
        }
    }

    private static float scale(TouchImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** One finger down, a second one below it, then the second moves away. */
    private static void pinch(TouchImageView image) {
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(finger(t, MotionEvent.ACTION_DOWN, 1, 200));
        image.dispatchTouchEvent(finger(t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 300));
        for (int i = 1; i <= 5; i++) {
            image.dispatchTouchEvent(finger(t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, 300 + 60 * i));
        }
    }

    private static MotionEvent finger(long t, int action, int count, float secondY) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 150;
            coords[i].y = i == 0 ? 100 : secondY;
        }
        return MotionEvent.obtain(t, t, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Signs in, opens event 101 and taps More → Photos. */
    private static PhotoActivity openGallery(String username, String password) throws Exception {
        FeedTest.more(openEventAs(username, password, "Mobile Summit 2030")).findViewById(R.id.actionSeePhotos).performClick();
        return Robolectric.buildActivity(PhotoActivity.class, FeedTest.started(PhotoActivity.class)).setup().get();
    }
}
