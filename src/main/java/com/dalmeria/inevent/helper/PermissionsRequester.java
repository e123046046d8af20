/*
 * Asks the system for runtime permissions, showing a rationale dialog first when any of them needs
 * one. Without a dialog, the answer reaches the activity's onRequestPermissionsResult. With the
 * dialog, OK makes the same system request. Cancel or dismissing the dialog skips the system and
 * reports every permission as denied straight to the PermissionsManager.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.Arrays;

/**
 * Asks the system for runtime permissions, first explaining why in a dialog when the system says
 * the user should be told. The answer reaches the activity's onRequestPermissionsResult.
 */
public class PermissionsRequester {

    public static void requestPermissions(final PermissionsManager permissionsManager, final Activity activity,
                                          String rationale, final int requestCode, final String... perms) {
        // If one permission needs an explanation, the dialog is shown for the whole group.
        boolean showRationale = false;
        for (String perm : perms) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                showRationale = true;
            }
        }

        if (!showRationale) {
            ActivityCompat.requestPermissions(activity, perms, requestCode);
            return;
        }

        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, perms, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() fires the OnCancelListener below, so the Cancel button, Back
                        // and an outside touch all end on the same denial path.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Turning the explanation down counts as denying every permission asked.
                        int[] denied = new int[perms.length];
                        // For example, two permissions give {DENIED, DENIED}, with each entry
                        // matching perms by index.
                        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                        // The call has the same shape as a real system result, so the manager
                        // handles both in one way.
                        permissionsManager.onRequestPermissionsResult(requestCode, perms, denied);
                    }
                })
                .show();
    }
}
