package com.dalmeria.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The app's ViewPager, placed in layouts under its own name; it pages like the support class.
 */
public class MViewPager extends ViewPager {

  public MViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
