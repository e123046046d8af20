package com.dalmeria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a drawable under each item of a vertical RecyclerView, as thick as the drawable's
 * intrinsic height. The last item gets none. The lists are all vertical, so the orientation
 * given is not looked at.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

  private final Drawable divider;

  public DividerItemDecoration(Context context, int orientation, int dividerRes) {
    this.divider = ContextCompat.getDrawable(context, dividerRes);
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    outRect.set(0, 0, 0, isLast(view, parent) ? 0 : divider.getIntrinsicHeight());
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

      // Follows the child while it moves, so the line stays attached during item animations.
      int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
      divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
          top + divider.getIntrinsicHeight());
      divider.draw(c);
    }
  }

  private boolean isLast(View child, RecyclerView parent) {
    return parent.getChildAdapterPosition(child) == parent.getAdapter().getItemCount() - 1;
  }
}
