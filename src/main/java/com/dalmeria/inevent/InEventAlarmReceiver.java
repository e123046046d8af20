package com.dalmeria.inevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the alarms set by NotificationHelper and LectureFragment. It hands every extra of the
 * alarm (eventID, activityID, meetingID, type, forFeedback) to InEventAlarmIntent, which decides
 * what to show.
 */
public class InEventAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, InEventAlarmIntent.class).putExtras(intent));
	}
}
