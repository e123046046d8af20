/*
 * Opens the app's SQLite database through ORMLite, creating every entity table when the file is
 * first made and migrating it when DATABASE_VERSION rises. onUpgrade runs the statements
 * MigrationHelper prepares for each version step and, if anything throws, falls back to
 * forceUpgrade, which drops all tables and reruns onCreate, losing stored rows. clearDatabase
 * performs the same drop-and-recreate on demand. The DAO getters lazily create and cache one DAO
 * per entity, and the static cs field exposes the connection source seen by the last successful
 * onCreate.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Database helper class used to manage the creation and upgrading of the database. This class also
 * provides the DAOs used by the other classes.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	// name of the database file
	private static final String DATABASE_NAME = "democlienteventos" + 1469646643 +".db";
	// any time you make changes to your database objects, you may have to increase the database version
	public static final int DATABASE_VERSION = 76;
    /**
     * Tag for the onUpgrade log lines, including each executed statement.
     */
    public static final String TAG = "Database";

    /**
     * Static and assigned only at the end of a successful onCreate, which forceUpgrade also
     * reaches; in a process that opens an existing database already at DATABASE_VERSION, or
     * upgrades it without error, it stays null.
     */
    public static ConnectionSource cs;

	// cached DAOs, one per table
	private Dao<Person, Integer> personDao = null;
	/**
	 * Each field stays null until its getter's first successful call.
	 */
	private Dao<Event, Integer> eventDao = null;
	private Dao<PersonEvent, Integer> personEventDao = null;
	
	private Dao<Lecture, Integer> lectureDao = null;
	private Dao<Speaker, Integer> speakerDao = null;
	private Dao<SpeakerEvent, Integer> speakerEventDao = null;
	private Dao<SpeakerLecture, Integer> speakerLectureDao = null;
	
	private Dao<Tag, Integer> tagDao = null;
	private Dao<PersonTag, Integer> personTagDao = null;
	private Dao<LectureTag, Integer> lectureTagDao = null;
	
	private Dao<Chat, Integer> chatDao = null;
	private Dao<PersonChat, Integer> personChatDao = null;
	
	private Dao<CompanyTool, Integer> companyToolDao = null;
	private Dao<Badge, Integer> badgeDao = null;
	private Dao<Material, Integer> materialDao = null;
	private Dao<Meeting, Integer> meetingDao = null;
	private Dao<PersonMeeting, Integer> personMeetingDao = null;
	private Dao<Photo, Integer> photoDao = null;
	private Dao<UpdateManager, Integer> updateManagerDao = null;
    private Dao<Sponsor, Integer> sponsorDao = null;
	private Dao<Stream, Integer> streamDao = null;
    private Dao<Feed, Integer> feedDao = null;
    private Dao<EventTool, Integer> eventToolDao = null;

    private Dao<Notification, Integer> notificationDao = null;
	

	/**
	 * It passes a null cursor factory and the raw resource orm_config, from which ORMLite reads
	 * the entity table configurations, plus DATABASE_VERSION, which SQLiteOpenHelper compares with
	 * the stored version to choose between onCreate and onUpgrade.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.orm_config);
	}
	
	/**
	 * Empties every entity table by dropping and recreating the same classes as onCreate, in the
	 * same order, while keeping the file and its version. dropTable runs with ignoreErrors true,
	 * so an absent table does not stop the run. An SQLException halts the sequence at that table
	 * and is only printed, so later tables are neither dropped nor recreated and the caller gets
	 * no signal. Unlike onCreate, this does not set cs.
	 */
	public void clearDatabase(){
		System.setProperty("com.j256.ormlite.logger.level","WARN");
		try {
			ConnectionSource connectionSource = getConnectionSource();
			
			TableUtils.dropTable(connectionSource, Person.class, true);
			TableUtils.dropTable(connectionSource, Event.class, true);
			TableUtils.dropTable(connectionSource, PersonEvent.class, true);
			
			TableUtils.dropTable(connectionSource, Lecture.class, true);
			TableUtils.dropTable(connectionSource, Speaker.class, true);
			TableUtils.dropTable(connectionSource, SpeakerEvent.class, true);
			TableUtils.dropTable(connectionSource, SpeakerLecture.class, true);
			
			TableUtils.dropTable(connectionSource, Tag.class, true);
			TableUtils.dropTable(connectionSource, PersonTag.class, true);
			TableUtils.dropTable(connectionSource, LectureTag.class, true);
			
			TableUtils.dropTable(connectionSource, Chat.class, true);
			TableUtils.dropTable(connectionSource, PersonChat.class, true);
			
			TableUtils.dropTable(connectionSource, CompanyTool.class, true);
			TableUtils.dropTable(connectionSource, Badge.class, true);
			TableUtils.dropTable(connectionSource, Material.class, true);

			
			TableUtils.dropTable(connectionSource, Meeting.class, true);
			TableUtils.dropTable(connectionSource, PersonMeeting.class, true);

			TableUtils.dropTable(connectionSource, Photo.class, true);
			
			TableUtils.dropTable(connectionSource, UpdateManager.class, true);
            TableUtils.dropTable(connectionSource, Sponsor.class, true);
			TableUtils.dropTable(connectionSource, Stream.class, true);
            TableUtils.dropTable(connectionSource, Feed.class, true);
            TableUtils.dropTable(connectionSource, EventTool.class, true);

            TableUtils.dropTable(connectionSource, Notification.class, true);

			
			// Creation starts only after every drop, because createTable fails on a table that
			// still exists. An entity missing from the drops would keep its rows; one dropped but
			// not created would be absent until the next onCreate.
			TableUtils.createTable(connectionSource, Person.class);
			TableUtils.createTable(connectionSource, Event.class);
			TableUtils.createTable(connectionSource, PersonEvent.class);
			
			TableUtils.createTable(connectionSource, Lecture.class);
			TableUtils.createTable(connectionSource, Speaker.class);
			TableUtils.createTable(connectionSource, SpeakerEvent.class);
			TableUtils.createTable(connectionSource, SpeakerLecture.class);
			
			TableUtils.createTable(connectionSource, Tag.class);
			TableUtils.createTable(connectionSource, PersonTag.class);
			TableUtils.createTable(connectionSource, LectureTag.class);
			
			TableUtils.createTable(connectionSource, Chat.class);
			TableUtils.createTable(connectionSource, PersonChat.class);
			
			TableUtils.createTable(connectionSource, CompanyTool.class);
			TableUtils.createTable(connectionSource, Badge.class);

			TableUtils.createTable(connectionSource, Material.class);
			
			TableUtils.createTable(connectionSource, Meeting.class);
			TableUtils.createTable(connectionSource, PersonMeeting.class);

			TableUtils.createTable(connectionSource, Photo.class);

			TableUtils.createTable(connectionSource, UpdateManager.class);

            TableUtils.createTable(connectionSource, Sponsor.class);
			TableUtils.createTable(connectionSource, Stream.class);

            TableUtils.createTable(connectionSource, Feed.class);
            TableUtils.createTable(connectionSource, EventTool.class);

            TableUtils.createTable(connectionSource, Notification.class);
			
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
		// Runs when the database file is first created, inside the transaction SQLiteOpenHelper
		// opens. Wrapping the SQLException in a RuntimeException makes the exception leave
		// onCreate, so the version is not recorded, the database stays at version 0 and onCreate
		// is tried again on the next open.
		System.setProperty("com.j256.ormlite.logger.level","WARN");
		try {
			TableUtils.createTable(connectionSource, Person.class);
			TableUtils.createTable(connectionSource, Event.class);
			TableUtils.createTable(connectionSource, PersonEvent.class);
			
			TableUtils.createTable(connectionSource, Lecture.class);
			TableUtils.createTable(connectionSource, Speaker.class);
			TableUtils.createTable(connectionSource, SpeakerEvent.class);
			TableUtils.createTable(connectionSource, SpeakerLecture.class);
			
			TableUtils.createTable(connectionSource, Tag.class);
			TableUtils.createTable(connectionSource, PersonTag.class);
			TableUtils.createTable(connectionSource, LectureTag.class);
			
			TableUtils.createTable(connectionSource, Chat.class);
			TableUtils.createTable(connectionSource, PersonChat.class);
			
			TableUtils.createTable(connectionSource, CompanyTool.class);
			TableUtils.createTable(connectionSource, Badge.class);
			TableUtils.createTable(connectionSource, Material.class);

			TableUtils.createTable(connectionSource, Meeting.class);
			TableUtils.createTable(connectionSource, PersonMeeting.class);

			TableUtils.createTable(connectionSource, Photo.class);

			TableUtils.createTable(connectionSource, UpdateManager.class);
			
			TableUtils.createTable(connectionSource, Sponsor.class);
			
			TableUtils.createTable(connectionSource, Stream.class);
            TableUtils.createTable(connectionSource, Feed.class);
            TableUtils.createTable(connectionSource, EventTool.class);

            TableUtils.createTable(connectionSource, Notification.class);

            // Reached only after every createTable has succeeded.
            DatabaseHelper.cs = connectionSource;

		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
	}

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Runs inside SQLiteOpenHelper's upgrade transaction whenever the stored version is below
        // DATABASE_VERSION.
        Log.d(TAG, String.format("onUpgrade, oldVersion=[%s], newVersion=[%s]", oldVersion, newVersion));

        MigrationHelper.clear();
        MigrationHelper.populate();

        try {
            // Every step after the stored version is added, the target included: going from 74 to
            // 76 calls add(75) and add(76).
            for ( int version = oldVersion + 1; version <=  newVersion; version++) {
                MigrationHelper.add(version);
            }

            List<Integer> updates = MigrationHelper.getReady();
            Log.d(TAG, String.format("Found a total of %s update statements", updates.size()));

            // Statements run in the order of the list getReady returns; a key with no statement is
            // skipped.
            for (Integer updateKeyOrder : updates) {

                String updateStatement = MigrationHelper.get(updateKeyOrder);

                if (updateStatement != null) {
                    // Each statement gets its own transaction, nested inside the upgrade
                    // transaction; if execSQL throws, the finally ends it without marking it
                    // successful and the exception carries on to the catch below.
                    db.beginTransaction();
                    try {
                        Log.d(TAG, String.format("Executing statement: \"%s\"", updateStatement));
                        db.execSQL(updateStatement);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }

            }

        } catch (Exception exception) {
            // Any exception, from MigrationHelper or from a statement, leads here, and
            // forceUpgrade then discards all rows, including those touched by statements that
            // already ran.
            Log.d(TAG, "Can't migrate databases, bootstrap database, data will be lost.");
            forceUpgrade(db, connectionSource);
        }

    }
	
	/**
	 * Drops every entity table, ignoring absent ones, then rebuilds them through onCreate. A
	 * failing drop is only printed and skips onCreate, leaving the tables already dropped missing.
	 * A failure inside onCreate arrives as a RuntimeException, which this catch does not take, so
	 * it propagates out of onUpgrade.
	 */
	private void forceUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {

		System.setProperty("com.j256.ormlite.logger.level","WARN");
		try {
			TableUtils.dropTable(connectionSource, Person.class, true);
			TableUtils.dropTable(connectionSource, Event.class, true);
			TableUtils.dropTable(connectionSource, PersonEvent.class, true);
			
			TableUtils.dropTable(connectionSource, Lecture.class, true);
			TableUtils.dropTable(connectionSource, Speaker.class, true);
			TableUtils.dropTable(connectionSource, SpeakerEvent.class, true);
			TableUtils.dropTable(connectionSource, SpeakerLecture.class, true);
			
			TableUtils.dropTable(connectionSource, Tag.class, true);
			TableUtils.dropTable(connectionSource, PersonTag.class, true);
			TableUtils.dropTable(connectionSource, LectureTag.class, true);
			
			TableUtils.dropTable(connectionSource, Chat.class, true);
			TableUtils.dropTable(connectionSource, PersonChat.class, true);
			
			TableUtils.dropTable(connectionSource, CompanyTool.class, true);
			TableUtils.dropTable(connectionSource, Badge.class, true);
			TableUtils.dropTable(connectionSource, Material.class, true);

			TableUtils.dropTable(connectionSource, Meeting.class, true);
			TableUtils.dropTable(connectionSource, PersonMeeting.class, true);
			
			TableUtils.dropTable(connectionSource, Photo.class, true);
			
			TableUtils.dropTable(connectionSource, UpdateManager.class, true);

            TableUtils.dropTable(connectionSource, Sponsor.class, true);
			TableUtils.dropTable(connectionSource, Stream.class, true);
            TableUtils.dropTable(connectionSource, Feed.class, true);
            TableUtils.dropTable(connectionSource, EventTool.class, true);

            TableUtils.dropTable(connectionSource, Notification.class, true);

			// Rebuilding through onCreate keeps table creation in one list and also resets cs to
			// this connection source.
			onCreate(sqLiteDatabase, connectionSource);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The getters below all follow this pattern, one per entity class. If getDao throws, the
	 * SQLException reaches the caller and the field stays null, so the next call tries again.
	 */
	public Dao<Person, Integer> getPersonDao() throws SQLException {
		if (personDao == null) {
			personDao = getDao(Person.class);
		}
		return personDao;
	}

	public Dao<Event, Integer> getEventDao() throws SQLException {
		if (eventDao == null) {
			eventDao = getDao(Event.class);
		}
		return eventDao;
	}

	public Dao<PersonEvent, Integer> getPersonEventDao() throws SQLException {
		if (personEventDao == null) {
			personEventDao = getDao(PersonEvent.class);
		}
		return personEventDao;
	}

	public Dao<Lecture, Integer> getLectureDao() throws SQLException {
		if (lectureDao == null) {
			lectureDao = getDao(Lecture.class);
		}
		return lectureDao;
	}

	public Dao<Speaker, Integer> getSpeakerDao() throws SQLException {
		if (speakerDao == null) {
			speakerDao = getDao(Speaker.class);
		}
		return speakerDao;
	}

	public Dao<SpeakerEvent, Integer> getSpeakerEventDao() throws SQLException {
		if (speakerEventDao == null) {
			speakerEventDao = getDao(SpeakerEvent.class);
		}
		return speakerEventDao;
	}

	public Dao<SpeakerLecture, Integer> getSpeakerLectureDao() throws SQLException {
		if (speakerLectureDao == null) {
			speakerLectureDao = getDao(SpeakerLecture.class);
		}
		return speakerLectureDao;
	}

	public Dao<Tag, Integer> getTagDao() throws SQLException {
		if (tagDao == null) {
			tagDao = getDao(Tag.class);
		}
		return tagDao;
	}

	public Dao<PersonTag, Integer> getPersonTagDao() throws SQLException {
		if (personTagDao == null) {
			personTagDao = getDao(PersonTag.class);
		}
		return personTagDao;
	}

	public Dao<LectureTag, Integer> getLectureTagDao() throws SQLException {
		if (lectureTagDao == null) {
			lectureTagDao = getDao(LectureTag.class);
		}
		return lectureTagDao;
	}

	public Dao<Chat, Integer> getChatDao() throws SQLException {
		if (chatDao == null) {
			chatDao = getDao(Chat.class);
		}
		return chatDao;
	}

	public Dao<PersonChat, Integer> getPersonChatDao() throws SQLException {
		if (personChatDao == null) {
			personChatDao = getDao(PersonChat.class);
		}
		return personChatDao;
	}

	public Dao<CompanyTool, Integer> getCompanyToolDao() throws SQLException {
		if (companyToolDao == null) {
			companyToolDao = getDao(CompanyTool.class);
		}
		return companyToolDao;
	}

	public Dao<Badge, Integer> getBadgeDao() throws SQLException {
		if (badgeDao == null) {
			badgeDao = getDao(Badge.class);
		}
		return badgeDao;
	}
	public Dao<Material, Integer> getMaterialDao() throws SQLException {
		if (materialDao == null) {
			materialDao = getDao(Material.class);
		}
		return materialDao;
	}
	
	public Dao<Meeting, Integer> getMeetingDao() throws SQLException {
		if (meetingDao == null) {
			meetingDao = getDao(Meeting.class);
		}
		return meetingDao;
	}
	
	public Dao<PersonMeeting, Integer> getPersonMeetingDao() throws SQLException {
		if (personMeetingDao == null) {
			personMeetingDao = getDao(PersonMeeting.class);
		}
		return personMeetingDao;
	}

	public Dao<Photo, Integer> getPhotoDao() throws SQLException {
		if (photoDao == null) {
			photoDao = getDao(Photo.class);
		}
		return photoDao;
	}
	
	public Dao<UpdateManager, Integer> getUpdateManagerDao() throws SQLException {
		if (updateManagerDao == null) {
			updateManagerDao = getDao(UpdateManager.class);
		}
		return updateManagerDao;
	}

    public Dao<Sponsor, Integer> getSponsorDao() throws SQLException {
        if (sponsorDao == null) {
            sponsorDao = getDao(Sponsor.class);
        }
        return sponsorDao;
    }

	public Dao<Stream, Integer> getStreamDao() throws SQLException {
		if (streamDao == null) {
			streamDao = getDao(Stream.class);
		}
		return streamDao;
	}

    public Dao<Feed, Integer> getFeedDao() throws SQLException {
        if (feedDao == null) {
            feedDao = getDao(Feed.class);
        }
        return feedDao;
    }

    public Dao<EventTool, Integer> getEventToolDao() throws SQLException {
        if (eventToolDao == null) {
            eventToolDao = getDao(EventTool.class);
        }
        return eventToolDao;
    }

    /**
     * Notification is the last entity in every list above; a new entity needs a field, a getter
     * like this one and entries in clearDatabase, onCreate and forceUpgrade.
     */
    public Dao<Notification, Integer> getNotificationDao() throws SQLException {
        if (notificationDao == null) {
            notificationDao = getDao(Notification.class);
        }
        return notificationDao;
    }
}
