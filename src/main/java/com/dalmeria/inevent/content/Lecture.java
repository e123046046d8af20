/*
 * Lecture is an ORMLite-stored model of a scheduled activity that can be built from either a Gson
 * or an org.json object. It also manages the link rows that tie a lecture to its tags and
 * speakers. The async EventBus handler syncs local storage with a server list that mixes lectures
 * and meetings. It deletes local rows the server no longer returns, rebuilds each lecture's tag
 * and speaker links, upserts the rows, optionally schedules notifications, and then posts a
 * completion event. The request methods each send one server action through DefAPI and hand the
 * reply to its delegate receiver. The nested Enrollment type holds one person's enrollment state
 * for a lecture.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.dalmeria.inevent.helper.NotificationHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.LectureService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SortableModel, and getDate at the bottom supplies the sort key, so a list of lectures
 * orders by start time.
 */
public class Lecture extends SortableModel {

	public static final String TAG = "Lecture";
	/**
	 * The JSON key that marks a server entry as a lecture. The save handler uses it to tell
	 * lectures apart from meetings in the mixed response list.
	 */
	public static final String ID_FIELD_NAME = "activityID";

	/**
	 * A single DAO reference shared by all instances. saveToBD, deleteFromBD and deleteAllFromBD
	 * each reassign it before use, so it holds whatever the last of those calls fetched.
	 */
	private static com.j256.ormlite.dao.Dao<Lecture, Integer> lectureDao = null;

	/**
	 * The primary key comes from the server rather than being generated, so createOrUpdate matches
	 * an existing row by this value and overwrites it.
	 */
	@DatabaseField(generatedId = false, id = true)
	private int activityID;
	@DatabaseField
	private String eventID;
	@DatabaseField
	private String groupID;
	@DatabaseField
	private String name;
	@DatabaseField
	private String description;
	@DatabaseField
	private String latitude;
	@DatabaseField
	private String longitude;
	@DatabaseField
	private String location;
	@DatabaseField
	private String dateBegin;
	@DatabaseField
	private String dateEnd;
	@DatabaseField
	private String capacity;
	@DatabaseField
	private String general;
	@DatabaseField
	private String highlight;
	@DatabaseField
	private String personID;
	@DatabaseField
	private String approved;
	@DatabaseField
	private String priori;
	@DatabaseField
	private String stream;


	private Event holder = null;
	private List<Question> questions = null;
	private List<Speaker> speakers = null;
	/**
	 * Maps a person's numeric ID to that person's enrollment. It starts empty rather than null, so
	 * getEnrollmentForPerson works before any data arrives.
	 */
	private SparseArray<Enrollment> enrollments = new SparseArray<Enrollment>();

	/**
	 * A lazy cache filled by getTags on its first successful query. It stays null until then.
	 */
	private List<Tag> tags;

	/**
	 * ORMLite builds rows through this no-arg constructor when reading from the database.
	 */
	public Lecture(){}
	
	/**
	 * Gson variant, used by the save handler. It copies the same seventeen keys as the org.json
	 * constructor below, and activityID must parse as an int.
	 */
	public Lecture(JsonObject self) {

		this.setActivityID( Integer.parseInt(getWithEH(self, "activityID")) );
		this.setEventID( getWithEH(self, "eventID") );
		this.setGroupID( getWithEH(self, "groupID") );
		this.setName( getWithEH(self, "name") );
		this.setDescription( getWithEH(self, "description") );
		this.setLatitude( getWithEH(self, "latitude") );
		this.setLongitude( getWithEH(self, "longitude") );
		this.setLocation( getWithEH(self, "location") );
		this.setDateBegin( getWithEH(self, "dateBegin") );
		this.setDateEnd( getWithEH(self, "dateEnd") );		
		this.setCapacity( getWithEH(self, "capacity") );
		this.setGeneral( getWithEH(self, "general") );
		this.setHighlight( getWithEH(self, "highlight") );
		this.setPersonID( getWithEH(self, "personID") );
		this.setApproved( getWithEH(self, "approved") );
		this.setPriori( getWithEH(self, "priori") );
		this.setStream( getWithEH(self, "stream") );

	}
	
	/**
	 * org.json variant, used by fromJsonArray. Keep its key list in step with the Gson constructor
	 * so both sources produce identical rows.
	 */
	public Lecture(JSONObject self) {

		this.setActivityID( Integer.parseInt(getWithEH(self, "activityID")) );
		this.setEventID( getWithEH(self, "eventID") );
		this.setGroupID( getWithEH(self, "groupID") );
		this.setName( getWithEH(self, "name") );
		this.setDescription( getWithEH(self, "description") );
		this.setLatitude( getWithEH(self, "latitude") );
		this.setLongitude( getWithEH(self, "longitude") );
		this.setLocation( getWithEH(self, "location") );
		this.setDateBegin( getWithEH(self, "dateBegin") );
		this.setDateEnd( getWithEH(self, "dateEnd") );		
		this.setCapacity( getWithEH(self, "capacity") );
		this.setGeneral( getWithEH(self, "general") );
		this.setHighlight( getWithEH(self, "highlight") );
		this.setPersonID( getWithEH(self, "personID") );
		this.setApproved( getWithEH(self, "approved") );
		this.setPriori( getWithEH(self, "priori") );
		this.setStream( getWithEH(self, "stream") );

	}

	/**
	 * This runs on an EventBus background thread, so all the database writes below stay off the
	 * caller's thread. One save at a time: each load is saved twice (the schedule and
	 * ApplicationSubscribers both ask), and two saves at once bound the same speakers twice.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public synchronized void onLectureMeetingListSave(LectureService.LectureMeetingListSaveEvent ev) {

		Log.d(TAG, "onLectureMeetingListSave triggered");

		// With no context the handler does nothing at all, and no saved event is posted either.
		if (ev.context != null) {

			com.j256.ormlite.dao.Dao<Lecture, Integer> lectureDao;
			com.j256.ormlite.dao.Dao<Meeting, Integer> meetingDao;

			try {
				lectureDao = ContentHelper.getDbHelper(ev.context).getLectureDao();
				meetingDao = ContentHelper.getDbHelper(ev.context).getMeetingDao();

				// An early return here also skips the completion event at the end, so listeners
				// are not told about this save.
				if (lectureDao == null || meetingDao == null) return;

			} catch (java.sql.SQLException e) {
				e.printStackTrace();
				return;
			}

			// A null body skips the pruning and upserting entirely, but the completion event is
			// still posted.
			List<JsonResponse> jsonList = ev.response.body();

			if (jsonList != null) {

				// Fetched once and reused for every notification decision in the loop below.
				CompanyTool companyTool = GlobalContents.getCompanyTool(ev.context);

				List<Lecture> localLectureList = null;
				List<Meeting> localMeetingList = null;

				// If either query throws, its list stays null and the matching pruning block below
				// is skipped. The upsert loop still runs.
				try {
					if (lectureDao != null)
						localLectureList = lectureDao.queryBuilder().query();
					if (meetingDao != null)
						localMeetingList = meetingDao.queryBuilder().query();
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				}

				// remove deleted from local storage
				if (localLectureList != null && !localLectureList.isEmpty()) {

					// Gathers the server's lecture IDs from every entry that has one. Example: the
					// server returns IDs 4 and 9 while local rows hold 4, 7 and 9, so only 7 is
					// deleted. An empty server list deletes every local lecture.
					List<Integer> serverIntList = new ArrayList<>();

					for (JsonResponse response : jsonList)
						if (response.self.has(Lecture.ID_FIELD_NAME))
							serverIntList.add( response.self.get(Lecture.ID_FIELD_NAME).getAsInt() );

					// contains compares the boxed int to the Integer values with equals. A delete
					// failure is logged and the loop moves on to the next row.
					for (Lecture inList : localLectureList)
						if (!serverIntList.contains( inList.getActivityID() ))
							if (lectureDao != null)
								try {
									lectureDao.delete(inList);
								} catch (java.sql.SQLException e) {
									e.printStackTrace();
								}

				}
				if (localMeetingList != null && !localMeetingList.isEmpty()) {

					// Same pruning as for lectures, but keyed on meetingID. Entries without that
					// key contribute nothing, so a list with no meetings removes every local
					// meeting.
					List<Integer> serverIntList = new ArrayList<>();

					for (JsonResponse response : jsonList)
						if (response.self.has("meetingID"))
							serverIntList.add( response.self.get("meetingID").getAsInt() );

					for (Meeting inList : localMeetingList)
						if (!serverIntList.contains( inList.getMeetingID() ))
							if (meetingDao != null)
								try {
									meetingDao.delete(inList);
								} catch (java.sql.SQLException e) {
									e.printStackTrace();
								}

				}

				// populate local storage
				for (JsonResponse response : jsonList)
					if (response.self.has(Lecture.ID_FIELD_NAME)) {

						// A fresh object is built from the server data, so any in-memory speakers,
						// questions or enrollments are not carried over.
						Lecture lecture = new Lecture(response.self);

						// The old link rows are cleared before rebinding, so the lecture's tags
						// and speakers afterwards match exactly what this response lists.
						lecture.dismissTags(ev.context);
						lecture.dismissSpeakers(ev.context);

						JsonArray tagArray = response.self.getAsJsonArray("tags");
						// Each tag row is saved before it is bound, so the link created by bindTag
						// refers to a stored tag.
						for (int i = 0; i < tagArray.size(); i++) {
							JsonObject tagObj = tagArray.get(i).getAsJsonObject();
							Tag tag = new Tag(tagObj);
							tag.saveToBD(ev.context);
							lecture.bindTag(tag, ev.context);
						}

						JsonArray speakerArray = response.self.getAsJsonArray("speakers");
						// Each speaker row is saved and then linked to both this lecture and the
						// event carried by the save request.
						for (int i = 0; i < speakerArray.size(); i++) {
							JsonObject speakerObj = speakerArray.get(i).getAsJsonObject();
							Speaker speaker = new Speaker(speakerObj);
							speaker.saveToBD(ev.context);
							speaker.bindLecture(lecture, ev.context);
							speaker.bindEvent(ev.event, ev.context);
						}

						try {
							// Inserts a new lecture or overwrites the row with the same
							// activityID.
							lectureDao.createOrUpdate(lecture);
						} catch (java.sql.SQLException e) {
							e.printStackTrace();
						}

						// A notification is set up only when all three hold: approved is exactly
						// "1", the request asked for push setup, and the company tool reports
						// offline push.
						if (lecture.getApproved().equals("1"))
							if (ev.setupPushNotifications)
								if (companyTool.isOfflinePush())
									NotificationHelper.setupForLecture(lecture, ev.context);

					}
				else if (response.self.has("meetingID")) {

					// Meetings are upserted the same way. The Meeting constructor also receives
					// the context.
					Meeting meeting = new Meeting(response.self, ev.context);
					try {
						meetingDao.createOrUpdate(meeting);
					} catch (java.sql.SQLException e) {
						e.printStackTrace();
					}

					// Every guest in the meeting is stored through Person.saveFromMeeting.
					JsonArray guestArray = response.self.get("guests").getAsJsonArray();
					for (int i = 0; i < guestArray.size(); i++)
						Person.saveFromMeeting(guestArray.get(i).getAsJsonObject(), ev.context);

					// Unlike lectures, meetings depend only on the offline-push setting, not on an
					// approval value or the request's push flag.
					if (companyTool.isOfflinePush())
						NotificationHelper.setupForMeeting(meeting, ev.context);

				}

			}

			// Reached whenever the DAOs were obtained, even when individual deletes or upserts
			// failed and were only logged.
			EventBus.getDefault().post(new LectureService.LectureMeetingListSavedEvent());

		}

	}


	public static List<Lecture> fromJsonArray(JSONArray object) {

		// The result is never null. An empty array yields an empty list, and an entry that
		// getJSONObject cannot read is logged and skipped, so the list may be shorter than the
		// array.
		int len = object.length();

		List<Lecture> inADay = new ArrayList<Lecture>();
		for (int i = 0; i < len; i++) {
			try {
				Lecture aDay = new Lecture( object.getJSONObject(i) );
				inADay.add(aDay);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return inADay;

	}

	/**
	 * Replaces the in-memory speakers with those linked to this lecture in the SpeakerLecture
	 * table. SQL errors propagate to the caller instead of being logged.
	 */
	public void populateSpeakers(DatabaseHelper helper) throws SQLException {

		QueryBuilder<SpeakerLecture, Integer> slqb = helper.getSpeakerLectureDao().queryBuilder();
		slqb.where().eq("lecture_id", getActivityID());

		QueryBuilder<Speaker, Integer> sqb = helper.getSpeakerDao().queryBuilder();
		// The join uses the relation between Speaker and SpeakerLecture, so only speakers with a
		// link row for this lecture's ID come back.
		sqb.join(slqb);

		PreparedQuery<Speaker> pq = sqb.prepare();
		this.speakers = helper.getSpeakerDao().query(pq);

	}

	/**
	 * Deletes every speaker link for this lecture but leaves the speaker rows in place. A failure
	 * is logged and otherwise ignored.
	 */
	public void dismissSpeakers(Context context) {

		try {
			com.j256.ormlite.dao.Dao<SpeakerLecture, Integer> dao = ContentHelper.getDbHelper(context).getSpeakerLectureDao();

			DeleteBuilder<SpeakerLecture, Integer> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq("lecture_id", this.getActivityID());

			dao.delete(deleteBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Bind a Tag to this Lecture
	 * @param tag The Tag to be bound
	 */
	public void bindTag(Tag tag, Context context) {

		// Reuses an existing link for this tag and lecture pair if one exists, otherwise creates a
		// new one. Either way it is saved, so repeated calls do not add duplicate rows.
		try {
			com.j256.ormlite.dao.Dao<LectureTag, Integer> dao = ContentHelper.getDbHelper(context).getLectureTagDao();

			QueryBuilder<LectureTag, Integer> lectureTagQueryBuilder = dao.queryBuilder();
			Where<LectureTag, Integer> lectureTagWhere = lectureTagQueryBuilder.where();
			lectureTagWhere.eq("tag_id", tag.getId()).and().eq("lecture_id", this.getActivityID());
			lectureTagQueryBuilder.setWhere(lectureTagWhere);

			List<LectureTag> checkList = dao.query(lectureTagQueryBuilder.prepare());
			LectureTag et;

			// A null result and an empty result are handled the same way, by creating a new link.
			if (checkList != null)
				if (checkList.size() > 0)
					et = checkList.get(0);
				else
					et = new LectureTag(this, tag);
			else
				et = new LectureTag(this, tag);

			et.saveToBD(context);

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Removes every tag link for this lecture and keeps the tag rows. The save handler calls this
	 * before rebinding.
	 */
	public void dismissTags(Context context) {

		try {
			com.j256.ormlite.dao.Dao<LectureTag, Integer> dao = ContentHelper.getDbHelper(context).getLectureTagDao();

			DeleteBuilder<LectureTag, Integer> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq("lecture_id", this.getActivityID());

			dao.delete(deleteBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Sends the new activity's name as a POST parameter. The second argument to newRequest is 1 in
	 * every method here that adds POST parameters, and 0 in those that only add query parameters.
	 */
	public static void create(String tokenID, String eventID, String name, DefAPI access) {
		
		HttpClientHelper clientHelper = new HttpClientHelper( "conference-api.example" );
		clientHelper.addParamForGet("action", "activity.create");
        clientHelper.addParamForGet("tokenID", tokenID);
        clientHelper.addParamForGet("eventID", eventID);

        clientHelper.addParamForPost("name", name);

        access.newRequest(clientHelper, 1, access.getDelegateReceiver());	
		
	}

	/**
	 * Fetches this activity by its ID, with the caller's token.
	 */
	public void get(String tokenID, DefAPI access) {

		HttpClientHelper clientHelper = new HttpClientHelper( "conference-api.example" );
		clientHelper.addParamForGet("action", "activity.get");
        clientHelper.addParamForGet("tokenID", tokenID);
        clientHelper.addParamForGet("activityID", String.valueOf(this.getActivityID()));

        access.newRequest(clientHelper, 0, access.getDelegateReceiver());

	}

	/**
	 * The same request without a token.
	 */
	public void get(DefAPI access) {

		HttpClientHelper clientHelper = new HttpClientHelper( "conference-api.example" );
		clientHelper.addParamForGet("action", "activity.get");
		clientHelper.addParamForGet("activityID", String.valueOf(this.getActivityID()));

		access.newRequest(clientHelper, 0, access.getDelegateReceiver());

	}
	
	public void getFeedback(String tokenID, DefAPI access) {
		
		HttpClientHelper clientHelper = new HttpClientHelper( "conference-api.example" );
		clientHelper.addParamForGet("action", "feedback.find");
        clientHelper.addParamForGet("tokenID", tokenID);
        clientHelper.addParamForGet("activityID", String.valueOf(this.getActivityID()));

        access.newRequest(clientHelper, 0, access.getDelegateReceiver());	
		
	}

	/**
	 * Without a personID the request names only the activity. The overload below adds a specific
	 * person.
	 */
	public void bind(String tokenID, DefAPI access) {

		HttpClientHelper clientHelper = new HttpClientHelper( "conference-api.example" );
		clientHelper.addParamForGet("action", "activity.person.bind");
        clientHelper.addParamForGet("tokenID", tokenID);
        clientHelper.addParamForGet("activityID", String.valueOf(this.getActivityID()));

        access.newRequest(clientHelper, 0, access.getDelegateReceiver());

	}
	
	public void bind(String tokenID, Person user, DefAPI access) {
		
		HttpClientHelper clientHelper = new HttpClientHelper( "conference-api.example" );
		clientHelper.addParamForGet("action", "activity.person.bind");
		clientHelper.addParamForGet("tokenID", tokenID);
		clientHelper.addParamForGet("activityID", String.valueOf(this.getActivityID()));
		clientHelper.addParamForGet("personID", String.valueOf(user.getPersonID()));

		access.newRequest(clientHelper, 0, access.getDelegateReceiver());
		
	}

	public void dismiss(String tokenID, DefAPI access) {

		HttpClientHelper clientHelper = new HttpClientHelper( "conference-api.example" );
		clientHelper.addParamForGet("action", "activity.person.dismiss");
        clientHelper.addParamForGet("tokenID", tokenID);
        clientHelper.addParamForGet("activityID", String.valueOf(this.getActivityID()));

        access.newRequest(clientHelper, 0, access.getDelegateReceiver());

	}
	
	public void dismiss(String tokenID, Person user, DefAPI access) {
		
		HttpClientHelper clientHelper = new HttpClientHelper( "conference-api.example" );
		clientHelper.addParamForGet("action", "activity.person.dismiss");
		clientHelper.addParamForGet("tokenID", tokenID);
		clientHelper.addParamForGet("activityID", String.valueOf(this.getActivityID()));
		clientHelper.addParamForGet("personID", String.valueOf(user.getPersonID()));

		access.newRequest(clientHelper, 0, access.getDelegateReceiver());
		
	}

	/**
	 * Asks the server for people linked to this activity, with selection set to "all".
	 */
	public void presence(String tokenID, DefAPI access) {

		HttpClientHelper clientHelper = new HttpClientHelper( "conference-api.example" );
		clientHelper.addParamForGet("action", "activity.person.find");
        clientHelper.addParamForGet("tokenID", tokenID);
		clientHelper.addParamForGet("activityID", String.valueOf(this.getActivityID()));
		clientHelper.addParamForGet("selection", "all");

		access.newRequest(clientHelper, 0, access.getDelegateReceiver());

	}

	public void remove(String tokenID, DefAPI access) {

		HttpClientHelper clientHelper = new HttpClientHelper( "conference-api.example" );
		clientHelper.addParamForGet("action", "activity.remove");
        clientHelper.addParamForGet("tokenID", tokenID);
        clientHelper.addParamForGet("activityID", String.valueOf(this.getActivityID()));
		
		access.newRequest(clientHelper, 0, access.getDelegateReceiver());

	}
	
	/**
	 * amount is sent as the minutes value. subsequent is sent as "1" or "0", for example true
	 * becomes "1".
	 */
	public void delay(String tokenID, int amount, boolean subsequent, DefAPI access) {
		
		HttpClientHelper clientHelper = new HttpClientHelper( "conference-api.example" );
		clientHelper.addParamForGet("action", "activity.delay");
        clientHelper.addParamForGet("tokenID", tokenID);
        clientHelper.addParamForGet("activityID", String.valueOf(this.getActivityID()));
        
        clientHelper.addParamForGet("minutes", String.valueOf(amount));
        clientHelper.addParamForGet("subsequent", String.valueOf(subsequent ? 1 : 0));
		
		access.newRequest(clientHelper, 0, access.getDelegateReceiver());
		
	}
	
	/**
	 * Sends the rating as a POST value under key "rating" through the generic operate action.
	 */
	public void feedback(String tokenID, String rate, DefAPI access) {
		
		HttpClientHelper clientHelper = new HttpClientHelper( "conference-api.example" );
		clientHelper.addParamForGet("action", "activity.person.operate");
        clientHelper.addParamForGet("tokenID", tokenID);
        clientHelper.addParamForGet("activityID", String.valueOf(this.getActivityID()));
        clientHelper.addParamForGet("key", "rating");
        
        clientHelper.addParamForPost("value", rate);
		
		access.newRequest(clientHelper, 1, access.getDelegateReceiver());
		
	}

	/**
	 * Sends one separate removal request per ID, in array order. An empty array sends nothing.
	 */
	public static void remove(String tokenID, String[] activities, DefAPI access) {

		for (String activity : activities) {

			HttpClientHelper clientHelper = new HttpClientHelper( "conference-api.example" );
			clientHelper.addParamForGet("action", "activity.remove");
	        clientHelper.addParamForGet("tokenID", tokenID);
	        clientHelper.addParamForGet("activityID", activity);
			
			access.newRequest(clientHelper, 0, access.getDelegateReceiver());

		}

	}

	/**
	 * Sends one edit request per field name, each carrying that field's current value.
	 */
	public void edit(String tokenID, String[] fields, DefAPI access) throws NoSuchFieldException, IllegalAccessException,
			IllegalArgumentException {

		for (String field : fields) {
			
			HttpClientHelper clientHelper = new HttpClientHelper( "conference-api.example" );
			clientHelper.addParamForGet("action", "activity.edit");
	        clientHelper.addParamForGet("tokenID", tokenID);
	        clientHelper.addParamForGet("activityID", String.valueOf(this.getActivityID()));
	        clientHelper.addParamForGet("key", field);
	        
	        // The cast needs the field's value to be a String or null. Any other type throws
	        // ClassCastException partway through the loop, after earlier fields have already been
	        // sent.
	        clientHelper.addParamForPost("value", (String) this.getValueOfField(field));
			
			access.newRequest(clientHelper, 1, access.getDelegateReceiver());

		}

	}
	
	public void findSpeakers(String tokenID, DefAPI access) {
		
		HttpClientHelper clientHelper = new HttpClientHelper( "conference-api.example" );
		clientHelper.addParamForGet("action","activity.speaker.find");
        clientHelper.addParamForGet("tokenID",tokenID);
        clientHelper.addParamForGet("activityID", String.valueOf(this.getActivityID()));

        access.newRequest(clientHelper, 0, access.getDelegateReceiver());		
	}
	
	/**
	 * Requests the stream details for this activity from the server.
	 */
	public void stream(String tokenID, DefAPI access) {
		
		HttpClientHelper clientHelper = new HttpClientHelper( "conference-api.example" );
		clientHelper.addParamForGet("action","activity.stream.get");
        clientHelper.addParamForGet("tokenID",tokenID);
        clientHelper.addParamForGet("activityID", String.valueOf(this.getActivityID()));
        
        access.newRequest(clientHelper, 0, access.getDelegateReceiver());
        
	}
	
	/**
	 * Upserts this lecture by activityID. SQL errors are only logged.
	 */
	public void saveToBD(Activity activity) {
		
		DatabaseHelper dh = ContentHelper.getDbHelper(activity);
		
		try {
			lectureDao = dh.getLectureDao();
			lectureDao.createOrUpdate(this);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * Deletes the row only if it exists, so an unknown ID is a no-op.
	 */
	public static void deleteFromBD(Activity activity, int id) {
		
		DatabaseHelper dh = ContentHelper.getDbHelper(activity);
		
		try {
			lectureDao = dh.getLectureDao();
			Lecture lecture = lectureDao.queryForId(id);
			if ( lecture != null ) lectureDao.delete( lecture );
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * Deletes every stored lecture whose eventID column equals the given event.
	 */
	public static void deleteAllFromBD(Activity activity, int event) {
		
		DatabaseHelper dh = ContentHelper.getDbHelper(activity);
		
		try {
			lectureDao = dh.getLectureDao();
			List<Lecture> lectures = lectureDao.queryForEq("eventID", event);
			lectureDao.delete( lectures );
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
	}

	public int getActivityID() {
		return activityID;
	}

	public void setActivityID(int activityID) {
		this.activityID = activityID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEventID() {
		return eventID;
	}

	public void setEventID(String eventID) {
		this.eventID = eventID;
	}

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDateBegin() {
		return dateBegin;
	}

	public void setDateBegin(String dateBegin) {
		this.dateBegin = dateBegin;
	}

	public String getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd(String dateEnd) {
		this.dateEnd = dateEnd;
	}

	/**
	 * dateBegin holds epoch seconds as text. Example: "1500000000" becomes 1500000000000 ms, shown
	 * in the default time zone. A null or non-numeric value throws NumberFormatException.
	 */
	public Calendar getDateBeginCal() {
		Calendar date = new GregorianCalendar();
		date.setTime( new Timestamp( Long.parseLong( this.getDateBegin() ) * 1000) );
		return date;
	}

	/**
	 * Converts dateEnd the same way as dateBegin, from seconds to milliseconds.
	 */
	public Calendar getDateEndCal() {
		Calendar date = new GregorianCalendar();
		date.setTime( new Timestamp( Long.parseLong( this.getDateEnd() ) * 1000) );
		return date;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getCapacity() {
		return capacity;
	}

	public void setCapacity(String capacity) {
		this.capacity = capacity;
	}

	public String getGeneral() {
		return general;
	}

	public void setGeneral(String general) {
		this.general = general;
	}

	public String getHighlight() {
		return highlight;
	}

	public void setHighlight(String highlight) {
		this.highlight = highlight;
	}

	public String getPersonID() {
		return personID;
	}

	public void setPersonID(String personID) {
		this.personID = personID;
	}

	public String getPriori() {
		return priori;
	}

	public void setPriori(String priori) {
		this.priori = priori;
	}

	public String getApproved() {
		return approved;
	}

	public void setApproved(String approved) {
		this.approved = approved;
	}

	public Event getHolder() {
		return holder;
	}

	public void setHolder(Event event) {
		this.holder = event;
	}

	public List<Question> getQuestions() {
		return questions;
	}

	public void setQuestions(List<Question> questions) {
		this.questions = questions;
	}

	/**
	 * Returns null when the person has no enrollment, since SparseArray.get returns null for a
	 * missing key.
	 */
	public Enrollment getEnrollmentForPerson(int person) {
		return enrollments.get(person);
	}

	public SparseArray<Enrollment> getEnrollments() {
		return enrollments;
	}

	public void setEnrollments(SparseArray<Enrollment> enrollments) {
		this.enrollments = enrollments;
	}

	public List<Speaker> getSpeakers() {
		return speakers;
	}

	public void setSpeakers(List<Speaker> speakers) {
		this.speakers = speakers;
	}

	public String getStream() {
		return stream;
	}

	public void setStream(String stream) {
		this.stream = stream;
	}

	/**
	 * Matches when the normalized query appears in the name, the description or any tag name. Tags
	 * come from getTags, which may query the database on first use.
	 */
	public boolean isSimilar(String query) {

		return normalize(this.getName()).contains(normalize(query)) || normalize(this.getDescription()).contains(normalize(query)) || getTags().stream().anyMatch(t -> normalize(t.getName()).contains(normalize(query)));

	}

	public List<Tag> getTags() {

		// Once loaded, tags are served from the cache. A failed query leaves the field null, so
		// the next call tries again.
		if (this.tags != null) return this.tags;

		try {
			DatabaseHelper helper = ContentHelper.getDbHelper(activity);

			QueryBuilder<LectureTag, Integer> pos = helper.getLectureTagDao().queryBuilder();
			// The subquery selects the tag IDs linked to this lecture, and the outer query keeps
			// the tags whose id is among them.
			pos.selectColumns("tag_id");
			pos.where().eq("lecture_id", this.getActivityID());

			QueryBuilder<Tag, Integer> sqb = helper.getTagDao().queryBuilder();
			sqb.where().in("id", pos);

			PreparedQuery<Tag> pq = sqb.prepare();
			this.tags = helper.getTagDao().query(pq);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return tags;

	}

	/**
	 * Each given tag's name is matched through isSimilar, so a name appearing in the description
	 * also counts. An empty list returns false.
	 */
	public boolean hasAnyOfTags(List<Tag> tags) {

		return tags.stream().anyMatch(t -> this.isSimilar(t.getName()));

	}

	/**
	 * Returns the start time in seconds, not milliseconds. It is the key SortableModel sorts on.
	 */
	@Override
	public long getDate() {
		return Long.parseLong(this.getDateBegin());
	}

	/**
	 * One person's enrollment in a lecture. It is not an ORMLite table and is kept only in the
	 * enrollments map.
	 */
	public static class Enrollment extends AbstractModel {
		
		private int personID;
		private String position;
		private String approved;
		private String paid;
		private String present;
		private String priori;
		private String rating;
		private String enrollmentID;
		
		/**
		 * personID must parse as an int because it is the key in the lecture's enrollments map.
		 * The other values are kept as text.
		 */
		public Enrollment(JSONObject self) {

			this.setPersonID( Integer.parseInt(getWithEH(self, "personID")) );
			this.setPosition( getWithEH(self, "position") );
			this.setApproved( getWithEH(self, "approved") );
			this.setPaid( getWithEH(self, "paid") );
			this.setPresent( getWithEH(self, "present") );
			this.setPriori( getWithEH(self, "priori") );
			this.setRating( getWithEH(self, "rating") );
			this.setEnrollmentID( getWithEH(self, "enrollmentID") );
			
		}

		public int getPersonID() {
			return personID;
		}

		public void setPersonID(int personID) {
			this.personID = personID;
		}

		public String getPosition() {
			return position;
		}

		public void setPosition(String position) {
			this.position = position;
		}

		public String getApproved() {
			return approved;
		}

		public void setApproved(String approved) {
			this.approved = approved;
		}

		public String getPaid() {
			return paid;
		}

		public void setPaid(String paid) {
			this.paid = paid;
		}

		public String getPresent() {
			return present;
		}

		public void setPresent(String present) {
			this.present = present;
		}

		public String getPriori() {
			return priori;
		}

		public void setPriori(String priori) {
			this.priori = priori;
		}

		public String getRating() {
			return rating;
		}

		public void setRating(String rating) {
			this.rating = rating;
		}

		public String getEnrollmentID() {
			return enrollmentID;
		}

		public void setEnrollmentID(String enrollmentID) {
			this.enrollmentID = enrollmentID;
		}
		
		/**
		 * Enrollment does not store the lecture, so the caller passes activityID. The status is
		 * POSTed under key "present" for this enrollment's person.
		 */
		public void presence(String tokenID, String status, int activityID, DefAPI access) {

			HttpClientHelper clientHelper = new HttpClientHelper( "conference-api.example" );
			clientHelper.addParamForGet("action", "activity.person.operate");
			clientHelper.addParamForGet("tokenID", tokenID);

			clientHelper.addParamForGet("activityID", String.valueOf(activityID));
			clientHelper.addParamForGet("personID", String.valueOf(this.getPersonID()));

			clientHelper.addParamForGet("key", "present");
			clientHelper.addParamForPost("value", status);

			access.newRequest(clientHelper, 1, access.getDelegateReceiver());

		}

	}



}
