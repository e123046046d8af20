/*
 * Shows the sponsors of the current event in a searchable, pull-to-refresh list. The list is
 * filled from the local ORMLite table first and then from the network. onCreate resolves the
 * database helper, the current event and the host activity. onViewCreated reads cached sponsors,
 * binds the adapter and starts a refresh. LoadSponsors sends the request, and on HTTP 200 a
 * background task stores each sponsor and hands the new list back to the main thread.
 * queryForSponsor then reapplies the search text from the action bar, and all paths toggle the
 * empty-state layout and stop the spinner.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SponsorActivity;
import com.dalmeria.inevent.SponsorsActivity;
import com.dalmeria.inevent.adapter.SponsorsAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SponsorsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private View rootView = null;
	private SponsorsAdapter adapter;
	private Event event;
	private View layoutNoContent;
	private ListView listView;
	/**
	 * Set by casting the host activity in onCreate, so this fragment must live inside a
	 * SponsorsActivity. Its coordinatorLayout anchors every error snackbar.
	 */
	private SponsorsActivity mainActivity = null;
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	/**
	 * Full, unfiltered list for the current event. The adapter may show a filtered subset, and
	 * this list is replaced wholesale when a network load finishes.
	 */
	private List<Sponsor> sponsorList = new ArrayList<Sponsor>();
	/**
	 * Current search text, stored lower-cased by queryForSponsor. It starts empty, so every
	 * sponsor matches until the user types.
	 */
	private String query = new String("");
	private DatabaseHelper dh;
	private Dao<Sponsor, Integer> sponsorDao;
	private GlobalContents globalContents;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		dh = ContentHelper.getDbHelper(getActivity());
		globalContents = GlobalContents.getGlobalContents(getActivity());
		event = globalContents.getCurrentEvent();

		// A host that is not a SponsorsActivity throws ClassCastException here.
		mainActivity = (SponsorsActivity) getActivity();

		// If the DAO cannot be created the error is only printed, and sponsorDao stays null for
		// the later query and the background save.
		try {
			sponsorDao = dh.getSponsorDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_sponsors, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView = (ListView) rootView.findViewById(R.id.listView);
		
		layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
		TextView imageBig = (TextView) rootView.findViewById(R.id.imageBig);
		TextView imageSmall = (TextView) rootView.findViewById(R.id.imageSmall);
		TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
		TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);
		imageBig.setText(R.string.md_business);
		imageSmall.setText(R.string.md_work);
		textTitle.setText(R.string.text_no_content_sponsors_title);
		textMessage.setText(R.string.text_no_content_sponsors_message);
		
		// The custom layout is told which list it scrolls so it can decide when a pull gesture
		// should start a refresh.
		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		mPullToRefreshLayout.setScrollView(listView);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

		// read it from db
		try {
			// A failed query is swallowed and the list stays the empty one created with the field,
			// which leads to a visible (loud) refresh below.
			sponsorList = sponsorDao.queryForEq("eventID", event.getEventID());
		} catch (SQLException e) {
		}
		adapter = new SponsorsAdapter(sponsorList, mainActivity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The sponsor is taken from the ViewHolder that SponsorsAdapter stores as the
				// row's tag, not from the position. The adapter must keep setting that tag.
				int sponsorID = ((SponsorsAdapter.ViewHolder) view.getTag()).sponsor.getSponsorID();
				Intent intent = new Intent(mainActivity, SponsorActivity.class);
				intent.putExtra("sponsorID", sponsorID);
				mainActivity.startActivity(intent);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		// With cached sponsors on screen the reload runs quietly. With none, the spinner is shown
		// so the user sees something is happening.
		if (sponsorList.size() > 0) {
			refresh(false);
		} else {
			refresh(true);
		}
	}

	/**
	 * Filters sponsorList by a case-insensitive substring match on the company name and pushes the
	 * result into the adapter. For example, the query "Tech" keeps "BigTech Inc" but drops "Acme".
	 * When the full list is empty, the adapter is left untouched.
	 */
	private void queryForSponsor() {
		if (sponsorList != null) {
			int len = sponsorList.size();
			if (len > 0) {
				List<Sponsor> curatedSponsorList = new ArrayList<Sponsor>();
				query = query.toLowerCase();
				for (Sponsor sponsor : sponsorList) {
					if (sponsor.getCompanyName().toLowerCase().contains(query)) {
						curatedSponsorList.add(sponsor);
					}
				}
				adapter.setDataSet(curatedSponsorList);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.people, menu);

		final MenuItem searchItem = menu.findItem(R.id.item_search);

		// The search item in R.menu.people must use a support SearchView as its action view, or
		// this cast fails.
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submit and every keystroke both refilter immediately. Submit also hides the
				// keyboard.
				SponsorsFragment.this.query = query;
				queryForSponsor();
				GlobalContents.dismissKeyboard(mainActivity);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				SponsorsFragment.this.query = query;
				queryForSponsor();
				return true;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// A refresh from the menu starts a load without turning the spinner on.
		case R.id.action_refresh:
			new LoadSponsors();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * loud only decides whether the spinner is turned on first. Every path through LoadSponsors
	 * turns it off again when the response has been handled.
	 */
	private void refresh(boolean loud) {
		if (loud) {
			mPullToRefreshLayout.setRefreshing(true);
		}
		onRefresh();
	}

	@Override
	public void onRefresh() {
		new LoadSponsors();
	}

	/**
	 * Each instance is one network round trip. Constructing it sends the request through
	 * Sponsor.find for the current event, and requestResults then updates the list, the empty
	 * state and the spinner.
	 */
	class LoadSponsors extends Delegate {

		public LoadSponsors() {
			Sponsor.find(event, new DefAPI(this));
		}

		/**
		 * Handles three outcomes. HTTP 200 hands the JSON to a background task. Any other status,
		 * or no connection, shows a network-error snackbar and keeps whatever list is already on
		 * screen.
		 */
		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String rs) {
			
			if (hasInternet) {
				
				switch (response.getStatusLine().getStatusCode()) {
				
				case HttpStatus.SC_OK:
					class LoadSponsorsAsync extends AsyncTask<String, String, String> {

						private JSONObject result = null;
						private List<Sponsor> loaded = null;
						private boolean failed = false;

						public LoadSponsorsAsync(JSONObject result) {
							this.result = result;
						}

						@Override
						protected String doInBackground(String... args) {
							// now, look for sponsors from internet
							try {
								// Runs off the main thread, so it only touches the database and a
								// local list. The shared fields and views are updated in
								// onPostExecute.
								JSONArray data = result.getJSONArray("data");
								Sponsor sponsor;
								int len = data.length();
								loaded = new ArrayList<Sponsor>();
								for (int i = 0; i < len; i++) {
									sponsor = new Sponsor(data.getJSONObject(i));

									// add to the list
									try {
										// A sponsor that fails to save is still added to the
										// displayed list, so the screen can show rows that the
										// next cached read will not have.
										sponsorDao.createOrUpdate(sponsor);
									} catch (SQLException e) {
										e.printStackTrace();
									}
									loaded.add(sponsor);
								}
								publishProgress();
							} catch (JSONException e) {
								e.printStackTrace();
								// If parsing stops part-way through the array, loaded already
								// holds the sponsors read so far, and onPostExecute still shows
								// them along with the error.
								failed = true;
							}

							return null;
						}

						@Override
						protected void onPostExecute(String result) {
							// The parse error is shown here, on the main thread.
							if (failed)
								SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
							// loaded stays null only when the "data" array itself is missing. In
							// that case the previous list is kept.
							if (loaded != null) {
								sponsorList = loaded;
							}
							// check if there is information to present!
							if (sponsorList.size() == 0) {
								layoutNoContent.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							} else {
								layoutNoContent.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
							}

							// The adapter first receives the full list, and queryForSponsor then
							// narrows it to the current search text, so an active search survives
							// a reload.
							adapter.setDataSet(sponsorList);
							queryForSponsor();
							// finally
							mPullToRefreshLayout.setRefreshing(false);
						}

					}

					// run async, don't worry about it
					new LoadSponsorsAsync(result).execute("");

					break;
				// Any status other than 200, including redirects and other 2xx codes, is treated
				// as a network error.
				default:
					SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
					// check if there is information to present!
					if (sponsorList.size() == 0) {
						layoutNoContent.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					} else {
						layoutNoContent.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
					// finally
					mPullToRefreshLayout.setRefreshing(false);
					break;
				}

			} else {

				// check if there is information to present!
				if (sponsorList.size() == 0) {
					layoutNoContent.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					layoutNoContent.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}

				SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

				// finally
				mPullToRefreshLayout.setRefreshing(false);
			}
		}

		/**
		 * The context is the host activity, so the request depends on the fragment still being
		 * attached.
		 */
		@Override
		public Context getContext() {
			return mainActivity;
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {
		}
		
	}

}
