/*
 * Drives a first start under Robolectric screen by screen. Each screen is built from the intent
 * the one before it started, which the base class's nextStarted hands back. The asserts therefore
 * check both where control goes next and that each finished screen starts exactly one other.
 */
package com.dalmeria.inevent;

import android.content.Intent;

import com.dalmeria.inevent.fragment.EventListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends InEventTestBase {

    /** First start: tutorial; its last page opens the main screen's events tab; later starts skip it. */
    @Test
    public void firstRunOpensTheTutorial() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // On a first run MainActivity starts the tutorial and finishes itself instead of showing
        // its tabs.
        Intent next = nextStarted();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.get().isFinishing());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
        // Next walks the three pages; only Next on the last one ends the tutorial.
        tutorial.findViewById(R.id.buttonTutorialNext).performClick();
        tutorial.findViewById(R.id.buttonTutorialNext).performClick();
        // Two clicks reach the third page without starting any screen, and that page shows Start
        // among its texts.
        assertNull(nextStarted());
        assertTrue(visibleTexts(tutorial).contains("Start"));
        tutorial.findViewById(R.id.buttonTutorialNext).performClick();
        assertTrue(tutorial.isFinishing());
        next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity second = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        // No intent after this start means the tutorial is not shown again.
        assertNull(nextStarted());
        assertFalse(second.isFinishing());
        // The pager holds one tab, the events list.
        assertEquals(1, second.adapter.getCount());
        assertEquals("Events", second.adapter.getPageTitle(0));
        assertTrue(second.adapter.getItem(0) instanceof EventListFragment);
        assertTrue(visibleTexts(second).contains("Events"));
    }
}
