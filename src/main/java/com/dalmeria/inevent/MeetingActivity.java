/*
 * Shows the meeting slots of one person (the host) through MeetingsFragment. onCreate sends a user
 * who is not signed in to SignInActivity. Otherwise it takes the host's person ID from saved state
 * or from the "hostID" extra, loads that Person with the ORMLite DAO and puts the name in the
 * toolbar. The signed-in user, the host and the current event are public fields, set before the
 * fragment is added, because the fragment reads them from its onCreate on. A missing ID, a
 * database error or an unknown person finishes the screen.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.MeetingsFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.sql.SQLException;

public class MeetingActivity extends ToolbarActivity {

    /**
     * The signed-in user, who books, cancels or (as host or staff) manages the slots.
     */
    public Person user;
    /**
     * The person whose slots are shown, loaded from "hostID".
     */
    public Person host;
    public Event event;

    public GlobalContents globalContents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_with_fragment);

        globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();

        //check user info
        if (user == null) {
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        event = globalContents.getCurrentEvent();

        // The saved bundle wins over the intent, so a recreated activity reloads the same host.
        int hostID;
        if (savedInstanceState != null) {
            hostID = savedInstanceState.getInt("hostID", -1);
        } else {
            hostID = getIntent().getIntExtra("hostID", -1);
        }

        if (hostID == -1) {
            finish();
            return;
        }

        try {
            host = ContentHelper.getDbHelper(this).getPersonDao().queryForId(hostID);
        } catch (SQLException e) {
            e.printStackTrace();
            finish();
            return;
        }

        if (host == null) {
            finish();
            return;
        }

        getSupportActionBar().setTitle(host.getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the FragmentManager restores the existing MeetingsFragment.
        if (savedInstanceState == null) {
            currentFragment = new MeetingsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keyed as onCreate reads it.
        outState.putInt("hostID", host.getPersonID());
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

        // The fragment's add and refresh items reach it through the superclass.
        return super.onOptionsItemSelected(item);
    }

}
