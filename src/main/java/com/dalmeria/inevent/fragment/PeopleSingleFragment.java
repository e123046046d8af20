/*
 * Shows the current event's people in a searchable list and, when one is tapped, hands that
 * person's ID back to the hosting activity and closes it. onCreate loads the event's people from
 * the local database, and onCreateView turns them into rows of string maps for a PeopleAdapter. If
 * there are none, a network refresh starts by itself. A pull-to-refresh gesture or the refresh
 * menu item creates a LoadPeople, whose HTTP 200 reply is parsed and stored on a background
 * AsyncTask before the people list and adapter are replaced on the main thread. The search box
 * filters that same people field through queryForPerson.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PeopleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleSingleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	
	private View rootView = null;
	private ToolbarActivity mainActivity = null;
	
	/**
	 * Source list for both the initial rows and every search; replaced only in
	 * LoadPeopleAsync.onPostExecute after a successful load.
	 */
	private List<Person> people = null;
	private PeopleAdapter adapter;
	private ListView peopleList;
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;

	
	private DatabaseHelper dh;
	private GlobalContents globalContents;
	private Event event;
	private Dao<Person, Integer> personDao;
	
	/**
	 * Current search text, starting empty; since every string contains "", an empty query keeps
	 * every person.
	 */
	private String query = new String("");
	
	private Handler handler;
	
	private boolean toSendMessage = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);
	    
	    // The event comes from the shared GlobalContents, and later methods assume it is non-null.
	    dh = ContentHelper.getDbHelper(getActivity());
	    
	    globalContents = GlobalContents.getGlobalContents(getActivity());
	    event = globalContents.getCurrentEvent();
	    
	    // A database failure is only logged, so onCreateView then works with whatever
	    // event.getPeople() returns.
	    try {
			personDao = dh.getPersonDao();
			event.populatePeople(dh);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	    
	}
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
		
		// onCreate normally sets this already; the lookup is repeated here if it is still null.
		if(globalContents==null) {
			globalContents = GlobalContents.getGlobalContents(getActivity());
		}
		
		// The cast requires the host to be a ToolbarActivity, and the result and finish calls
		// below go to that activity.
		mainActivity = (ToolbarActivity) getActivity();

		mainActivity.getSupportActionBar().setTitle(R.string.People);

        rootView = inflater.inflate(R.layout.fragment_people, container, false);
        
        peopleList = (ListView) rootView.findViewById(R.id.listView);
        
		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		        	
		// Tell the refresh layout which view scrolls, so it knows when it can pull
		mPullToRefreshLayout.setScrollView(peopleList);
		
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
		
		// populate people list
		ArrayList<HashMap<String, String>> peopleArray = new ArrayList<HashMap<String, String>>();
		// A null list leaves len at 0, so null and empty are both handled by the refresh branch
		// below.
		int len=0;
		people = event.getPeople();
		if(people!=null) len = people.size();
		
		// With no stored people, onRefresh is posted 250 ms later on this thread's Handler instead
		// of being called inline; until then the list has no adapter.
		if(len==0) {
			handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					onRefresh();
				}
			}, 250);
        } else {
		
			// Each row is a map with the keys id, name, email, headline and imageUri;
			// queryForPerson and LoadPeopleAsync build maps with the same five keys.
			for(int i=0; i<len; i++) {
				HashMap<String,String> map = new HashMap<String,String>();
				map.put("id", String.valueOf(people.get(i).getPersonID()));
				map.put("name", people.get(i).getName());
				map.put("email", people.get(i).getEmail());
				map.put("headline", people.get(i).getHeadline());
				map.put("imageUri", people.get(i).getImage());
				peopleArray.add(map);
			}
			adapter = new PeopleAdapter(mainActivity, peopleArray);
			peopleList.setAdapter(adapter);
        }
		
        peopleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
				//Return the chosen person to the calling activity
				int personID = Integer.parseInt(((PeopleAdapter.ViewHolder) v.getTag()).personID);
				// The person's ID itself becomes the activity's result code, then the activity
				// closes with a custom transition.
				mainActivity.setResult(personID);
				mainActivity.finish();
				mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
			}
		});
	    return rootView;
	}
	
	
	
	/**
	 * Rebuilds the adapter from people, keeping those whose name or headline contains the query,
	 * ignoring case. For example, "Dev" becomes "dev" and matches the headline "Android
	 * Developer". With a null or empty people list, the current adapter is left as it is.
	 */
	private void queryForPerson() {
		if(people!=null) {

			int len = people.size();
			if(len>0) {
				ArrayList<HashMap<String, String>> peopleArray =  new ArrayList<HashMap<String, String>>();
				// The field itself is overwritten with its lowercase form, and each name and
				// headline is lowercased before comparing.
				query = query.toLowerCase();
				for(int i=0; i<len; i++) {
					if(people.get(i).getName().toLowerCase().contains(query) ||
					   people.get(i).getHeadline().toLowerCase().contains(query)) {
						HashMap<String,String> map = new HashMap<String,String>();
						map.put("id", String.valueOf(people.get(i).getPersonID()));
						map.put("name", people.get(i).getName());
						map.put("email", people.get(i).getEmail());
						map.put("headline", people.get(i).getHeadline());
						map.put("imageUri", people.get(i).getImage());
						peopleArray.add(map);
					}
				}
				
				adapter = new PeopleAdapter(mainActivity, peopleArray);
				peopleList.setAdapter(adapter);
			}
		}
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		//Inflate Menu
	    inflater.inflate(R.menu.people_old, menu);
	    
        MenuItem searchItem = menu.findItem(R.id.item_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Typing and submitting both re-filter at once; only submitting also hides the keyboard.
        // Returning true marks the event as handled here.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String text) {
				query = text;
				queryForPerson();
				GlobalContents.dismissKeyboard(mainActivity);
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String text) {
				query = text;
				queryForPerson();
				return true;
			}
		});
        
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Reload people on refresh action
	    boolean toReturn = true;
	                
	    switch(item.getItemId()) {
	        case R.id.action_refresh:
	            // Building LoadPeople is enough, because its constructor sends the request; no
	            // reference is kept.
	            new LoadPeople();
	            break;
	        default:
	            toReturn = super.onOptionsItemSelected(item);
	            break;
	    }
	    return toReturn;
	}
	
	@Override
	public void onRefresh() {
		// The pull gesture and the delayed first load take the same path as the menu refresh.
		new LoadPeople();
	}
	
	// Requests the event's people and processes/updates them asynchronously
	class LoadPeople extends Delegate {

		/**
		 * Turns the spinner on before the request. DefAPI wraps this delegate, so the reply comes
		 * back through requestResults. An authenticated user must exist for the token.
		 */
		public LoadPeople() {
			mPullToRefreshLayout.setRefreshing(true);
			event.getPeople(globalContents.getAuthenticatedUser().getTokenID(), new DefAPI(this));
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			// Each branch stops the spinner: at once for no connection or a non-200 status, and in
			// onPostExecute for a 200.
			if(hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case HttpStatus.SC_OK:
					
					class LoadPeopleAsync extends AsyncTask<String, String, String> {

						private JSONObject result;
						
						private ArrayList<HashMap<String, String>> peopleArray;

						private List<Person> loadedPeople;

						public LoadPeopleAsync(JSONObject result) {
							this.result = result;
						}

						protected String doInBackground(String... params) {
							try {
								// If "data" is missing or malformed, the exception is logged and
								// loadedPeople may stay null, so onPostExecute keeps the old
								// people list.
								JSONArray obj = result.getJSONArray("data");
								int len = obj.length();
								Person person;
								// The new list is built on this background thread and only replaces
								// people in onPostExecute on the main thread, so a search run
								// meanwhile reads the previous list; the adapter is rebuilt there too.
								loadedPeople = new ArrayList<Person>();
							    peopleArray = new ArrayList<HashMap<String, String>>();

								for(int i=0; i<len; i++) {
									person = new Person(obj.getJSONObject(i));
									
									try {
										// A failed database write is only logged, and the person
										// is still bound and shown.
										personDao.createOrUpdate(person);
									} catch (SQLException e) {
										e.printStackTrace();
									}

									person.bindEvent(event, mainActivity);
									loadedPeople.add(person);
									HashMap<String,String> map = new HashMap<String,String>();
									map.put("id", String.valueOf(person.getPersonID()));
									map.put("name", person.getName());
									map.put("email", person.getEmail());
									map.put("headline", person.getHeadline());
									map.put("imageUri", person.getImage());
									peopleArray.add(map);
								}
								
								// The event is saved once, after all people have been read.
								event.saveToBD(mainActivity);
						 		publishProgress();
							} catch (JSONException e) {
								e.printStackTrace();
							}

							return null;
						}
						
						@Override
						protected  void onPostExecute(String s) {
							// Replacing people here on the main thread keeps the search filter
							// working on a complete list.
							if(loadedPeople!=null) people = loadedPeople;
							adapter = new PeopleAdapter(mainActivity, peopleArray);
					        peopleList.setAdapter(adapter);
							mPullToRefreshLayout.setRefreshing(false);
						}
						
					}
					
					// The parsed reply is handed to the task; the string passed to execute is not
					// read.
					LoadPeopleAsync loadPeopleAsync = new LoadPeopleAsync(result);
					loadPeopleAsync.execute("");
					break;
				default:
					// Any other status leaves the current list unchanged and only stops the
					// spinner.
					mPullToRefreshLayout.setRefreshing(false);
					break;
				}
				
			} else {
				mPullToRefreshLayout.setRefreshing(false);
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

		@Override
		public Context getContext() {
			// The hosting activity serves as the context for requests made through this delegate.
			return mainActivity;
		}

	}

}
