package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView used in layouts and for tag chips built in code.
 */
public class NewTextView extends TextView {

  public NewTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Builds the view from code with its text size, given as a TypedValue unit and a size in that
   * unit: (context, 2, 12) is 12sp (TypedValue.COMPLEX_UNIT_SP is 2).
   */
  public NewTextView(Context context, int unit, int size) {
    super(context);
    setTextSize(unit, size);
  }
}
