/*
 * Hosts the sign-in flow. onCreate prepares Facebook and GCM, then adds either a join fragment for
 * one-time-login companies or the regular sign-in fragment. Activity results are routed by request
 * code and by the facebookLogin flag. Request code 7 marks GlobalContents.fromLogin and finishes
 * the screen with result 106.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.JoinFragment;
import com.dalmeria.inevent.fragment.SignInFragment;
import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.sromku.simple.fb.SimpleFacebook;

/**
 * Activity to make the login of users
 */
public class SignInActivity extends ToolbarActivity
{
	protected static final String TAG = "SignIn";


	// Shared preferences to the app
	public static final String PREFS_NAME = "com.dalmeria.inevent";

	// Current fragment for the join/login fragments
	public Fragment currentFragment = null;

	// Instance for the API Facebook 
	public SimpleFacebook mSimpleFacebook = null;

	// Instance for the progress dialog for showing the progress for the login/join
	public ProgressDialog dialog = null;

	/**
	 * When true, onActivityResult passes every result other than code 7 to SimpleFacebook instead
	 * of the fragment.
	 */
	public boolean facebookLogin = false;
	
	private GlobalContents globalContents;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_fragment);

		// Instance for the Facebook's API
		mSimpleFacebook = SimpleFacebook.getInstance();

		// Make the configuration to receive notifications from GCM
		ConfigureGcm config = ConfigureGcm.getInstance();
		config.make(this);
		
		// Set the title name for the toolbar
		this.getSupportActionBar().setTitle(R.string.SignIn);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		GlobalContents.setStatusBarColor(this);
		
		
		// Get the instance for the global contents of the app
		globalContents = GlobalContents.getGlobalContents(getApplicationContext());
		
		// Get the instance for the company's tools
		CompanyTool companyTool = GlobalContents.getCompanyTool(this);

		// If the savedInstanceState is null, add the JoinFragment for one time login or the
		// SignInFragment otherwise
		if(savedInstanceState == null)
		{
			if(companyTool.isOneTimeLogin())
			{
				currentFragment = new JoinFragment();
			}
			else
			{
				currentFragment = new SignInFragment();
			}
			
			getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
		}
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
		// The flag becomes true only for the home button; every other item returns false.
		boolean falhou = false;

		// Check the selected item in the toolbar
		switch (item.getItemId()) {

		// The home button goes back
		case android.R.id.home:
			this.onBackPressed();
			falhou = true;
			break;
		}

		return falhou;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 7)
		{
			// Code 7 is checked before the Facebook and fragment routing, so it always sets
			// fromLogin and ends sign-in with 106.
			globalContents.fromLogin = true;
			
			setResult(106);
			finish();
		} else
		{
			// If we are calling for the facebook instance, just pass the data to it and
			// let it receive the information
			if(facebookLogin)
			{
				mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
			}
			// Otherwise pass the result to the current fragment
			else if(currentFragment != null)
			{
				currentFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
