package com.dalmeria.inevent.listener;

import com.dalmeria.inevent.helper.PermissionsManager;

/**
 * An activity that owns a PermissionsManager and routes its permission results to it.
 */
public interface ActionPermission {

    PermissionsManager getPermissionManager();
}
