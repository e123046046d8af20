package com.dalmeria.inevent.helper;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * Animators for a bar that slides out downwards and back in, and for a view that grows into
 * place.
 */
public class AnimationUtil {

    /**
     * Slides the view up into place starting fromY pixels below it.
     */
    public static ObjectAnimator getSlideInAnimator(View v, int fromY) {
        return ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, fromY, 0);
    }

    /**
     * Slides the view up into place from wherever it is when the animation starts.
     */
    public static ObjectAnimator getSlideInAnimator(View v) {
        return ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, 0);
    }

    /**
     * Slides the view down by its own height, out of sight below its place.
     */
    public static ObjectAnimator getSlideOutAnimator(View v) {
        return ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, v.getHeight());
    }

    public static ObjectAnimator getScaleInAnimator(View v) {
        return ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 1f));
    }
}
