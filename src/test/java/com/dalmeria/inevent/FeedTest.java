package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.Tracking;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The event's and the company's feed: each post type as laid out, its taps, likes, shares and removal. */
public class FeedTest extends InEventTestBase {

    /** Lets this test's requests end and signs out, so that no reply of its session reaches the next test (a stale one can sign it out). */
    @After
    public void endSession() throws Exception {
        endSignedOut();
    }

    /** The event feed lists approved posts newest first, each type in its own layout, and opens what each part is for. */
    @Test
    public void eventFeedShowsEachPostTypeAndItsTaps() throws Exception {
        EventActivity home = openEventAs("ana@example.com", "staff123", "Mobile Summit 2030");
        RecyclerView list = feedList(home, 1001);
        // Carla's post still waiting for approval is not shown to others.
        assertEquals(-1, position(list, 1008));

        shows(row(list, 1001), "Ana Lima", "Welcome", "Doors open at 9:00.", "Get your ticket", "1");
        shows(row(list, 1003), "Talks archive", "http://app.example/talks");
        shows(row(list, 1004), "Guide", ".PDF");
        shows(row(list, 1006), "@mobilesummit", "Live from the main hall");
        shows(row(list, 1007), "MobileSummit", "Photos of day one");
        assertEquals(View.VISIBLE, row(list, 1002).findViewById(R.id.videoFrame).getVisibility());

        row(list, 1001).findViewById(R.id.personName).performClick();
        assertEquals(1, started(PersonActivity.class).getIntExtra("personID", 0));
        // The picture opens full screen, where it can be downloaded.
        row(list, 1001).findViewById(R.id.picture).performClick();
        String picture = server.baseUrl().replace("/api/", "/files/1/stage.png");
        Activity photo = Robolectric.buildActivity(FullScreenSinglePhotoActivity.class, started(FullScreenSinglePhotoActivity.class)).setup().get();
        photo.findViewById(R.id.actionDownload).performClick();
        DownloadManager downloads = (DownloadManager) photo.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(picture, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        row(list, 1002).findViewById(R.id.picture).performClick();
        assertEquals("http://app.example/videos/demo.mp4", started(FullScreenVideoActivity.class).getStringExtra("uri"));
        row(list, 1003).findViewById(R.id.externalLayout).performClick();
        assertEquals("http://app.example/talks", started(Intent.ACTION_VIEW).getDataString());
        row(list, 1006).findViewById(R.id.layoutViaSocialMedia).performClick();
        assertEquals("https://twitter.com/mobilesummit", started(Intent.ACTION_VIEW).getDataString());
        row(list, 1001).findViewById(R.id.buttonAction).performClick();
        assertEquals("http://app.example/mobilesummit/tickets", started(Intent.ACTION_VIEW).getDataString());
        row(list, 1004).findViewById(R.id.buttonAction).performClick();
        assertEquals("http://app.example/materials/guide.pdf", started(Intent.ACTION_VIEW).getDataString());

        // The action button and the material are tracked, sent when the event screen is left.
        Tracking.getInstance(home).dispatch();
        waitFor(() -> serverRow("tracking", "target", "action/material/download") != null);
        assertEquals("1001", serverRow("tracking", "target", "action/feed/conversion").get("targetID").getAsString());
        assertEquals("901", serverRow("tracking", "target", "action/material/download").get("targetID").getAsString());
    }

    /** An event without posts shows the feed's no-content card (here to a visitor, who needs no sign-in to read it). */
    @Test
    public void emptyFeedShowsItsCard() throws Exception {
        EventActivity home = openFromList("Design Week 2031");
        View card = feedFragment(home).getView().findViewById(R.id.layoutNoContent);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        assertTrue(visibleTexts(home).contains(app().getString(R.string.text_no_content_feed_message)));
    }

    /** A like counts on screen and on the server, and an unlike takes it back; a share is counted by the server. */
    @Test
    public void likeAndShare() throws Exception {
        EventActivity home = openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");
        RecyclerView list = feedList(home, 1001);
        touch(row(list, 1001).findViewById(R.id.like));
        assertEquals("2", ((TextView) row(list, 1001).findViewById(R.id.txtLikeCount)).getText().toString());
        waitFor(() -> likes(1001) == 2);
        touch(row(list, 1001).findViewById(R.id.like));
        assertEquals("1", ((TextView) row(list, 1001).findViewById(R.id.txtLikeCount)).getText().toString());
        waitFor(() -> likes(1001) == 1);

        // A text post is offered to the messaging apps installed.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.whatsapp", "com.whatsapp.Share"));
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(new ComponentName("com.whatsapp", "com.whatsapp.Share"),
                filter());
        touch(row(list, 1003).findViewById(R.id.share));
        Intent chooser = started(Intent.ACTION_CHOOSER);
        assertEquals("#mobilesummit http://app.example/talks",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        waitFor(() -> "3".equals(post("feedID", "1003").get("shares").getAsString()));
        // The share reloads the feed, which then shows the server's count.
        waitFor(() -> "3".equals(((TextView) row(list, 1003).findViewById(R.id.txtShareCount)).getText().toString()));
    }

    /** A visitor's like counts nowhere, and his share of a text post opens the apps without a count on the server. */
    @Test
    public void aVisitorsLikeAndShareCountNothing() throws Exception {
        EventActivity home = openFromList("Mobile Summit 2030");
        RecyclerView list = feedList(home, 1001);
        String likes = ((TextView) row(list, 1001).findViewById(R.id.txtLikeCount)).getText().toString();
        String shares = post("feedID", "1003").get("shares").getAsString();
        touch(row(list, 1001).findViewById(R.id.like));
        assertEquals(likes, ((TextView) row(list, 1001).findViewById(R.id.txtLikeCount)).getText().toString());

        shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.whatsapp", "com.whatsapp.Share"));
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(new ComponentName("com.whatsapp", "com.whatsapp.Share"),
                filter());
        touch(row(list, 1003).findViewById(R.id.share));
        assertNotNull(started(Intent.ACTION_CHOOSER));
        finishBackgroundWork();
        assertEquals(likes, String.valueOf(likes(1001)));
        assertEquals(shares, post("feedID", "1003").get("shares").getAsString());
    }

    /** Staff remove someone's post of the event (confirmed); the server refuses a company-wide post of another author. */
    @Test
    public void staffRemovesAPostButNotAnotherAuthorsCompanyPost() throws Exception {
        EventActivity home = openEventAs("ana@example.com", "staff123", "Mobile Summit 2030");
        RecyclerView list = feedList(home, 1001);
        waitFor(() -> GlobalContents.getGlobalContents(home).getAuthenticatedUser().isStaff(home));
        remove(list, 1010);
        waitFor(() -> position(list, 1010) == -1);
        assertNull(post("feedID", "1010"));
        assertNull(ContentHelper.getDbHelper(home).getFeedDao().queryForId(1010));

        RecyclerView company = companyFeed(home, 1);
        shows(row(company, 1009), "Save the date");
        remove(company, 1009);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size() > 0 && toastText().equals(app().getString(R.string.toastNetworkError)));
        assertNotNull(post("feedID", "1009"));
    }

    /** The server's post whose field has that value, or null. */
    static JsonObject post(String field, String value) {
        for (JsonElement row : server.rows("feeds")) {
            JsonObject post = row.getAsJsonObject();
            if (post.has(field) && post.get(field).getAsString().equals(value)) return post;
        }
        return null;
    }

    /** Leaves the event for the events list (More → other events) and opens its Feed tab, the company's feed, once it holds that many posts. */
    static RecyclerView companyFeed(EventActivity home, int count) throws Exception {
        more(home).findViewById(R.id.actionSearchEvents).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        RecyclerView company = (RecyclerView) main.adapter.getItem(1).getView().findViewById(R.id.recyclerView);
        waitFor(() -> company.getAdapter().getItemCount() == count);
        return company;
    }

    /** Taps the event's More tab. */
    static EventActivity more(EventActivity home) {
        GridView tabs = (GridView) home.findViewById(R.id.bottomTab);
        tabs.performItemClick(tabs.getChildAt(4), 4, 4);
        idle();
        return home;
    }

    /** Opens the row's menu, picks "remove" and confirms. */
    private static void remove(RecyclerView list, int feedID) {
        row(list, feedID).findViewById(R.id.buttonFeedOptions).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(menu.getContentView(), ListView.class);
        items.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static IntentFilter filter() throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/jpeg");
        return filter;
    }

    private static int likes(int feedID) {
        int n = 0;
        for (JsonElement like : server.rows("feedLikes")) {
            if (like.getAsJsonObject().get("feedID").getAsInt() == feedID) n++;
        }
        return n;
    }

    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    static Fragment feedFragment(FragmentActivity home) {
        return home.getSupportFragmentManager().findFragmentByTag("FEED");
    }

    /** The event's feed list once it holds the post. */
    static RecyclerView feedList(FragmentActivity home, int feedID) throws Exception {
        RecyclerView list = (RecyclerView) feedFragment(home).getView().findViewById(R.id.recyclerView);
        waitFor(() -> position(list, feedID) >= 0);
        return list;
    }

    /** Position of the post in the list, or -1. */
    static int position(RecyclerView list, int feedID) {
        FeedAdapter adapter = (FeedAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (((Feed) adapter.getItem(i)).getFeedID() == feedID) return i;
        }
        return -1;
    }

    /** The post's row, scrolled into view. */
    static View row(RecyclerView list, int feedID) {
        int position = position(list, feedID);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The next screen of that class started, skipping others (e.g. the event screen's Bluetooth request). */
    static Intent started(Class<?> screen) throws Exception {
        return started(next -> next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()));
    }

    /** The next screen started for that action. */
    static Intent started(String action) throws Exception {
        return started(next -> action.equals(next.getAction()));
    }

    private static Intent started(Predicate<Intent> wanted) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next = nextStarted();
            if (next != null && wanted.test(next)) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** Checks that the view shows each text. */
    static void shows(View view, String... wanted) {
        assertTrue(texts(view).toString(), texts(view).containsAll(Arrays.asList(wanted)));
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
