/*
 * Presents a list of the current event's lectures and lets the user pick one, returning the choice
 * to the caller through the result code. In onCreate, the optional "excludeIds" extra selects the
 * database filter. The matching rows are loaded in start order into a ScheduleAdapter. Tapping a
 * row finishes with that lecture's activityID as the result code. An empty list or a failed query
 * closes the screen at once. Back finishes with -1.
 */
package com.dalmeria.inevent;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InEventAlarmIntent extends IntentService {

    public static final int ACTIVITY_REMINDER = 1;
    public static final int EVENT_FEEDBACK = 16;
    public static final int ACTIVITY_FEEDBACK = 17;
    public static final int MEETING_CHECKIN = 18;

    private Person user;

    public InEventAlarmIntent() {
        super("InEventAlarmIntent");
    }

    public InEventAlarmIntent(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        this.user = globalContents.getAuthenticatedUser();
        Log.d("AlarmIntent","New intent!");
        if(user!=null)
            try {
                int eventID = extras.getInt("eventID", -1);
                int activityID = extras.getInt("activityID", -1);
                int meetingID = extras.getInt("meetingID", -1);
                int type = extras.getInt("type", -1);
                if (eventID != -1) {
                    Dao<Event, Integer> dao = dh.getEventDao();
                    Event event = dao.queryForId(eventID);
                    if (event != null) {
                        if (user != null)
                            new LoadFeedback(user, event, getApplicationContext());
                    }
                } else if (activityID != -1) {
                    Dao<Lecture, Integer> dao = dh.getLectureDao();
                    Lecture lecture = dao.queryForId(activityID);
                    if (lecture != null && lecture.getApproved().equals("1")) {
                        if (user != null && type != ACTIVITY_REMINDER)
                            new LoadFeedback(user, lecture, getApplicationContext());
                    }
                }  else if (meetingID != -1) {
                    Log.d("AlarmIntent","For meeting!");
                    Dao<Meeting, Integer> dao = dh.getMeetingDao();
                    Meeting meeting = dao.queryForId(meetingID);
                    if (meeting != null) {
                        if (user != null && meeting.getEventID() == globalContents.getCurrentEvent().getEventID()) {
                            if(!extras.getBoolean("forFeedback", false)) {
                                Log.d("AlarmIntent","For check in!");
                                sendCheckInNotification(meeting);
                            } else {
                                Log.d("AlarmIntent","For feedback!");
                                sendFeedbackNotification(meeting, this);
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
    }

    private static void sendFeedbackNotification(Event event, Context context) {
        Intent intentOpenFeedback  = new Intent(context, DialogFeedbackActivity.class);
        intentOpenFeedback.putExtra("eventID", event.getEventID());
        PendingIntent pIntentOpenFeedback = PendingIntent.getActivity(context, event.getEventID(), intentOpenFeedback, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        int iconRefID = R.drawable.ic_stat_name;
        Notification n  = new NotificationCompat.Builder(context)
                .setContentTitle(event.getName())
                .setContentText(context.getString(R.string.buttonSendFeedback))
                .setSmallIcon(iconRefID)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(event.getName())
                        .bigText(context.getString(R.string.notificationFeedback))
                        .setSummaryText(context.getString(R.string.buttonSendFeedback)))
                .setSound(Uri.parse("android.resource://" +context.getPackageName() + "/2131165184"))
                .setContentIntent(pIntentOpenFeedback)
                .setAutoCancel(true).build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(event.getEventID(), n);
    }

    private static void sendFeedbackNotification(Lecture lecture, Context context) {
        Intent intentOpenFeedback  = new Intent(context, DialogFeedbackActivity.class);
        intentOpenFeedback.putExtra("activityID", lecture.getActivityID());
        PendingIntent pIntentOpenFeedback = PendingIntent.getActivity(context, lecture.getActivityID(), intentOpenFeedback, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        int iconRefID = R.drawable.ic_stat_name;
        Notification n  = new NotificationCompat.Builder(context)
                .setContentTitle(lecture.getName())
                .setContentText(context.getString(R.string.buttonSendFeedback))
                .setSmallIcon(iconRefID)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(lecture.getName())
                        .bigText(context.getString(R.string.notificationFeedbackActivity))
                        .setSummaryText(context.getString(R.string.buttonSendFeedback)))
                .setSound(Uri.parse("android.resource://" +context.getPackageName() + "/2131165184"))
                .setContentIntent(pIntentOpenFeedback)
                .setAutoCancel(true).build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(lecture.getActivityID(), n);
    }

    private static void sendFeedbackNotification(Meeting meeting, InEventAlarmIntent context) {
        Intent intentOpenFeedback  = new Intent(context, DialogFeedbackActivity.class);
        intentOpenFeedback.putExtra("meetingID", meeting.getMeetingID());
        PendingIntent pIntentOpenFeedback = PendingIntent.getActivity(context, meeting.getMeetingID(), intentOpenFeedback, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        int iconRefID = R.drawable.ic_stat_name;
        String text;
        if(meeting.getPerson().getPersonID() == context.user.getPersonID())
            text = context.getString(R.string.notification_message_meeting_feedback_you);
        else
            text = String.format(context.getString(R.string.notification_message_meeting_feedback_with), meeting.getPerson().getName());
        Notification n  = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.notification_title_meeting_feedback))
                .setContentText(text)
                .setSmallIcon(iconRefID)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(context.getString(R.string.notification_title_meeting_feedback))
                        .bigText(text)
                        .setSummaryText(context.getString(R.string.buttonSendFeedback)))
                .setSound(Uri.parse("android.resource://" +context.getPackageName() + "/2131165184"))
                .setContentIntent(pIntentOpenFeedback)
                .setAutoCancel(true).build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(meeting.getMeetingID(), n);
    }

    private void sendCheckInNotification(Meeting meeting) {
        Intent intentMeeting  = new Intent(getApplicationContext(), MeetingSingleActivity.class);
        intentMeeting.putExtra("meetingID",meeting.getMeetingID());
        PendingIntent pIntentMeeting = PendingIntent.getActivity(getApplicationContext(),meeting.getMeetingID(), intentMeeting, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        int iconRefID = R.drawable.ic_stat_name;
        Notification n  = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.text_meeting_with)+ " "+meeting.getPerson().getName())
                .setContentText(getString(R.string.text_meeting_will_start_check_in))
                .setSmallIcon(iconRefID)
                .setSound(Uri.parse("android.resource://" +getApplicationContext().getPackageName() + "/2131165184"))
                .setContentIntent(pIntentMeeting)
                .setAutoCancel(true).build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(meeting.getMeetingID(), n);
    }

    static class LoadFeedback extends Delegate {

        private Context context = null;
        private Lecture lecture = null;
        private Event event = null;

        public LoadFeedback(Person user, Event event, Context context) {
            DefAPI api = new DefAPI(this);
            this.event = event;
            this.context = context;
            Event.getFeedback(event.getEventID(), user.getTokenID(), api);
        }

        public LoadFeedback(Person user, Lecture lecture, Context context){
            DefAPI api = new DefAPI(this);
            this.lecture = lecture;
            this.context = context;
            lecture.getFeedback(user.getTokenID(), api);
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject json, String raw) {
            if(hasInternet)
                switch(response.getStatusLine().getStatusCode()) {
                    case 200:
                        try {
                            JSONArray jsonarray = json.getJSONArray("data");
                            int length = jsonarray.length();
                            if (length > 0) {
                                if(lecture != null) {
                                    sendFeedbackNotification(lecture, context);
                                } else if(event != null){
                                    sendFeedbackNotification(event, context);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int position, int id) {

        }
    }
}
