package com.dalmeria.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

/**
 * AppBarLayout whose collapsing toolbar can be opened again from code.
 */
public class ControllableAppBarLayout extends AppBarLayout {

  public ControllableAppBarLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void expandToolbar(boolean animate) {
    setExpanded(true, animate);
  }
}
