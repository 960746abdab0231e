/*
 * Drives ChatFlow directly, with no Android views, feeding it gesture numbers and timestamps. The
 * tests check which action it returns and what it reports about the screen after open, begin,
 * connected and home. A swipe only counts once a page is open, and an accepted swipe blocks the
 * next one for a cooldown.
 */
package com.gardario.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** ChatFlow's rules for turning gestures into start, next and stop. */
public class ChatFlowTest {
    @Test public void aSwipeMustBeQuickWideAndMostlyHorizontal() {
        ChatFlow flow = new ChatFlow();
        flow.open(false);
        // Reading the arguments as horizontal distance, vertical distance, duration and time: 1201
        // is too slow and -1 is below zero. 71 across is too narrow, and 100 across with 80 down
        // is not horizontal enough. 72 across in 1200 passes.
        assertEquals(ChatFlow.Swipe.NONE, flow.swipe(200, 0, 1201, 0));
        assertEquals(ChatFlow.Swipe.NONE, flow.swipe(200, 0, -1, 0));
        assertEquals(ChatFlow.Swipe.NONE, flow.swipe(71, 0, 100, 0));
        assertEquals(ChatFlow.Swipe.NONE, flow.swipe(100, 80, 100, 0));
        assertEquals(ChatFlow.Swipe.START_OR_NEXT, flow.swipe(72, 0, 1200, 0));
    }

    @Test public void leftStopsOnlyWhatRunsAndEachSwipeIsFollowedByACooldown() {
        ChatFlow flow = new ChatFlow();
        flow.open(false);
        // A left swipe with nothing running is refused, and because it was refused the right swipe
        // at the same time is still accepted.
        assertEquals(ChatFlow.Swipe.NONE, flow.swipe(-200, 0, 100, 0));
        assertEquals("a rejected swipe starts no cooldown", ChatFlow.Swipe.START_OR_NEXT, flow.swipe(200, 0, 100, 0));
        flow.begin();
        // The swipe accepted at time 0 blocks the next until time 600: at 599 it is refused, and
        // at 600 it stops the running search.
        assertEquals(ChatFlow.Swipe.NONE, flow.swipe(-200, 0, 100, 599));
        assertEquals(ChatFlow.Swipe.STOP, flow.swipe(-200, 0, 100, 600));
        flow.open(true);
        assertEquals("opening a page clears the cooldown", ChatFlow.Swipe.START_OR_NEXT, flow.swipe(200, 0, 100, 601));
    }

    @Test public void homeIgnoresSwipesAndSearchesAndPagesShowTheirParts() {
        ChatFlow flow = new ChatFlow();
        // A new flow is on home, so swipes are ignored there, and begin plus connected on home
        // still leave it not running.
        assertEquals(ChatFlow.Swipe.NONE, flow.swipe(200, 0, 100, 0));
        flow.begin();
        flow.connected();
        assertFalse(flow.running());
        flow.open(true);
        assertTrue(flow.cameraPreview());
        assertTrue(flow.preferencesVisible());
        flow.begin();
        assertFalse(flow.preferencesVisible());
        flow.home();
        assertFalse(flow.cameraPreview());
    }
}
