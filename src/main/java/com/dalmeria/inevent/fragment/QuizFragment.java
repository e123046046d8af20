/*
 * Shows the quizzes of one lecture and walks the user through answering the ones still open. The
 * lecture comes from the saved instance state, read back from the database by its ID, or else from
 * GlobalContents. Each refresh runs GetQuizzes, which rebuilds the adapter's list and fills
 * quizFlow with the unanswered quizzes. runQuizFlow then shows the first pending quiz as a dialog
 * of options. A choice goes to respondQuiz and RespondQuiz, which either opens the next pending
 * quiz or refreshes and opens the result screen. The swipe layout's spinner is switched on before
 * each request and off in the callbacks.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.QuizAddActivity;
import com.dalmeria.inevent.QuizResultActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.QuizAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SimpleDateFormat", "NewApi"})
public class QuizFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
	
	/* ENTITIES */
	private QuizActivity mainActivity = null; 
	
	// The lecture whose quizzes are listed; its activity ID is the key sent to the server, saved
	// in the instance state and used for tracking.
	private Lecture lecture = null;

	private View rootView = null;
	private LayoutInflater inflater = null;
	
	private ViewGroup container = null;
	
	private DatabaseHelper dh = null;
	private Dao<Lecture, Integer> lectureDao = null;
	private Dao<Person, Integer> personDao = null;
	
	private QuizAdapter quizAdapter = null;
	private ListView quizList = null;
	
	private View layoutNoQuizzes;
	
	private EditText toComment = null;
	
	public GlobalContents globalContents;
	private Event currentEvent;
	
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	
	// Unanswered quizzes from the last successful fetch, in server order. runQuizFlow always shows
	// index 0, RespondQuiz removes each answered quiz, and every successful fetch clears and
	// rebuilds the list.
	private List<Quiz> quizFlow = new ArrayList<Quiz>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//Keep the hosting activity and open the database helper
		mainActivity = (QuizActivity) getActivity();
		
		// The cast above needs the host to be a QuizActivity; any other host throws
		// ClassCastException.
		super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected would never be invoked
		// for this fragment.
		this.setHasOptionsMenu(true);
		dh = ContentHelper.getDbHelper(mainActivity);
		try {
			personDao = dh.getPersonDao();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState){
		//Save the ID of the current lecture, so it can be restored when the fragment is recreated
		outState.putInt("lectureID", lecture.getActivityID());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		globalContents = GlobalContents.getGlobalContents(mainActivity);
		// currentEvent is needed later only for the tracking entry in respondQuiz.
		currentEvent = globalContents.getCurrentEvent();
		
		if(savedInstanceState != null){
			//Restore the lecture from the saved instance
			int id = savedInstanceState.getInt("lectureID");
			
			//Try load the lecture from the database
			dh = ContentHelper.getDbHelper(mainActivity);
			
			try {
				// The lecture is written back into GlobalContents so that later reads of the
				// current lecture return it. If no row has the saved ID, lecture stays null and
				// the null check below closes the screen.
				lectureDao = dh.getLectureDao();
				lecture = lectureDao.queryForId(id);
				globalContents.setCurrentLecture(lecture);
				
			} catch (SQLException e1) {
				e1.printStackTrace();
				// lecture is still null here, so the check below also returns without building a
				// view.
				mainActivity.finish();
			}
		}
		//No saved instance, so load it from global
		else{
			lecture = globalContents.getCurrentLecture();
		}
		
		//If the lecture it self is null
		if(lecture == null){
			ToastHelper.make(R.string.toastActivityInexistent, mainActivity);
			// Returning null means no view is created while the activity closes.
			mainActivity.finish();
			
			return null;
		}
	
		//Keep the inflater and the container for building the view
		else{
			// Kept in fields because elaborateView takes no parameters.
			this.inflater = inflater;
			this.container = container;
		}
		
		mainActivity.getSupportActionBar().setTitle(R.string.Quizzes);
		
		return elaborateView();
	}
	private View elaborateView(){
		//Set the view to the fragment
		rootView = inflater.inflate(R.layout.fragment_quiz, container, false);
		
		layoutNoQuizzes = rootView.findViewById(R.id.layoutNoQuiz);
		
		// Now find the PullToRefreshLayout to setup
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);

        // Now setup the PullToRefreshLayout
        mPullToRefreshLayout.setOnRefreshListener(this);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
        
		//Get the list where the quizzes will be
		quizList = (ListView) rootView.findViewById(R.id.listView);
		
		// The adapter starts with no data; GetQuizzes assigns its data list on the first
		// successful response.
		quizAdapter = new QuizAdapter(mainActivity, null, this);
		quizList.setAdapter(quizAdapter);
		
		mPullToRefreshLayout.setScrollView(quizList);
		
		Handler handler = new Handler();
        // The first load is posted 250 ms later, so it runs after onCreateView has already
        // returned the view.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	onRefresh();
            }
        }, 250);
		//return
		return rootView;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops items already in the menu from showing up next to this fragment's
        // items; staff users get the quiz menu and everyone else gets the attendee menu.
        menu.clear();
        if(globalContents.getAuthenticatedUser().isStaff(getActivity()))
        	inflater.inflate(R.menu.quiz, menu);
        else
        	inflater.inflate(R.menu.attendee_quiz, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	mainActivity.finish();
            	break;
            case R.id.action_refresh:
            	onRefresh();
            	break;
            case R.id.action_add:{
	            Intent quiz = new Intent(mainActivity, QuizAddActivity.class);
	            // Request code 1 is the value onActivityResult checks for before reloading.
	            startActivityForResult(quiz, 1);
	            GlobalContents.slideTransitionBegin(mainActivity);
            	break;
            }
            default:
            	break;
        }
        // Handled items still fall through to super, so the return value always comes from the
        // superclass.
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onRefresh() {
		mPullToRefreshLayout.setRefreshing(true);
        // The GetQuizzes constructor sends the request itself, so no reference needs to be kept.
        new GetQuizzes();
	}

    // Asks the server for the quizzes of the current lecture, using the signed-in user's token,
    // and handles the reply in requestResults.
    class GetQuizzes extends Delegate{
    	
		private DefAPI api = null;
		public GetQuizzes(){
			api = new DefAPI(this);
			
			Quiz.find(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(lecture.getActivityID()), api);
		}
		
		@Override
		public void requestResults(boolean success, HttpResponse request,
				JSONObject result, String title) {
			if(success){
				switch(request.getStatusLine().getStatusCode()){
					//Success
					case 200:
						try {
				    		JSONArray quizzes = result.getJSONArray("data");
				    		
				    		if(quizzes.length() == 0)
				    			layoutNoQuizzes.setVisibility(View.VISIBLE);
				    		else
				    			layoutNoQuizzes.setVisibility(View.GONE);
				    		
				    		// A new list replaces the old one, and quizFlow is cleared, so
				    		// repeated refreshes never append duplicates.
				    		QuizFragment.this.quizAdapter.data = new ArrayList<Quiz>();
				    		quizFlow.clear();
				    		
				    		for(int i = 0; i < quizzes.length(); i++){
				    			Quiz toAdd = new Quiz(quizzes.getJSONObject(i));
				    			
				    			// Every quiz is listed, but only unanswered ones enter the flow.
				    			// For example, 3 quizzes with 1 answered give 3 rows and 2 dialogs
				    			// in turn.
				    			if(!toAdd.hasAnswered())
				    				quizFlow.add(toAdd);
				    			
				    			QuizFragment.this.quizAdapter.data.add(toAdd);
				    		}
				    		QuizFragment.this.quizAdapter.notifyDataSetChanged();
				    		
				    		if(quizFlow.size() > 0){
				    			// Posting to the main looper runs the dialog on the UI thread once
				    			// this callback has returned.
				    			new Handler(mainActivity.getMainLooper()).post(new Runnable() {
								    @Override
								    public void run() {
								    	runQuizFlow();
								    }
								});
				    		}
								
						} catch (JSONException e) {
							ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
							e.printStackTrace();
						}
						break;
					//Not authorized
					case 401:{
						ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
						// Other parts of the app handle the sign-out reaction through this
						// EventBus event.
						EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
						break;
					}
					
					//Error on response
					default:
						ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
						break;
				}
			}
			else
				ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
			
			// Runs for every outcome, so the spinner never stays on after a reply.
			mPullToRefreshLayout.setRefreshing(false);
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {
			
		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}
    	
    }
    
    // Precondition: quizFlow is non-empty, because get(0) throws otherwise; both callers check the
    // size first. Cancel has no listener, so the quiz stays in quizFlow and the flow stops until
    // the next refresh rebuilds it.
    private void runQuizFlow(){
    	final Quiz quiz = quizFlow.get(0);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setTitle(quiz.getText());
		
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mainActivity, android.R.layout.select_dialog_item);
		
		for(Quiz.Option option : quiz.getOptionList())
			arrayAdapter.add(option.text);
		
		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        // The clicked row is mapped back to an option by its position, which follows the
		        // order of the option list.
		        int position = 0;
		        
		        for(Quiz.Option option : quiz.getOptionList()){
		        	if(position++ == which){
		        		respondQuiz(quiz, option.optionID);
		        		break;
		        	}
		        }
		        dialog.dismiss();
		    }
		});
		builder.setNegativeButton(R.string.buttonCancel, null);
		builder.show();
    }
    public void respondQuiz(Quiz quiz, int quizOptionID){
        new RespondQuiz(quiz, quizOptionID);
        // The tracking entry (event ID, "action/quiz", lecture ID, current time in ms) is recorded
        // as soon as the request is sent, whatever the server later answers.
        mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/quiz", lecture.getActivityID(), (new Date()).getTime()));
    }
    
    // Sends the chosen option for one quiz and, on success, advances the quiz flow.
    public class RespondQuiz extends Delegate{
		
    	private Quiz quiz;
		private DefAPI api = null;
		public RespondQuiz(Quiz quiz, int quizOptionID){
			this.quiz = quiz;
			
			// Switched off again at the start of requestResults, before any outcome is handled.
			mPullToRefreshLayout.setRefreshing(true);
			api = new DefAPI(this);
			
			quiz.respond(globalContents.getAuthenticatedUser().getTokenID(), quizOptionID, api);
		}
		
		@Override
		public void requestResults(boolean success, HttpResponse request,
				JSONObject result, String title) {
			mPullToRefreshLayout.setRefreshing(false);
			if(success){
				switch(request.getStatusLine().getStatusCode()){
					//Success
					case 200:
						// Example: with 2 pending quizzes, the first answer removes one and leaves
						// 1, so the second dialog opens. The second answer leaves 0, so the list
						// reloads and the results for that second quiz open.
						if(quizFlow != null && quizFlow.size() > 0)
							quizFlow.remove(quiz);
						
						if(quizFlow != null && quizFlow.size() > 0)
				    		runQuizFlow();
						else{
							onRefresh();
							// This line must stay above the local Intent declaration: here quiz
							// still refers to the field, while below it the name means the Intent.
							globalContents.setCurrentQuiz(quiz);
							Intent quiz = new Intent(mainActivity, QuizResultActivity.class);
							mainActivity.startActivity(quiz);
				            GlobalContents.slideTransitionBegin(mainActivity);
						}
						break;
					//Not authorized
					case 401:{
						// A 401 here only shows a toast; unlike GetQuizzes, it posts no
						// UnauthorizedEvent.
						ToastHelper.make(R.string.toastOrganizerCannotAnswer, mainActivity);
						break;
					}
					
					//Error on response
					default:
						ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
						break;
				}
			}
			else
				ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
			
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {
			
		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}
    	
    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request started from action_add, returning result code 100, reloads the list;
        // any other result goes to super.
        if(requestCode == 1 && resultCode == 100){ // A quiz was added
            onRefresh();
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

}
