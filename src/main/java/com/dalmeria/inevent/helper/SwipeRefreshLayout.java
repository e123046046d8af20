package com.dalmeria.inevent.helper;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dalmeria.view.HeaderListView;

/**
 * Pull-to-refresh layout whose "can the content scroll up" check looks at a chosen scrolling
 * view (or asks a callback) instead of its direct child, for screens where the list sits deeper
 * in the layout.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    public interface CanChildScrollUpCallback {
        boolean canSwipeRefreshChildScrollUp();
    }

    private View scrollView = null;
    private CanChildScrollUpCallback canChildScrollUpCallback = null;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollView(View scrollView) {
        this.scrollView = scrollView;
    }

    public void setCanChildScrollUpCallback(CanChildScrollUpCallback canChildScrollUpCallback) {
        this.canChildScrollUpCallback = canChildScrollUpCallback;
    }

    /**
     * The callback decides when set; otherwise the scroll view set here, otherwise the default
     * check on the direct child. A pull starts a refresh only when this returns false.
     */
    @Override
    public boolean canChildScrollUp() {
        if (canChildScrollUpCallback != null) {
            return canChildScrollUpCallback.canSwipeRefreshChildScrollUp();
        }

        if (scrollView != null) {
            View target = scrollView;
            if (target instanceof HeaderListView) {
                target = ((HeaderListView) target).getListView();
            }
            return ViewCompat.canScrollVertically(target, -1);
        }

        return super.canChildScrollUp();
    }
}
