/*
 * Covers the search lifecycle against the matching service. The tests walk through the age gate
 * and gender question before a first search, starting by swipe or accessibility action, and
 * stopping by a left swipe. They also cover an error from the service ending the search, and
 * recovery after the service drops and returns. textPage presets the adult flag and gender,
 * launches, and opens the text page. service.online() gives how many are searching.
 */
package com.gardario.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starting and stopping the search through the matching service, and its errors. */
@RunWith(RobolectricTestRunner.class)
public class MatchingTest {
    @Before public void serve() throws Exception { Harness.serve(); }
    @After public void close() { Harness.closeAll(); }

    private static String title() { return shadowOf(Harness.dialog()).getTitle().toString(); }

    /**
     * Idling after the click runs the dialog's callbacks and opens any dialog they show.
     */
    private static void press(int button) { Harness.dialog().getButton(button).performClick(); Harness.later(0); }

    private static MainActivity textPage(boolean adult, String gender) {
        Harness.settings().edit().putBoolean("adult", adult).putString("gender", gender).apply();
        MainActivity activity = Harness.launch().get();
        Harness.click(activity, "Start text chat");
        return activity;
    }

    @Test public void swipeRightPassesTheAgeGateAndGenderThenSearches() {
        MainActivity activity = textPage(false, "");
        Harness.swipe(activity, true);
        assertEquals("Gardario is for adults 18+", title());
        // The neutral button opens the terms page and shows the gate again rather than passing it.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("https://videochat.example/terms.html", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("Read policies asks again", "Gardario is for adults 18+", title());
        // Accepting saves the adult flag and moves on to the gender question, since the gender is
        // still empty.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Harness.settings().getBoolean("adult", false));
        assertEquals("Your gender", title());
        shadowOf(Harness.dialog()).clickOnItem(0);
        Harness.until(() -> Harness.shows(activity, "Searching · waiting for another person"));
        assertTrue(Harness.shows(activity, "● 1,733 active"));
        assertEquals(1, Harness.service.online());
    }

    @Test public void leavingTheAgeGateClosesTheApp() {
        MainActivity activity = textPage(false, "");
        // The accessibility next action starts a search like a right swipe, reaching the gate
        // without any touch events.
        Harness.<View>field(activity, "stage").performAccessibilityAction(R.id.gardario_next, null);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Leaving at the gate finishes the activity before any search reaches the service.
        assertEquals(0, Harness.service.online());
    }

    @Test public void swipeLeftWhileSearchingLeaves() {
        MainActivity activity = textPage(true, "man");
        View stage = Harness.field(activity, "stage");
        stage.performAccessibilityAction(R.id.gardario_next, null);
        Harness.until(() -> Harness.shows(activity, "Searching · waiting for another person") && Harness.service.online() == 1);
        AccessibilityNodeInfo info = stage.createAccessibilityNodeInfo();
        // While searching, the stage offers a stop action labelled for screen readers.
        assertTrue(info.getActionList().stream().anyMatch(action -> action.getId() == R.id.gardario_stop && "Stop matching".contentEquals(action.getLabel())));
        Harness.swipe(activity, false);
        Harness.until(() -> Harness.shows(activity, "Ready when you are") && Harness.service.online() == 0);
        assertFalse(Harness.<ChatFlow>field(activity, "flow").running());
    }

    @Test public void aBadRequestEndsTheSearchWithTheServiceMessage() {
        // With gender "other" the service answers with an error; its message replaces the status
        // and the search ends.
        MainActivity activity = textPage(true, "other");
        Harness.swipe(activity, true);
        Harness.until(() -> Harness.shows(activity, "Choose your gender before matching."));
        assertFalse(Harness.<ChatFlow>field(activity, "flow").running());
        assertEquals(0, Harness.service.online());
    }

    @Test public void networkErrorsRetryAndAnExpiredSessionEndsTheSearchUntilTheNextStart() throws Exception {
        MainActivity activity = textPage(true, "woman");
        Harness.swipe(activity, true);
        Harness.until(() -> Harness.shows(activity, "Searching · waiting for another person"));
        // Polls now fail with network errors, which the app reports and keeps retrying.
        Harness.stopService();
        Harness.until(() -> Harness.shows(activity, "Network interrupted · retrying…"));
        // The service comes back knowing no session: the next poll gets its 401.
        Harness.serve();
        // The new service on the same port knows no session and answers 401, which ends the
        // search. A later swipe then searches again, with one person online.
        Harness.until(() -> Harness.shows(activity, "Your session has expired. Please start again."));
        assertFalse(Harness.<ChatFlow>field(activity, "flow").running());
        Harness.swipe(activity, true);
        Harness.until(() -> Harness.shows(activity, "Searching · waiting for another person") && Harness.service.online() == 1);
    }
}
