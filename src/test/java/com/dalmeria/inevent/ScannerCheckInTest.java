/*
 * Exercises the More tab's badge scanner and both check-ins, for a sponsor and for staff, against
 * the local API server. Each test sets the inevent.scanner.code property before a scan, opens the
 * started scanner through NotificationsTest.opened, and checks the toast, the visible text and the
 * server's favorites or memberships rows. The Bluetooth check-in uses the shadow adapter and
 * broadcasts discovered devices to the app. forgetCode clears the code after every test;
 * waitForText and returnResult are the helpers the flows share.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.dalmeria.inevent.adapter.CheckInAdapter;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lead scanner and the two check-ins of the More tab, for staff and sponsors. */
public class ScannerCheckInTest extends InEventTestBase {

    @After
    public void forgetCode() {
        // Without this, a code set by one test would reach the first scan of the next.
        System.clearProperty("inevent.scanner.code");
    }

    /** A sponsor scans a badge: denied camera, a code that is no personID, then a person saved as a lead from the scanner. */
    @Test
    public void scanALead() throws Exception {
        EventActivity home = openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");
        NotificationsTest.tapTab(home, "More");
        home.findViewById(R.id.actionScanner).performClick();
        ActivityController<? extends Activity> scanner = NotificationsTest.opened(home, 12);
        // Camera is the first permission the scanner asks for.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner.get()).getLastRequestedPermission().requestedPermissions[0]);
        scanner.get().onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Denying both permissions closes the scanner at once.
        assertTrue(scanner.get().isFinishing());
        // Only after the result is handed back does the event screen show the denied message.
        returnResult(home, scanner);
        assertTrue(visibleTexts(home).contains(app().getString(R.string.all_permissions_denied)));

        shadowOf((Application) app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // "abc" is no personID, so the scan is refused as an invalid code.
        System.setProperty("inevent.scanner.code", "abc");
        home.findViewById(R.id.actionScanner).performClick();
        scanner = NotificationsTest.opened(home, 12);
        // Running pending work lets the scanner handle the code and finish.
        idle();
        assertTrue(scanner.get().isFinishing());
        assertEquals(app().getString(R.string.snackbar_text_invalid_qrcode), toastText());

        System.setProperty("inevent.scanner.code", "3");
        home.findViewById(R.id.actionScanner).performClick();
        // "3" is a person in the event, so the scanner reports the lead as added.
        waitForText(NotificationsTest.opened(home, 12).get(), R.string.snackbar_text_added_to_leads);
        waitFor(() -> serverRow("favorites", "personID", "3") != null);
        JsonObject favorite = serverRow("favorites", "personID", "3");
        // The lead belongs to the signed-in sponsor (person 2) and records the scanner as its
        // source.
        assertEquals(2, favorite.get("ownerID").getAsInt());
        assertEquals("scanner", favorite.get("source").getAsString());
    }

    /** Staff scan a badge from the check-in screen: an unknown person is refused as a code, a member is marked present. */
    @Test
    public void qrCheckIn() throws Exception {
        // Granted up front, so the staff check-in screen opens without asking for location.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EventActivity home = openEventAs("ana@example.com", "staff123", "Mobile Summit 2030");
        Activity checkIn = openCheckIn(home).get();
        // "99" matches no person, so it is refused with the same invalid-code toast.
        System.setProperty("inevent.scanner.code", "99");
        shadowOf(checkIn).clickMenuItem(R.id.action_scan);
        ActivityController<? extends Activity> scanner = NotificationsTest.opened(checkIn, 12);
        waitFor(scanner.get()::isFinishing);
        assertEquals(app().getString(R.string.snackbar_text_invalid_qrcode), toastText());
        // The result is handed back before the next scan, so the check-in screen is ready again.
        returnResult(checkIn, scanner);

        // "2" is a member of the event, so this scan marks that membership present.
        System.setProperty("inevent.scanner.code", "2");
        shadowOf(checkIn).clickMenuItem(R.id.action_scan);
        waitForText(NotificationsTest.opened(checkIn, 12).get(), R.string.snackbar_text_checkin_success);
        waitFor(() -> serverRow("memberships", "personID", "2").get("present").getAsString().equals("1"));
    }

    /**
     * A sponsor's check-in screen closes when location is denied; then it lists the nearby devices named with a
     * personID, and the check bullet marks the person present and takes the row away.
     */
    @Test
    public void bluetoothCheckIn() throws Exception {
        EventActivity home = openEventAs("bruno@example.com", "bruno123", "Mobile Summit 2030");
        ActivityController<CheckInActivity> screen = openCheckIn(home);
        Activity denied = screen.get();
        // The check-in screen asks for coarse location before it starts scanning.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        denied.onRequestPermissionsResult(CheckInActivity.PERM_LOCATION, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertEquals(app().getString(R.string.toastAcceptPermissions), toastText());
        // The refused screen is taken through the rest of its lifecycle before a second one opens.
        screen.pause().stop().destroy();

        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity checkIn = openCheckIn(home).get();
        // Once location is granted, opening the screen starts Bluetooth discovery.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        found("3");
        // A device whose name is no personID must not add a row.
        found("headphones");
        RecyclerView list = (RecyclerView) checkIn.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Idling after the first row lets any further row land before the exact count is checked.
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        CheckInAdapter.ViewHolder row = (CheckInAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Carla Dias", row.personName.getText().toString());
        row.bullet.performClick();
        // Tapping the bullet shows the confirmation in the row before the server answers.
        assertEquals(app().getString(R.string.text_status_check_in_confirmed), row.status.getText().toString());
        waitFor(() -> serverRow("memberships", "personID", "3").get("present").getAsString().equals("1"));
        // The row is taken away after a delay; advancing 1.5 s lets that happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** A nearby Bluetooth device with that name, as discovery reports it. */
    private static void found(String name) {
        // The last byte of the address is 10 plus the name's length, so "3" gets :11 and
        // "headphones" :20, and the two devices differ.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:" + (10 + name.length()));
        shadowOf(device).setName(name);
        // The broadcast reaches every receiver of the app, the open check-in screen's among them.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Taps More, then Check-in, and opens the screen it starts. */
    private static ActivityController<CheckInActivity> openCheckIn(EventActivity home) {
        NotificationsTest.tapTab(home, "More");
        home.findViewById(R.id.actionCheckIn).performClick();
        // setup runs the screen through create, start and resume.
        return Robolectric.buildActivity(CheckInActivity.class, nextStarted()).setup();
    }

    /** Lets the scanned person load and the confirmation close itself (after 2.5 s), until the screen shows the text. */
    static void waitForText(Activity screen, int text) throws Exception {
        waitFor(() -> {
            // Each check advances the main looper by 500 ms, so loading the person and the 2.5 s
            // confirmation take several rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return visibleTexts(screen).contains(app().getString(text));
        });
    }

    /** Hands the finished screen's result back to the activity that started it. */
    private static void returnResult(Activity from, ActivityController<? extends Activity> screen) {
        ShadowActivity shadow = shadowOf(screen.get());
        // The result goes back with the intent that started the screen.
        shadowOf(from).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        // Runs the caller's handling of the result before the test goes on.
        idle();
    }
}
