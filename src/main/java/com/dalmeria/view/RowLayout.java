package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next one does not fit the
 * width, like words in a paragraph. Used for tag chips; children keep their own size and are
 * separated by a small fixed gap in both directions.
 */
public class RowLayout extends ViewGroup {

  private final int spacing;

  public RowLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    spacing = Math.round(4 * getResources().getDisplayMetrics().density);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

    int x = 0;
    int rowHeight = 0;
    int usedWidth = 0;
    int height = 0;
    int count = getChildCount();

    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }

      measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      int w = child.getMeasuredWidth();
      int h = child.getMeasuredHeight();

      // A child wider than the whole row still gets a row of its own.
      if (x > 0 && x + w > maxWidth) {
        height += rowHeight + spacing;
        x = 0;
        rowHeight = 0;
      }

      usedWidth = Math.max(usedWidth, x + w);
      x += w + spacing;
      rowHeight = Math.max(rowHeight, h);
    }
    height += rowHeight;

    setMeasuredDimension(resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
        resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
    int x = 0;
    int y = 0;
    int rowHeight = 0;
    int count = getChildCount();

    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }

      int w = child.getMeasuredWidth();
      int h = child.getMeasuredHeight();

      if (x > 0 && x + w > maxWidth) {
        y += rowHeight + spacing;
        x = 0;
        rowHeight = 0;
      }

      int left = getPaddingLeft() + x;
      int top = getPaddingTop() + y;
      child.layout(left, top, left + w, top + h);

      x += w + spacing;
      rowHeight = Math.max(rowHeight, h);
    }
  }
}
