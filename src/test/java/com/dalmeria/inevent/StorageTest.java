/*
 * Checks what the app keeps on the device. GlobalContents stores the signed-in person and the
 * current event, and ContentHelper reads them back as the next start would. Person, speaker and
 * feed save events posted on the EventBus end in rows read through DatabaseHelper's DAOs. After
 * each post, waitFor polls a row count until the handler's writes show, so the asserts that follow
 * see the finished save.
 */
package com.dalmeria.inevent;

import android.content.Context;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.service.FeedService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SpeakerService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The signed-in person and current event kept between starts, and the save handlers' writes to the database. */
public class StorageTest extends InEventTestBase {

    private final Context app = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;

    @Before
    public void openDatabase() {
        // Taken before each test, so the DAO counts and lookups below run against the app's own
        // database.
        db = ContentHelper.getDbHelper(app);
    }

    private static JsonObject json(String text) {
        // Fixtures are written with single quotes and turned into JSON here, e.g. {'personID':1}
        // becomes {"personID":1}, so a fixture value can't hold an apostrophe.
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    /**
     * roleID 6 is the staff role and private '1' a private enrolment, which isStaff and isPrivate
     * read back; the one tag is the only person-tag link the save test expects.
     */
    private static final String ANA = "{'personID':1,'tokenID':'tok-ana','name':'Ana Lima','email':'ana@example.com',"
            + "'headline':'Organizer @ InEvent','roleID':6,'private':'1',"
            + "'tags':[{'tagID':7,'eventID':101,'name':'Mobile','color':'#ff0000','type':'person'}]}";
    /**
     * Dates are epoch seconds given as numbers, and the event reads dateEnd back as a string.
     */
    private static final String SUMMIT = "{'eventID':101,'name':'Mobile Summit 2030','city':'Sao Paulo',"
            + "'dateBegin':1905498000,'dateEnd':1905703200,'approved':1,'automaticEnrollment':'1','sponsor':'0'}";

    @Test
    public void signedInPersonAndCurrentEventAreReadBack() throws Exception {
        GlobalContents globalContents = GlobalContents.getGlobalContents(app);
        globalContents.setAuthenticatedUser(new Person(json(ANA)));
        // Read back from storage, as the next start does.
        Person user = ContentHelper.getContentHelper(app).getAuthenticatedUser(app);
        assertEquals("tok-ana", user.getTokenID());
        assertEquals(1, user.getPersonID());
        assertEquals("Ana Lima", user.getName());
        assertEquals("Organizer @ InEvent", user.getHeadline());
        assertTrue(user.isStaff(app));
        assertTrue(user.isPrivate());
        assertEquals("Mobile", user.getTags().get(0).getName());
        // The database row has the person, but never the token.
        Person row = db.getPersonDao().queryForId(1);
        assertEquals("ana@example.com", row.getEmail());
        assertEquals("", row.getTokenID());

        globalContents.setCurrentEvent(new Event(json(SUMMIT)));
        // The event is stored for the session before ContentHelper reads it back.
        globalContents.storeCurrentEventForSession();
        Event event = ContentHelper.getContentHelper(app).getCurrentEvent(app);
        assertEquals(101, event.getEventID());
        assertEquals("Mobile Summit 2030", event.getName());
        assertEquals("1905703200", event.getDateEnd());
        assertEquals("1", event.getApproved());
        assertTrue(event.isAutomaticEnrollment());

        // Once the session's event is dropped, GlobalContents reports no current event.
        globalContents.destroyCurrentEventForSession();
        assertNull(GlobalContents.getGlobalContents(app).getCurrentEvent());
    }

    @Test
    public void peopleListSaveStoresPeopleTagsAndOneLinkEach() throws Exception {
        final Event event = new Event(json(SUMMIT));
        event.saveToBD(app);
        List<Person> people = Arrays.asList(new Person(json(ANA)),
                new Person(json("{'personID':2,'name':'Bruno Costa','roleID':1,'tags':[]}")));
        // Ana has one tag and Bruno an empty list, so the first save ends with two person-event
        // links and one person-tag link, the counts waitFor polls for.
        EventBus.getDefault().post(new PersonService.PeopleListSaveEvent(people, null, event, app));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return db.getPersonEventDao().countOf() == 2 && db.getPersonTagDao().countOf() == 1;
            }
        });
        // Saved again, as a refresh does, with one more person last: the links are not doubled.
        people = Arrays.asList(people.get(0), people.get(1),
                new Person(json("{'personID':3,'name':'Carla Dias','roleID':1}")));
        EventBus.getDefault().post(new PersonService.PeopleListSaveEvent(people, null, event, app));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return db.getPersonEventDao().countOf() >= 3;
            }
        });
        // Waiting for at least 3 links and then asserting exactly 3 shows the two old links were
        // kept once: doubling them would give 2 + 3 = 5.
        assertEquals(3, db.getPersonEventDao().countOf());
        assertEquals(1, db.getPersonTagDao().countOf());
        // Ana's tag is saved again but stays one row in both the tag and person-tag tables; Carla,
        // with no tags key, adds none.
        assertEquals(1, db.getTagDao().countOf());

        // populatePeople fills the event's people from the database, with Ana and Bruno first and
        // their tags loaded, Bruno's list empty rather than absent.
        event.populatePeople(db);
        assertEquals("Ana Lima", event.getPeople().get(0).getName());
        assertEquals("Bruno Costa", event.getPeople().get(1).getName());
        assertEquals(3, event.getPeople().size());
        assertEquals("Mobile", event.getPeople().get(0).getTags().get(0).getName());
        assertTrue(event.getPeople().get(1).getTags().isEmpty());
    }

    @Test
    public void speakerListSaveLinksSpeakersToTheEvent() throws Exception {
        final Event event = new Event(json(SUMMIT));
        event.saveToBD(app);
        // Response.success wraps the list as a successful Retrofit reply, the form this save event
        // takes.
        EventBus.getDefault().post(new SpeakerService.SaveSpeakerListEvent(Response.success(Arrays.asList(
                new Speaker(json("{'speakerID':301,'name':'Marta Souza','headline':'CTO @ Acme','activities':[{'activityID':201}]}")))),
                event, app));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // One speaker saved against the event gives one speaker-event link.
                return db.getSpeakerEventDao().countOf() == 1;
            }
        });
        event.populateSpeakers(db);
        Speaker marta = event.getSpeakers().get(0);
        assertEquals("Marta Souza", marta.getName());
        assertEquals("CTO @ Acme", marta.getHeadline());
        // The speaker's activities are read back through org.json, still holding activity 201.
        assertEquals(201, new org.json.JSONArray(marta.getActivities()).getJSONObject(0).getInt("activityID"));
    }

    @Test
    public void feedFirstPageReplacesTheCacheLaterPagesAdd() throws Exception {
        final Feed one = new Feed(json("{'feedID':1,'eventID':101,'type':'feed','text':'Welcome','date':1905498000}"));
        final Feed two = new Feed(json("{'feedID':2,'eventID':101,'type':'feed','text':'Doors open','likes':3,'date':1905499000}"));
        final Feed three = new Feed(json("{'feedID':3,'eventID':101,'type':'photo','date':1905500000}"));
        // The boolean is false for a first page, which replaces the cached feed, and true for a
        // later page, which adds to it; here two rows are cached.
        EventBus.getDefault().post(new FeedService.FeedListSaveEvent(Response.success(Arrays.asList(one, two)), false, app));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return db.getFeedDao().countOf() == 2;
            }
        });
        // Fields beyond the id and text are stored too: feed 2 keeps its 3 likes.
        assertEquals(3, db.getFeedDao().queryForId(2).getLikes());

        // A later page adds: 2 cached plus feed 3 gives the 3 rows waited for.
        EventBus.getDefault().post(new FeedService.FeedListSaveEvent(Response.success(Arrays.asList(three)), true, app));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return db.getFeedDao().countOf() == 3;
            }
        });

        // A new first page drops what the server no longer returns.
        EventBus.getDefault().post(new FeedService.FeedListSaveEvent(Response.success(Arrays.asList(two)), false, app));
        // The new first page holds only feed 2, so feeds 1 and 3 go and one row is left.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return db.getFeedDao().countOf() == 1;
            }
        });
        // The row that stays is feed 2 with its text.
        assertNotNull(db.getFeedDao().queryForId(2));
        assertEquals("Doors open", db.getFeedDao().queryForId(2).getText());
    }
}
