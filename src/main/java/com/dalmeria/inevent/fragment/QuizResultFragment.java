/*
 * Shows the answer options of the quiz stored as current in GlobalContents. Building the view puts
 * the stored quiz's text in the header and starts a fetch right away. GetResults then requests
 * that quiz by ID and replaces the field with the server's copy, whose option list feeds the
 * adapter. Swipe and the refresh menu item repeat the fetch, with the spinner on until the reply
 * arrives.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.QuizResultAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SimpleDateFormat", "NewApi"})
public class QuizResultFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
	
	/* ENTITIES */
	private ToolbarActivity mainActivity = null; 
	
	// Starts as the global current quiz and is replaced by each successful fetch; its ID is used
	// for the next request.
	private Quiz quiz = null;

	private View rootView = null;
	private LayoutInflater inflater = null;
	
	private ViewGroup container = null;
	
	private QuizResultAdapter resultAdapter = null;
	private ListView resultList = null;
	
	
	private GlobalContents globalContents;
	
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//Keep the hosting activity
		mainActivity = (ToolbarActivity) getActivity();
		
		// The cast above needs a ToolbarActivity host, because getSupportActionBar is called on it
		// later.
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		globalContents = GlobalContents.getGlobalContents(mainActivity);
		
		// Set by whichever screen opened this one; RespondQuiz in QuizFragment stores the answered
		// quiz here before starting the result activity.
		quiz = globalContents.getCurrentQuiz();

		//If the quiz itself is null
		if(quiz == null){
			ToastHelper.make(R.string.toastActivityInexistent, mainActivity);
			// With no quiz there is nothing to request, so the screen closes without a view.
			mainActivity.finish();
			
			return null;
		}
	
		//Keep the inflater and the container for building the view
		else{
			this.inflater = inflater;
			this.container = container;
		}
		
		mainActivity.getSupportActionBar().setTitle(getString(R.string.Answers));
		
		return elaborateView();
	}
	
	private View elaborateView(){
		//Set the view to the fragment
		rootView = inflater.inflate(R.layout.fragment_quiz_result, container, false);
		
		// Now find the PullToRefreshLayout to setup
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);

        // Now setup the PullToRefreshLayout
        mPullToRefreshLayout.setOnRefreshListener(this);
        
        resultList = (ListView) rootView.findViewById(R.id.listView);
		// The list stays empty until the first reply calls setItems.
		resultAdapter = new QuizResultAdapter(mainActivity);
		resultList.setAdapter(resultAdapter);
		
		TextView textQuiz = (TextView) rootView.findViewById(R.id.textQuiz);
		// The header comes from the stored quiz and is not updated when the server's copy arrives.
		textQuiz.setText(quiz.getText());
		
        // Unlike QuizFragment, the first fetch starts right away; mPullToRefreshLayout has already
        // been assigned above, so onRefresh can use it.
        onRefresh();
		//return
		return rootView;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Existing items are cleared so that only the refresh menu is shown.
        menu.clear();
        inflater.inflate(R.menu.refresh, menu);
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
            default:
            	break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onRefresh() {
		mPullToRefreshLayout.setRefreshing(true);
        new GetResults();
	}

    // Requests one quiz by its ID with the user's token; the reply carries the option list shown
    // as results.
    class GetResults extends Delegate{
    	
		private DefAPI api = null;
		public GetResults(){
			api = new DefAPI(this);
			
			Quiz.get(globalContents.getAuthenticatedUser().getTokenID(), String.valueOf(quiz.getQuizID()), api);
		}
		
		@Override
		public void requestResults(boolean success, HttpResponse request,
				JSONObject result, String title) {
			if(success){
				switch(request.getStatusLine().getStatusCode()){
					//Success
					case 200:
						try {
				    		// Only the first element of "data" is read; an empty array throws
				    		// JSONException and ends in the sync toast.
				    		JSONObject quizJson = result.getJSONArray("data").getJSONObject(0);
				    		quiz = new Quiz(quizJson);
				    		
				    		// The adapter receives the new quiz's options, so each refresh
				    		// replaces the rows instead of adding to them.
				    		resultAdapter.setItems(quiz.getOptionList());
								
						} catch (JSONException e) {
							ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
							e.printStackTrace();
						}
						break;
					//Not authorized
					case 401:{
						ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
						// Lets other parts of the app react to the lost session.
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
			
			// Runs on every path, so the spinner always stops after a reply.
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
    
}
