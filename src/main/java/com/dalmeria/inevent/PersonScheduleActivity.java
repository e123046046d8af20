/*
 * Opens the schedule of one person. onCreate takes the person ID from saved state or from the
 * intent extras, loads that Person with the ORMLite DAO, puts the name in the toolbar title and
 * installs an OldScheduleFragment in the container. The authenticated user, the current event, the
 * database helper and the person DAO are kept in public fields. Missing extras, database errors
 * and unknown IDs each show a toast and finish. finish is overridden so every exit applies the
 * slide transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.OldScheduleFragment;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class PersonScheduleActivity extends ToolbarActivity {

    public Person user;
    public GlobalContents globalContents;
    public Person userFromSchedule;
    public Event event;

    public DatabaseHelper dh;
    public Dao<Person, Integer> personDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_schedule);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Looked up after setContentView, since both views come from the activity_schedule layout.
        fab = (FloatingActionButton) findViewById(R.id.fab);
        tablayout = (TabLayout) findViewById(R.id.tablayout);

        int personID;
        // Saved state takes precedence; a missing saved ID becomes -1 and goes to the query as it
        // is.
        if (savedInstanceState != null) {
            // Not running for the first time on this session
            personID = savedInstanceState.getInt("personID", -1);
        } else {
            // Running for the first time on this session
            if(getIntent().getExtras()==null){
                ToastHelper.make("NO PERSONID", this);
                finish();
                return;
            }
            personID = getIntent().getExtras().getInt("personID", -1);
        }

        //check user info
        globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        dh = ContentHelper.getDbHelper(this);

        try {
            personDao = dh.getPersonDao();
            userFromSchedule = personDao.queryForId(personID);
        } catch (SQLException e) {
            // A database error and a missing row both end the screen, each with its own toast
            // text.
            finish();
            ToastHelper.make("CANT FIND PERSONID EXCEPT", this);
            return;
        }

        if (userFromSchedule == null) {
            finish();
            ToastHelper.make("CANT FIND PERSONID", this);
        } else {
            getSupportActionBar().setTitle(userFromSchedule.getName());
            if (savedInstanceState == null) {
                // commitAllowingStateLoss does not throw if the state was already saved. The guard
                // keeps the restored fragment on recreation instead of replacing it.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new OldScheduleFragment()).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish path, including the error exits in onCreate, gets the slide transition.
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keyed as onCreate expects, so a rotation reloads the same person.
        outState.putInt("personID", userFromSchedule.getPersonID());
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        // Items other than home are reported as not handled and never reach the superclass.
        return false;
    }
}
