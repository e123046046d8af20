package com.dalmeria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Horizontal progress bar with rounded ends: a light track filled from the left in the theme's
 * accent colour. The value is a fraction, 0 empty and 1 full.
 */
public class RoundedProgressBar extends View {

  private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF rect = new RectF();
  private float percent = 0;

  public RoundedProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);

    trackPaint.setColor(Color.parseColor("#e0e0e0"));

    // android:colorAccent is set by the AppCompat themes from API 21; older ones fall back to teal.
    TypedValue value = new TypedValue();
    if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
        && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
      fillPaint.setColor(value.data);
    }
    else {
      fillPaint.setColor(Color.parseColor("#009688"));
    }
  }

  public void setPercent(float percent) {
    this.percent = percent;
    invalidate();
  }

  /**
   * With wrap_content the bar is 6dp high; a fixed height from the layout is used as given.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int desired = Math.round(6 * getResources().getDisplayMetrics().density) + getPaddingTop() + getPaddingBottom();
    setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
        resolveSize(desired, heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    float left = getPaddingLeft();
    float top = getPaddingTop();
    float width = getWidth() - getPaddingLeft() - getPaddingRight();
    float height = getHeight() - getPaddingTop() - getPaddingBottom();
    float radius = height / 2;

    rect.set(left, top, left + width, top + height);
    canvas.drawRoundRect(rect, radius, radius, trackPaint);

    if (percent > 0) {
      // The fill is never narrower than its own height, so a small value still shows a round dot.
      float fillWidth = Math.max(height, width * percent);
      rect.set(left, top, left + Math.min(width, fillWidth), top + height);
      canvas.drawRoundRect(rect, radius, radius, fillPaint);
    }
  }
}
