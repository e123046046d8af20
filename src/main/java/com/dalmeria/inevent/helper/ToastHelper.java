/*
 * Shows long toasts with a custom layout and keeps one Toast per activity class, so repeated
 * messages from the same screen reuse and re-show the same toast. Both make methods create the
 * shared map on first use and look up or create the toast keyed by the activity's class name. They
 * then set the text in the layout's toastMessage view and show the toast.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.inevent.R;

import java.util.HashMap;
import java.util.Map;

public class ToastHelper {

    /**
     * Keyed by activity class name, so two instances of the same activity class share one toast.
     */
    private static Map<String, Toast> toasts;
    /**
     * Set once the map exists, and checked by both make methods before touching toasts.
     */
    private static boolean init = false;

    private static Toast create(Activity activity) {
        // The Toast holds the application context, and its view is inflated from the application
        // context too.
        Toast which = new Toast(activity.getApplicationContext());
        View toastView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.toast, null);
        which.setView(toastView);
        // Bottom-centred, 100 pixels above the bottom edge.
        which.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 100);
        // Caching the toast here lets later calls find it instead of inflating a new view.
        toasts.put(activity.getClass().getName(), which);
        return which;
    }

    public static void make(String text, Activity activity) {
        if (!init) {
            toasts = new HashMap<>();
            init = true;
        }

        Toast which = toasts.get(activity.getClass().getName());
        if (which == null)
            which = create(activity);

        which.setDuration(Toast.LENGTH_LONG);
        ((TextView) which.getView().findViewById(R.id.toastMessage)).setText(text);
        which.show();
    }

    /**
     * Resolves refID through the activity's strings, then follows the same path as the text
     * overload.
     */
    public static void make(int refID, Activity activity) {
        if (!init) {
            toasts = new HashMap<>();
            init = true;
        }

        Toast which = toasts.get(activity.getClass().getName());
        if (which == null)
            which = create(activity);

        which.setDuration(Toast.LENGTH_LONG);
        ((TextView) which.getView().findViewById(R.id.toastMessage)).setText(activity.getString(refID));
        which.show();
    }
}
