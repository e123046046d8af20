/*
 * Helpers for the account tests, on top of InEventTestBase. One waits for the start intent of a
 * given screen and uses up every start it passes on the way. One stores the tutorial flag in the
 * app's preferences. One clicks sign-in and returns the dialog that opened.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the account tests. */
public abstract class AccountTestBase extends InEventTestBase {

    /** Waits until the app starts that screen, skipping others it starts on the way. */
    static Intent waitForStart(final Class<?> screen) throws Exception {
        // A one-slot array lets the lambda hand back the matching intent, because a lambda can
        // only capture effectively final locals.
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            started[0] = nextStarted();
            return started[0] != null && started[0].getComponent().getClassName().equals(screen.getName());
        });
        return started[0];
    }

    static void markTutorialSeen() {
        app().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("tutorialSeen", true).commit();
    }

    static AlertDialog openSignInDialog(SignInActivity activity) {
        activity.findViewById(R.id.buttonSignIn).performClick();
        // Running the main looper lets the click's dialog show before it is read as the latest
        // one.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
