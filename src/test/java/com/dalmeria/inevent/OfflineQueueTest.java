/*
 * Checks that a DefAPI request which can't reach the server is handed to its delegate with
 * hasInternet false, is stored as an object to synchronize, and goes to the server only after a
 * later request gets through. Reply records whether each request got through and its status, and
 * its context lets DefAPI queue and replay. Each test edits while pointing at no server, then sets
 * the inevent.api system property back to the test server and sends an unrelated Person.find. It
 * then checks the server's people row and that slot 0 of the queue is empty again.
 */
package com.dalmeria.inevent;

import android.content.Context;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A DefAPI request made while the server can't be reached is queued and sent after the next one that gets through. */
public class OfflineQueueTest extends InEventTestBase {

    /** Replies of requests whose delegate has a context (so DefAPI may queue and replay). */
    private static class Reply extends Delegate {
        /**
         * Boolean rather than boolean, so null means no reply yet; the tests wait for it to become
         * non-null.
         */
        Boolean hasInternet;
        int status;

        @Override
        public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
            // The response's status line is read only when the request got through; offline,
            // status stays 0.
            this.status = hasInternet ? response.getStatusLine().getStatusCode() : 0;
            this.hasInternet = hasInternet;
        }

        @Override
        public Context getContext() {
            return app();
        }
    }

    /**
     * Reads the city column of the person's row on the test server.
     */
    private static String cityOnServer(String personID) {
        return serverRow("people", "personID", personID).get("city").getAsString();
    }

    @Test
    public void offlineEditIsSentAfterTheNextRequest() throws Exception {
        Person user = storeSignedInUser("diego@example.com", "diego123");

        final Reply offline = new Reply();
        user.setCity("Recife");
        // From here the edit can't reach any server, so it must be queued instead of lost.
        pointAtNoServer();
        user.edit(new String[] { "city" }, new DefAPI(offline));
        waitFor(() -> offline.hasInternet != null);
        assertFalse(offline.hasInternet);
        // Slot 0 of the objects to synchronize must hold the queued person.edit call with the new
        // city; the assertion message prints what was queued if it doesn't.
        String queued = ContentHelper.getContentHelper(app()).loadObjectToSynchronize(0, app());
        assertTrue(queued, queued.contains("person.edit") && queued.contains("Recife"));
        // The failed edit changed nothing on the server yet.
        assertEquals("", cityOnServer("4"));

        // Pointing inevent.api back at the test server lets the next request through.
        System.setProperty("inevent.api", server.baseUrl());
        final Reply online = new Reply();
        // Person.find has nothing to do with the edit; its success is what should make DefAPI send
        // the queued edit.
        Person.find(user.getTokenID(), new DefAPI(online));
        waitFor(() -> online.hasInternet != null);
        assertEquals(200, online.status);
        // The replay may land after the find's own reply, so the test polls the server row rather
        // than asserting at once.
        waitFor(() -> "Recife".equals(cityOnServer("4")));
        // Null at slot 0 shows the queue was emptied once the edit was sent.
        assertNull(ContentHelper.getContentHelper(app()).loadObjectToSynchronize(0, app()));
    }

    /** Two requests queued offline are both sent after the next one that gets through, and once only. */
    @Test
    public void queuedEditsAreEachSentOnce() throws Exception {
        Person user = storeSignedInUser("carla@example.com", "carla123");
        pointAtNoServer();
        final Reply city = new Reply();
        user.setCity("Recife");
        edit(user, "city", new DefAPI(city));
        // Waiting for each offline reply before the next edit queues the two edits one after
        // another.
        waitFor(() -> city.hasInternet != null);
        final Reply company = new Reply();
        user.setCompany("Acme");
        edit(user, "company", new DefAPI(company));
        waitFor(() -> company.hasInternet != null);

        System.setProperty("inevent.api", server.baseUrl());
        final Reply online = new Reply();
        Person.find(user.getTokenID(), new DefAPI(online));
        // Both queued edits must reach the same row, so the wait checks the city and the company
        // together.
        waitFor(() -> "Recife".equals(cityOnServer("3"))
                && "Acme".equals(serverRow("people", "personID", "3").get("company").getAsString()));
        assertNull(ContentHelper.getContentHelper(app()).loadObjectToSynchronize(0, app()));

        // The city changes again; the next request that gets through sends the old edits no more.
        user.setCity("Natal");
        // This edit goes straight through online; if the earlier Recife edit were replayed again
        // later, it would overwrite Natal.
        assertEquals(200, send(api -> edit(user, "city", api)).status);
        final Reply again = new Reply();
        Person.find(user.getTokenID(), new DefAPI(again));
        waitFor(() -> again.hasInternet != null);
        // Lets any replay that the find might trigger finish before the server row is checked.
        finishBackgroundWork();
        assertEquals("Natal", cityOnServer("3"));
    }

    /**
     * user.edit declares ReflectiveOperationException, so this wrapper lets it run inside the
     * lambda passed to send and turns such a failure into an AssertionError that fails the test.
     */
    private static void edit(Person user, String field, DefAPI api) {
        try {
            user.edit(new String[] { field }, api);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
