/*
 * Hosts the question screen for the current lecture. After the sign-in check it reads the current
 * event and lecture from GlobalContents. On first creation only, it records a "screen/question"
 * tracking entry with the lecture's activity ID and adds a QuestionerFragment. onDestroy calls
 * dispatch on the same Tracking instance, and back and up both leave with the slide transition.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.fragment.QuestionerFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class QuestionerActivity extends ToolbarActivity {

    public Fragment currentFragment = null;

    public Event currentEvent = null;

    private GlobalContents globalContents;
    private Tracking tracking;


    protected static final String TAG = "Questionarie";
    public static final String PREFS_NAME = "com.dalmeria.inevent";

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
            // Finishing here keeps this screen out of the back stack; nothing more of onCreate
            // runs.
            finish();

        }else {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            currentEvent = globalContents.getCurrentEvent();
            // The event and lecture are used below without checks, so GlobalContents must hold
            // both before this screen opens.
            Lecture currentLecture = globalContents.getCurrentLecture();

            // Tracking sits inside this guard, so a rotation neither logs a second view nor adds a
            // second fragment. Opening the screen and rotating twice gives one tracking record.
            if (savedInstanceState == null) {

                tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/question", currentLecture.getActivityID(), new Date().getTime()));

                currentFragment = new QuestionerFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();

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
                // The up arrow goes through the back handling for the same slide transition.
                onBackPressed();
                return true;
        }

        // Items other than home return false without reaching the superclass.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
