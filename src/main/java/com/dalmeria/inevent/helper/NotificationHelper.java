/*
 * Turns event, lecture and meeting times into exact wake-up alarms that broadcast to
 * InEventAlarmReceiver. Each setup method converts the stored seconds to milliseconds and compares
 * the result with the current time passed through UTCDate.convert. Only a time still in the future
 * is passed through UTCDate.revert with the UTC zone and handed to AlarmManager.set with
 * RTC_WAKEUP. A meeting can get two alarms, a check-in alarm at its start and a feedback alarm at
 * its end. The IDs carried as extras let the receiver tell which item fired.
 */
package com.dalmeria.inevent.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalmeria.inevent.InEventAlarmReceiver;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Schedules wake-up alarms that fire InEventAlarmReceiver when events, lectures and meetings begin
 * or end; the request code and intent category keep each alarm's PendingIntent distinct from the others.
 */
public class NotificationHelper {
    //Multipliers applied to the IDs to build the PendingIntent request code of each alarm type
    public static final int EVENT = 10, MEETING = 100, MEETING_CHECKIN = 200, LECTURE = 1000;

    /**
     * Schedules one alarm at the event's end, and schedules nothing when the end is at or before
     * now. getDateEnd holds seconds as a string, so "1500" becomes 1,500,000 ms; a non-numeric
     * string throws NumberFormatException.
     */
    public static void setupForEvent(Event event, Context context) {
        long dateEnd = Long.parseLong(event.getDateEnd()) * 1000;
        long currentDate = UTCDate.convert(Calendar.getInstance()).getTimeInMillis();

        if (dateEnd > currentDate) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateEnd);

            calendar = UTCDate.revert(calendar, TimeZone.getTimeZone("UTC"));
            dateEnd = calendar.getTimeInMillis();

            Intent intent = new Intent(context, InEventAlarmReceiver.class);
            intent.putExtra("eventID", event.getEventID());
            intent.addCategory("com.dalmeria.inevent.alarm.EVENT");
            // The request code is EVENT times the event ID, so event 7 gives 70.
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same code and intent, so
            // the alarm below uses a fresh one that carries the current extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    NotificationHelper.EVENT * event.getEventID(),
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT
            );

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, dateEnd, pendingIntent);
        }
    }

    /**
     * Works like setupForEvent but for a lecture's end, keyed by activity ID. A null context
     * returns early and schedules nothing.
     */
    public static void setupForLecture(Lecture lecture, Context context) {
        if (context == null)
            return;

        long dateEnd = Long.parseLong(lecture.getDateEnd()) * 1000;
        long currentDate = UTCDate.convert(Calendar.getInstance()).getTimeInMillis();

        if (dateEnd > currentDate) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateEnd);

            calendar = UTCDate.revert(calendar, TimeZone.getTimeZone("UTC"));
            dateEnd = calendar.getTimeInMillis();

            Intent intent = new Intent(context.getApplicationContext(), InEventAlarmReceiver.class);
            intent.putExtra("activityID", lecture.getActivityID());
            intent.addCategory("com.dalmeria.inevent.alarm.LECTURE");
            // Lecture 3 gives request code 3000.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context.getApplicationContext(),
                    NotificationHelper.LECTURE * lecture.getActivityID(),
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT
            );

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling first removes any alarm already set with a matching PendingIntent, so a
            // rescheduled lecture keeps only one alarm.
            alarmManager.cancel(pendingIntent);
            alarmManager.set(AlarmManager.RTC_WAKEUP, dateEnd, pendingIntent);
        }
    }

    /**
     * Sets up to two independent alarms for a meeting: the check-in alarm at its start and the
     * feedback alarm at its end. Each alarm is skipped once its own time has passed. The long
     * literal 1000L keeps the seconds-to-milliseconds multiplication in long arithmetic.
     */
    public static void setupForMeeting(Meeting meeting, Context context) {
        long dateBegin = meeting.getDateBegin() * 1000L;
        long dateEnd = meeting.getDateEnd() * 1000L;
        long currentDate = UTCDate.convert(Calendar.getInstance()).getTimeInMillis();

        GlobalContents globalContents = GlobalContents.getGlobalContents(context);
        Person authenticatedUser = globalContents.getAuthenticatedUser();
        // The requiree comes from the attached Person when one is present, and otherwise from the
        // stored person ID.
        int requireeID = meeting.getPerson() != null ? meeting.getPerson().getPersonID()
                : meeting.getPersonID();

        // The check-in alarm needs a signed-in user who is not the requiree, so with no
        // authenticated user it is skipped. The end alarm below still depends only on the time.
        if (dateBegin > currentDate && authenticatedUser != null && authenticatedUser.getPersonID() != requireeID) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateBegin);

            calendar = UTCDate.revert(calendar, TimeZone.getTimeZone("UTC"));
            dateBegin = calendar.getTimeInMillis();

            Intent intent = new Intent(context.getApplicationContext(), InEventAlarmReceiver.class);
            intent.putExtra("meetingID", meeting.getMeetingID());
            intent.addCategory("com.dalmeria.inevent.alarm.MEETING_CHECKIN");
            // Meeting 5 gives request code 1000 here and 500 for the end alarm below, so the two
            // alarms can coexist.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context.getApplicationContext(),
                    NotificationHelper.MEETING_CHECKIN * meeting.getMeetingID(),
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT
            );

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            alarmManager.set(AlarmManager.RTC_WAKEUP, dateBegin, pendingIntent);
        }

        if (dateEnd > currentDate) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateEnd);

            calendar = UTCDate.revert(calendar, TimeZone.getTimeZone("UTC"));
            dateEnd = calendar.getTimeInMillis();

            Intent intent = new Intent(context.getApplicationContext(), InEventAlarmReceiver.class);
            intent.putExtra("meetingID", meeting.getMeetingID());
            // forFeedback marks this broadcast as the end-of-meeting one; the check-in broadcast
            // carries no such extra.
            intent.putExtra("forFeedback", true);
            intent.addCategory("com.dalmeria.inevent.alarm.MEETING");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context.getApplicationContext(),
                    NotificationHelper.MEETING * meeting.getMeetingID(),
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT
            );

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            alarmManager.set(AlarmManager.RTC_WAKEUP, dateEnd, pendingIntent);
        }
    }

}
