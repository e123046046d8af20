/*
 * Drives password recovery under Robolectric against the test server that AccountTestBase
 * provides. The first test opens the forgot-password dialog from the sign-in dialog and checks
 * which addresses it accepts. The second has the server print a recovery link to standard output
 * and opens that link as a VIEW intent through DeepLinkingActivity. That hands over to
 * MainActivity with a forRecovery extra, where a new password is entered. The test then asks the
 * server which password now signs in.
 */
package com.dalmeria.inevent;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import com.dalmeria.inevent.content.Person;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Forgot password from the sign-in dialog, and a new password set from the recovery link. */
public class PasswordRecoveryTest extends AccountTestBase {

    /**
     * Fills the e-mail field and presses the positive button. The cast assumes the forgot-password
     * dialog is a support AlertDialog, so any other dialog type here throws ClassCastException.
     */
    private static void submit(Dialog dialog, String email) {
        ((EditText) dialog.findViewById(R.id.editEmail)).setText(email);
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void forgotPasswordKnowsOnlyRegisteredAddresses() throws Exception {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        Dialog signIn = openSignInDialog(activity);
        // Only an ACTION_UP touch is dispatched, and the assertions after idle() rely on that
        // release alone opening a new dialog and hiding the sign-in one.
        signIn.findViewById(R.id.textForgotPassword).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        Dialog forgot = ShadowDialog.getLatestDialog();
        assertNotSame(signIn, forgot);
        assertFalse(signIn.isShowing());

        submit(forgot, "nobody@example.com");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("E-mail not found.", toastText());
        // The unknown address must leave the dialog open, because the same dialog object is reused
        // for the second submission.
        assertTrue(forgot.isShowing());

        submit(forgot, "carla@example.com");
        waitFor(() -> toastText().equals("We sent you an e-mail to reset your password."));
        assertFalse(forgot.isShowing());
    }

    @Test
    public void recoveryLinkSetsANewPassword() throws Exception {
        // The server "e-mails" the link by printing it.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush makes each println reach the buffer before it is read. The finally block
        // restores System.out even when the request fails, so later tests still print normally.
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(200, send(api -> Person.forgotPassword("carla@example.com", api)).status);
        } finally {
            System.setOut(out);
        }
        // Any run of non-whitespace between the host and /recover matches. find() takes the first
        // such link among everything printed during the request.
        Matcher link = Pattern.compile("http://app\\.example/\\S+/recover").matcher(printed.toString());
        assertTrue(link.find());

        // An event opened before on this phone does not keep the main screen from asking for the password.
        openFromList("Mobile Summit 2030");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link.group()));
        DeepLinkingActivity deepLink = Robolectric.buildActivity(DeepLinkingActivity.class, view).setup().get();
        Intent toMain = waitForStart(MainActivity.class);
        assertTrue(toMain.getBooleanExtra("forRecovery", false));
        assertTrue(deepLink.isFinishing());

        markTutorialSeen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        assertFalse(main.isFinishing());
        // The new password is asked for half a second later (the screens opened before may already have let the clock run).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText password = (EditText) dialog.findViewById(R.id.editNewPassword);
        assertNotNull(password);

        // Under five characters: the field's error, the dialog stays.
        password.setText("abcd");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The error is set by the dialog's own validation, and the dialog staying shown proves the
        // click did not dismiss it.
        assertEquals("Text too short", password.getError().toString());
        assertTrue(dialog.isShowing());

        password.setText("carla-new-1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> visibleTexts(main).contains("Password updated."));
        // The same dialog is still the latest one, so the successful update opened no further
        // dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(200, send(api -> Person.signIn("carla@example.com", "carla-new-1", api)).status);
        // The 401 for the old password shows the change replaced it rather than adding a second
        // valid password.
        assertEquals(401, send(api -> Person.signIn("carla@example.com", "carla123", api)).status);
    }
}
