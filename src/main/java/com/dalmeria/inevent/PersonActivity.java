/*
 * Shows one attendee's details. onCreate first sends a user who is not signed in to
 * SignInActivity. Otherwise it takes a person ID from the launching intent or from saved state,
 * loads that Person through the ORMLite DAO, sets the toolbar title, logs a screen view and hosts
 * a PersonFragment. onSaveInstanceState writes the ID back so a recreated activity reloads the
 * same row. A missing ID, a database error or an unknown row simply finishes the screen.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.PersonFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

/**
 *         This class is responsible for showing the information about a person,
 *         identified by the "personID" extra.
 */

public class PersonActivity extends ToolbarActivity {

    /**
     * Taken from GlobalContents; its event ID tags the tracking record, so it must be non-null
     * when a person is shown.
     */
    public Event currentEvent;
    /**
     * Row loaded by ID in onCreate; onSaveInstanceState reads its ID back from here.
     */
    public Person currentPerson;

    public Fragment currentFragment = null;
    protected static final String TAG = "Person";
    public static final String PREFS_NAME = "com.dalmeria.inevent";

    public Tracking tracking;
    public GlobalContents globalContents;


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
        }else {
            currentEvent = globalContents.getCurrentEvent();
            // -1 marks a missing extra. Launched with personID 42 this is 42; launched without it
            // and with no saved state, the next check finishes the activity.
            int personID = getIntent().getIntExtra("personID", -1);

            if(personID==-1&&savedInstanceState==null){
                finish();
            }else{

                // On recreation the saved bundle wins over the intent: after a rotation it holds
                // the ID written by onSaveInstanceState, and -1 there ends the screen.
                if(savedInstanceState!=null){
                    personID = savedInstanceState.getInt("personID",-1);
                    if(personID==-1){
                        finish();
                        return;
                    }
                }

                // A database error closes the screen rather than showing an empty profile.
                try{
                    DatabaseHelper dh = ContentHelper.getDbHelper(this);
                    Dao<Person,Integer> personDao = dh.getPersonDao();
                    currentPerson = personDao.queryForId(personID);
                }catch (SQLException e){
                    finish();
                    return;
                }

                // queryForId gives null when no row has this ID, so an unknown person also ends
                // the screen.
                if(currentPerson==null){
                    finish();
                }else{

                    getSupportActionBar().setTitle(currentPerson.getName());
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                    if(currentPerson!=null){
                        // Logged on every creation, including recreation after a rotation, with
                        // the person's ID and the current time in milliseconds.
                        tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/person", currentPerson.getPersonID(), new Date().getTime()));
                    }

                    // Only on a fresh start, because on recreation the FragmentManager restores
                    // the existing PersonFragment and adding another would stack a duplicate in
                    // the container.
                    if (savedInstanceState == null) {
                        currentFragment = new PersonFragment();
                        getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();

                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key onCreate reads, e.g. 42, so the restored activity queries the
        // same row.
        outState.putInt("personID",currentPerson.getPersonID());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tracking.dispatch();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling finishes the activity and applies the shared slide
        // exit transition.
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
                // The toolbar up arrow goes through onBackPressed so it gets the same slide
                // transition as the back key.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
