/*
 * Hosts the comments of the current lecture. LectureCommentsFragment is a framework fragment, so
 * it is added through getFragmentManager(), as StreamActivity does. The lecture itself reaches the
 * fragment through GlobalContents; the activity only puts its name in the toolbar. A user who is
 * not signed in is sent to SignInActivity.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.fragment.LectureCommentsFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

public class LectureCommentsActivity extends ToolbarActivity {

    private GlobalContents globalContents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before the sign-in check because onDestroy calls dispatch on it even when the
        // activity finishes early.
        tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_with_fragment);
        globalContents = GlobalContents.getGlobalContents(this);

        //check user info
        if (globalContents.getAuthenticatedUser() == null) {

            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();

        } else {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // The fragment toasts and finishes by itself when there is no current lecture.
            Lecture currentLecture = globalContents.getCurrentLecture();
            if (currentLecture != null) {
                getSupportActionBar().setTitle(currentLecture.getName());
            }

            // After a recreation the framework FragmentManager restores the fragment itself.
            if (savedInstanceState == null) {
                getFragmentManager().beginTransaction().add(R.id.container, new LectureCommentsFragment()).commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tracking.dispatch();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            //back button
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        // Other items (the fragment's refresh) go on to the fragment through the superclass.
        return super.onOptionsItemSelected(item);
    }

}
