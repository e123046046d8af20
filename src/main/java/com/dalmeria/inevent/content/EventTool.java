package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Per-event settings from "event.tool.get", stored by eventID.
 */
public class EventTool extends AbstractModel {

	public static final String TAG = "EventTool";

	/**
	 * year shows the calendar schedule; week the normal one.
	 */
	public enum Duration {
		year,
		week
	}

	@DatabaseField(id = true)
	private int eventID;
	@DatabaseField
	private Duration duration;

	public EventTool() {}

	/**
	 * With init, the default tool used until the server's arrives.
	 */
	public EventTool(int eventID, boolean init) {
		this.eventID = eventID;
		if (init) this.duration = Duration.week;
	}

	/**
	 * "duration" is "year" or "week"; anything else counts as week.
	 */
	public EventTool(JsonObject json) {
		this.eventID = Integer.parseInt(getWithEH(json, "eventID"));
		this.duration = getWithEH(json, "duration").equals("year") ? Duration.year : Duration.week;
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventToolSave(EventService.EventToolSaveEvent ev) {
		Log.d(TAG, "onEventToolSave triggered");
		if (ev.context != null && ev.response.body() != null)
			ev.response.body().saveToBD(ev.context);
	}

	public void saveToBD(Context context) {
		try {
			ContentHelper.getDbHelper(context).getEventToolDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public Duration getDuration() {
		return duration;
	}
}
