package com.dalmeria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a drawable between the items of a linear RecyclerView: a line under each item in a
 * VERTICAL list, a line to the right of each item in a HORIZONTAL one. The last item gets none.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

  private final Drawable divider;
  private final int orientation;

  public DividerItemDecoration(Context context, int orientation, int dividerRes) {
    this.divider = ContextCompat.getDrawable(context, dividerRes);
    this.orientation = orientation;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    if (isLast(view, parent)) {
      outRect.set(0, 0, 0, 0);
    }
    else if (orientation == LinearLayoutManager.VERTICAL) {
      outRect.set(0, 0, 0, dividerHeight());
    }
    else {
      outRect.set(0, 0, dividerWidth(), 0);
    }
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    int count = parent.getChildCount();

    for (int i = 0; i < count; i++) {
      View child = parent.getChildAt(i);
      if (isLast(child, parent)) {
        continue;
      }

      RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

      if (orientation == LinearLayoutManager.VERTICAL) {
        // Follows the child while it moves, so the line stays attached during item animations.
        int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
        divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + dividerHeight());
      }
      else {
        int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
        divider.setBounds(left, parent.getPaddingTop(), left + dividerWidth(), parent.getHeight() - parent.getPaddingBottom());
      }
      divider.draw(c);
    }
  }

  private boolean isLast(View child, RecyclerView parent) {
    int position = parent.getChildAdapterPosition(child);
    return parent.getAdapter() != null && position == parent.getAdapter().getItemCount() - 1;
  }

  // A drawable without an intrinsic size (a plain colour) is drawn one pixel thick.
  private int dividerHeight() {
    return Math.max(1, divider.getIntrinsicHeight());
  }

  private int dividerWidth() {
    return Math.max(1, divider.getIntrinsicWidth());
  }
}
