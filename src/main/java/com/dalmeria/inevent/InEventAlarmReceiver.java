package com.dalmeria.inevent;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.UTCDate;

import java.sql.SQLException;
import java.util.Date;

/**
 * Target of the alarms set by NotificationHelper and LectureFragment. An activity reminder (type 1, set by
 * LectureFragment) is shown here as a notification that opens the activity; every other alarm is handed with
 * all its extras (eventID, activityID, meetingID, type, forFeedback) to InEventAlarmIntent, which decides what
 * to show.
 */
public class InEventAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getIntExtra("type", -1) == InEventAlarmIntent.ACTIVITY_REMINDER) {
			showReminder(context, intent.getIntExtra("activityID", -1));
			return;
		}
		context.startService(new Intent(context, InEventAlarmIntent.class).putExtras(intent));
	}

	private static void showReminder(Context context, int activityID) {
		Lecture lecture;
		try {
			lecture = ContentHelper.getDbHelper(context).getLectureDao().queryForId(activityID);
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		if (lecture == null) return;

		Intent open = new Intent(context, LectureActivity.class).putExtra("lectureID", activityID)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String begin = UTCDate.format("HH:mm").format(new Date(Long.parseLong(lecture.getDateBegin()) * 1000L));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(activityID, new NotificationCompat.Builder(context)
				.setContentTitle(lecture.getName())
				.setContentText(context.getString(R.string.notificationReminder, begin, lecture.getLocation()))
				.setSmallIcon(R.drawable.ic_stat_name)
				.setContentIntent(PendingIntent.getActivity(context, activityID, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true).build());
	}
}
