/*
 * Hosts the event information screen and switches one container between a read-only fragment and
 * an edit fragment. loadEdit and dismissEdit swap between them, and both back and up end in the
 * slide finish transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.EventEditInformationFragment;
import com.dalmeria.inevent.fragment.EventInformationFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

public class EventInformationActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigns the tracking field inherited from ToolbarActivity, which onDestroy dispatches.
        tracking = Tracking.getInstance(this);

        setContentView(R.layout.activity_with_fragment);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation, the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new EventInformationFragment()).commit();
        }
    }

    /**
     * The swap uses replace with no back stack entry, so back leaves the activity instead of
     * returning to the read-only view.
     */
    public void loadEdit() {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new EventEditInformationFragment()).commit();
    }

    public void dismissEdit() {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new EventInformationFragment()).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (tracking != null) tracking.dispatch();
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
        boolean returnValue = false;

        switch (item.getItemId()) {
            // Up is routed through onBackPressed so it gets the same slide transition as back.
            case android.R.id.home:
                onBackPressed();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }
}
