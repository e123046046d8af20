package com.dalmeria.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView for full-screen photos: the image starts fitted and centred, can be zoomed with two
 * fingers up to four times that size and, once larger than the view, dragged with one finger.
 * While the zoomed image can still move sideways it keeps horizontal drags from an enclosing
 * ViewPager; at its edge the pager takes over.
 */
public class TouchImageView extends ImageView {

  private static final float MAX_ZOOM = 4f;

  private Matrix matrix;
  private final float[] values = new float[9];
  private ScaleGestureDetector scaleDetector;
  private final PointF last = new PointF();
  private boolean dragging = false;
  // Zoom relative to the fitted size: 1 is fitted, MAX_ZOOM the largest.
  private float zoom = 1f;

  public TouchImageView(Context context, AttributeSet attrs) {
    super(context, attrs);

    matrix = new Matrix();
    scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    setScaleType(ScaleType.MATRIX);
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    // Also called by the ImageView constructor, before this class has set up its fields.
    if (matrix != null) {
      fitImage();
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    fitImage();
  }

  /**
   * Scales the image to fit the view, keeping its proportions, centres it and resets the zoom.
   */
  private void fitImage() {
    Drawable drawable = getDrawable();
    int viewWidth = getWidth();
    int viewHeight = getHeight();
    zoom = 1f;
    matrix.reset();

    if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
        && viewWidth > 0 && viewHeight > 0) {
      float scale = Math.min((float) viewWidth / drawable.getIntrinsicWidth(),
          (float) viewHeight / drawable.getIntrinsicHeight());
      matrix.setScale(scale, scale);
      matrix.postTranslate((viewWidth - scale * drawable.getIntrinsicWidth()) / 2f,
          (viewHeight - scale * drawable.getIntrinsicHeight()) / 2f);
    }
    setImageMatrix(matrix);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    scaleDetector.onTouchEvent(event);

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        last.set(event.getX(), event.getY());
        dragging = true;
        break;

      case MotionEvent.ACTION_MOVE:
        if (dragging && !scaleDetector.isInProgress()) {
          matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
          keepInBounds();
          setImageMatrix(matrix);
          last.set(event.getX(), event.getY());
        }
        break;

      case MotionEvent.ACTION_POINTER_UP:
        // The drag goes on from the finger that stays down, without jumping.
        int remaining = event.getActionIndex() == 0 ? 1 : 0;
        last.set(event.getX(remaining), event.getY(remaining));
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        dragging = false;
        break;
    }
    return true;
  }

  /**
   * True while the zoomed image extends past the view on the side the content would move to,
   * which ViewPager asks before taking a horizontal drag.
   */
  @Override
  public boolean canScrollHorizontally(int direction) {
    Drawable drawable = getDrawable();
    if (drawable == null || zoom <= 1f) {
      return false;
    }

    matrix.getValues(values);
    float x = values[Matrix.MTRANS_X];
    float imageWidth = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];

    if (imageWidth <= getWidth()) {
      return false;
    }
    if (direction < 0) {
      return x < -1f;
    }
    return x + imageWidth > getWidth() + 1f;
  }

  /**
   * An image smaller than the view along an axis is centred on it; a larger one may not be moved
   * so far that a gap opens at its edge.
   */
  private void keepInBounds() {
    Drawable drawable = getDrawable();
    if (drawable == null) {
      return;
    }

    matrix.getValues(values);
    float dx = correction(values[Matrix.MTRANS_X], drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X], getWidth());
    float dy = correction(values[Matrix.MTRANS_Y], drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y], getHeight());
    matrix.postTranslate(dx, dy);
  }

  private float correction(float position, float imageSize, float viewSize) {
    if (imageSize <= viewSize) {
      return (viewSize - imageSize) / 2f - position;
    }
    if (position > 0) {
      return -position;
    }
    if (position + imageSize < viewSize) {
      return viewSize - imageSize - position;
    }
    return 0;
  }

  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      // A pinch belongs to the image, even when a finger moves sideways.
      if (getParent() != null) {
        getParent().requestDisallowInterceptTouchEvent(true);
      }
      return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
      float factor = newZoom / zoom;
      zoom = newZoom;

      matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
      keepInBounds();
      setImageMatrix(matrix);
      return true;
    }
  }
}
