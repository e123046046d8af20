/*
 * Holds the app's custom permission name strings as constants, grouped in a nested class so code
 * can reference them.
 */
package com.dalmeria.inevent;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="us.inevent.apps.mcprodueseeventos1469646643.permission.C2D_MESSAGE";
    public static final java.lang.String MAPS_RECEIVE="us.inevent.apps.mcprodueseeventos1469646643.permission.MAPS_RECEIVE";
  }
}
