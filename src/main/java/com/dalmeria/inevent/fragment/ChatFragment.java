/*
 * Shows a chat screen for one person: when its view is created it puts the host activity's
 * currentPerson name in the action bar title and inflates a fixed layout, with no further logic.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.R;

public class ChatFragment extends Fragment {

    private View rootView = null;
    private ChatActivity mainActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment takes part in the host's options menu callbacks.
        setHasOptionsMenu(true);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a ChatActivity whose currentPerson is already set, because the title is
        // read from it during view creation.
        mainActivity = (ChatActivity) getActivity();
        mainActivity.getSupportActionBar().setTitle(mainActivity.currentPerson.getName());
        rootView = inflater.inflate(R.layout.fragment_person, container, false);

        return rootView;
    }
}
