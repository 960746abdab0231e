/*
 * Runs two MainActivity instances in one process, each with its own guest session, paired through
 * the matching service and connected over a WebRTC data channel. The tests check messaging, moving
 * to the next partner, a partner leaving, a join that never connects, reporting, blocking, and a
 * report retried after the service drops. They reach private fields such as call, channel, input
 * and messages through Harness.field, to send raw buffers or close the channel.
 */
package com.gardario.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.DataChannel;

/** Text chat between two app instances matched through the service. */
@RunWith(RobolectricTestRunner.class)
public class PeerTest {
    @Before public void serve() throws Exception { Harness.serve(); }
    @After public void close() { Harness.closeAll(); }

    /**
     * Counts message rows, sent and received alike.
     */
    private static int shownMessages(MainActivity activity) { return Harness.<LinearLayout>field(activity, "messages").getChildCount(); }

    private static void type(MainActivity activity, String text) { Harness.<EditText>field(activity, "input").setText(text); }

    @Test public void matchedAppsConnectAndRememberThePartner() {
        MainActivity[] both = Harness.pair("Start text chat");
        for (MainActivity activity : both) {
            // Each side records exactly one partner, and that enables the report flag.
            assertEquals(1, Harness.history(activity).size());
            assertTrue(Harness.text(activity, "⚑").isEnabled());
        }
        assertEquals(2, Harness.service.online());
    }

    @Test public void messagesReachBothSidesAndBadInputIsDropped() {
        MainActivity[] both = Harness.pair("Start text chat");
        EditText input = Harness.field(both[0], "input");
        type(both[0], "hello there");
        Harness.click(both[0], "↗");
        // Waiting until the input is empty confirms that the sender clears it once the message is
        // sent.
        Harness.until(() -> Harness.shows(both[1], "hello there") && input.length() == 0);
        assertTrue(Harness.shows(both[0], "hello there"));

        // Only spaces, so nothing is sent, and the receiver ends with two messages rather than
        // three.
        type(both[0], "   ");
        Harness.click(both[0], "↗");
        type(both[0], "by keyboard");
        // The keyboard's send action sends just like the button.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Harness.until(() -> Harness.shows(both[1], "by keyboard"));
        assertEquals("the blank input sent nothing", 2, shownMessages(both[1]));

        DataChannel partner = Harness.field(Harness.field(both[1], "call"), "channel");
        // Raw frames from the partner: 501 characters is too long, 0xc3 then 0x28 is not valid
        // UTF-8, and the binary frame is dropped. Only last adds a row, giving 3 together with the
        // two sent earlier.
        partner.send(new DataChannel.Buffer(ByteBuffer.wrap("x".repeat(501).getBytes(StandardCharsets.UTF_8)), false));
        partner.send(new DataChannel.Buffer(ByteBuffer.wrap(new byte[]{(byte) 0xc3, 0x28}), false));
        partner.send(new DataChannel.Buffer(ByteBuffer.wrap("fine".getBytes(StandardCharsets.UTF_8)), true));
        partner.send(new DataChannel.Buffer(ByteBuffer.wrap("last".getBytes(StandardCharsets.UTF_8)), false));
        Harness.until(() -> Harness.shows(both[0], "last"));
        assertEquals(3, shownMessages(both[0]));

        // Closing the sender's own channel makes the next send fail; the text stays in the input
        // and a toast says so.
        Harness.<DataChannel>field(Harness.field(both[0], "call"), "channel").close();
        type(both[0], "lost");
        Harness.click(both[0], "↗");
        Harness.until(() -> "Message not sent. Your text is still here.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("lost", input.getText().toString());
    }

    @Test public void swipeRightWhileConnectedMeetsTheNextPartner() {
        MainActivity[] both = Harness.pair("Start text chat");
        Object first = Harness.history(both[0]).get(0);
        // A right swipe while connected leaves this room, and both sides record a second partner
        // in a different room.
        Harness.swipe(both[0], true);
        Harness.until(() -> Harness.history(both[0]).size() == 2 && Harness.history(both[1]).size() == 2 && Harness.chatting(both[0]) && Harness.chatting(both[1]));
        assertNotEquals(Harness.<String>field(first, "room"), Harness.field(Harness.history(both[0]).get(1), "room"));
    }

    @Test public void whenThePartnerStopsTheOtherSearchesAgain() {
        MainActivity[] both = Harness.pair("Start text chat");
        // The listener is attached before the partner leaves, so it catches the brief disconnect
        // status even after that status is replaced.
        List<String> seen = Harness.statuses(both[0]);
        Harness.swipe(both[1], false);
        Harness.until(() -> seen.contains("Partner disconnected · searching again…") && Harness.shows(both[0], "Searching · waiting for another person"));
        assertTrue(Harness.shows(both[1], "Ready when you are"));
        assertTrue(Harness.<ChatFlow>field(both[0], "flow").running());
    }

    @Test public void noConnectionWithin20SecondsSearchesAgain() throws Exception {
        Harness.settings().edit().putBoolean("adult", true).putString("gender", "man").apply();
        MainActivity activity = Harness.launch().get();
        Harness.click(activity, "Start text chat");
        Harness.swipe(activity, true);
        Harness.until(() -> Harness.shows(activity, "Searching · waiting for another person"));
        List<String> seen = Harness.statuses(activity);
        // A stranger who joins and then never answers.
        Api stranger = new Api(RuntimeEnvironment.getApplication());
        // A separate Api with its own session joins as a woman, which fits this man's search, but
        // never connects. The app's connect timer then fires and it searches again.
        stranger.post("session", new JSONObject());
        stranger.post("join", new JSONObject().put("preferred", "").put("gender", "woman").put("target", "Everyone").put("mode", "text"));
        Harness.until(() -> seen.contains("Connecting to partner…"));
        Harness.until(() -> seen.contains("Could not connect · searching again…"));
        assertFalse(Harness.chatting(activity));
    }

    @Test public void reportSendsTheLastMessagesAndEndsTheChat() throws Exception {
        MainActivity[] both = Harness.pair("Start text chat");
        type(both[0], "hi");
        Harness.click(both[0], "↗");
        Harness.until(() -> Harness.shows(both[1], "hi"));
        AlertDialog dialog = Harness.reportDialog(both[0]);
        for (View view : Harness.views(dialog.getWindow().getDecorView()))
            if (view instanceof EditText && "Details (optional)".contentEquals(((EditText) view).getHint())) ((EditText) view).setText("rude");
        // Submits with the reason left at its default, the one the assertions below expect.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.until(() -> Harness.service.reports().size() == 1 && Harness.shows(both[0], "Report submitted"));
        JSONObject report = Harness.service.reports().get(0);
        assertEquals(Harness.field(Harness.history(both[0]).get(0), "room"), report.getString("room"));
        assertEquals("Nudity or sexual behavior", report.getString("reason"));
        assertEquals("rude", report.getString("details"));
        // Only the one message sent before reporting is attached, marked as sent.
        JSONArray messages = report.getJSONArray("messages");
        assertEquals(1, messages.length());
        assertEquals("sent", messages.getJSONObject(0).getString("direction"));
        assertEquals("hi", messages.getJSONObject(0).getString("text"));
        // Submitting a report also ends the chat.
        assertFalse(Harness.<ChatFlow>field(both[0], "flow").running());
        assertEquals("Report submitted", ShadowToast.getTextOfLatestToast());
    }

    @Test public void blockedPartnersAreNeverPairedAgainAndAFailedPostCanBeRetried() throws Exception {
        MainActivity[] both = Harness.pair("Start text chat");
        // The neutral button blocks the partner.
        Harness.reportDialog(both[0]).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Harness.until(() -> Harness.shows(both[0], "Partner blocked"));
        Harness.swipe(both[0], true);
        Harness.until(() -> Harness.service.online() == 2);
        // Both are searching again; two seconds gives the service time to pair them if it would.
        // The history staying at one shows it did not.
        Thread.sleep(2_000);
        Harness.until(() -> Harness.shows(both[0], "Looking for someone…") && Harness.shows(both[1], "Looking for someone…"));
        assertEquals(1, Harness.history(both[0]).size());

        AlertDialog dialog = Harness.reportDialog(both[0]);
        Button report = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Block was already used for this partner, so it stays disabled.
        assertFalse("each action once per partner", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        Harness.stopService();
        // With the service stopped the report post fails. The button is disabled while the post
        // runs, and it is enabled again next to a retry message.
        report.performClick();
        assertFalse(report.isEnabled());
        Harness.until(() -> Harness.views(dialog.getWindow().getDecorView()).stream()
                .anyMatch(view -> view instanceof TextView && ((TextView) view).getText().toString().endsWith(" Please retry.")));
        assertTrue(report.isEnabled());
    }
}
