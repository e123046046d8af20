package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the MaterialCamera library (com.afollestad.materialcamera): builds the intent of
 * the stand-in CaptureActivity, which records nothing and hands back a prepared video file. The
 * recording options have no effect there.
 */
public class MaterialCamera {

    private final Activity mContext;

    public MaterialCamera(Activity context) {
        mContext = context;
    }

    public MaterialCamera qualityProfile(int profile) {
        return this;
    }

    public MaterialCamera autoSubmit(boolean autoSubmit) {
        return this;
    }

    public MaterialCamera allowRetry(boolean allowRetry) {
        return this;
    }

    public MaterialCamera showPortraitWarning(boolean show) {
        return this;
    }

    public Intent getIntent() {
        return new Intent(mContext, CaptureActivity.class);
    }
}
