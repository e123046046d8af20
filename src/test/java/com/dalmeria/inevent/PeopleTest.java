/*
 * Exercises the People tab of EventActivity and the screens it opens, using Robolectric against
 * the seeded test server from InEventTestBase. Most tests go through openPeople, which signs in,
 * opens the event, switches to the bottom tab at index 2 and answers the contact-sync dialog.
 * peopleList and tab then reach the RecyclerViews inside the child pages of the
 * NetworkingFragment. Checks read both the UI (visible texts, row names, snackbars) and the
 * server's rows through serverRow. The home field holds the current test's EventActivity, and the
 * @After hook signs out and restarts the server.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.NetworkingChatFragment;
import com.dalmeria.inevent.fragment.NetworkingFavoriteFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.fragment.NetworkingPeopleFragment;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The People tab: directory, search, tag filter, favourites, chat and contact sync. */
public class PeopleTest extends InEventTestBase {

    /**
     * Set by openPeople and replaced in the contact-sync test. tab() and the snackbar waits read
     * it, so openPeople must run before either.
     */
    private EventActivity home;

    /** The next test finds the seed as it is (the app's services take the server's address when the app starts). */
    @After
    public void freshServer() throws Exception {
        // Signing out comes before the restart, so the next test starts signed out as well as
        // against a fresh seed.
        endSignedOut();
        restartServer();
    }

    @Test
    public void directoryListsSearchesAndFiltersTheEventsPeople() throws Exception {
        openPeople("bruno@example.com", "bruno123");
        // Before the list has loaded the Tag table is empty: no filter.
        home.fab.performClick();
        // The snackbar is awaited before peopleList() is called. That call idles a full second,
        // which would let the list load and fill the Tag table.
        waitForSnackbar(home, R.string.snackbar_text_no_tags_filter);
        final RecyclerView list = peopleList();
        // Carla is private: left out for others.
        waitFor(() -> list.getChildCount() == 2 && ContentHelper.getDbHelper(app()).getTagDao().countOf() == 2);
        assertEquals(names("Ana Lima", "Bruno Costa"), rowNames(list));

        // The interest filter offers the people's tags; Android keeps Bruno.
        home.fab.performClick();
        AlertDialog filter = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup chips = (ViewGroup) filter.findViewById(R.id.layoutTags);
        List<String> tags = new ArrayList<>();
        // Each child of the tags layout is a TextView chip, read in the order shown.
        for (int i = 0; i < chips.getChildCount(); i++) tags.add(((TextView) chips.getChildAt(i)).getText().toString());
        assertEquals(names("ANDROID", "DESIGN"), tags);
        // Index 0 is the first chip, which is ANDROID according to the assertion above.
        chips.getChildAt(0).performClick();
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(names("Bruno Costa"), rowNames(list));

        // Tapping oneself opens one's own profile.
        list.getChildAt(0).performClick();
        // nextStarted pops the next intent from Robolectric's started queue. The viewer's own row
        // leads to ProfileActivity, not PersonActivity.
        assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Search in the action bar asks the server for matching people.
        SearchView search = (SearchView) shadowOf(home).getOptionsMenu().findItem(R.id.item_search).getActionView();
        // The collapsed SearchView must be expanded through its search button before setQuery with
        // submit=true reaches the query listener.
        search.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        search.setQuery("ana", true);
        // That job title shows only after the server's search reply is bound, so its presence
        // proves the round trip.
        waitFor(() -> visibleTexts(home).contains("Organizer @ InEvent"));
    }

    @Test
    public void aPrivateUserIsToldAndTheDirectoryPagesBy25() throws Exception {
        // Each of the 24 guests is created and then calls Event.get for event 101 with its own
        // token. The test relies on this making each guest one of the event's people, enough to
        // need more than one page.
        for (int i = 1; i <= 24; i++) {
            String guest = String.format("Guest %02d", i);
            // The first row of the create reply is wrapped in a Person only to read the new user's
            // token.
            String token = new Person(send(api -> Person.create(guest, guest.replace(" ", "") + "@example.com", "guest123", api))
                    .firstRow()).getTokenID();
            send(api -> Event.get(token, "101", api));
        }
        openPeople("carla@example.com", "carla123");
        waitForSnackbar(home, R.string.snackbar_text_you_are_hidden);
        final RecyclerView list = peopleList();
        // 25 items is the first page. Scrolling to index 24, the last loaded item, triggers the
        // next page, which brings the total here to 27.
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        list.scrollToPosition(24);
        waitFor(() -> list.getAdapter().getItemCount() == 27);
        // The pages are stored in the background; let that end with the test.
        waitFor(() -> ContentHelper.getDbHelper(app()).getPersonEventDao().countOf() >= 27);
        Thread.sleep(500);
    }

    @Test
    public void personProfileShowsThemAndOpensWhatEachButtonNames() throws Exception {
        // Signed out, a profile asks to sign in.
        PersonActivity signedOut = Robolectric.buildActivity(PersonActivity.class, new Intent().putExtra("personID", 1)).setup().get();
        assertTrue(signedOut.isFinishing());
        assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());

        PersonActivity ana = openPerson("Ana Lima");
        assertTrue(visibleTexts(ana).containsAll(names("Ana Lima", "Organizer @ InEvent", "ana@example.com", "+55 11 5555-0001",
                "Sao Paulo", "DESIGN")));
        // tap clicks a view and pops the intent it started, so each assertion checks a different
        // action of the same profile.
        assertEquals(ChatActivity.class.getName(), tap(ana, R.id.buttonChat).getComponent().getClassName());
        // The e-mail action is wrapped in a chooser, so only the outer action is checked.
        assertEquals(Intent.ACTION_CHOOSER, tap(ana, R.id.actionSendEmail).getAction());
        assertEquals("tel:+55 11 5555-0001", tap(ana, R.id.actionCall).getDataString());
        assertEquals("https://facebook.com/profile.php?id=fb-ana", tap(ana, R.id.actionFacebook).getDataString());
        Intent meetings = tap(ana, R.id.actionSeeMeetings);
        assertEquals(MeetingActivity.class.getName(), meetings.getComponent().getClassName());
        // hostID carries the profile's personID, which is 1 for this seed person.
        assertEquals(1, meetings.getIntExtra("hostID", 0));
        // For this viewer the schedule section stays hidden.
        assertEquals(View.GONE, ana.findViewById(R.id.layoutSchedule).getVisibility());
    }

    @Test
    public void favouritesAreStarredOnAProfileListedAndUnstarred() throws Exception {
        PersonActivity ana = openPerson("Ana Lima");
        ana.findViewById(R.id.buttonFavorite).performClick();
        // ownerID 2 is the signed-in viewer. The favourite row reaches the server asynchronously,
        // hence the wait.
        waitFor(() -> serverRow("favorites", "ownerID", "2") != null);
        assertEquals(1, serverRow("favorites", "ownerID", "2").get("personID").getAsInt());

        // The Favorites tab lists what the server holds.
        NetworkingFavoriteFragment favorites = (NetworkingFavoriteFragment) tab(NetworkingFavoriteFragment.class);
        // onRefresh is called directly, as a pull-to-refresh would, to fetch the favourites from
        // the server.
        favorites.onRefresh();
        final RecyclerView list = (RecyclerView) favorites.getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(names("Ana Lima"), rowNames(list));

        // The row's own favourite action unstars the person, and both the server row and the
        // adapter must then drop to nothing.
        list.getChildAt(0).findViewById(R.id.favoriteAction).performClick();
        waitFor(() -> serverRow("favorites", "ownerID", "2") == null);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void chatListsConversationsMarksThemViewedAndSends() throws Exception {
        openPeople("bruno@example.com", "bruno123");
        final RecyclerView people = peopleList();
        // Also waits until person 1 is in the local database before the chat tab is refreshed.
        waitFor(() -> people.getChildCount() == 2
                && ContentHelper.getDbHelper(app()).getPersonDao().queryForId(1) != null);
        // Pulled to refresh, the Chats tab lists the conversation with Ana.
        NetworkingChatFragment chats = (NetworkingChatFragment) tab(NetworkingChatFragment.class);
        chats.onRefresh();
        final RecyclerView list = (RecyclerView) chats.getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(visibleTexts(home).contains("Welcome to the summit!"));
        list.getChildAt(0).performClick();

        // The conversation shows Ana's message and tells the server it was read.
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, nextStarted()).setup();
        final ChatActivity chat = screen.get();
        // Advancing 300 ms runs the screen's delayed work before the server's viewed flag is
        // polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> "1".equals(serverRow("chats", "chatID", "1").get("viewed").getAsString()));
        assertTrue(visibleTexts(chat).contains("Welcome to the summit!"));

        // An empty message is refused; a message is stored for both, and Ana finds it.
        EditText message = (EditText) chat.findViewById(R.id.messageText);
        // Sending with an empty field sets the too-short error on the field instead of sending.
        chat.findViewById(R.id.sendMessage).performClick();
        assertEquals(app().getString(R.string.errTextTooShort), message.getError().toString());
        message.setText("See you at the keynote");
        chat.findViewById(R.id.sendMessage).performClick();
        // The seed holds other chats (e.g. the background jobs' 801): the new one is found by its message.
        waitFor(() -> serverRow("chats", "message", "See you at the keynote") != null);
        JsonObject sent = serverRow("chats", "message", "See you at the keynote");
        // senderID 2 is the viewer, and receiverID 1 is the conversation partner.
        assertEquals(2, sent.get("senderID").getAsInt());
        assertEquals(1, sent.get("receiverID").getAsInt());
        // Reading the chat back while signed in as the receiver shows the message is visible from
        // her side, not only stored.
        final Person ana = signInOnServer("ana@example.com", "staff123");
        Person bruno = new Person();
        bruno.setPersonID(2);
        // A bare Person holding only personID 2 stands for the other party, and chat.currentEvent
        // supplies the event.
        JSONArray seen = send(api -> Chat.find(ana, chat.currentEvent, bruno, api)).body.getJSONArray("data");
        assertEquals("See you at the keynote", seen.getJSONObject(0).getString("message"));

        // Made again (turned, or back from the background), the screen stays on the conversation with Ana.
        final ChatActivity turned = screen.recreate().get();
        assertFalse(turned.isFinishing());
        waitFor(() -> "Ana Lima".equals(turned.getSupportActionBar().getTitle()));

        // Someone not stored yet (Carla, private) is loaded from the server.
        ChatActivity carla = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("personID", 3)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Polls until the fetched person is set on the screen, after which the title is checked.
        waitFor(() -> carla.currentPerson != null);
        assertEquals("Carla Dias", carla.getSupportActionBar().getTitle());
    }

    @Test
    public void rankingOrdersTheEventsPeopleByWhatTheyDidAndOpensThem() throws Exception {
        openPeople("bruno@example.com", "bruno123");
        final RecyclerView people = peopleList();
        // Also waits for a tracking row for person 2, so the ranking has data to order.
        waitFor(() -> people.getChildCount() == 2 && serverRow("tracking", "personID", "2") != null);
        GridView tabs = (GridView) home.findViewById(R.id.bottomTab);
        // Position 4 of the bottom tab grid is the page holding the ranking action.
        tabs.performItemClick(tabs.getChildAt(4), 4, 4);
        idle();
        home.findViewById(R.id.actionPeopleRanking).performClick();
        Intent intent = nextStarted();
        assertEquals(PeopleRankingActivity.class.getName(), intent.getComponent().getClassName());

        // Only Bruno's doings were tracked: he leads with a full bar.
        PeopleRankingActivity ranking = Robolectric.buildActivity(PeopleRankingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        final RecyclerView list = (RecyclerView) ranking.findViewById(R.id.recyclerView);
        // Three rows here includes the private member, who is left out of the directory.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(names("Bruno Costa", "Ana Lima", "Carla Dias"), rowNames(list));
        // The top row shows 100%, and a person with no tracked actions shows 0%.
        assertEquals("100%", ((TextView) list.getChildAt(0).findViewById(R.id.percentage)).getText().toString());
        assertEquals("0%", ((TextView) list.getChildAt(1).findViewById(R.id.percentage)).getText().toString());

        list.getChildAt(1).performClick();
        PersonActivity ana = Robolectric.buildActivity(PersonActivity.class, nextStarted()).setup().get();
        assertTrue(visibleTexts(ana).contains("Organizer @ InEvent"));
    }

    @Test
    public void contactSyncAsksOnceAndFindsTheMembersAmongTheContacts() throws Exception {
        // Registers the fake contact book under the contacts authority before the app queries it.
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
        // Answering the sync question with the positive button leads to the runtime permission
        // request checked next.
        openPeople("bruno@example.com", "bruno123", DialogInterface.BUTTON_POSITIVE);
        // Asked for the contacts, the user says no.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // The denied result is fed to the activity directly, as the platform would after the user
        // refuses.
        home.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_DENIED});
        waitForSnackbar(home, R.string.read_contact_permission_denied);

        // Back in the event later, with the permission given: the sync runs without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // A new EventActivity built from the old intent plays the part of coming back to the
        // event.
        home = Robolectric.buildActivity(EventActivity.class, home.getIntent()).setup().get();
        GridView tabs = (GridView) home.findViewById(R.id.bottomTab);
        tabs.performItemClick(tabs.getChildAt(2), 2, 2);
        waitForSnackbar(home, R.string.snackbar_text_contact_sync_successful);
        // The ally row for owner 2 points at person 1, matched through the contact's e-mail.
        assertEquals(1, serverRow("allies", "ownerID", "2").get("personID").getAsInt());
    }

    /** The phone's contact book: Ana and someone not at the event. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The two columns are _id and the e-mail data column. The same two rows come back for
            // any URI, projection or selection.
            MatrixCursor contacts = new MatrixCursor(new String[] {"_id", ContactsContract.CommonDataKinds.Email.DATA});
            contacts.addRow(new Object[] {1, "ana@example.com"});
            contacts.addRow(new Object[] {2, "zoe@elsewhere.example"});
            return contacts;
        }

        /**
         * onCreate returns true so the provider can be created. The other methods do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Bruno opens the person from the directory. */
    private PersonActivity openPerson(String name) throws Exception {
        openPeople("bruno@example.com", "bruno123");
        final RecyclerView list = peopleList();
        waitFor(() -> list.getChildCount() == 2);
        // indexOf picks the row by name. An absent name gives -1, getChildAt then returns null,
        // and the click throws NullPointerException.
        list.getChildAt(rowNames(list).indexOf(name)).performClick();
        Intent intent = nextStarted();
        assertEquals(PersonActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PersonActivity.class, intent).setup().get();
    }

    /** Lets the clock run until the snackbar shows (after any shown before it). */
    private static void waitForSnackbar(Activity activity, int text) throws Exception {
        // Each poll advances the looper 500 ms, so snackbars queued earlier can time out before
        // the wanted one shows.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return visibleTexts(activity).contains(app().getString(text));
        });
    }

    /** Taps the view and returns what it started. */
    private static Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return nextStarted();
    }

    /** Signs in, opens Mobile Summit and its People tab. */
    private void openPeople(String username, String password) throws Exception {
        // The negative answer declines contact sync, so no permission request gets in the way.
        openPeople(username, password, DialogInterface.BUTTON_NEGATIVE);
    }

    /** Signs in, opens Mobile Summit and its People tab, answering the contact sync question with that button. */
    private void openPeople(String username, String password, int contactSync) throws Exception {
        home = openEventAs(username, password, "Mobile Summit 2030");
        GridView tabs = (GridView) home.findViewById(R.id.bottomTab);
        // Index 2 of the bottom tab grid is the People tab. The contact-sync question is expected
        // right after it opens.
        tabs.performItemClick(tabs.getChildAt(2), 2, 2);
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(contactSync).performClick();
        idle();
    }

    private RecyclerView peopleList() {
        // A full second on the looper lets the tab's pages attach and start their first load
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (RecyclerView) tab(NetworkingPeopleFragment.class).getView().findViewById(R.id.recyclerView);
    }

    /** The People tab's page of that class. */
    private Fragment tab(Class<? extends Fragment> page) {
        // The networking fragment is tagged with the string form of its Type value, and its child
        // fragment manager holds the pages.
        NetworkingFragment people = (NetworkingFragment) home.getSupportFragmentManager().findFragmentByTag("" + EventActivity.Type.NETWORKING);
        for (Fragment tab : people.getChildFragmentManager().getFragments()) {
            if (page.isInstance(tab)) return tab;
        }
        // Returns null when no page of that class is attached, and callers then fail on getView.
        return null;
    }

    private static List<String> rowNames(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads only the laid-out children's name views, so rows not yet bound are not
            // counted, unlike the adapter's item count.
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.personName)).getText().toString());
        }
        return out;
    }

    private static List<String> names(String... names) {
        return Arrays.asList(names);
    }
}
