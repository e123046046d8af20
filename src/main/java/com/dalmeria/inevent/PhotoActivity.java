/*
 * Hosts the photo gallery. onCreate sends a user who is not signed in to SignInActivity; otherwise
 * it sets the toolbar title to the Gallery string and adds a PhotoFragment on first creation. Back
 * and the toolbar up arrow both leave with the shared slide transition.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.PhotoFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class PhotoActivity extends ToolbarActivity {

    protected static final String TAG = "Photo";
    private GlobalContents globalContents;
    public Person user;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        globalContents = GlobalContents.getGlobalContents(this);
        // Stored in a public field so other code holding this activity can read the signed-in
        // person.
        user = globalContents.getAuthenticatedUser();

        //check user info
        if (user == null) {

            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();

        }else {


            getSupportActionBar().setTitle(getString(R.string.Gallery));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // On recreation the FragmentManager restores the PhotoFragment, so it is added only on
            // first creation.
            if (savedInstanceState == null) {

                currentFragment = new PhotoFragment();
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
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow reuses the back handling to get the same transition.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
