/*
 * Shared test steps. They keep one matching service alive for the whole run on a fixed port and
 * publish its origin in the gardario.origin system property. They launch MainActivity through
 * Robolectric and track every launch so closeAll can tear it down. They also act as a user by
 * finding shown text, clicking, swiping and waiting. Waiting runs the main looper in a loop while
 * the app's other threads and the service do their work.
 */
package com.gardario.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import matching.MatchingService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps shared by the tests: the matching service stand-in, the launch, a user's gestures. */
final class Harness {
    /**
     * Null between stopService and the next serve; tests read it to count searchers and to fetch
     * the reports it received.
     */
    static MatchingService service;
    /**
     * Zero before the first serve, then the port parsed from the origin, so every later start
     * passes the same port.
     */
    private static int port;
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    private Harness() {}

    /** Starts the stand-in (once, or again after stopService) and points Api at it before Api is first loaded. */
    static void serve() throws IOException {
        // Returning early keeps one service across tests, so each @Before call after the first
        // costs nothing and keeps the same origin.
        if (service != null) return;
        service = MatchingService.start(port);
        // Everything up to the last colon is removed, so an origin ending in :8123 gives 8123.
        port = Integer.parseInt(service.origin().replaceAll(".*:", ""));
        System.setProperty("gardario.origin", service.origin());
    }

    /** The service goes away; serve() brings a new one, which knows no session, on the same port. */
    static void stopService() {
        // Requires a running service: a second call without serve in between throws a
        // NullPointerException on the null field.
        service.stop();
        service = null;
    }

    static int port() { return port; }

    static SharedPreferences settings() { return RuntimeEnvironment.getApplication().getSharedPreferences("native-settings", 0); }

    /** As Android's launcher starts it: create, start, resume, visible. */
    static ActivityController<MainActivity> launch() {
        // setup() runs create, start, postCreate, resume and visible in order, as a launcher start
        // would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        return controller;
    }

    static ActivityController<MainActivity> controller(MainActivity activity) {
        // Finds only activities started through launch; for any other, get() throws
        // NoSuchElementException.
        return launched.stream().filter(controller -> controller.get() == activity).findFirst().get();
    }

    /** Closes what the test left open, and waits until the service sees no one searching. */
    static void closeAll() {
        for (ActivityController<MainActivity> controller : launched) {
            // Activities a test already destroyed are skipped. pause and stop run only when the
            // activity's own started field is true, so each activity goes through its remaining
            // lifecycle steps in order before destroy.
            if (controller.get().isDestroyed()) continue;
            if (Harness.<Boolean>field(controller.get(), "started")) controller.pause().stop();
            controller.destroy();
        }
        launched.clear();
        // Waits until no one is searching so the next test's online counts start from zero;
        // skipped while the service is stopped.
        if (service != null) until(() -> service.online() == 0);
    }

    /** Runs the main looper until the condition holds, while the app's threads and the service work. */
    static void until(BooleanSupplier condition) {
        // A 30-second wall-clock deadline. Each round idles the looper, checks the condition, then
        // sleeps 10 ms so background threads can progress.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static List<?> history(MainActivity activity) { return field(activity, "history"); }

    /** ⚑, then the newest partner: the report dialog. */
    static AlertDialog reportDialog(MainActivity activity) {
        // The flag control lists recent partners; clicking item 0, the newest, and letting posted
        // work run opens the report dialog.
        click(activity, "⚑");
        assertEquals("Recent partners · last 5", shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(0);
        later(0);
        assertEquals("Report or block partner", shadowOf(dialog()).getTitle().toString());
        return dialog();
    }

    /** Two app instances, each with its own guest session, matched and connected on a page ("Start text chat"). */
    static MainActivity[] pair(String page) {
        // Presetting adult and gender lets both launches go straight to searching, without the age
        // gate or the gender question.
        settings().edit().putBoolean("adult", true).putString("gender", "woman").apply();
        MainActivity[] both = {launch().get(), launch().get()};
        // Each instance opens the page and swipes right; the service then matches the two with
        // each other.
        for (MainActivity activity : both) { click(activity, page); swipe(activity, true); }
        until(() -> chatting(both[0]) && chatting(both[1]));
        return both;
    }

    /** Connected, with the composer shown once the data channel is open. */
    static boolean chatting(MainActivity activity) { return shows(activity, "Connected") && shows(activity, "↗"); }

    /** Every text the status line shows from now on. */
    static List<String> statuses(MainActivity activity) {
        List<String> seen = new CopyOnWriteArrayList<>();
        Harness.<TextView>field(activity, "status").addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            // Records the full new text once per change, so a status shown twice appears twice.
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { seen.add(text.toString()); }
            @Override public void afterTextChanged(Editable text) {}
        });
        return seen;
    }

    /** Lets the main looper's clock move on, running what falls due. */
    static void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        // Depth-first with the parent before its children, so text() returns the first match in
        // layout order.
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        return all;
    }

    /** The first shown TextView (buttons included) under root whose text starts with prefix, or null. */
    static TextView text(View root, String prefix) {
        // isShown needs the view and all its ancestors visible, so controls on hidden pages never
        // match.
        for (View view : views(root))
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        return null;
    }

    static TextView text(MainActivity activity, String prefix) { return text(activity.getWindow().getDecorView(), prefix); }

    static boolean shows(MainActivity activity, String prefix) { return text(activity, prefix) != null; }

    static void click(MainActivity activity, String prefix) {
        TextView view = text(activity, prefix);
        // Fails when nothing matches instead of silently skipping; the idle afterwards runs
        // whatever the click posted.
        if (view == null) throw new AssertionError("No control shows " + prefix);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A quick horizontal swipe across the stage, away from every control. */
    static void swipe(MainActivity activity, boolean right) {
        // Positions scale dp by density: 120 dp across at a height of 150 dp over 200 ms, left to
        // right or the reverse.
        float density = activity.getResources().getDisplayMetrics().density, y = 150 * density;
        float from = (right ? 100 : 220) * density, to = (right ? 220 : 100) * density;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, to, y, 0);
        activity.dispatchTouchEvent(down);
        activity.dispatchTouchEvent(up);
        down.recycle(); up.recycle();
        // The next swipe must come after ChatFlow's cooldown.
        later(700);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField searches only the object's own class, not its superclasses, so the
            // field must be declared there.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }
}
