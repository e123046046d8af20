package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Stand-in for the FabButton library (mbanje.kurt.fabbutton): a round button with an icon and a
 * progress ring around it, here an ImageView under a ProgressBar. The library shows the end icon
 * when a determinate progress reaches its end; nothing sets a progress value here, so it is never
 * shown.
 */
public class FabButton extends FrameLayout {

    private final ImageView image;
    private final ProgressBar progress;

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);

        image = new ImageView(context);
        addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        progress = new ProgressBar(context);
        progress.setVisibility(View.GONE);
        addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setIcon(Drawable icon, Drawable endIcon) {
        image.setImageDrawable(icon);
    }

    public void setIndeterminate(boolean indeterminate) {
        progress.setIndeterminate(indeterminate);
    }

    public void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
