package com.dalmeria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round person picture: an ImageView whose content is clipped to the largest circle that fits.
 * Also draws the initials placeholder that is shown when a person has no picture.
 */
public class Picture extends ImageView {

  private final Path clip = new Path();

  public Picture(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    clip.reset();
    clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int save = canvas.save();
    canvas.clipPath(clip);
    super.onDraw(canvas);
    canvas.restoreToCount(save);
  }

  /**
   * Draws text (the initials) in white, centred on a square of flat colour. large gives the
   * bitmap for a profile header (128dp), otherwise a list thumbnail (48dp).
   */
  public static Bitmap drawTextToBitmap(Context context, String text, boolean large) {
    float density = context.getResources().getDisplayMetrics().density;
    int size = Math.round((large ? 128 : 48) * density);

    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.parseColor("#90a4ae"));

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.WHITE);
    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    paint.setTextSize(size * 0.4f);
    paint.setTextAlign(Paint.Align.CENTER);

    // The baseline sits below the centre by half the text's ascent plus descent.
    float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
    canvas.drawText(text, size / 2f, y, paint);

    return bitmap;
  }
}
