/*
 * Computes a view's offset from its root view by recursively adding each ancestor's own left or
 * top until reaching the root's direct child.
 */
package com.dalmeria.view;

import android.view.View;

public class ViewHelper {

  /**
   * For example, left 10 inside a parent at left 20 that sits directly under the root gives 30.
   */
  public static int getRelativeLeft(View myView) {
    if (myView.getParent() == myView.getRootView()) {
      return myView.getLeft();
    }
    else {
      return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }
  }

  public static int getRelativeTop(View myView) {
    if (myView.getParent() == myView.getRootView()) {
      return myView.getTop();
    }
    else {
      return myView.getTop() + getRelativeTop((View) myView.getParent());
    }
  }
}
