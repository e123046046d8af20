/*
 * Checks both ways a session ends: sign-out confirmed from the Profile tab, and a forced sign-out
 * after a request made with a token the server does not know. Both tests end in assertSignedOut,
 * which waits for MainActivity to start and then checks that every copy of the user is gone: the
 * session user, the stored user, the Person table and the offline sync queue.
 */
package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.ProfileFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign-out by the user (Profile tab) and the forced one when the server answers 401. */
public class SignOutTest extends AccountTestBase {

    /** Signed out: no user anywhere, an empty Person table, an empty offline queue, and MainActivity on a new task. */
    private static void assertSignedOut() throws Exception {
        // Waiting for MainActivity first means the checks below run only after sign-out has
        // finished and restarted the app.
        Intent main = waitForStart(MainActivity.class);
        // CLEAR_TASK shows MainActivity starts on a fresh task with nothing of the old session
        // under it.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(ContentHelper.getContentHelper(app()).getAuthenticatedUser(app()));
        assertNull(GlobalContents.getGlobalContents(app()).getAuthenticatedUser());
        assertEquals(0, ContentHelper.getDbHelper(app()).getPersonDao().countOf());
        // Reading the sync queue from index 0 gives null only when the queue is empty.
        assertNull(ContentHelper.getContentHelper(app()).loadObjectToSynchronize(0, app()));
    }

    @Test
    public void signOutFromProfileWipesTheUser() throws Exception {
        storeSignedInUser("bruno@example.com", "bruno123");
        // An object is queued for sync first, so the test can check that sign-out empties the
        // queue.
        ContentHelper.getContentHelper(app()).insertObjectToSynchronize("{\"get\":[],\"post\":[]}", app());
        markTutorialSeen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab title is checked before switching to index 1, so the page opened below is really
        // Profile.
        assertEquals("Profile", main.adapter.getPageTitle(1));
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // Idling lets the pager create the Profile fragment and its view before the fragment is
        // looked up.
        idle();

        ProfileFragment profile = (ProfileFragment) main.adapter.getItem(1);
        profile.getView().findViewById(R.id.actionSignOut).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog's positive button is what starts the sign-out.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSignedOut();
    }

    @Test
    public void unknownTokenForcesSignOut() throws Exception {
        // A stored session the server no longer knows, used by a link to an event.
        Person user = new Person(new JSONObject("{\"personID\":2,\"tokenID\":\"stale-token\",\"name\":\"Bruno Costa\"}"));
        // A stored user whose token the server does not know is enough to cause the forced
        // sign-out; no sign-in takes place.
        ContentHelper.getContentHelper(app()).insertAuthenticatedUser(user, app());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/x/y/stale-token/101"));
        // Building the deep-link activity makes it send a request with the unknown token, and the
        // 401 answer leads to the sign-out checked next.
        Robolectric.buildActivity(DeepLinkingActivity.class, link).setup();
        assertSignedOut();
    }
}
