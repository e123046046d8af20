/*
 * Shows one lecture's live stream screen. onCreate takes the lecture ID from saved state or from
 * the launching intent, loads that Lecture through the ORMLite DAO, and finishes the activity if
 * it can't be found. On a first start it puts a StreamVideoFragment and a LectureCommentsFragment
 * in their two containers, records a tracking hit, and keeps the screen on until the activity
 * pauses. The lecture ID is written under the "lectureID" key in onSaveInstanceState and read back
 * under that key in onCreate. Tracking data recorded here is sent in onDestroy.
 */
package com.dalmeria.inevent;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.fragment.LectureCommentsFragment;
import com.dalmeria.inevent.fragment.StreamVideoFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

public class StreamActivity extends ToolbarActivity{

	/**
	 * Loaded in onCreate; stays null when the query fails or finds no row, and the activity then
	 * finishes.
	 */
	public Lecture currentLecture;
	public Event currentEvent;
	public Tracking tracking;

	public GlobalContents globalContents;
	
	public Fragment currentFragment = null;
	
	/**
	 * Chamado quando a sala de stream é criada
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// FLAG - não deixa a tela desligar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Obtained before anything that tracks, since the tracking call below and dispatch in
		// onDestroy both rely on it.
		tracking = Tracking.getInstance(this);
		
		// declara o layout que será exibido
		setContentView(R.layout.activity_stream);
		
		// pega o GlobalContents
		globalContents = GlobalContents.getGlobalContents(this);
		// Its event ID tags the tracking hit sent once the lecture is found.
		currentEvent = globalContents.getCurrentEvent();

		int id;
		// Saved state is read before the intent so a recreated activity reopens the same lecture;
		// if the intent lacks the extra, the ID is -1.
		if ( savedInstanceState != null ) {
			id = savedInstanceState.getInt("lectureID");
		} else {
			id = getIntent().getIntExtra("lectureID", -1);
		}
		
		// pega a atividade correta
		DatabaseHelper dh = ContentHelper.getDbHelper(this);
		try {
			Dao<Lecture, Integer> lectureDao = dh.getLectureDao();
			currentLecture = lectureDao.queryForId(id);
		} catch (SQLException e) {
			// A database error ends the activity at once, and the return keeps the code below from
			// using a null lecture.
			e.printStackTrace();
			finish();
			return;
		}
		if ( currentLecture == null ) {
			Log.d("LECTURE", "NOT FOUND!?");
			finish();
		} else {

			tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/lecture/stream", currentLecture.getActivityID(), new Date().getTime()));

			// Only on a fresh start: after recreation the fragment manager restores both
			// fragments, so adding them here would replace the restored ones.
			if ( savedInstanceState == null ) {
				
				getFragmentManager().beginTransaction()
					.replace(R.id.containerVideo, new StreamVideoFragment())
					.replace(R.id.containerComments, new LectureCommentsFragment())
					.commit();
				
			}
			
			// configura a cor da barra superior
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();

				// adiciona a flag para permitir a alteração da cor
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

				// muda a cor
			    window.setStatusBarColor(getResources().getColor(android.R.color.black));
			}
			
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("lectureID", currentLecture.getActivityID());
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
		// Writes the same key that onCreate reads back, so the lecture survives recreation.
		outState.putInt("lectureID", currentLecture.getActivityID());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the comments container; any other orientation shows it again.
		if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			findViewById(R.id.containerComments).setVisibility(View.GONE);
		} else {
			findViewById(R.id.containerComments).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends the tracking data recorded in onCreate when the screen is destroyed.
		tracking.dispatch();
	}

	/**
	 * Volta à tela anterior
	 */
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		// Applies the slide exit transition after the default back handling has run.
		GlobalContents.slideTransitionFinish(StreamActivity.this);
    }
	
	/**
	 * Prepara o menu superior
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Identifica o item clicado e executa as ações correspondentes
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// identifica a ação
		switch ( item.getItemId() ) {
			// clicou no ícone do programa
			case android.R.id.home:
				// The toolbar's home icon goes through onBackPressed, so it gets the same slide
				// transition as the back key.
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the keep-screen-on flag set at the start of onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
}
