/*
 * Hosts the attendance list of the current lecture through PresenceFragment, after the sign-in
 * check; the fragment reads the event and the lecture from GlobalContents and sets the title.
 * onDestroy calls dispatch on the Tracking instance, and back and up both leave with the slide
 * transition.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.PresenceFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

public class PresenceActivity extends ToolbarActivity {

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

            if (savedInstanceState == null) {
                currentFragment = new PresenceFragment();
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
                onBackPressed();
                return true;
        }

        // The fragment's search and refresh items reach it through the superclass.
        return super.onOptionsItemSelected(item);
    }

}
