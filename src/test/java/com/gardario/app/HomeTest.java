/*
 * Exercises MainActivity's home screen and chat page through Harness while the matching service
 * runs. The tests cover what home shows, picking a theme and keeping it, the menu's links and
 * dialogs, the text chat page and going back, and remembered preferences with the country search.
 * Tests about remembering destroy the first activity and launch a second, which reads the same
 * shared preferences.
 */
package com.gardario.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The home screen, themes, the menu, the chat page and the preferences. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before public void serve() throws Exception { Harness.serve(); }
    @After public void close() { Harness.closeAll(); }

    /**
     * Reads the theme colour from the root view's background, which must be a ColorDrawable or the
     * cast fails.
     */
    private static int background(MainActivity activity) { return ((ColorDrawable) Harness.<View>field(activity, "appRoot").getBackground()).getColor(); }

    @Test public void homeShowsLogoTitleAndActionsWithAWorkingEngine() {
        MainActivity activity = Harness.launch().get();
        assertNull("no 'Unable to initialize' dialog", Harness.dialog());
        // A non-null call field shows the chat engine was created during launch.
        assertNotNull(Harness.field(activity, "call"));
        for (String text : new String[]{"gardario", "◐", "☰", "Start text chat", "Start video chat", "18+ only", "Community rules"})
            assertTrue(text, Harness.shows(activity, text));
        ImageView logo = null;
        // Keeps the last shown ImageView in layout order as the logo; if there is none, the next
        // line fails with a NullPointerException.
        for (View view : Harness.views(activity.getWindow().getDecorView())) if (view instanceof ImageView && view.isShown()) logo = (ImageView) view;
        assertNotNull(logo.getDrawable());
        assertEquals(ThemePalette.ALL[0].background, background(activity));
    }

    @Test public void pickedThemeRestylesEverythingAndIsRemembered() {
        ActivityController<MainActivity> controller = Harness.launch();
        MainActivity activity = controller.get();
        Harness.click(activity, "◐");
        ListAdapter items = Harness.dialog().getListView().getAdapter();
        // There are 17 theme rows, and the current one, index 0 on a first launch, carries the
        // check mark.
        assertEquals(17, items.getCount());
        assertTrue(items.getItem(0).toString().startsWith("✓ Gardario · Default"));
        assertFalse(items.getItem(2).toString().startsWith("✓"));
        // Index 2 is the palette that ThemePalette.get("matrix") returns, listed as Digital Rain.
        shadowOf(Harness.dialog()).clickOnItem(2);
        ThemePalette matrix = ThemePalette.get("matrix");
        assertEquals(matrix.background, background(activity));
        assertEquals(matrix.background, activity.getWindow().getStatusBarColor());
        // Each backdrop must hold the very same palette object, not just an equal one.
        for (ThemeBackdrop backdrop : Harness.<List<ThemeBackdrop>>field(activity, "backdrops")) assertSame(matrix, Harness.field(backdrop, "theme"));
        // Destroyed before relaunching so the second activity has to read the saved choice rather
        // than any state still in memory.
        controller.pause().stop().destroy();

        MainActivity again = Harness.launch().get();
        assertEquals(matrix.background, background(again));
        Harness.click(again, "◐");
        assertTrue(Harness.dialog().getListView().getAdapter().getItem(2).toString().startsWith("✓ Digital Rain"));
    }

    @Test public void menuOpensPagesAboutAndLicences() {
        MainActivity activity = Harness.launch().get();
        String[] pages = {"community-rules", "privacy", "terms"};
        // Menu items 2 to 4 open the three policy pages in this order, each through a VIEW intent.
        for (int i = 0; i < pages.length; i++) {
            Harness.click(activity, "☰");
            // Seven menu entries: 5 is About, with the app version in its title, and 6 is the
            // licences dialog.
            assertEquals(7, Harness.dialog().getListView().getAdapter().getCount());
            shadowOf(Harness.dialog()).clickOnItem(2 + i);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https://videochat.example/" + pages[i] + ".html", intent.getDataString());
        }
        Harness.click(activity, "☰");
        shadowOf(Harness.dialog()).clickOnItem(5);
        assertEquals("Gardario Android 4.1.0", shadowOf(Harness.dialog()).getTitle().toString());
        Harness.click(activity, "☰");
        shadowOf(Harness.dialog()).clickOnItem(6);
        assertEquals("Open-source licenses", shadowOf(Harness.dialog()).getTitle().toString());
        assertTrue(shadowOf(Harness.dialog()).getMessage().toString().contains("WebRTC"));

        // With activity checks on, an intent that nothing can handle fails to start, and the app
        // shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Harness.click(activity, "Community rules");
        assertEquals("No browser available", ShadowToast.getTextOfLatestToast());
    }

    @Test public void textChatPageOpensAndBackReturnsHome() {
        MainActivity activity = Harness.launch().get();
        Harness.click(activity, "Start text chat");
        for (String text : new String[]{"‹", "gardario", "● ", "⚑", "◐", "Ready when you are", "I am", "Country", "Looking for", "Swipe right: start / next"})
            assertTrue(text, Harness.shows(activity, text));
        assertFalse(Harness.shows(activity, "Start video chat"));
        // Moves the looper clock six seconds ahead so the delayed hiding of the swipe hint runs.
        Harness.later(6_000);
        assertFalse("the swipe hint hides after 6 s", Harness.shows(activity, "Swipe right"));
        Harness.click(activity, "‹");
        assertTrue(Harness.shows(activity, "Start text chat"));

        Harness.click(activity, "Start text chat");
        // A full key press, down then up; on the chat page, back returns home instead of finishing
        // the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(Harness.shows(activity, "Start text chat"));
        assertFalse(activity.isFinishing());
    }

    @Test public void preferencesAreRememberedAndTheCountrySearchNarrows() {
        ActivityController<MainActivity> controller = Harness.launch();
        MainActivity activity = controller.get();
        Harness.click(activity, "Start text chat");
        Harness.click(activity, "I am");
        assertEquals("Your gender", shadowOf(Harness.dialog()).getTitle().toString());
        // Item 1 of the gender list is Male, shown afterwards on the button's second line.
        shadowOf(Harness.dialog()).clickOnItem(1);
        assertTrue(Harness.shows(activity, "I am\nMale"));

        Harness.click(activity, "Country");
        List<View> parts = Harness.views(Harness.dialog().getWindow().getDecorView());
        ListView list = (ListView) parts.stream().filter(view -> view instanceof ListView).findFirst().get();
        assertEquals("Worldwide", list.getAdapter().getItem(0));
        ((EditText) parts.stream().filter(view -> view instanceof EditText).findFirst().get()).setText("germ");
        // Typing in the dialog's EditText filters the list at once, and the lowercase query still
        // matches exactly one country.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA Germany", list.getAdapter().getItem(0));
        // A null view and id 0 still run the list's item listener for position 0.
        list.performItemClick(null, 0, 0);
        assertTrue(Harness.shows(activity, "Country\n\uD83C\uDDE9\uD83C\uDDEA Germany"));

        Harness.click(activity, "Looking for");
        // The dialog title shows the current target, Everyone when nothing has been chosen.
        assertEquals("Looking for: Everyone", shadowOf(Harness.dialog()).getTitle().toString());
        controller.pause().stop().destroy();

        MainActivity again = Harness.launch().get();
        Harness.click(again, "Start text chat");
        assertTrue(Harness.shows(again, "I am\nMale"));
        assertTrue(Harness.shows(again, "Country\n\uD83C\uDDE9\uD83C\uDDEA Germany"));
    }
}
