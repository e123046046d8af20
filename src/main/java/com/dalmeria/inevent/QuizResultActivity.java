/*
 * Shows quiz results. After the sign-in check it stores the current event and adds a
 * QuizResultFragment on first creation; unlike the quiz screen, it records no tracking. Back and
 * the toolbar up arrow both leave through the shared slide transition.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.QuizResultFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class QuizResultActivity extends ToolbarActivity {

    public Fragment currentFragment = null;
    public Event currentEvent = null;
    protected static final String TAG = "Quiz";
    public static final String PREFS_NAME = "com.dalmeria.inevent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        //check user info
        if (GlobalContents.getGlobalContents(this).getAuthenticatedUser() == null) {

            // A user who is not signed in goes to SignInActivity, and this screen finishes so back
            // from sign-in does not reopen the results.
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();

        }else {

            // Kept in a public field only; nothing in this class reads it, so a null event does
            // not stop the screen.
            currentEvent = GlobalContents.getGlobalContents(this).getCurrentEvent();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // The FragmentManager restores the fragment on recreation, so it is added only on
            // first creation.
            if (savedInstanceState == null) {

                currentFragment = new QuizResultFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();

            }
        }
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
                // Up is routed through onBackPressed to get the same slide transition as the back
                // key.
                onBackPressed();
                return true;
        }

        // Other items return false and are not passed to the superclass.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
