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

    public UnavailableContent(View layoutEmpty, View layoutNoNetwork) {
        this.layoutEmpty = layoutEmpty;
        this.layoutNoNetwork = layoutNoNetwork;
    }

    public void show(Type type) {
        layoutEmpty.setVisibility(type == Type.NO_CONTENT ? View.VISIBLE : View.GONE);
        layoutNoNetwork.setVisibility(type == Type.NO_NETWORK ? View.VISIBLE : View.GONE);
    }

    public void dismiss() {
        layoutEmpty.setVisibility(View.GONE);
        layoutNoNetwork.setVisibility(View.GONE);
    }
}
