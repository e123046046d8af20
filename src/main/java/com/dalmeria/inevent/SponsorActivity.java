/*
 * Shows one sponsor through SponsorFragment. onCreate takes the sponsor ID from saved state or
 * from the "sponsorID" extra, loads that Sponsor through the ORMLite DAO into the public
 * currentSponsor that the fragment reads, and puts the company name in the toolbar. A missing ID,
 * a database error or an unknown row finishes the screen. The fragment registers the sponsor's
 * bio for a context menu on this activity, which offers to copy the text.
 */
package com.dalmeria.inevent;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.fragment.SponsorFragment;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.sql.SQLException;

public class SponsorActivity extends ToolbarActivity {

    /**
     * Read by SponsorFragment when it builds its view, so it is set before the fragment is added.
     */
    public Sponsor currentSponsor;

    // The text view whose context menu is open, for the copy action.
    private TextView forCopy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment tracks its actions through this inherited field.
        tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_with_fragment);

        // The saved bundle wins over the intent, so a recreated activity reloads the same sponsor.
        int sponsorID;
        if (savedInstanceState != null) {
            sponsorID = savedInstanceState.getInt("sponsorID", -1);
        } else {
            sponsorID = getIntent().getIntExtra("sponsorID", -1);
        }

        if (sponsorID == -1) {
            finish();
            return;
        }

        try {
            currentSponsor = ContentHelper.getDbHelper(this).getSponsorDao().queryForId(sponsorID);
        } catch (SQLException e) {
            e.printStackTrace();
            finish();
            return;
        }

        if (currentSponsor == null) {
            finish();
            return;
        }

        getSupportActionBar().setTitle(currentSponsor.getCompanyName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            currentFragment = new SponsorFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keyed as onCreate reads it.
        outState.putInt("sponsorID", currentSponsor.getSponsorID());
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

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.clear();
        getMenuInflater().inflate(R.menu.copy_share, menu);
        // Only the bio is registered, and it is a TextView.
        forCopy = (TextView) v;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("text", forCopy.getText()));
                ToastHelper.make(R.string.toastTextCopied, this);
                return true;
        }
        return super.onContextItemSelected(item);
    }

}
