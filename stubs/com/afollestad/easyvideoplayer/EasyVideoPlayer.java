package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the EasyVideoPlayer library (com.afollestad.easyvideoplayer): a view that is given
 * the video to play; it plays nothing here.
 */
public class EasyVideoPlayer extends FrameLayout {

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSource(Uri source) {
    }
}
