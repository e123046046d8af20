/*
 * Opens the main screen and checks the events tab against the server: the list fills, its rows
 * show in order, the same events land in the local database, and a search narrows the list. Each
 * step waits with waitFor, since loading, storing and searching finish in the background.
 */
package com.dalmeria.inevent;

import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EventListTest extends InEventTestBase {

    /** The events tab lists the company's events from the server (and stores them); search narrows them by name. */
    @Test
    public void eventsTabListsAndSearchesEvents() throws Exception {
        final MainActivity main = openMain();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        List<String> texts = visibleTexts(main);
        assertTrue(texts.indexOf("Mobile Summit 2030") >= 0);
        // If Design Week is missing its index is -1, so this check fails too.
        assertTrue(texts.indexOf("Mobile Summit 2030") < texts.indexOf("Design Week 2031"));
        assertTrue(texts.contains("SAO PAULO, SP"));
        // Storing is awaited on its own rather than assumed once the list shows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ContentHelper.getDbHelper(main).getEventDao().countOf() == 2;
            }
        });
        Event summit = ContentHelper.getDbHelper(main).getEventDao().queryForId(101);
        assertEquals("Sao Paulo", summit.getCity());
        assertEquals("1905498000", summit.getDateBegin());
        assertTrue(summit.isAutomaticEnrollment());

        EditText search = (EditText) main.findViewById(R.id.editSearch);
        search.setText("design");
        // The keyboard's search action starts the search; lower-case "design" still matches
        // "Design Week 2031", so matching ignores case.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        texts = visibleTexts(main);
        assertTrue(texts.contains("Design Week 2031"));
        assertFalse(texts.contains("Mobile Summit 2030"));
        // The narrowed list leaves the stored rows as they were.
        Event stored = ContentHelper.getDbHelper(main).getEventDao().queryForId(102);
        assertEquals("Design Week 2031", stored.getName());
    }
}
