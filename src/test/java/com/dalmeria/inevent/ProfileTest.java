/*
 * Drives the user's own profile screens under Robolectric against the local API server and checks
 * both what the screens show and the rows the server ends up holding. openProfile signs in, visits
 * the People tab so people and their tags are stored on the device, then goes through More to the
 * profile screen; every test starts from that screen. System properties set the token and id the
 * Facebook and LinkedIn link flows receive. After each test freshServer signs out, restarts the
 * server so the seed rows return, and clears the Facebook id property.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's own profile: showing it, editing it, linking Facebook and LinkedIn. */
public class ProfileTest extends InEventTestBase {

    /**
     * Assigned by openProfile to the event screen it opened.
     */
    private EventActivity home;

    /** The next test finds the seed as it is (the app's services take the server's address when the app starts). */
    @After
    public void freshServer() throws Exception {
        // Sign out first, so no reply of this session is still pending when the server restarts.
        endSignedOut();
        // Edits, uploads and links change seed rows, so the next test needs a new server.
        restartServer();
        System.clearProperty("inevent.facebook.id");
    }

    @Test
    public void myProfileShowsMeAndMyCode() throws Exception {
        ProfileActivity profile = openProfile();
        // The headline text is the role and the company joined by " @ ", which is why editing the
        // role later yields "Engineer @ Acme".
        assertTrue(visibleTexts(profile).containsAll(Arrays.asList("Bruno Costa", "bruno@example.com",
                "Developer @ Acme", "Campinas", "ANDROID")));
        profile.findViewById(R.id.actionMyCode).performClick();
        Intent code = nextStarted();
        assertEquals(FullScreenSinglePhotoActivity.class.getName(), code.getComponent().getClassName());
        // The code screen is opened in display mode, read from the "display" extra.
        assertTrue(code.getBooleanExtra("display", false));
    }

    @Test
    public void editingMyProfileKeepsTheFormOnBadInputAndSavesTheChanges() throws Exception {
        ProfileActivity profile = openProfile();
        shadowOf(profile).clickMenuItem(R.id.action_edit);
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, nextStarted()).setup().get();
        final SwitchCompat hidden = (SwitchCompat) edit.findViewById(R.id.switchPrivate);
        // The switch becomes visible once the profile has loaded; it starts checked, and turning
        // it off below still ends with private "1" on the server.
        waitFor(() -> hidden.getVisibility() == android.view.View.VISIBLE);
        assertTrue(hidden.isChecked());

        // Too short a name and an invalid e-mail: their errors, and the form stays.
        EditText name = (EditText) edit.findViewById(R.id.editTextName);
        EditText email = (EditText) edit.findViewById(R.id.editTextUserEmail);
        name.setText("Bo");
        email.setText("bruno@");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // Both errors are set in one save: "Bo" is too short and "bruno@" is no valid address.
        assertEquals(app().getString(R.string.errTextTooShort), name.getError().toString());
        assertEquals(app().getString(R.string.errUsernameInvalid), email.getError().toString());
        // A form with errors stays open; only a valid save finishes the activity.
        assertFalse(edit.isFinishing());

        name.setText("Bruno C. Costa");
        email.setText("bruno@example.com");
        ((EditText) edit.findViewById(R.id.editTextUserRole)).setText("Engineer");
        ((EditText) edit.findViewById(R.id.editTextUserCity)).setText("Santos");
        ((EditText) edit.findViewById(R.id.editTextUserPhone)).setText("+55 13 5555-0002");
        hidden.setChecked(false);
        ViewGroup chips = (ViewGroup) edit.findViewById(R.id.layoutTags);
        // One chip per stored tag, so this count rests on the two tags openProfile waited for.
        assertEquals(2, chips.getChildCount());
        chips.getChildAt(0).performClick();  // Android off
        chips.getChildAt(1).performClick();  // Design on
        // A new photo: picked from the gallery, through the crop screen.
        Robolectric.buildContentProvider(FeedNewTest.MediaProvider.class).create(MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        edit.findViewById(R.id.layoutPicture).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        File picked = new File(app().getFilesDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        // An 8×8 PNG gives the crop screen a real image to decode.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Answering the gallery pick with the file's URI makes the edit screen start the crop
        // screen next.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        CropImage cropped = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        // The real CropImage activity runs on the crop intent, and its own result code and data
        // are handed back to the edit screen.
        shadowOf(edit).receiveResult(crop.intent, shadowOf(cropped).getResultCode(), shadowOf(cropped).getResultIntent());

        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertTrue(edit.isFinishing());

        // The server holds the new values, and the next event.person.get returns them.
        waitFor(() -> serverRow("people", "personID", "2").has("image") && serverRow("personTags", "personID", "2").get("tagID").getAsInt() == 12
                && serverRow("people", "personID", "2").get("telephone").getAsString().equals("+55 13 5555-0002"));
        String token = GlobalContents.getGlobalContents(app()).getAuthenticatedUser().getTokenID();
        // Reads the profile back as the server serves it, for event 101 and person 2, with the
        // signed-in user's token.
        JSONObject me = send(api -> Person.find("101", "2", token, api)).firstRow();
        assertEquals("Bruno C. Costa", me.getString("name"));
        assertEquals("Engineer @ Acme", me.getString("headline"));
        assertEquals("1", me.getString("private"));
        assertEquals("Design", me.getJSONArray("tags").getJSONObject(0).getString("name"));
        // Exactly one tag is left, because the Android chip was switched off.
        assertEquals(1, me.getJSONArray("tags").length());
        // The photo is the upload that file.create (the feed's actions) keeps, by its URL on this server.
        String image = me.getString("image");
        String path = image.replaceFirst("^http://127\\.0\\.0\\.1:" + server.port(), "");
        assertTrue(image, path.matches("/files/\\d+/nova_foto2\\.png"));
        // The file row is looked up by that path and must record the upload as a PNG.
        assertEquals(image, "image/png", serverRow("files", "path", path).get("type").getAsString());
    }

    @Test
    public void linkingFacebookRefusesAnAccountLinkedElsewhereAndLinkedInLinks() throws Exception {
        ProfileActivity profile = openProfile();
        // Ana holds fb-ana already.
        System.setProperty("inevent.facebook.token", "fb-ana");
        System.setProperty("inevent.facebook.id", "fb-ana");
        profile.findViewById(R.id.facebookProfile).performClick();
        // The count check keeps toastText from being read before any toast has appeared.
        waitFor(() -> ShadowToast.shownToastCount() > 0 && toastText().equals(app().getString(R.string.toastFacebookAlreadyLinked)));

        System.setProperty("inevent.facebook.token", "fb-bruno");
        System.setProperty("inevent.facebook.id", "fb-bruno");
        profile.findViewById(R.id.facebookProfile).performClick();
        waitFor(() -> toastText().equals(app().getString(R.string.toastAccountLinked)));
        // The second id is free, so the link is stored on person 2.
        assertEquals("fb-bruno", serverRow("people", "personID", "2").get("facebookID").getAsString());

        // LinkedIn: its screen links the account and the profile comes back showing it.
        System.setProperty("inevent.linkedin.token", "li-bruno");
        profile.findViewById(R.id.linkedinProfile).performClick();
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        // The profile starts the LinkedIn screen for a result with request code 5.
        assertEquals(5, request.requestCode);
        LinkLinkedInActivity link = Robolectric.buildActivity(LinkLinkedInActivity.class, request.intent).setup().get();
        waitFor(link::isFinishing);
        // The link screen finishes on its own with result code 105 once the account is linked on
        // the server.
        assertEquals(105, shadowOf(link).getResultCode());
        assertEquals("li-bruno", serverRow("people", "personID", "2").get("linkedInID").getAsString());
        // Handing back 105 finishes this profile and starts a fresh one, which shows the link.
        shadowOf(profile).receiveResult(request.intent, 105, null);
        assertTrue(profile.isFinishing());
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class, nextStarted()).setup().get();
        assertEquals(app().getString(R.string.profileLinked), ((TextView) again.findViewById(R.id.linkedInID)).getText().toString());
        assertEquals(app().getString(R.string.profileLinked), ((TextView) again.findViewById(R.id.facebookID)).getText().toString());
    }

    /** Bruno opens Mobile Summit, visits People (which stores the people and their tags), then More, Edit profile. */
    private ProfileActivity openProfile() throws Exception {
        home = openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");
        GridView tabs = (GridView) home.findViewById(R.id.bottomTab);
        // Tab 2 is People; visiting it stores the people and their tags.
        tabs.performItemClick(tabs.getChildAt(2), 2, 2);
        idle();
        // The People tab opens a dialog that has to be dismissed before the tabs can be used
        // again.
        ShadowAlertDialog.getLatestDialog().dismiss();
        // Advances the main looper one second so delayed work on the People tab runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The tag chips of the edit form depend on both tags being in the local database.
        waitFor(() -> ContentHelper.getDbHelper(app()).getTagDao().countOf() == 2);
        // Tab 4 is More, which holds the edit-profile action.
        tabs.performItemClick(tabs.getChildAt(4), 4, 4);
        idle();
        home.findViewById(R.id.actionEditProfile).performClick();
        Intent intent = nextStarted();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }
}
