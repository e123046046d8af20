/*
 * Hosts the quiz for the current lecture. After the sign-in check it reads the current event and
 * lecture from GlobalContents. On first creation only, it logs a "screen/quiz" tracking entry
 * tagged with the lecture's activity ID and adds a QuizFragment. onDestroy calls dispatch on that
 * same Tracking instance, and back and up leave with the slide transition.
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
import com.dalmeria.inevent.fragment.QuizFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class QuizActivity extends ToolbarActivity {

    public Fragment currentFragment = null;
    public Event currentEvent = null;

    public Tracking tracking;
    private GlobalContents globalContents;

    protected static final String TAG = "Quiz";
    public static final String PREFS_NAME = "com.dalmeria.inevent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created ahead of the sign-in check, since onDestroy uses it on every path, including the
        // early finish.
        tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_with_fragment);

        globalContents = GlobalContents.getGlobalContents(this);

        //check user info
        if (globalContents.getAuthenticatedUser() == null) {

            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            // Sign-in replaces this screen, which is finished so back does not lead to the quiz.
            finish();

        }else {

            currentEvent = globalContents.getCurrentEvent();
            // Neither value is checked before use, so GlobalContents must already hold a current
            // event and lecture.
            Lecture currentLecture = globalContents.getCurrentLecture();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Guarded so recreation after a rotation reuses the restored QuizFragment and does not
            // log a second screen view.
            if (savedInstanceState == null) {

                tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/quiz", currentLecture.getActivityID(), new Date().getTime()));

                currentFragment = new QuizFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destruction, including rotations and the early sign-in exit.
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

        // Only home is handled; any other item returns false without calling the superclass.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
