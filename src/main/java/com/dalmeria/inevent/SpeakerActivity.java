/*
 * Shows one speaker through SpeakerFragment. onCreate sends a user who is not signed in to
 * SignInActivity. Otherwise it takes the speaker ID from saved state or from the "speakerID"
 * extra and checks that the speaker is stored, because the fragment uses the row without a null
 * check; a missing ID, a database error or an unknown speaker finishes the screen. The fragment
 * gets the ID as its "speakerID" argument and sets the title itself.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.fragment.SpeakerFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.sql.SQLException;

public class SpeakerActivity extends ToolbarActivity {

    /**
     * Row loaded by ID in onCreate; onSaveInstanceState reads its ID back from here.
     */
    public Speaker currentSpeaker;
    public GlobalContents globalContents;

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
            return;
        }

        // The saved bundle wins over the intent, so a recreated activity reloads the same speaker.
        int speakerID;
        if (savedInstanceState != null) {
            speakerID = savedInstanceState.getInt("speakerID", -1);
        } else {
            speakerID = getIntent().getIntExtra("speakerID", -1);
        }

        if (speakerID == -1) {
            finish();
            return;
        }

        try {
            currentSpeaker = ContentHelper.getDbHelper(this).getSpeakerDao().queryForId(speakerID);
        } catch (SQLException e) {
            e.printStackTrace();
            finish();
            return;
        }

        if (currentSpeaker == null) {
            finish();
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the FragmentManager restores the fragment together with its arguments.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putInt("speakerID", speakerID);

            currentFragment = new SpeakerFragment();
            currentFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keyed as onCreate reads it.
        outState.putInt("speakerID", currentSpeaker.getSpeakerID());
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
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        // The fragment's refresh item reaches it through the superclass.
        return super.onOptionsItemSelected(item);
    }

}
