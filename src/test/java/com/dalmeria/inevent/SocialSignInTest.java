/*
 * Checks sign-in through Facebook and through LinkedIn on SignInActivity. Each test sets a system
 * property before the activity is built, and the value set comes back as the stored user's
 * Facebook or LinkedIn ID. The LinkedIn test runs the handoff by hand: it takes the intent
 * SignInActivity started for a result, runs SignInWithLinkedInActivity with it, and then hands
 * that result back to SignInActivity.
 */
package com.dalmeria.inevent;

import android.content.Intent;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Codes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in with Facebook and with LinkedIn, through their stand-ins. */
public class SocialSignInTest extends AccountTestBase {

    @Test
    public void facebookSignInMakesTheAccountAndRestartsMain() throws Exception {
        // The property is set before the activity is built; the same value is expected below as
        // the user's facebookID.
        System.setProperty("inevent.facebook.token", "fb-9001");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        activity.findViewById(R.id.buttonFacebook).performClick();

        waitForStart(MainActivity.class);
        assertTrue(activity.isFinishing());
        Person user = ContentHelper.getContentHelper(activity).getAuthenticatedUser(activity);
        assertEquals("fb-9001", user.getFacebookID());
        // The stored user and the session user must share a token, so both hold the same sign-in.
        assertEquals(user.getTokenID(), GlobalContents.getGlobalContents(activity).getAuthenticatedUser().getTokenID());
    }

    @Test
    public void linkedInSignInStoresTheUserAndEndsSignIn() throws Exception {
        System.setProperty("inevent.linkedin.token", "li-4242");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        activity.findViewById(R.id.buttonLinkedIn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SignInWithLinkedInActivity.class.getName(), request.intent.getComponent().getClassName());
        // SignInActivity asks for the LinkedIn result with request code 7.
        assertEquals(7, request.requestCode);

        // The LinkedIn activity is built with the exact intent SignInActivity sent, and it
        // finishes by itself once sign-in is done.
        SignInWithLinkedInActivity linkedIn = Robolectric.buildActivity(SignInWithLinkedInActivity.class, request.intent).setup().get();
        waitFor(linkedIn::isFinishing);
        assertEquals(Codes.FOR_LOGIN_LINKEDIN_OK, shadowOf(linkedIn).getResultCode());
        Person user = ContentHelper.getContentHelper(activity).getAuthenticatedUser(activity);
        assertEquals("li-4242", user.getLinkedInID());

        // Back in sign-in, which ends with 106.
        shadowOf(activity).receiveResult(request.intent, Codes.FOR_LOGIN_LINKEDIN_OK, new Intent());
        assertTrue(activity.isFinishing());
        // After the LinkedIn result is delivered, SignInActivity finishes with result code 106.
        assertEquals(106, shadowOf(activity).getResultCode());
    }
}
