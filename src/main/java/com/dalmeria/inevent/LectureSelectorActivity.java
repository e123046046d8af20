package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.view.DividerItemDecoration;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class LectureSelectorActivity extends ToolbarActivity {

	private GlobalContents globalContents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lecture_selector);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.ActivitySelector);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		ArrayList<Integer> excludeIds = null;
		if (extras != null) {
			excludeIds = extras.getIntegerArrayList("excludeIds");
		}
		toSendMessage = true;
		globalContents	= GlobalContents.getGlobalContents(this);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

		List<SortableModel> lectureList = new ArrayList<SortableModel>();
		try {
			Dao<Lecture, Integer> lectureDao = ContentHelper.getDbHelper(this).getLectureDao();
			QueryBuilder<Lecture, Integer> lectureBuilder = lectureDao.queryBuilder();
			Where<Lecture, Integer> lectureWhere = lectureBuilder.where();
			if(excludeIds == null) {
				lectureWhere.eq("eventID", String.valueOf(globalContents.getCurrentEvent().getEventID())).and().ne("approved", "1");
			} else {
				lectureWhere.eq("eventID", String.valueOf(globalContents.getCurrentEvent().getEventID())).and().notIn("activityID", excludeIds);
			}
			lectureBuilder.setWhere(lectureWhere);
			lectureBuilder.orderBy("dateBegin", true);
			for (Lecture lecture : lectureBuilder.query()) {
				lecture.populateSpeakers(ContentHelper.getDbHelper(this));
				lectureList.add(lecture);
			}
		} catch (SQLException e) {
			finish();
			return;
		}

		if(lectureList.size() == 0) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			ScheduleAdapter adapter = new ScheduleAdapter(this);

			adapter.setDataList(lectureList);
			LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
			recyclerView.addItemDecoration(new DividerItemDecoration(this, 1, R.drawable.divider));
			recyclerView.setItemAnimator(new DefaultItemAnimator());
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setAdapter(adapter);

			adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<ScheduleAdapter.ViewHolder>() {

				@Override
				public void onItemClick(View view, ScheduleAdapter.ViewHolder viewHolder) {
					Lecture lecture = (Lecture) viewHolder.object;
					setResult(lecture.getActivityID());
					finish();
					overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
				}
			});
		}
	}

	@Override
	public View onCreateView(View view, String name, Context context, AttributeSet attrs) {
		return super.onCreateView(view, name, context, attrs);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;

		int id = item.getItemId();
		switch(id) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				returnValue = false;
				break;
		}

		return returnValue;
	}

	@Override
	public void onBackPressed() {
		setResult(-1);
		finish();
		overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
	}

}
