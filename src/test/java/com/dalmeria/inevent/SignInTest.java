/*
 * Drives SignInActivity under Robolectric through its three ways in: the sign-in dialog, the
 * sign-up dialog and the one-time-login join button. Each test then checks what the way in leaves
 * behind: the user held in GlobalContents, the user stored through ContentHelper, a started
 * MainActivity, and rows or answers from the test server. The signIn and signUp helpers fill a
 * dialog and press its positive button, and the tests take it from there. Server answers arrive
 * asynchronously, so results are polled with waitFor and waitForStart rather than read right away.
 */
package com.dalmeria.inevent;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.dialog.SignUpDialog;
import com.dalmeria.inevent.helper.ConfigureGcm;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Sign in, sign up and quick join, from SignInActivity's own screens. */
public class SignInTest extends AccountTestBase {

    /**
     * Types both fields and presses the positive button, but does not idle the looper, so callers
     * must idle or wait before they check anything. The dialog is passed in, so a test can try
     * again on the same dialog after a failed attempt.
     */
    private static void signIn(AlertDialog dialog, String username, String password) {
        ((EditText) dialog.findViewById(R.id.editUsername)).setText(username);
        ((EditText) dialog.findViewById(R.id.editPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the sign-up dialog, fills it in and sends it. */
    private static SignUpDialog signUp(SignInActivity activity, String name, String username, String password) {
        // The click only posts the dialog; the idle that follows lets it show, so that
        // getLatestDialog returns it and not an older dialog or null.
        activity.findViewById(R.id.buttonSignUp).performClick();
        idle();
        SignUpDialog dialog = (SignUpDialog) ShadowDialog.getLatestDialog();
        dialog.getEditName().setText(name);
        dialog.getEditUsername().setText(username);
        dialog.getEditPassword().setText(password);
        // Idling after the press lets validation run and any request start. The dialog is returned
        // so callers can read field errors and check whether it stayed open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void signInStoresTheUserBindsTheDeviceAndRestartsMain() throws Exception {
        // setup() takes the activity through create, start and resume, so its startup work, such
        // as push registration, has begun.
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // SignInActivity registers the device for pushes.
        waitFor(() -> !ConfigureGcm.getInstance().getRegistrationId(activity).isEmpty());
        // The key is read before signing in, so the later poll can find the server's device row by
        // it.
        String deviceKey = ConfigureGcm.getInstance().getRegistrationId(activity);

        signIn(openSignInDialog(activity), "bruno@example.com", "bruno123");

        Intent main = waitForStart(MainActivity.class);
        // MainActivity must be started with CLEAR_TOP so the sign-in screen does not stay under it
        // in the back stack.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
        Person user = GlobalContents.getGlobalContents(activity).getAuthenticatedUser();
        assertEquals(2, user.getPersonID());
        assertFalse(user.getTokenID().isEmpty());
        Person stored = ContentHelper.getContentHelper(activity).getAuthenticatedUser(activity);
        assertEquals("Bruno Costa", stored.getName());
        // The session user and the stored user must carry the same token, showing both come from
        // one sign-in.
        assertEquals(user.getTokenID(), stored.getTokenID());

        // The server holds this device's key for Bruno.
        waitFor(() -> {
            JsonObject device = serverRow("devices", "deviceKey", deviceKey);
            // The row may not exist yet, so it is checked for null first; companyID is compared as
            // a string.
            return device != null && device.get("personID").getAsLong() == 2 && device.get("companyID").getAsString().equals("536");
        });
    }

    @Test
    public void signInWithinAnEventRefreshesTheUserForIt() throws Exception {
        GlobalContents contents = GlobalContents.getGlobalContents(app());
        // The current event is set and stored for the session before the activity is built, so the
        // sign-in runs inside that event.
        contents.setCurrentEvent(new Event(new JSONObject("{\"eventID\":101,\"name\":\"Mobile Summit 2030\"}")));
        contents.storeCurrentEventForSession();
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn(openSignInDialog(activity), "ana@example.com", "staff123");

        waitForStart(MainActivity.class);
        // Ana is staff of event 101; the refreshed user keeps the session's token.
        waitFor(() -> GlobalContents.getGlobalContents(app()).getAuthenticatedUser().isStaff(app()));
        Person stored = ContentHelper.getContentHelper(app()).getAuthenticatedUser(app());
        assertTrue(stored.isStaff(app()));
        // A 200 from Person.find with the stored token shows the token kept after the refresh is
        // still valid on the server.
        assertEquals(200, send(api -> Person.find(stored.getTokenID(), api)).status);
    }

    @Test
    public void wrongPasswordSaysIncorrectAndEmptyFieldsSendNothing() throws Exception {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        AlertDialog dialog = openSignInDialog(activity);

        // Empty fields: both errors, the dialog stays and no request (no progress dialog) starts.
        signIn(dialog, "", "");
        // Idling is enough here because validation runs at once and nothing asynchronous should
        // have started.
        idle();
        assertEquals("Invalid e-mail", ((EditText) dialog.findViewById(R.id.editUsername)).getError().toString());
        assertEquals("Text too short", ((EditText) dialog.findViewById(R.id.editPassword)).getError().toString());
        // If a request had started, a progress dialog would now be the latest dialog, so
        // assertSame shows none was opened.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());

        signIn(dialog, "bruno@example.com", "wrong-password");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Incorrect e-mail or password.", toastText());
        // The dialog comes back with what was typed; nobody is signed in.
        assertTrue(dialog.isShowing());
        assertEquals("bruno@example.com", ((EditText) dialog.findViewById(R.id.editUsername)).getText().toString());
        // Null here means the failed attempt stored no user.
        assertNull(ContentHelper.getContentHelper(activity).getAuthenticatedUser(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signUpCreatesTheAccountAndSignsIn() throws Exception {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signUp(activity, "Elisa Moura", "elisa@example.com", "elisa123");

        waitForStart(MainActivity.class);
        Person user = GlobalContents.getGlobalContents(activity).getAuthenticatedUser();
        assertEquals("Elisa Moura", user.getName());
        assertEquals("elisa@example.com", user.getEmail());
        // The session user and the stored user are compared by personID to show that the account
        // just created is the one stored.
        assertEquals(user.getPersonID(), ContentHelper.getContentHelper(activity).getAuthenticatedUser(activity).getPersonID());
        // The new account signs in with its password.
        assertEquals(200, send(api -> Person.signIn("elisa@example.com", "elisa123", api)).status);
    }

    @Test
    public void signUpWithoutNameOrWithATakenUsernameFails() throws Exception {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Too short a username: the field says so and the dialog stays open.
        SignUpDialog dialog = signUp(activity, "Elisa Moura", "abc", "secret1");
        // The expected text is read from the string resource, so the test follows any change to
        // errUsernameInvalid.
        assertEquals(app().getString(R.string.errUsernameInvalid), dialog.getEditUsername().getError().toString());
        assertTrue(dialog.isShowing());
        // The dialog is closed before the next attempt opens the sign-up dialog again.
        dialog.dismiss();

        // No name: the server refuses (409) and the dialog comes back.
        dialog = signUp(activity, "", "new@example.com", "secret1");
        // The refusal comes back from the server, so the toast is polled for rather than read
        // right away.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please fill in all fields.", toastText());
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        // The username is one already registered, which leads to the snackbar below instead of a
        // toast.
        signUp(activity, "Another Ana", "ana@example.com", "secret1");

        // The message is found among the visible texts because a snackbar is not a dialog or a
        // toast.
        waitFor(() -> visibleTexts(activity).contains("This e-mail is already registered."));
        assertNull(ContentHelper.getContentHelper(activity).getAuthenticatedUser(activity));
        // The snackbar's action opens password recovery for that address.
        for (TextView view : visibleTextViews(activity)) {
            // The loop does not stop at the first match, so every view with this text gets
            // clicked.
            if (view.getText().toString().equals("Recover password")) view.performClick();
        }
        idle();
        Dialog forgot = ShadowDialog.getLatestDialog();
        assertTrue(forgot.isShowing());
        // The recovery dialog opens already filled with the address typed at sign-up.
        assertEquals("ana@example.com", ((EditText) forgot.findViewById(R.id.editEmail)).getText().toString());
    }

    @Test
    public void oneTimeLoginJoinsByName() throws Exception {
        // One-time login is switched on in the stored CompanyTool before the activity is built, so
        // the activity shows the name field and join button.
        CompanyTool tool = new CompanyTool(true);
        tool.setOneTimeLogin(true);
        ContentHelper.getDbHelper(app()).getCompanyToolDao().createOrUpdate(tool);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        EditText name = (EditText) activity.findViewById(R.id.editName);

        // A name under five characters only shows the field's error.
        name.setText("Ana");
        activity.findViewById(R.id.buttonJoin).performClick();
        assertEquals("Invalid e-mail", name.getError().toString());
        // No dialog at all shows that the short name stopped the join before any request or
        // progress dialog.
        assertNull(ShadowDialog.getLatestDialog());

        name.setText("Joana Prado");
        activity.findViewById(R.id.buttonJoin).performClick();
        waitForStart(MainActivity.class);
        Person user = GlobalContents.getGlobalContents(activity).getAuthenticatedUser();
        assertEquals("Joana Prado", user.getName());
        assertFalse(user.getTokenID().isEmpty());
        // The server made a throw-away account for the name.
        assertTrue(serverRow("people", "name", "Joana Prado").get("username").getAsString().startsWith("u_"));
    }
}
