/*
 * Shows long-duration Snackbars from string resources on a given view, either plain, with a
 * white-text action, or with a green or red background for success and error.
 */
package com.dalmeria.inevent.helper;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.dalmeria.inevent.R;

public class SnackbarHelper {

    public static void make(View view, int resID) {
        Snackbar.make(view, resID, Snackbar.LENGTH_LONG).show();
    }

    public static void make(View view, int resID, int actionID, View.OnClickListener onClickListener) {
        Snackbar.make(view, resID, Snackbar.LENGTH_LONG)
                .setAction(actionID, onClickListener)
                .setActionTextColor(view.getContext().getResources().getColor(android.R.color.white))
                .show();
    }

    /**
     * Only the snackbar's background is recolored; its text color is left unchanged.
     */
    public static void success(View view, int resID) {
        Snackbar snackbar = Snackbar.make(view, resID, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxGreen));
        snackbar.show();
    }

    public static void error(View view, int resID) {
        Snackbar snackbar = Snackbar.make(view, resID, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxRed));
        snackbar.show();
    }

}
