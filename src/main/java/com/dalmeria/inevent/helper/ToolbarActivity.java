/*
 * Base activity that picks up a toolbar, coordinator layout and toolbar shadow from whatever
 * layout is set. While the activity is in the foreground, it also watches the clipboard and
 * rewrites copied text with an app attribution suffix. onResume fetches the clipboard service and
 * registers a fresh AppClipChangedListener, and onPause and onStop both unregister the listener
 * held in clipChangedListener. The listener appends the suffix and uses a timed lock so that its
 * own clipboard write does not trigger another append.
 */
package com.dalmeria.inevent.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.sromku.simple.fb.SimpleFacebook;

import java.lang.ref.WeakReference;

public class ToolbarActivity extends AppCompatActivity {
    public DrawerLayout mDrawerLayout;
    public UnavailableContent unavailableContentHandler;
    public Toolbar toolbar;
    public Fragment currentFragment;
    public FrameLayout mNavigationDrawerLayout;
    public TabLayout tablayout;
    public FloatingActionButton fab;

    public Tracking tracking;

    protected TextView textEmptyText;
    protected View layoutEmpty;
    protected View layoutNoNetwork;
    public boolean toSendMessage = false;

    public SimpleFacebook mSimpleFacebook = null;
    public CoordinatorLayout coordinatorLayout;
    /**
     * Looked up in setContentView; stays null if the layout has no R.id.toolbarShadow view, which
     * makes setToolbarShadowVisibility a no-op.
     */
    private View toolbarShadow;
    private ClipboardManager clipboardManager = null;
    /**
     * The instance registered in the latest onResume; onPause and onStop unregister this same
     * object.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The listener is built after clipboardManager is fetched, so it always holds the
        // current manager.
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipChangedListener = new AppClipChangedListener(getApplication(), clipboardManager);

        clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
        clipboardManager.addPrimaryClipChangedListener(clipChangedListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop repeats the removal done in onPause, and both calls target the registration made
        // in onResume.
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
    }
    @Override
    protected void onPause() {
        super.onPause();
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
    }

    /**
     * Does nothing while textEmptyText is still null.
     */
    public void setEmptyText(String text){
        if (this.textEmptyText != null) {
            this.textEmptyText.setText(text);
        }
    }
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Each lookup returns null when the layout lacks that id; only the toolbar is checked
        // before use here.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        toolbarShadow = findViewById(R.id.toolbarShadow);

        // Without a toolbar in the layout, no support action bar is set here and the title colour
        // is left alone.
        if (toolbar != null) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.actionBarTextColor));
            setSupportActionBar(toolbar);
        }
        // The status bar colour is applied on every setContentView, whether or not a toolbar was
        // found.
        GlobalContents.setStatusBarColor(this);
    }

    /**
     * Takes a View visibility constant such as View.GONE; it has effect only after setContentView
     * has found a shadow view.
     */
    public void setToolbarShadowVisibility(int visibility) {
       if (toolbarShadow != null) {
           toolbarShadow.setVisibility(visibility);
       }
    }

    /**
     * Rewrites copied text by appending an attribution. It keeps the manager it was built with and
     * only a weak reference to the context, so once the context is collected every later change is
     * ignored.
     */
    private static class AppClipChangedListener implements ClipboardManager.OnPrimaryClipChangedListener {

        private ClipboardManager clipboardManager;
        private WeakReference<Context> context;
        /**
         * True while a rewrite is in progress and for one second after it; blocks re-entry.
         */
        private Boolean lock = false;
        /**
         * Bound to the looper of the thread that builds the listener, which is the main thread in
         * onResume, so the unlock runnable runs there.
         */
        private Handler handler = new Handler();

        public AppClipChangedListener(Context context, ClipboardManager clipboardManager) {
            this.context = new WeakReference<>(context);
            this.clipboardManager = clipboardManager;
        }

        @Override
        public void onPrimaryClipChanged() {

            // Proceeds only if not locked, the context is still alive and the clip holds at least
            // one item.
            if(!lock && clipboardManager != null && context.get() != null && clipboardManager.getPrimaryClip().getItemCount() > 0) {

                // Set before setPrimaryClip because that write fires this listener again; the
                // nested call sees the lock and returns, so the suffix is added once. Copying
                // "hello" gives "hello - via <app name> - powered by EventHub".
                lock = true;

                // Only the first item is read; any further items are dropped from the rewritten
                // clip.
                ClipData.Item currentClip = clipboardManager.getPrimaryClip().getItemAt(0);
                CharSequence text = currentClip.getText();

                // Clips without text, such as URI-only items, are left as they are, but the lock
                // is still taken and released.
                if(text != null) {
                    ClipData clip =
                            ClipData.newPlainText("simple text",
                                    text + " - via " + context.get().getString(R.string.app_name) + " - powered by EventHub");
                    clipboardManager.setPrimaryClip(clip);
                }
                // The listener's lock is released a second later so the next copy is handled.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lock = false;
                    }
                }, 1000);
            }
        }

    }
}
