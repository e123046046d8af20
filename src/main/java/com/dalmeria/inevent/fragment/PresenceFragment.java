/*
 * Shows a pull-to-refresh, searchable list of the people in the current event whose enrollment in
 * the current lecture is approved, and opens a person screen when a row is tapped. onCreate reads
 * people from the local database, and onCreateView builds the list from that cache and the
 * lecture's enrollments, or starts network loads when either is missing. LoadPeople fetches people
 * and stores them through the DAO, then chains LoadEnrollments, which fetches enrollments and
 * rebuilds the adapter. The people list, the lecture's enrollments and the query string are shared
 * by the search filter and both loaders. JSON parsing runs in background tasks, and results reach
 * the views in onPostExecute.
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
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.PresenceActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PeopleAdapter;
import com.dalmeria.inevent.adapter.PresenceAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Lecture.Enrollment;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so that the swipe gesture and the refresh menu item both go through
 * onRefresh.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("NewApi")
public class PresenceFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

	private View rootView = null;
	private PresenceActivity mainActivity = null;
	private ListView peopleList;
	private PresenceAdapter adapter;
	private SwipeRefreshLayout mPullToRefreshLayout;
	private DatabaseHelper dh;
	private Dao<Person,Integer> personDao;
	/**
	 * Null until onCreateView reads it from the event, and replaced by a successful LoadPeople;
	 * queryForPerson and the enrollment task read it.
	 */
	private List<Person> people = null;
	private Event event;
	private GlobalContents globalContents;
	private Lecture lecture;
	/**
	 * Last text from the search view; while empty, every approved person matches, because
	 * contains("") is true.
	 */
	private String query = new String("");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The event's people must be loaded from the database here, before onCreateView reads
		// event.getPeople(); an SQLException is only printed.
		dh = ContentHelper.getDbHelper(getActivity());
		globalContents = GlobalContents.getGlobalContents(getActivity());
		event = globalContents.getCurrentEvent();
		lecture = globalContents.getCurrentLecture();
		try {
			personDao = dh.getPersonDao();
			event.populatePeople(dh);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mainActivity = (PresenceActivity) getActivity();
		globalContents = GlobalContents.getGlobalContents(getActivity());
		mainActivity.getSupportActionBar().setTitle(R.string.Presence);		
		
		rootView = inflater.inflate(R.layout.fragment_presence, container, false);
		
		peopleList = (ListView) rootView.findViewById(R.id.listView);
		
		mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		// Set the color scheme
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
		
		// Each row map holds only the person id as a string under "id".
		ArrayList<HashMap<String, String>> peopleArray = new ArrayList<HashMap<String, String>>();
		people = event.getPeople();
		int len = 0;
		if(people!=null)
			len = people.size();
		// With no cached people, LoadPeople fetches them and then chains LoadEnrollments, so the
		// list appears only after both calls finish.
		if(len==0){
			new LoadPeople();
		}else{
			HashMap<String, String> map;
			// People are cached but enrollments are not, so only enrollments are fetched; that
			// task filters the people list assigned just above.
			if(lecture.getEnrollments()==null){
				new LoadEnrollments();
			}else{
				Enrollment enrollment = null;
				// The authenticated user is left out, and only enrollments approved as "1" count.
				// For example, with user id 7, person 7 is skipped even if approved.
				int toCheck = globalContents.getAuthenticatedUser().getPersonID();
				for(int i=0;i<len;i++){
					enrollment = lecture.getEnrollmentForPerson(people.get(i).getPersonID());
					if(enrollment!=null && enrollment.getPersonID()!=toCheck && enrollment.getApproved().equals("1")){
						map = new HashMap<String, String>();
						map.put("id", String.valueOf(people.get(i).getPersonID()));
						peopleArray.add(map);
					}
				}
				// If no cached person qualifies, people are fetched again from the server, which
				// in turn reloads enrollments.
				if(peopleArray.size()==0){
					new LoadPeople();
				}else{
					adapter = new PresenceAdapter(mainActivity, peopleArray);
					peopleList.setAdapter(adapter);
				}
			}
		}
			
		peopleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		        // The row's ViewHolder carries the person of the row (PresenceAdapter's holder).
		        PresenceAdapter.ViewHolder vh = (PresenceAdapter.ViewHolder) v.getTag();
		        // The person is read again from the DAO by id so the person screen gets the stored
		        // record; lookup failures are only printed.
		        int personID = vh.person.getPersonID();
				Person person = null;
				try {
					person = personDao.queryForId(personID);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				// The person is handed over twice: it is stored in global contents, and its id is
				// sent as the "personID" extra.
				globalContents.setCurrentPerson(person);
				Intent intentPerson = new Intent(mainActivity, PersonActivity.class);
				intentPerson.putExtra("personID", person.getPersonID());
				mainActivity.startActivity(intentPerson);
		    }
		});
		
		return rootView;
	}

	/**
	 * Rebuilds the adapter from the people and enrollments already in memory, filtered by query;
	 * it does nothing when people is null or empty.
	 */
	private void queryForPerson() {
		if(people!=null){
			int len = people.size();
			if(len > 0){
				ArrayList<HashMap<String, String>> peopleArray = new ArrayList<HashMap<String, String>>();
				HashMap<String, String> map;
				len = people.size();
				boolean forName = true;
				// A query that starts with a digit matches enrollment IDs by substring. Any other
				// query matches names case-insensitively, so "12" matches enrollment "3120" and
				// "ana" matches "Mariana".
				if(query.length()>0){
					if (!Character.isDigit(query.charAt(0))) {
						forName = true;
					}else {
						forName = false;
					}
				}
				Enrollment enrollment = null;
				for(int i=0;i<len;i++){
					enrollment = lecture.getEnrollmentForPerson(people.get(i).getPersonID());
					// People with no enrollment in the lecture never appear, whatever the query.
					if(enrollment==null)
						continue;
					if(enrollment.getApproved().equals("1") && ((forName && people.get(i).getName().toLowerCase().contains(query.toLowerCase())) || (!forName && enrollment.getEnrollmentID().contains(query)))){
						map = new HashMap<String, String>();
						map.put("id", String.valueOf(people.get(i).getPersonID()));
						peopleArray.add(map);
					}
				}
				adapter = new PresenceAdapter(mainActivity, peopleArray);
		        peopleList.setAdapter(adapter);
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { 
		inflater.inflate(R.menu.presence, menu);
		MenuItem searchItem = menu.findItem(R.id.item_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Both callbacks filter the list again, so it narrows with each keystroke; submitting also
		// hides the keyboard.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
            	query = s;
            	queryForPerson();
            	GlobalContents.dismissKeyboard(mainActivity);
            	return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
            	query = s;
            	queryForPerson();
                return true;
            }
        });
		super.onCreateOptionsMenu(menu,inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh:
			onRefresh();
			return true;
		case R.id.item_search:
			// Consumed here because the search item's action view handles the search.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onRefresh() {
		// The spinner is also turned on when refresh comes from the menu item, not only from the
		// swipe gesture.
		mPullToRefreshLayout.setRefreshing(true);
		new LoadPeople();
	}
	
	/**
	 * The constructor starts the request at once, so writing new LoadPeople() is enough to start a
	 * load. It passes itself to DefAPI as the delegate for the response.
	 */
	class LoadPeople extends Delegate{

		public LoadPeople() {
			event.getPeople(globalContents.getAuthenticatedUser().getTokenID(), new DefAPI(this));
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

		@Override
		public void requestResults(boolean success, HttpResponse response, final JSONObject result, String msg) {
			if (success) {
				// A 200 response is parsed in the background. A 401 only stops the spinner, and
				// any other status shows a network error toast.
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					class LoadPeopleAsync extends AsyncTask<String, String, String> {
						
						private JSONObject result;
						private List<Person> loaded;

						public LoadPeopleAsync(JSONObject result) {
							this.result = result;
						}

						@Override
						protected String doInBackground(String... params) {
							try {
								JSONObject obj;
								JSONArray arr = result.getJSONArray("data");
								int len = arr.length();
								Person ss;
								// The fresh server data is built in a separate list. The shared
								// people list is replaced with it on the UI thread, in
								// onPostExecute, before the later enrollment load.
								loaded = new ArrayList<Person>();
								// The authenticated user is skipped. Every other person is saved
								// with createOrUpdate, so the row-click lookup by id can find
								// them.
								int toCheck = globalContents.getAuthenticatedUser().getPersonID();
								for(int i=0;i<len;i++){
									obj = arr.getJSONObject(i);
									ss = new Person(obj);
									if(ss.getPersonID()!=toCheck){
										try {
											personDao.createOrUpdate(ss);
										} catch (SQLException e) {
											e.printStackTrace();
										}
										ss.bindEvent(event, mainActivity);
										loaded.add(ss);
									}
								}
								// The event is saved once, after all loaded people are bound to
								// it.
								event.saveToBD(mainActivity);
								publishProgress();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return null;
						}

						@Override
						protected void onPostExecute(String data) {
							// loaded stays null when the "data" array cannot be parsed, and the
							// previous people list is kept.
							if(loaded!=null)
								people = loaded;
							mPullToRefreshLayout.setRefreshing(false);
							// Enrollments are reloaded after every people load, even when parsing
							// failed.
							new LoadEnrollments();
						}
					}
					new LoadPeopleAsync(result).execute("");
					break;
				case 401:
					mPullToRefreshLayout.setRefreshing(false);
					break;

				default:
					ToastHelper.make(R.string.toastNetworkError, mainActivity);
					mPullToRefreshLayout.setRefreshing(false);
					break;
				}
			}else{
				ToastHelper.make(R.string.toastNetworkError, mainActivity);
				mPullToRefreshLayout.setRefreshing(false);
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bmp, int tag, int type) {
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}

	}
	
	class LoadEnrollments extends Delegate{

		public LoadEnrollments() {
			// The spinner is set here too, because this load can start from onCreateView without a
			// refresh gesture.
			mPullToRefreshLayout.setRefreshing(true);
			lecture.presence(globalContents.getAuthenticatedUser().getTokenID(), new DefAPI(this));
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

		@Override
		public void requestResults(boolean success, HttpResponse response, final JSONObject result, String msg) {
			if (success) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					class LoadEnrollmentsAsync extends AsyncTask<String, String, String> {
						
						private ArrayList<HashMap<String, String>> peopleArray;
						private JSONObject result;
						
						public LoadEnrollmentsAsync(JSONObject result) {
							this.result = result;
						}
						@Override
						protected String doInBackground(String... params) {
							try {
								JSONObject obj;
								JSONArray arr = result.getJSONArray("data");
								int len = arr.length();
								// Keyed by personID, so getEnrollmentForPerson finds each person's
								// enrollment by id; the authenticated user's entry is left out.
								SparseArray<Enrollment> enrollments = new SparseArray<Enrollment>();
								int toCheck = globalContents.getAuthenticatedUser().getPersonID();
								int auxInt;
								for(int i=0;i<len;i++){
									obj = arr.getJSONObject(i);
									auxInt = Integer.parseInt(obj.getString("personID"));
									if(auxInt!=toCheck)
										enrollments.append(auxInt, new Enrollment(obj));
								}
								// The lecture's enrollments are replaced before filtering, so the
								// lookups below see the fresh data.
								lecture.setEnrollments(enrollments);
								
								peopleArray = new ArrayList<HashMap<String, String>>();
								HashMap<String, String> map;
								Enrollment enrollment;
								// Uses the people list that LoadPeopleAsync.onPostExecute assigned
								// before this task started, or the one set in onCreateView.
								len = people.size();
								for(int i=0;i<len;i++){
									enrollment = lecture.getEnrollmentForPerson(people.get(i).getPersonID());
									if(enrollment==null)
										continue;
									if(enrollment.getApproved().equals("1")){
										map = new HashMap<String, String>();
										map.put("id", String.valueOf(people.get(i).getPersonID()));
										peopleArray.add(map);
									}
								}
								publishProgress();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return null;
						}
						@Override
						protected void onPostExecute(String result) {
							// The new adapter lists every approved person; a search typed earlier
							// is not applied again here.
							adapter = new PresenceAdapter(mainActivity, peopleArray);
					        peopleList.setAdapter(adapter);
							mPullToRefreshLayout.setRefreshing(false);
						}
					}
					new LoadEnrollmentsAsync(result).execute("");
					break;
				case 401:
					mPullToRefreshLayout.setRefreshing(false);
					break;

				default:
					ToastHelper.make(R.string.toastNetworkError, mainActivity);
					mPullToRefreshLayout.setRefreshing(false);
					break;
				}
			}else{
				ToastHelper.make(R.string.toastNetworkError, mainActivity);
				mPullToRefreshLayout.setRefreshing(false);
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bmp, int tag, int type) {
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}

	}
}
