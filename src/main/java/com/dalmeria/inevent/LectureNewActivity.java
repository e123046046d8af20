/*
 * Hosts LectureNewFragment, the staff form that creates an activity in the current event. The
 * fragment reads the public currentEvent for the limits of its date pickers, so it is set here
 * before the fragment is added. The fragment sets result 100 and finishes once the activity is
 * saved. A user who is not signed in is sent to SignInActivity.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.LectureNewFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

public class LectureNewActivity extends ToolbarActivity {

    /**
     * Read by LectureNewFragment for the first and last day the date pickers allow.
     */
    public Event currentEvent = null;

    private GlobalContents globalContents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_with_fragment);
        globalContents = GlobalContents.getGlobalContents(this);

        //check user info
        if (globalContents.getAuthenticatedUser() == null) {

            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();

        } else {

            // Set before the fragment is added, also on recreation, since the restored fragment
            // reads it again in onCreateView.
            currentEvent = globalContents.getCurrentEvent();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (savedInstanceState == null) {
                Fragment fragment = new LectureNewFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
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

        // Other items (the fragment's save action) reach the fragment through the superclass.
        return super.onOptionsItemSelected(item);
    }

}
