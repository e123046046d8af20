/*
 * Hosts PeopleRankingFragment in the shared fragment container, titled Ranking with an up arrow.
 * On creation it queues a tracking record of the screen view, and onDestroy dispatches whatever
 * tracking has queued, so the record is sent when the screen goes away.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.PeopleRankingFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

/**
 * Activity for PeopleRankingFragment
 */
public class PeopleRankingActivity extends ToolbarActivity {
    public Event currentEvent;
    public Person currentPerson;

    public Tracking tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);

        setContentView(R.layout.activity_with_fragment);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        currentEvent = globalContents.getCurrentEvent();

        getSupportActionBar().setTitle(R.string.Ranking);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The record carries the current event's ID, the screen name, the person's ID or 0 when
        // currentPerson is null, and the current time in milliseconds.
        if(currentPerson != null) {
            tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/ranking", currentPerson.getPersonID(), new Date().getTime()));
        } else {
            tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/ranking", 0, new Date().getTime()));
        }

        // After recreation the fragment manager restores the earlier fragment, so adding it only
        // on first creation avoids two stacked copies.
        if(savedInstanceState == null) {
            currentFragment = new PeopleRankingFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, currentFragment)
                    .commit();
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

    /**
     * Up acts like Back so the slide-out transition runs; any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
