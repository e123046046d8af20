/*
 * Keeps a registry of PermissionCallbacks keyed by request code and routes runtime-permission
 * checks and results to them. A caller registers callbacks for a code and then calls
 * doCheckForPermissions. When every permission is already granted, the callbacks hear
 * onPermissionsAlreadyGranted; otherwise PermissionsRequester is asked to request the permissions
 * with a rationale string. The activity's permission results must be passed to
 * onRequestPermissionsResult here so the outcome reaches the same callbacks. A code with no
 * registered callbacks only logs an error, both when checking and when a result arrives.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;

import com.dalmeria.inevent.listener.PermissionCallbacks;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionsManager {

    /**
     * Each request code holds at most one entry, which registerPermissionCallbacks enforces.
     */
    private final SparseArray<PermissionCallbacks> registredPermissions;

    public PermissionsManager() {
        registredPermissions = new SparseArray<>();
    }

    /**
     * Returns false at the first permission that is not granted and true otherwise, so an empty
     * list counts as granted.
     */
    public boolean hasPermissions(@NonNull Context context, @NonNull String... perms) {
        boolean result = false;

        //check all permissions
        for (String perm : perms) {
            //assign if the permission is granted
            boolean hasPerm = (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED);

            //if one of the permissions is not granted, the method
            //returns false
            if (!hasPerm) {
                return result;
            }
        }
        return true;
    }

    public void doCheckForPermissions(@NonNull Activity activity, int requestCode,
                                      @StringRes int messageId, @NonNull String... permissions) {
        PermissionCallbacks permissionCallbacks = registredPermissions.get(requestCode);
        if (permissionCallbacks == null) {
            Log.e(this.getClass().getName(), "Permission callbacks not registred for request code "
                    + requestCode);
        } else {
            if (hasPermissions(activity, permissions))
                permissionCallbacks.onPermissionsAlreadyGranted(requestCode, Arrays.asList(permissions));
            else
                PermissionsRequester.requestPermissions(this, activity, activity.getString(messageId),
                        requestCode, permissions);
        }
    }

    /**
     * Throws RuntimeException when the code already has callbacks. Callers must check
     * getPermissionCallbacks, or remove the old entry, before registering again.
     */
    public void registerPermissionCallbacks(int requestCode, @NonNull PermissionCallbacks permissionCallbacks) {
        checkIfPermissionAlreadyRegistred(requestCode);

        registredPermissions.append(requestCode, permissionCallbacks);
    }

    /**
     * grantResults runs parallel to permissions. The callbacks get onPermissionsGranted only when
     * at least one permission came back and all of them were granted. Any denial, or empty arrays,
     * gives onPermissionsDenied with the denied list, which is empty in the empty-array case. For
     * example, CAMERA granted and WRITE_EXTERNAL_STORAGE denied reports denied with only the
     * storage permission.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           int[] grantResults) {
        PermissionCallbacks permissionCallbacks = registredPermissions.get(requestCode);
        if (permissionCallbacks == null) {
            Log.e(this.getClass().getName(), "Permission callbacks not registred for request code "
                    + requestCode);
        } else {
            ArrayList<String> granteds = new ArrayList<>();
            ArrayList<String> denieds = new ArrayList<>();

            for (int i = 0; i < permissions.length; i++) {
                String perm = permissions[i];

                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granteds.add(perm);
                } else {
                    denieds.add(perm);
                }
            }

            if (!granteds.isEmpty() && denieds.isEmpty())
                permissionCallbacks.onPermissionsGranted(requestCode, granteds);
            else
                permissionCallbacks.onPermissionsDenied(requestCode, denieds);
        }
    }

    /**
     * Removing a code that was never registered does nothing.
     */
    public void removePermissionCallbacks(int requestCode) {
        registredPermissions.remove(requestCode);
    }

    public void removeAllPermissionsCallbacks() {
        registredPermissions.clear();
    }

    public PermissionCallbacks getPermissionCallbacks(int requestCode) {
        return registredPermissions.get(requestCode);
    }

    private void checkIfPermissionAlreadyRegistred(int requestCode) {
        PermissionCallbacks permissionCallbacks = registredPermissions.get(requestCode);

        if (permissionCallbacks != null)
            throw new RuntimeException("Request code already registed!");
    }
}
