package com.dalmeria.inevent.helper;

import android.view.View;

/**
 * Shows the "no content" or the "no network" placeholder of a screen, one at a time.
 */
public class UnavailableContent {

    public enum Type {
        NO_CONTENT, NO_NETWORK
    }

    private final View layoutEmpty;
    private final View layoutNoNetwork;

    /**
     * Either view may be null when the screen's layout lacks it.
     */
    public UnavailableContent(View layoutEmpty, View layoutNoNetwork) {
        this.layoutEmpty = layoutEmpty;
        this.layoutNoNetwork = layoutNoNetwork;
    }

    public void show(Type type) {
        setVisibility(layoutEmpty, type == Type.NO_CONTENT);
        setVisibility(layoutNoNetwork, type == Type.NO_NETWORK);
    }

    public void dismiss() {
        setVisibility(layoutEmpty, false);
        setVisibility(layoutNoNetwork, false);
    }

    private static void setVisibility(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
