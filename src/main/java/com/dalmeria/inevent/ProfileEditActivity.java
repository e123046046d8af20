/*
 * Edits the signed-in user's profile through ProfileEditFragment, which sets the result (100 on
 * save) and finishes. The fragment picks the picture through TakePhotoOrPickImageHelper, so this
 * activity provides the PermissionsManager and forwards permission results to it; the picture
 * results reach the fragment through FragmentActivity, so onActivityResult is not overridden.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.ProfileEditFragment;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.ActionPermission;

public class ProfileEditActivity extends ToolbarActivity implements ActionPermission {

	private final PermissionsManager permissionsManager = new PermissionsManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracking = Tracking.getInstance(this);
		setContentView(R.layout.activity_with_fragment);

		if (GlobalContents.getGlobalContents(this).getAuthenticatedUser() == null) {
			startActivity(new Intent(this, SignInActivity.class));
			finish();
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			if (savedInstanceState == null) {
				currentFragment = new ProfileEditFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
			}
		}
	}

	@Override
	public PermissionsManager getPermissionManager() {
		return permissionsManager;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
