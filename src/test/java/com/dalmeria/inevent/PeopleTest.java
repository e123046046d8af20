package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dalmeria.inevent.fragment.NetworkingFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The People tab: directory, search, tag filter, favourites, chat and contact sync. */
public class PeopleTest extends InEventTestBase {

    private EventActivity home;

    @Test
    public void directoryListsSearchesAndFiltersTheEventsPeople() throws Exception {
        openPeople("bruno@example.com", "bruno123");
        // Before the list has loaded the Tag table is empty: no filter.
        home.fab.performClick();
        idle();
        assertTrue(visibleTexts(home).contains(app().getString(R.string.snackbar_text_no_tags_filter)));
        final RecyclerView list = peopleList();
        // Carla is private: left out for others.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(names("Ana Lima", "Bruno Costa"), rowNames(list));

        // The interest filter offers the people's tags; Android keeps Bruno.
        home.fab.performClick();
        AlertDialog filter = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup chips = (ViewGroup) filter.findViewById(R.id.layoutTags);
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) tags.add(((TextView) chips.getChildAt(i)).getText().toString());
        assertEquals(names("ANDROID", "DESIGN"), tags);
        chips.getChildAt(0).performClick();
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(names("Bruno Costa"), rowNames(list));

        // Tapping oneself opens the own profile; someone else opens their profile.
        list.getChildAt(0).performClick();
        assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Search in the action bar asks the server for matching people.
        SearchView search = (SearchView) shadowOf(home).getOptionsMenu().findItem(R.id.item_search).getActionView();
        search.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        search.setQuery("ana", true);
        waitFor(() -> visibleTexts(home).contains("Organizer @ InEvent"));
    }

    /** Signs in, opens Mobile Summit and its People tab. */
    private void openPeople(String username, String password) throws Exception {
        home = openEventAs(username, password, "Mobile Summit 2030");
        GridView tabs = (GridView) home.findViewById(R.id.bottomTab);
        tabs.performItemClick(tabs.getChildAt(2), 2, 2);
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    private RecyclerView peopleList() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NetworkingFragment people = (NetworkingFragment) home.getSupportFragmentManager().findFragmentByTag("" + EventActivity.Type.NETWORKING);
        for (android.support.v4.app.Fragment tab : people.getChildFragmentManager().getFragments()) {
            if (tab instanceof com.dalmeria.inevent.fragment.NetworkingPeopleFragment) return (RecyclerView) tab.getView().findViewById(R.id.recyclerView);
        }
        return null;
    }

    private static List<String> rowNames(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.personName)).getText().toString());
        }
        return out;
    }

    private static List<String> names(String... names) {
        return java.util.Arrays.asList(names);
    }
}
