package com.dalmeria.inevent.listener;

import java.util.List;

/**
 * Outcome of a permission check made through PermissionsManager for one request code.
 */
public interface PermissionCallbacks {

    void onPermissionsAlreadyGranted(int requestCode, List<String> perms);

    void onPermissionsGranted(int requestCode, List<String> perms);

    void onPermissionsDenied(int requestCode, List<String> perms);
}
