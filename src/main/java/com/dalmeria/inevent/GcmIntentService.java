/*
 * Receives Google Cloud Messaging intents on the IntentService worker thread and drops all but
 * data messages whose companyID extra parses to 536. Each remaining push becomes a system
 * notification chosen by its "uri" extra. Each handler looks up the event, and sometimes a person,
 * quiz or lecture, in the local ORMLite database using ids carried as strings in the extras, then
 * builds a PendingIntent into an app screen and posts a NotificationCompat notification.
 * Notification ids are kept per tag in SharedPreferences, so a later push with the same tag
 * replaces the earlier notification and clearNotification can cancel it. A chat from a sender not
 * yet stored first loads the event's people through LoadNetworking, which then continues to
 * uriChatPerson; LoadChat stores the latest chat of each conversation. A tracking record is added
 * per push and dispatched in onDestroy.
 */
package com.dalmeria.inevent;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
    /**
     * Set in onCreate and again in sendNewMessageNotification; onDestroy dispatches it only if it
     * is non-null.
     */
    private Tracking tracking = null;


    /**
     * IntentService needs a name for its worker thread; this string is that name.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

	public static final String TAG = "GcmIntentService";

	private static final String NEW_MESSAGE = "0";
	private static final String CHANGES     = "1";
	/**
	 * Values of the push's "uri" extra that sendNewMessageNotification switches on; any value
	 * without its own case falls through to uriGeneral.
	 */
	public static final String URI_NEWS_PERSON = "news/person.create";
	public static final String URI_RSVP = "event.person/rsvp";
	public static final String URI_CHECK_IN = "event.person/checkIn";
	public static final String URI_CHAT = "chat/send";
	public static final String URI_NEWS_ACTIVITY = "news/activity.create";
	public static final String URI_NEWS_EVENT = "news/event.create";
	public static final String URI_FEEDBACK_EVENT = "feedback/event.create";
	public static final String URI_FEEDBACK_ACTIVITY = "feedback/activity.create";
	public static final String URI_QUIZ = "quiz/create";
	/**
	 * The four meeting values have no case in the switch, so pushes carrying them reach
	 * uriGeneral.
	 */
	public static final String URI_MEETING_ASK = "meeting/ask";
	public static final String URI_MEETING_CONFIRM = "meeting/confirm";
	public static final String URI_MEETING_CHANGE = "meeting/change";
	public static final String URI_MEETING_REVOKE = "meeting/revoke";
	/**
	 * Set in onCreate and read by the chat handlers for the authenticated user;
	 * sendNewMessageNotification shadows it with a local of the same name.
	 */
	private GlobalContents gc;

	/**
	 * The new id is the current time in milliseconds cast to int, which keeps only the low 32
	 * bits, so it can be negative. It is stored under a key built from the tag; for example, tag
	 * "NewQuiz7" gives key ".InEvent.notification.NewQuiz7.id" in the preferences file named after
	 * this class's package.
	 */
	private static int storeNotificationID(String tag, Context context){
		int ID = (int) Calendar.getInstance().getTimeInMillis();

		SharedPreferences prefs = context.getSharedPreferences(
				GcmIntentService.class.getPackage().getName(), Context.MODE_PRIVATE);

		// commit() writes synchronously, so the id is stored before the caller posts a
		// notification with it.
		prefs.edit().putInt(".InEvent.notification."+tag+".id",ID).commit();

		return ID;
	}

	/**
	 * Returns the id stored for the tag and creates one on first use. The same tag therefore keeps
	 * mapping to the same id, and repeated pushes for it replace one notification. A stored value
	 * of 0 counts as absent and is replaced on the next call.
	 */
	private static int getNotificationID(String tag, Context context){
		SharedPreferences prefs = context.getSharedPreferences(
				GcmIntentService.class.getPackage().getName(), Context.MODE_PRIVATE);
		int ID = prefs.getInt(".InEvent.notification."+tag+".id",0);
		if (ID == 0){
			ID = storeNotificationID(tag,context);
		}
		return ID;
	}

    /**
     * Lets other code cancel a notification by its tag, such as a buildChatNotificationId result.
     * If no id was stored yet, getNotificationID stores a fresh one and the cancel finds nothing
     * to remove.
     */
    public static void clearNotification(String tag, Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(getNotificationID(tag,context));
    }

	@Override
	public void onCreate() {
		super.onCreate();
		gc = GlobalContents.getGlobalContents(this);
		tracking = Tracking.getInstance(GcmIntentService.this);

	}

	/**
	 * Delegate that loads all people of an event when a chat arrives from a sender not in the
	 * database. The request starts in the constructor. requestResults stores the people and then
	 * calls uriChatPerson with the original push extras.
	 */
	class LoadNetworking extends Delegate{

		private Event event;
		private Bundle extra;
		private DatabaseHelper dh;
		private Dao<Person, Integer> personDao;

		/**
		 * personDao is fetched before the request because requestResults needs it. If getPersonDao
		 * throws, getPeople in the same try is skipped and no request is sent.
		 */
		public LoadNetworking(Event event, Person user, Bundle extra){
			this.event = event;
			this.extra  = extra;
			dh = ContentHelper.getDbHelper(getApplicationContext());
			try {
				this.personDao = dh.getPersonDao();
				// The response comes back through requestResults of this delegate.
				event.getPeople(user.getTokenID(), new DefAPI(this));
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {}

		@Override
		public void requestResults(boolean hasInternetConnection,
				HttpResponse httpResponse, JSONObject json, String request) {
	
			// With no connection, or with any status other than 200, nothing is stored and no chat
			// notification is posted.
			if (hasInternetConnection){
				switch (httpResponse.getStatusLine().getStatusCode()) {
				
				case HttpStatus.SC_OK:
						try {
							// Each element of "data" is one person object that carries its own
							// "tags" array.
							JSONArray obj = 
									json.getJSONArray("data");
							
							int len = obj.length();
							
							for (int i = 0; i < len; i++) {
								Person person = new Person(obj.getJSONObject(i));
								
								JSONArray tagsArray = obj.getJSONObject(i).getJSONArray("tags");
								for (int j = 0; j < tagsArray.length(); j++) {
									JSONObject tagJson = tagsArray.getJSONObject(j);
									// Each tag is saved before the person is bound to it, so the
									// binding refers to a stored tag.
									Tag tag = new Tag(tagJson);
									tag.saveToBD(getApplicationContext());
									person.bindTag(tag,getApplicationContext());
								}
								
								
								try {
									// createOrUpdate inserts or updates by id, so a person already
									// stored is updated rather than duplicated. A failure is only
									// logged, and the loop still binds the person to the event.
									personDao.createOrUpdate(person);
								} catch (SQLException e) {
									e.printStackTrace();
								}
								person.bindEvent(event, getApplicationContext());
							}
							
							// The event is saved once, after all its people have been bound.
							event.saveToBD(getApplicationContext());

							 // Reached only when the whole array parsed. A JSONException on any
							 // person jumps to the catch, skipping both the event save and the
							 // chat notification.
							 uriChatPerson(extra);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					break;
					
				case HttpStatus.SC_UNAUTHORIZED:
					break;
					
				}//end switch response
			
			}//end if internet connection
			
		}//end requestResults

		@Override
		public DefAPI getAPI() {
			return null;
		}

		@Override
		public Context getContext() {
			return getApplicationContext();
		}

	}

	/**
	 * Delegate that fetches the latest chat of each conversation the user has in an event and
	 * stores it with its PersonChat link. Started from uriChatPerson; it posts no notification.
	 */
	class LoadChat extends Delegate{

		private Person user;
		private Event event;
		private Dao<Person, Integer>personDao;
		private Dao<Chat, Integer> chatDao;
		private Dao<PersonChat, Integer> personChatDao;

		public LoadChat(Person user, Event event){
			DatabaseHelper dh = ContentHelper.getDbHelper(getApplicationContext());
			this.user = user;
			this.event = event;

			try {
				personDao = dh.getPersonDao();
				chatDao = dh.getChatDao();
				personChatDao = dh.getPersonChatDao();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			// The request is sent from the constructor with this object as delegate; results
			// arrive in requestResults.
			Chat.find(user, event, new DefAPI(this));
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {}

		@Override
		public void requestResults(boolean hasInternetConnection, HttpResponse httpResponse,
								   JSONObject json, String requestType) {

			if (hasInternetConnection) {
				switch (httpResponse.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
						try {
							// Each entry holds the other person's "personID" and a "lastChat"
							// object with chatID, senderID, message, date and viewed.
							JSONArray data = json.getJSONArray("data");
							for(int i = 0 ; i < data.length() ; i++){
								JSONObject result = data.getJSONObject(i);
								JSONObject resultLastChat = result.getJSONObject("lastChat");

								try {
									// Conversations whose other person is not stored locally are
									// skipped.
									Person lead = personDao.queryForId(result.getInt("personID"));
									if (lead != null) {

										Chat chat;
										// The sender decides argument order. For example, senderID
										// 42 equal to lead's personID 42 passes lead before user;
										// any other sender passes user first. viewed is true only
										// for the string "1".
										if (resultLastChat.getInt("senderID") == lead.getPersonID()) {
											chat = new Chat(resultLastChat.getInt("chatID"), lead, user, resultLastChat.getString("message"), resultLastChat.getLong("date"), resultLastChat.getString("viewed").equals("1"));
										} else {
											chat = new Chat(resultLastChat.getInt("chatID"), user, lead, resultLastChat.getString("message"), resultLastChat.getLong("date"), resultLastChat.getString("viewed").equals("1"));
										}
										chatDao.createOrUpdate(chat);

										// Links the stored chat to the other person and the event;
										// createOrUpdate keeps a repeated push from adding
										// duplicates by id.
										PersonChat personChat = new PersonChat(lead, chat, event);
										personChatDao.createOrUpdate(personChat);
									}
								} catch (SQLException e) {
									// An SQL error affects only this entry; the loop continues
									// with the next conversation.
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;

					case HttpStatus.SC_UNAUTHORIZED:

						break;

				}//end switch response

			}//end if internetConnectionAvailable
		}//end requestResults

		@Override
		public Context getContext() {
			return getApplicationContext();
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

	}




	/**
	 * For example, eventID 12 and personID 34 give "NewChat12-34". uriChatPerson uses this tag, so
	 * each sender in each event has one notification that later messages replace. It is public so
	 * other code can pass the tag to clearNotification.
	 */
	public static String buildChatNotificationId(int eventID, int personID){
		return "NewChat"+eventID+"-"+personID;
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extra = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);

		if (!extra.isEmpty()) {  // has effect of unparcelling Bundle
			// Send-error and deleted-message notices are ignored; only MESSAGE_TYPE_MESSAGE
			// reaches the handlers.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			} else {
				if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					Log.d(TAG, "Received something");
					sendNewMessageNotification(extra);
				}
			}
		}
    }
	
	private void sendNewMessageNotification(Bundle extra) {
        // -1 remains when companyID is missing or not numeric, because the parse exception is
        // swallowed; such pushes then fail the check below and are dropped.
        int companyID = -1;
        try{
            companyID = Integer.parseInt(extra.getString("companyID"));
        }catch (Exception e){}
		
		// Only pushes with company id 536 are handled; all others end here without a notification
		// or tracking record.
		if (536 == companyID){
			
			String uri  = extra.getString("uri");
			// A push without a uri is dropped before any tracking record is added.
			if (uri != null){

                tracking = Tracking.getInstance(this);
                GlobalContents gc = GlobalContents.getGlobalContents(this);
                // A "passive/push" record with the current time is added only when a current event
                // is set; onDestroy sends it later.
                if (gc.getCurrentEvent() != null)
                    tracking.track(new Tracking.Data(gc.getCurrentEvent().getEventID(), "passive/push", 0, new Date().getTime()));

                DatabaseHelper dh = ContentHelper.getDbHelper(this);

                Log.d(TAG + "/URI", uri);

				// The null check above is required, because a switch on a null String throws
				// NullPointerException.
				switch (uri) {

					case URI_NEWS_PERSON:
						uriNewsPerson(extra);
						break;

					case URI_CHAT:
						uriChatPersonPreload(extra);
						break;
						
					case URI_NEWS_ACTIVITY:
						uriNewsActivity(extra);
						break;

					case URI_NEWS_EVENT:
						uriNewsEvent(extra);
						break;

					case URI_QUIZ:
						uriQuiz(extra);
						break;

					case URI_RSVP:
						uriRSVP(extra);
						break;

					case URI_CHECK_IN:
						uriCheckIn(extra);
						break;

                    case URI_FEEDBACK_EVENT:

                        int eventID = Integer.parseInt(extra.getString("eventID"));

                        // The feedback load starts only if the event is stored locally; an SQL
                        // error leaves event null and skips it.
                        Event event = null;
                        try {
                            Dao<Event, Integer> eventDao = dh.getEventDao();
                            event = eventDao.queryForId(eventID);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        if (event != null){
                            new InEventAlarmIntent.LoadFeedback(gc.getAuthenticatedUser(), event, getApplicationContext());
                        }

                        break;

                    case URI_FEEDBACK_ACTIVITY:

                        // The activityID is looked up in the lecture table, and only a found
                        // lecture starts the feedback load.
                        int activityID = Integer.parseInt(extra.getString("activityID"));

                        Lecture lecture = null;
                        try {
                            Dao<Lecture, Integer> lectureDao = dh.getLectureDao();
                            lecture = lectureDao.queryForId(activityID);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        if (lecture != null){
                            new InEventAlarmIntent.LoadFeedback(gc.getAuthenticatedUser(), lecture, getApplicationContext());
                        }

                        break;

					// Any uri without its own case, including unknown ones, gets the generic
					// changes notification.
					default:
						uriGeneral(extra);
						break;
				}
			}
			
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (tracking != null)
            tracking.dispatch();
    }

    /**
     * Posts a notification that opens DialogQuizActivity with the quizID from the "value" extra.
     * The notification id comes from tag "NewQuiz" plus eventID, so a new quiz for the same event
     * replaces the earlier notification.
     */
    private void uriQuiz(Bundle extra) {

		int eventID = Integer.parseInt(extra.getString("eventID"));
		int quizID = Integer.parseInt(extra.getString("value"));
		
		DatabaseHelper dh = ContentHelper.getDbHelper(this);
		Dao<Event, Integer> eventDao;
		
		try {
			eventDao = dh.getEventDao();
			Event event = eventDao.queryForId(eventID);
			String message = extra.getString("message");

			// Nothing is posted when the event is not in the local database.
			if (event != null) {

				int refID = getNotificationID("NewQuiz"+event.getEventID(),getApplicationContext());

				Intent intentOpenQuiz = new Intent(getApplicationContext(), DialogQuizActivity.class);
				intentOpenQuiz.putExtra("quizID", quizID);
				// CLEAR_TOP with SINGLE_TOP reuses a DialogQuizActivity already on top of its task
				// and delivers the intent to it, instead of stacking a second copy.
				intentOpenQuiz.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				// The quizID is the request code, so each quiz gets its own PendingIntent and extra.
				PendingIntent pIntentOpenQuiz = PendingIntent.getActivity(getApplicationContext(), quizID, intentOpenQuiz, 0);

	            int iconRefID = R.drawable.ic_stat_name;

	            // For example, event name "Expo" and message "Q1" give the expanded text
	            // "Expo:\nQ1".
	            NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle().bigText(event.getName()+":"+"\n"+message);
	            
	            Notification n = (new NotificationCompat.Builder(this))
	                    .setContentIntent(pIntentOpenQuiz)
	                    .setContentTitle(getString(R.string.push_new_quiz))
	                    .setContentText(event.getName())
	                    .setStyle(bigStyle)
	                    .setSmallIcon(iconRefID)
	                    .setAutoCancel(true)
	                    .setSound(Uri.parse( "android.resource://" + getApplicationContext().getPackageName() + "/2131165184"))
	                    .build(); 
	            
	          NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	          notificationManager.notify(refID, n);
				
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
		} 
	}

	/**
	 * Notifies a message for people in an event and opens EventActivity on its notifications page.
	 * It shares tag "NewMessage" plus eventID with the activity, event, RSVP, check-in and general
	 * handlers, so any of these for the same event replaces the previous one.
	 */
	private void uriNewsPerson(Bundle extra) {
		DatabaseHelper dh = ContentHelper.getDbHelper(this);
		Dao<Event, Integer> eventDao;
		
		try {
			eventDao = dh.getEventDao();
			
			Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
			
			String message = extra.getString("message");

			// Used as the PendingIntent request code, so pushes at different milliseconds get
			// separate PendingIntents instead of sharing one.
			int requestID = (int) System.currentTimeMillis();

            // If the event is not stored, queryForId returns null, this call throws
            // NullPointerException, and the catch at the end returns without posting.
            int refID = getNotificationID("NewMessage"+event.getEventID(),getApplicationContext());

            int iconRefID = R.drawable.ic_stat_name;

            Intent intentToApp = new Intent(getApplicationContext(), EventActivity.class);
			intentToApp.putExtra("showPage", EventActivity.Type.NOTIFICATIONS);
			intentToApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);

			NotificationCompat.Style bigStyle;

			// Without a cover URL the text style is used. Otherwise the cover is loaded
			// synchronously on this worker thread and shown as a big picture, with the app icon as
			// the large icon.
			if (event.getCover().equals("")) {
                bigStyle = new NotificationCompat.BigTextStyle().bigText(
                        getString(R.string.push_new_message_for_person_title) + " " + event.getName() + ":" + "\n" + message);
            }
            else {

                Bitmap eventCover = GlobalContents.getGlobalContents(this).getImageLoader().loadImageSync(event.getCover());
                bigStyle = new NotificationCompat.BigPictureStyle().bigPicture(eventCover).bigLargeIcon(
                        BitmapFactory.decodeResource(getResources(), iconRefID))
                        .setBigContentTitle(getString(R.string.push_new_message_title) + " " + event.getName() + ":")
                        .setSummaryText(message);
            }

			Notification n = (new NotificationCompat.Builder(this))
					.setContentIntent(pIntentToApp)
					.setContentTitle(getString(R.string.push_new_message_title))
					.setContentText(getString(R.string.push_new_message_for_person_title) + " " + event.getName())
					.setStyle(bigStyle)
					.setSmallIcon(iconRefID)
					.setAutoCancel(true)
					.setSound(Uri.parse( "android.resource://" + getApplicationContext().getPackageName() + "/2131165184"))
					.build();
			
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(refID, n);
		} catch (SQLException e) {
		} catch (NullPointerException e){
        }

	}

    /**
     * If a chat screen is open with this sender (a listener is registered and chatWithPersonID
     * matches), only that screen is told to refresh and no notification is posted. Otherwise a
     * stored sender is notified at once. An unknown sender first has the event's people loaded by
     * LoadNetworking, which calls uriChatPerson when it finishes.
     */
    private void uriChatPersonPreload(Bundle extra) {

        String personID = extra.getString("value");

        // The listener is checked before parsing, so when no listener is set the "value" extra is
        // parsed only in the branch below.
        if (GlobalContents.onChatReceivedListener != null && GlobalContents.chatWithPersonID == Integer.parseInt(personID)) {
            GlobalContents.onChatReceivedListener.onReceive();
        } else {

            DatabaseHelper dh = ContentHelper.getDbHelper(this);

            try {
                Dao<Event, Integer> eventDao = dh.getEventDao();
                Dao<Person, Integer> personDao = dh.getPersonDao();

                Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
                Person person = personDao.queryForId(Integer.parseInt(personID));

                Person user = gc.getAuthenticatedUser();

                if (person == null) {
                    // With no stored event or no signed-in user, a chat from an unknown sender is
                    // dropped.
                    if (event != null && user != null)
                        new LoadNetworking(event, user, extra);
                } else {
                    uriChatPerson(extra);
                }

            } catch (SQLException e) {
            }
        }
    }
	
	/**
	 * Posts a chat notification for a stored sender and starts LoadChat to refresh the stored last
	 * chats. The tag comes from buildChatNotificationId, so each sender's newest message replaces
	 * the previous notification.
	 */
	private void uriChatPerson(Bundle extra) {

        String personID = extra.getString("value");
		
		DatabaseHelper dh = ContentHelper.getDbHelper(this);
		Dao<Event, Integer> eventDao;
		Dao<Person, Integer> personDao;

		try {
            eventDao = dh.getEventDao();
            personDao = dh.getPersonDao();
			
			Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
            Person person = personDao.queryForId(Integer.parseInt(personID));

            Person user = gc.getAuthenticatedUser();

            if (person != null) {

                String message = extra.getString("message");

                // The chat refresh starts only when both the event and the signed-in user are
                // available.
                if (event != null && user != null) {
                    new LoadChat(user, event);
                }

                int requestID = (int) System.currentTimeMillis();

                // A null event makes event.getEventID() throw here, and the catch ends the method
                // without a notification.
                int refID = getNotificationID(buildChatNotificationId(event.getEventID(), person.getPersonID()), getApplicationContext());

                int iconRefID = R.drawable.ic_stat_name;

                Intent intentToApp = new Intent(getApplicationContext(), ChatActivity.class);
                // ChatActivity receives the sender's id as an int "personID" extra.
                intentToApp.putExtra("personID", person.getPersonID());
                intentToApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);

                NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle().bigText(message);

                Notification n = (new NotificationCompat.Builder(this))
                        .setContentIntent(pIntentToApp)
                        .setContentTitle(getString(R.string.push_new_message_title))
                        .setContentText(message)
                        .setStyle(bigStyle)
                        .setSmallIcon(iconRefID)
                        .setAutoCancel(true)
                        .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131165184"))
                        .build();

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(refID, n);
            }
		} catch (SQLException e) {
		} catch (NullPointerException e){
        }
	}

	/**
	 * Follows the same flow as uriNewsPerson, but the expanded text opens with the generic
	 * new-message title and the collapsed text is just the event name.
	 */
	private void uriNewsActivity(Bundle extra) {
		DatabaseHelper dh = ContentHelper.getDbHelper(this);
		Dao<Event, Integer> eventDao;

		try {
			eventDao = dh.getEventDao();
			Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
			
			String message = extra.getString("message");

			int requestID = (int) System.currentTimeMillis();

			int refID = getNotificationID("NewMessage"+event.getEventID(),getApplicationContext());

			int iconRefID = R.drawable.ic_stat_name;

			Intent intentToApp = new Intent(getApplicationContext(), EventActivity.class);
			intentToApp.putExtra("showPage", EventActivity.Type.NOTIFICATIONS);
			intentToApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);

			NotificationCompat.Style bigStyle;

			if (event.getCover().equals("")) {
				bigStyle = new NotificationCompat.BigTextStyle().bigText(
						getString(R.string.push_new_message_title) + " " + event.getName() + ":" + "\n" + message);
			}
			else {

				Bitmap eventCover = GlobalContents.getGlobalContents(this).getImageLoader().loadImageSync(event.getCover());
				bigStyle = new NotificationCompat.BigPictureStyle().bigPicture(eventCover).bigLargeIcon(
						BitmapFactory.decodeResource(getResources(), iconRefID))
						.setBigContentTitle(getString(R.string.push_new_message_title) + " " + event.getName() + ":")
						.setSummaryText(message);
			}
			
	        Notification n = (new NotificationCompat.Builder(this))
	                .setContentIntent(pIntentToApp)
	                .setContentTitle(getString(R.string.push_new_message_title))
	                .setContentText(event.getName())
	                .setStyle(bigStyle)
	                .setSmallIcon(iconRefID)
	                .setAutoCancel(true)
	                .setSound(Uri.parse( "android.resource://" + getApplicationContext().getPackageName() + "/2131165184"))
	                .build();
	        
	      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	      notificationManager.notify(refID, n);
		} catch (SQLException e) {
		} catch (NullPointerException e){
        }
	}
	
	private void uriNewsEvent(Bundle extra) {
		//Basicamente a mesma coisa do news/activity
		DatabaseHelper dh = ContentHelper.getDbHelper(this);
		Dao<Event, Integer> eventDao;

		try {
			eventDao = dh.getEventDao();
			Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
			
			String message = extra.getString("message");
			

			int requestID = (int) System.currentTimeMillis();

			// Shares the "NewMessage" tag with the other event handlers, so this notification
			// replaces any earlier one for the same event.
			int refID = getNotificationID("NewMessage"+event.getEventID(),getApplicationContext());

			int iconRefID = R.drawable.ic_stat_name;

			Intent intentToApp = new Intent(getApplicationContext(), EventActivity.class);
			intentToApp.putExtra("showPage", EventActivity.Type.NOTIFICATIONS);
			intentToApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);

			NotificationCompat.Style bigStyle;

			if (event.getCover().equals("")) {
				bigStyle = new NotificationCompat.BigTextStyle().bigText(
						getString(R.string.push_new_message_title) + " " + event.getName() + ":" + "\n" + message);
			}
			else {

				Bitmap eventCover = GlobalContents.getGlobalContents(this).getImageLoader().loadImageSync(event.getCover());
				bigStyle = new NotificationCompat.BigPictureStyle().bigPicture(eventCover).bigLargeIcon(
						BitmapFactory.decodeResource(getResources(), iconRefID))
						.setBigContentTitle(getString(R.string.push_new_message_title) + " " + event.getName() + ":")
						.setSummaryText(message);
			}
			
	        Notification n = (new NotificationCompat.Builder(this))
	                .setContentIntent(pIntentToApp)
	                .setContentTitle(getString(R.string.push_new_message_title))
	                .setContentText(event.getName())
	                .setStyle(bigStyle)
	                .setSmallIcon(iconRefID)
	                .setAutoCancel(true)
	                .setSound(Uri.parse( "android.resource://" + getApplicationContext().getPackageName() + "/2131165184"))
	                .build();
	        
	      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	      notificationManager.notify(refID, n);
		} catch (SQLException e) {
		} catch (NullPointerException e){
        }
	}

    /**
     * The RSVP notification shows the event name and fixed push_rsvp text; the push's "message"
     * extra is not read.
     */
    private void uriRSVP(Bundle extra) {
        DatabaseHelper dh = ContentHelper.getDbHelper(this);
        Dao<Event, Integer> eventDao;

        try {
            eventDao = dh.getEventDao();
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));

            int requestID = (int) System.currentTimeMillis();

            int refID = getNotificationID("NewMessage"+event.getEventID(),getApplicationContext());

            int iconRefID = R.drawable.ic_stat_name;

            Intent intentToApp = new Intent(getApplicationContext(), EventActivity.class);
            intentToApp.putExtra("showPage", EventActivity.Type.NOTIFICATIONS);
            // NEW_TASK with CLEAR_TASK clears the existing task and starts EventActivity as the
            // root of a new one, so back leaves the app instead of returning to earlier screens.
            intentToApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);

            Notification n = (new NotificationCompat.Builder(this))
                    .setContentIntent(pIntentToApp)
                    .setContentTitle(event.getName())
                    .setContentText(getString(R.string.push_rsvp))
                    .setSmallIcon(iconRefID)
                    .setAutoCancel(true)
                    .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131165184"))
                    .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(refID, n);
        } catch (SQLException e) {
        }catch (NullPointerException e){
        }
    }

    /**
     * The check-in notification shows fixed push_check_in text and sets no content intent, so
     * tapping it opens no screen.
     */
    private void uriCheckIn(Bundle extra) {
        DatabaseHelper dh = ContentHelper.getDbHelper(this);
        Dao<Event, Integer> eventDao;

        try {
            eventDao = dh.getEventDao();
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));

            int refID = getNotificationID("NewMessage"+event.getEventID(),getApplicationContext());

            int iconRefID = R.drawable.ic_stat_name;

            Notification n = (new NotificationCompat.Builder(GcmIntentService.this))
                    .setContentTitle(event.getName())
                    .setContentText(getString(R.string.push_check_in))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.push_check_in)))
                    .setSmallIcon(iconRefID)
                    .setAutoCancel(true)
                    .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131165184"))
                    .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(refID, n);
        } catch (SQLException e) {
        }catch (NullPointerException e){
        }
    }
	
	/**
	 * Fallback for any uri without its own case. It opens MainActivity with no extras or flags and
	 * uses the changes title, with the message after the event name in the expanded text.
	 */
	private void uriGeneral(Bundle extra) {
		DatabaseHelper dh = ContentHelper.getDbHelper(this);
		Dao<Event, Integer> eventDao;
		
		try {
			eventDao = dh.getEventDao();
			Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
			
			String message = extra.getString("message");
			
			int requestID = (int) System.currentTimeMillis();

			int refID = getNotificationID("NewMessage"+event.getEventID(),getApplicationContext());

            int iconRefID = R.drawable.ic_stat_name;

            Intent intentToApp = new Intent(getApplicationContext(), MainActivity.class);
			// The time-based request code keeps PendingIntents from separate pushes apart, as in
			// the other handlers.
			PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);

			// For example, event "Expo" and message "Room moved" give the changes title, a space,
			// then "Expo:\nRoom moved".
			NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle().bigText(
					getString(R.string.push_changes_title) + " "+event.getName() + ":\n" + message);
			
			Notification n = (new NotificationCompat.Builder(this))
					.setContentIntent(pIntentToApp)
					.setContentTitle(getString(R.string.push_changes_title))
					.setContentText(event.getName())
					.setStyle(bigStyle)
					.setSmallIcon(iconRefID)
					.setAutoCancel(true)
					.setSound(Uri.parse( "android.resource://" + getApplicationContext().getPackageName() + "/2131165184"))
					.build();
			
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(refID, n);
		} catch (SQLException e) {
		} catch (NullPointerException e){
        }
	}
	

}
