/*
 * Robolectric tests of what a signed-in user does inside an event: the information screen and its
 * actions, staff edits, the RSVP bar, the More tab, leaving, About us feedback and ads. Each test
 * signs in through openEventAs and drives views with clicks, touches and tab taps. It reads the
 * app's started screens from nextStarted and checks the fake ApiServer's rows (serverRow,
 * membership) for what the app sent. Several helpers use up intents from the started queue, so the
 * order in which a test reads them matters. Tracking rows are awaited only after tracking.dispatch
 * or after the splash screen closes.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.EventEditInformationFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowClipboardManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs inside an event: its information and actions, staff edit, RSVP, the More hub, leaving, About us, ads. */
public class EventHomeTest extends InEventTestBase {

    /** More → Event information shows what event.get gives; its first refresh stores the event's tags; a failed pull shows the network error. */
    @Test
    public void eventInformationShowsTheEvent() throws Exception {
        // openInformation returns only after the organizer line is shown, so the texts read below
        // come from the loaded event.
        final FragmentActivity info = openInformation("bruno@example.com", "bruno123", "Mobile Summit 2030");
        // Joining with '|' lets one contains check find each expected text, even inside a longer
        // line of a view.
        String texts = String.join("|", visibleTexts(info));
        for (String text : new String[] {"Organized by InEvent", "summit / mobile2030", "Av. Paulista, 1000 - Sao Paulo, SP",
                "summit@example.com", "http://app.example/mobilesummit/tickets", "Two days of talks on mobile apps."}) {
            // The expected text is the failure message, so a missing line names itself.
            assertTrue(text, texts.contains(text));
        }
        // Bruno is an attendee here, so the staff action stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.actionStaff).getVisibility());
        // The map lives inside the container's fragment, so it is looked up in that fragment's
        // child manager.
        SupportMapFragment map = (SupportMapFragment) fragment(info).getChildFragmentManager().findFragmentById(R.id.map);
        MarkerOptions marker = map.getMap().getMarkers().get(0);
        assertEquals("Mobile Summit 2030", marker.getTitle());
        // Coordinates are compared within 1e-9, since they are doubles.
        assertEquals(-23.5614, marker.getPosition().latitude, 1e-9);
        assertEquals(-46.6559, map.getMap().getCamera().target.longitude, 1e-9);
        // Tag 162 appears only once the first refresh has stored the event's tags, so this wait
        // proves that store.
        waitFor(() -> ContentHelper.getDbHelper(info).getTagDao().queryForId(162) != null);

        // The refresh that follows is the failed pull. Its snackbar is awaited, not checked at
        // once, because the request ends in the background.
        pointAtNoServer();
        ((SwipeRefreshLayout.OnRefreshListener) fragment(info)).onRefresh();
        waitForText(info, R.string.snackbar_text_network_error);
    }

    /** Calendar, map, mail, tickets, share (only the apps the code names), copy, materials and feedback. */
    @Test
    public void eventInformationActions() throws Exception {
        FragmentActivity info = openInformation("bruno@example.com", "bruno123", "Mobile Summit 2030");
        info.findViewById(R.id.actionSaveToCalendar).performClick();
        Intent calendar = nextStarted();
        // A calendar insert intent carries its begin time as epoch milliseconds in the beginTime
        // extra.
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        assertEquals(1905498000000L, calendar.getLongExtra("beginTime", 0));
        // touch rather than performClick, because these links act on ACTION_UP.
        touch(info.findViewById(R.id.eventLocation));
        assertTrue(nextStarted().getDataString().startsWith("http://maps.google.com/maps?q=Av. Paulista, 1000"));
        touch(info.findViewById(R.id.eventEmail));
        // Mail goes through a chooser, so the real send intent is the chooser's EXTRA_INTENT.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("summit@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        touch(info.findViewById(R.id.eventURL));
        assertEquals("http://app.example/mobilesummit/tickets", nextStarted().getDataString());

        // With only an app that the share code does not name, sharing shows the no-app toast. Once
        // com.whatsapp is also installed, the share is sent to that package.
        installSender("com.example.mail");
        info.findViewById(R.id.actionShare).performClick();
        assertEquals(info.getString(R.string.toastNoAppToShare), toastText());
        installSender("com.whatsapp");
        info.findViewById(R.id.actionShare).performClick();
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("#mobilesummit"));

        // A context menu built by hand, with its copy item passed to onMenuItemSelected, stands
        // for a long press on the Wi-Fi line.
        ContextMenuBuilder menu = new ContextMenuBuilder(info);
        info.findViewById(R.id.eventWifi).createContextMenu(menu);
        info.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(R.id.action_copy));
        assertEquals(info.getString(R.string.toastTextCopied), toastText());
        // The copied text is the Wi-Fi line plus the via and powered-by suffix, not only the shown
        // value.
        assertEquals("summit / mobile2030 - via InEvent - powered by EventHub", ((ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        info.findViewById(R.id.actionSeeMaterials).performClick();
        assertEquals(MaterialsActivity.class.getName(), nextStarted().getComponent().getClassName());
        info.findViewById(R.id.actionSendFeedback).performClick();
        Intent feedback = nextStarted();
        assertEquals(DialogFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // 101 is Mobile Summit's id, so the feedback screen is opened for this event.
        assertEquals(101, feedback.getIntExtra("eventID", 0));
    }

    /** Staff edit two fields: one event.edit each, stored by the server; the server refuses an attendee's edit. */
    @Test
    public void staffEditTheEvent() throws Exception {
        // Ana is staff in Design Week, event 102.
        FragmentActivity info = openInformation("ana@example.com", "staff123", "Design Week 2031");
        // Edit is for staff, which the user's refresh for the event tells.
        waitFor(() -> GlobalContents.getGlobalContents(info).getAuthenticatedUser().isStaff(info));
        // The click replaces the container's fragment. idle lets that transaction commit before
        // the type check.
        info.findViewById(R.id.actionEdit).performClick();
        idle();
        assertTrue(fragment(info) instanceof EventEditInformationFragment);
        ((EditText) info.findViewById(R.id.editTextOrganizer)).setText("InEvent Design");
        ((EditText) info.findViewById(R.id.editTextWIFI)).setText("design / week2031");
        // Save is a toolbar menu item, so it is clicked through the activity's shadow.
        shadowOf(info).clickMenuItem(R.id.action_save);
        waitForText(info, R.string.snackbar_text_content_updated);
        assertTrue(visibleTexts(info).contains("Organized by InEvent Design"));
        JsonObject stored = serverRow("events", "eventID", "102");
        assertEquals("InEvent Design", stored.get("fugleman").getAsString());
        assertEquals("design / week2031", stored.get("wireless").getAsString());
        // The email was not edited. Its unchanged value checks that saving two fields kept the
        // other columns.
        assertEquals("design@example.com", stored.get("email").getAsString());

        Event event = GlobalContents.getGlobalContents(info).getCurrentEvent();
        // Bruno signs in directly on the server, and his attendee token is used against the event
        // that the app holds.
        String attendee = signInOnServer("bruno@example.com", "bruno123").getTokenID();
        assertEquals(403, send(api -> {
            try {
                // edit declares ReflectiveOperationException, so it is wrapped to fit the lambda.
                event.edit(attendee, new String[] {"name"}, api);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }).status);
    }

    /** The Flow tab shows the RSVP bar while the member has not answered; the answer is stored; a send that fails shows the network error. */
    @Test
    public void answerTheRsvp() throws Exception {
        final EventActivity home = openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");
        tab(home, "Flow");
        // The Flow tab posts its load with a delay, so each poll moves the main clock on.
        waitForLoad(() -> home.rsvpLayout.getVisibility() == View.VISIBLE);
        touch(home.findViewById(R.id.actionAcceptRsvp));
        // The bar hides at once, before the server's answer arrives.
        assertEquals(View.GONE, home.rsvpLayout.getVisibility());
        waitForText(home, R.string.toastThankYouRSVP);
        // Person 2 is Bruno, and an rsvp of 1 is the accepted answer just sent.
        assertEquals(1, membership(101, 2).get("rsvp").getAsInt());

        // Unanswered again, the bar comes back on the next load; with the server down the answer fails.
        EventBus.getDefault().post(new PersonService.SendRsvpEvent(GlobalContents.getGlobalContents(home).getAuthenticatedUser(), home.currentEvent, -1));
        // Waiting for the stored -1 makes sure the next refresh reads the unanswered state.
        waitFor(() -> membership(101, 2).get("rsvp").getAsInt() == -1);
        ((SwipeRefreshLayout.OnRefreshListener) home.getSupportFragmentManager().findFragmentByTag("NOTIFICATIONS")).onRefresh();
        // The Flow tab's fragment has the NOTIFICATIONS tag, and its refresh brings the bar back.
        waitFor(() -> home.rsvpLayout.getVisibility() == View.VISIBLE);
        // The port is kept so that the server can start again where the app already points.
        int port = server.port();
        server.stop();
        try {
            touch(home.findViewById(R.id.actionDeclineRsvp));
            waitForText(home, R.string.snackbar_text_network_error);
        } finally {
            // The finally block restarts the server even if the wait fails, so later tests still
            // have it.
            server = ApiServer.start(port);
        }
    }

    /** Every entry of the More tab opens its screen, tracked; Sign out signs out. */
    @Test
    public void moreEntriesOpenTheirScreens() throws Exception {
        // Ana is staff, so every entry, scanner and check-in included, is visible.
        EventActivity home = openEventAs("ana@example.com", "staff123", "Mobile Summit 2030");
        tab(home, "More");
        // Already signed in, so Sign in is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.actionSignIn).getVisibility());
        // Each pair is an entry's view id and the screen that it must start.
        Object[][] entries = {{R.id.actionEditProfile, ProfileActivity.class}, {R.id.actionEventInformation, EventInformationActivity.class},
                {R.id.actionAboutUs, AboutUsActivity.class}, {R.id.actionScanner, ScannerActivity.class},
                {R.id.actionCheckIn, CheckInActivity.class}, {R.id.actionPeopleRanking, PeopleRankingActivity.class},
                {R.id.actionDirectory, MaterialsActivity.class}, {R.id.actionSeeSpeakers, SpeakersActivity.class},
                {R.id.actionSeeSponsors, SponsorsActivity.class}, {R.id.actionSeePhotos, PhotoActivity.class}};
        for (Object[] entry : entries) {
            home.findViewById((Integer) entry[0]).performClick();
            // nextStartedPastSplash skips the splash ad and the discoverable request, which can
            // arrive in between.
            assertEquals(((Class<?>) entry[1]).getName(), nextStartedPastSplash().getComponent().getClassName());
        }
        // dispatch sends the queued tracking now, instead of waiting for the screen to stop.
        home.tracking.dispatch();
        // Only these six entries are checked as tracked targets.
        for (String target : new String[] {"about", "ranking", "directory", "speakers", "sponsors", "photos"}) {
            waitFor(() -> serverRow("tracking", "target", "action/more/" + target) != null);
        }

        home.findViewById(R.id.actionSignOut).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sign-out finishes in the background, so the wait ends when the stored user is gone.
        waitFor(() -> ContentHelper.getContentHelper(app()).getAuthenticatedUser(app()) == null);
    }

    /** The up arrow leaves the event for the events list. */
    @Test
    public void leaveTheEvent() throws Exception {
        EventActivity home = openEventAs("ana@example.com", "staff123", "Mobile Summit 2030");
        // android.R.id.home is the toolbar's up arrow.
        shadowOf(home).clickMenuItem(android.R.id.home);
        assertLeft(home);
    }

    /** Scanner and check-in only for staff and sponsors; About us opens the company's links and sends the typed feedback, which the server keeps; Search events leaves. */
    @Test
    public void aboutUsLinksAndFeedback() throws Exception {
        // Carla is neither staff nor a sponsor in this event.
        EventActivity home = openEventAs("carla@example.com", "carla123", "Mobile Summit 2030");
        tab(home, "More");
        // Neither staff nor sponsor: no scanner, no check-in.
        assertEquals(View.GONE, home.findViewById(R.id.actionScanner).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.actionCheckIn).getVisibility());
        home.findViewById(R.id.actionAboutUs).performClick();
        // About us is built from its start intent, so its links start their own intents.
        Activity about = Robolectric.buildActivity(AboutUsActivity.class, nextStarted()).setup().get();
        touch(about.findViewById(R.id.mainPage));
        assertEquals("https://company.example/", nextStarted().getDataString());
        touch(about.findViewById(R.id.facebook));
        assertEquals("https://www.facebook.com/examplepage", nextStarted().getDataString());

        // An empty message is refused by the server, and nobody is thanked for it.
        touch(about.findViewById(R.id.sendFeedback));
        // About us uses the support AlertDialog, unlike the platform one used for sign-out.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The background send and its reply finish before checking that no toast appeared.
        finishBackgroundWork();
        idle();
        assertNull(ShadowToast.getLatestToast());
        // Person 3 is Carla. No row means the server refused the empty message.
        assertNull(serverRow("appFeedback", "personID", "3"));

        touch(about.findViewById(R.id.sendFeedback));
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editComment)).setText("Great app");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait needs the thank-you text itself, not just any toast.
        waitFor(() -> ShadowToast.getLatestToast() != null && toastText().equals(about.getString(R.string.toastThanksFeedback)));
        JsonObject stored = serverRow("appFeedback", "personID", "3");
        assertEquals("Great app", stored.get("message").getAsString());
        // 536 is the company id that the app sends with the feedback.
        assertEquals(536, stored.get("companyID").getAsInt());

        // More → Search events leaves the event, tracked.
        home.findViewById(R.id.actionSearchEvents).performClick();
        // Search events ends like the up arrow: the home finishes, MainActivity starts and the
        // current event is cleared.
        assertLeft(home);
        home.tracking.dispatch();
        waitFor(() -> serverRow("tracking", "target", "action/event/exit") != null);
    }

    /**
     * Opening the event shows its splash ad full screen: See more opens its link, tracked, and it closes after 7 s; the next
     * round (5 min later) waits for UpdateManager's ad/view. Event information shows the first main=1 ad as its banner.
     */
    @Test
    public void adsShowOnTheEvent() throws Exception {
        EventActivity home = openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");
        // The splash opens only after its picture loads, so its start is awaited past other
        // starts.
        ActivityController<AdActivity> splash = Robolectric.buildActivity(AdActivity.class, waitForStart(AdActivity.class)).setup();
        touch(splash.get().findViewById(R.id.buttonSeeMore));
        assertEquals("http://acme.example/offer", nextStarted().getDataString());
        // Seven seconds of main clock is the splash's timeout, after which it finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(splash.get().isFinishing());
        // Destroying the splash is what flushes its tracking, which is awaited next.
        splash.destroy();
        waitFor(() -> serverRow("tracking", "target", "action/ad/href") != null);
        // 502 is the splash ad's id, and both the link tap and the passive view carry it.
        assertEquals("502", serverRow("tracking", "target", "action/ad/href").get("targetID").getAsString());
        assertEquals("502", serverRow("tracking", "target", "passive/ad/splash").get("targetID").getAsString());
        // Five minutes moves the clock to the next round. No new splash starts, because that round
        // waits for ad/view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // waitForStartOrNull uses up the whole queue, so null means no AdActivity start among any
        // queued start.
        assertNull(waitForStartOrNull(AdActivity.class));

        tab(home, "More");
        home.findViewById(R.id.actionEventInformation).performClick();
        final FragmentActivity info = Robolectric.buildActivity(EventInformationActivity.class, nextStarted()).setup().get();
        // The banner shows once the ads load, so its visibility is awaited.
        waitFor(() -> info.findViewById(R.id.layoutMainAd).getVisibility() == View.VISIBLE);
        info.findViewById(R.id.mainAd).performClick();
        // 501 is the main ad whose link is the banner's target.
        assertEquals("http://acme.example", nextStarted().getDataString());
        ((ToolbarActivity) info).tracking.dispatch();
        waitFor(() -> serverRow("tracking", "target", "passive/ad/event") != null);
        assertEquals("501", serverRow("tracking", "target", "passive/ad/event").get("targetID").getAsString());
    }

    // ---- steps

    /** Signs in, opens the event, taps More → Event information and opens that screen once its first refresh is done. */
    private static FragmentActivity openInformation(String username, String password, String eventName) throws Exception {
        EventActivity home = openEventAs(username, password, eventName);
        tab(home, "More");
        home.findViewById(R.id.actionEventInformation).performClick();
        // The checked intent is passed on to build the screen, so the test opens exactly what the
        // app started.
        Intent next = nextStarted();
        assertEquals(EventInformationActivity.class.getName(), next.getComponent().getClassName());
        // On a phone the screens behind it are paused, so only this one listens to the clipboard.
        ShadowClipboardManager.reset();
        final FragmentActivity info = Robolectric.buildActivity(EventInformationActivity.class, next).setup().get();
        // The organizer line appears only after the first refresh, so callers get a loaded screen.
        waitFor(() -> visibleTexts(info).contains("Organized by InEvent"));
        return info;
    }

    /** The next start of that screen, skipping others. */
    private static Intent waitForStart(Class<?> screen) throws Exception {
        final Intent[] started = new Intent[1];
        // Each poll drains the queue, so a start made later is caught by a later poll.
        waitFor(() -> (started[0] = waitForStartOrNull(screen)) != null);
        return started[0];
    }

    private static Intent waitForStartOrNull(Class<?> screen) {
        // Every intent it passes is used up, even ones that do not match. It returns null once the
        // queue is empty.
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            // Implicit intents have no component and are skipped.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) return next;
        }
        return null;
    }

    /**
     * The next start, past the event's splash ad, which opens whenever its picture has loaded (see adsShowOnTheEvent), and
     * past the Bluetooth beacon's request to be discoverable, made once the user's role in the event has loaded.
     */
    private static Intent nextStartedPastSplash() {
        Intent next = nextStarted();
        // The loop skips discoverable requests and splash starts in any order and count. A null
        // queue stops it.
        while (next != null && (android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(next.getAction())
                || next.getComponent() != null && next.getComponent().getClassName().equals(AdActivity.class.getName()))) {
            next = nextStarted();
        }
        return next;
    }

    /** Waits like waitFor, letting the main thread's clock run on for what the screens post with a delay. */
    private static void waitForLoad(final Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            // Each poll moves the main clock 300 ms first, so a load posted 1 s later runs by the
            // fourth poll (1200 ms).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return condition.call();
        });
    }

    private static android.support.v4.app.Fragment fragment(FragmentActivity activity) {
        // R.id.container holds the screen's current content fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void tab(EventActivity home, String text) {
        GridView tabs = (GridView) home.findViewById(R.id.bottomTab);
        // A tab is matched by its label text. No match clicks nothing, and a repeated label is
        // clicked more than once.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (text.equals(((TextView) tabs.getChildAt(i).findViewById(R.id.tabText)).getText().toString())) {
                tabs.performItemClick(tabs.getChildAt(i), i, i);
            }
        }
        // idle runs the fragment change that the tab click started.
        idle();
    }

    /** A finger lifted from the view (the app's links act on ACTION_UP). */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at (0, 0), with equal down and event times, is all the links need. No
        // ACTION_DOWN is sent before it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    private static void waitForText(final Activity activity, final int text) throws Exception {
        waitFor(() -> visibleTexts(activity).contains(activity.getString(text)));
    }

    /** An installed app that takes image sends. */
    private static void installSender(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        // Each call adds one more resolver for image/jpeg sends. An app installed earlier stays
        // registered.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), info);
    }

    private static void assertLeft(EventActivity home) {
        assertTrue(home.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A cleared current event shows that leaving also forgot the event.
        assertNull(ContentHelper.getContentHelper(home).getCurrentEvent(home));
    }

    private static JsonObject membership(int eventID, int personID) {
        for (com.google.gson.JsonElement row : server.rows("memberships")) {
            // Ids are compared as ints, and the first row matching both wins.
            JsonObject m = row.getAsJsonObject();
            if (m.get("eventID").getAsInt() == eventID && m.get("personID").getAsInt() == personID) return m;
        }
        return null;
    }
}
