/*
 * Acts as the app's entry screen and routes the user onward: a first run goes to the tutorial, a
 * stored current event opens EventActivity, and otherwise a tabbed pager is built here. A
 * launching intent carrying a recovery token schedules a new-password dialog, which sends the
 * change and reports the outcome in a snackbar. The company tool settings are read on create,
 * requested from CompanyService over EventBus when only local, and re-read on resume or when a
 * load event arrives. The bus subscription lives only between onResume and onPause.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.EventListFragment;
import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.fragment.ProfileFragment;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.view.MViewPager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends ToolbarActivity {

	public static final String PREFS_NAME = "us.inevent.apps";

	protected static final String TAG = "ProfileEvent";

	private MViewPager pager;
	private TabLayout tabLayout;

	/**
	 * Authenticated user read in init; when null the pager adapter builds only the events tab.
	 */
	public Person user;
	public GlobalContents globalContents;

	/**
	 * Re-read in onCreate, onResume and companyToolLoaded, but the tabs only reflect the value
	 * held at the last refreshTabs call.
	 */
	public CompanyTool companyTool;

	public MainActivityPagerAdapter adapter;

    public Tracking tracking;

    public ProgressDialog dialog;

	@Override
	@SuppressLint("NewApi") protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Read first so that a local-only tool can trigger a load request; the loaded value is
        // picked up later in onResume or companyToolLoaded.
        companyTool = GlobalContents.getCompanyTool(this);

        if (companyTool.isLocal()) {
            loadCompanyTool();
        }

		validateIntent(getIntent());

        // The tutorial and current-event branches both call finish, so pressing back from the next
        // screen does not return here.
        if (TutorialActivity.isFirstTime(this)) {
			Intent intent = new Intent(this, TutorialActivity.class);
			startActivity(intent);
			finish();
		} else {
			
			globalContents = GlobalContents.getGlobalContents(this);
			ContentHelper.getDbHelper(this);
			companyTool = GlobalContents.getCompanyTool(getApplicationContext());
			
			// Must precede refreshTabs because it inflates the layout that supplies pager and
			// tabLayout and sets user.
			init();
			
			// A recovery link stays here, so that the new password dialog can be shown.
			if (globalContents.getCurrentEvent() != null && !getIntent().getBooleanExtra("forRecovery", false)) {
				Intent intent = new Intent(this, EventActivity.class);
				startActivity(intent);
				finish();
			} else {
				refreshTabs();
			}
		}
	}
	
	private void init() {
		setContentView(R.layout.activity_profile_event);
        getSupportActionBar().setTitle(R.string.app_name);
        GlobalContents.setStatusBarColor(this);
		
		GlobalContents.setMainActivityAlive();

        tracking = Tracking.getInstance(this);

        user = globalContents.getAuthenticatedUser();
        
        // A push event is only tracked when a current event is stored, using its ID and the
        // current time in milliseconds.
        if (getIntent() != null && globalContents.getCurrentEvent() != null) {
			tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "action/push", 0, new Date().getTime()));
		}
        
        pager = (MViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
	}
	
	/**
	 * Acts only when the intent has forRecovery set to true and a non-null tokenID; any other
	 * intent, or a null one, leaves the screen unchanged.
	 */
	public void validateIntent(Intent extIntent) {
		if (extIntent != null) {
			Log.d("MainActivity", "IntentOK");
			
			boolean forRecovery = extIntent.getBooleanExtra("forRecovery", false);
			final String tokenID = extIntent.getStringExtra("tokenID");
			Log.d("MainActivity", "forRecovery = " + forRecovery);
			Log.d("MainActivity", "tokenID present = " + (tokenID != null));
			
			if (forRecovery && tokenID != null) {
				
				final Person user = new Person();
				user.setTokenID(tokenID);
				
				final MainActivity ctx = this;
				
				// Shows the new password dialog after a short delay
				Handler mainHandler = new Handler();
				// The Handler is created on the calling thread, which is the main thread when
				// reached from onCreate, so the dialog is built on the UI thread.
				mainHandler.postDelayed(new Runnable() {
					 
					@Override
					public void run() {
						
						if (ctx.isFinishing()) {
							return;
						}
						View dialogView = getLayoutInflater().inflate(R.layout.dialog_new_password, null);
						final EditText editNewPassword = (EditText) dialogView.findViewById(R.id.editNewPassword);
						
						final AlertDialog dialog = new AlertDialog.Builder(ctx)
						.setTitle(R.string.dialog_change_password_title)
						.setView(dialogView)
						.setPositiveButton(R.string.buttonChangePassword, null)
						.create();

						dialog.setCanceledOnTouchOutside(false);
						// The click handler is attached in onShow because the button exists only
						// once the dialog is shown, and replacing the listener keeps the dialog
						// open on invalid input.
						dialog.setOnShowListener(new DialogInterface.OnShowListener() {
							
							@Override
							public void onShow(DialogInterface dialogInterface) {
								
								Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
								positive.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View view) {
										boolean err = false;
										
										// Rejects passwords under five characters: "abcd" (4) sets
										// the field error and leaves the dialog up, while "abcde"
										// passes.
										if (editNewPassword.getText().toString().length() < 5) {
											editNewPassword.setError(getString(R.string.errTextTooShort));
											err = true;
										}
										
										if (!err) {
											dialog.dismiss();
											// The Person built above holds only the recovery token
											// when changePassword is called.
											user.changePassword(editNewPassword.getText().toString(), new DefAPI(new Delegate() {
												
												@Override
												public void requestResults(final boolean hasInternet, final HttpResponse response, final JSONObject result,
														String originalType) {
													// The result callback is re-posted to the main
													// looper because the snackbars touch views.
													new Handler(Looper.getMainLooper()).post(new Runnable() {
														
														@Override
														public void run() {
															if (hasInternet) {
																// Only HTTP 200 counts as success; any other status
																// is reported with the same message as having no
																// connection.
																if (response.getStatusLine().getStatusCode() == 200) {
																	SnackbarHelper.success(coordinatorLayout, R.string.snackbar_text_password_updated);
																} else {
																	SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
																}
															} else {
																SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
															}
														}
													});
												}
												
												@Override
												public Context getContext() {
													return null;
												}
											}));
										}
									}
								});
							}
						});

						dialog.show();
					}
				}, 500);
			}
		}
	}
	
	/**
	 * Removes every fragment the manager holds before setting a new adapter, because
	 * FragmentPagerAdapter reuses fragments it finds by tag and would otherwise show the old
	 * pages. Each removal is committed in its own transaction.
	 */
	public void refreshTabs() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null && fm.getFragments() != null) {
			for (Fragment f : fm.getFragments()) {
				fm.beginTransaction().remove(f).commit();
			}
		}

        // The adapter captures user and companyTool as they are now, so changes to either need
        // another refreshTabs.
        adapter = new MainActivityPagerAdapter(this, getSupportFragmentManager(), user, companyTool);
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);
	}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void companyToolLoaded(CompanyService.CompanyToolLoadedEvent event) {
        companyTool = GlobalContents.getCompanyTool(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Wrapped so that a failure while sending tracking data cannot break activity teardown.
        try {
            if (tracking != null) {
                tracking.dispatch();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so load events are only received while this
        // screen is in the foreground.
        EventBusHelper.register(EventBus.getDefault(), this);
        companyTool = GlobalContents.getCompanyTool(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    private void loadCompanyTool() {
        EventBus.getDefault().post(new CompanyService.LoadCompanyToolEvent(getApplicationContext()));
    }

    public void refreshEventTool(Event event) {
        EventBus.getDefault().post(new EventService.LoadEventTool(event, getApplicationContext()));
    }

    /**
     * Builds a fixed list of tabs at construction. Events is always present, Feed needs a user and
     * the feed flag, and Profile needs a user and a non-anonymous tool. For example, a signed-in
     * user with feed on and anonymous off gets Events, Feed, Profile; with no user there is only
     * Events.
     */
    public static class MainActivityPagerAdapter extends FragmentPagerAdapter {
		
		private List<String> titles;
		private List<Fragment> fragments;

        public MainActivityPagerAdapter(Activity activity, FragmentManager fm, Person user, CompanyTool companyTool) {
			super(fm);

            titles = new ArrayList<String>();
            fragments = new ArrayList<Fragment>();

            titles.add(activity.getString(R.string.mainTabEvents));
            fragments.add(new EventListFragment());

            if (user != null && companyTool.isFeed()) {
                titles.add(activity.getString(R.string.mainTabFeed));
                fragments.add(new FeedFragment());

                if (!companyTool.isAnonymous()) {
                    titles.add(activity.getString(R.string.mainTabProfile));
                    fragments.add(new ProfileFragment());
                }
			} else if (user != null && !companyTool.isAnonymous()) {
                titles.add(activity.getString(R.string.mainTabProfile));
                fragments.add(new ProfileFragment());
			}
		}

		@Override
		public int getCount() {
			return titles.size();
		}
		
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

        /**
         * Returning null gives the pager no adapter state to restore after recreation.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
