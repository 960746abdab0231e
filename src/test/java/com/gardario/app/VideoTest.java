/*
 * Runs MainActivity under Robolectric with native graphics and checks video chat from permission
 * prompt to teardown, with Harness.serve before each test and Harness.closeAll after. Most tests
 * grant camera and microphone first and then tap "Start video chat". They read the activity's
 * private state through Harness.field: the call's cameraRunning and remoteVideo, and the localHint
 * and waitingLayer views. The pair tests put two activities into one chat and check three things:
 * audio routing on the application's AudioManager, the JPEG frame kept with the chat history and
 * sent with a report, and what stopping and destroying an activity shuts down.
 */
package com.gardario.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

/** Video chat: the camera, media between partners, evidence frames, leaving the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {
    /**
     * Obtained from the application context; the headset setup and the speakerphone and mode
     * assertions all go through this instance.
     */
    private final AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);

    @Before public void serve() throws Exception { Harness.serve(); }
    @After public void close() { Harness.closeAll(); }

    /**
     * CAMERA and RECORD_AUDIO are always granted together. The one test that never calls this goes
     * down the permission request path instead.
     */
    private static void grant() { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO); }

    /**
     * Both conditions must hold: the call's camera flag being true does not by itself show that
     * the localHint view was hidden.
     */
    private static boolean previewing(MainActivity activity) {
        return Harness.<Boolean>field(Harness.field(activity, "call"), "cameraRunning") && Harness.<View>field(activity, "localHint").getVisibility() == View.GONE;
    }

    @Test public void grantedVideoStartsTheFrontCameraPreview() {
        grant();
        MainActivity activity = Harness.launch().get();
        Harness.click(activity, "Start video chat");
        Harness.until(() -> previewing(activity));
    }

    @Test public void deniedVideoExplainsAndLaterTriesPointAtAppSettings() {
        MainActivity activity = Harness.launch().get();
        Harness.click(activity, "Start video chat");
        // Without a grant, the tap asks for the permissions with request code 20. The same code is
        // passed back to onRequestPermissionsResult below, with both permissions denied.
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).getNextStartedActivity(); // the system's permission prompt
        activity.onRequestPermissionsResult(20, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Video needs camera and microphone", shadowOf(Harness.dialog()).getTitle().toString());
        assertEquals("Use Text", Harness.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Cancel", Harness.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button is the route to ACTION_APPLICATION_DETAILS_SETTINGS. The started
        // intent is read only after Harness.later(0).
        Harness.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.later(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // After backing out with ‹, a second attempt does not prompt again. It shows a
        // tap-to-open-settings hint, and the camera stays off.
        Harness.click(activity, "‹");
        Harness.click(activity, "Start video chat");
        assertEquals("Camera or microphone permission is missing. Tap to open App settings.", Harness.<TextView>field(activity, "localHint").getText().toString());
        assertFalse(Harness.<Boolean>field(Harness.field(activity, "call"), "cameraRunning"));
    }

    @Test public void partnersSeeEachOtherWithSoundOnTheSpeakerAndFramesAreKeptForReports() throws Exception {
        grant();
        // Harness.pair returns both matched activities. In each one the partner's video must be
        // set and the waiting layer hidden.
        MainActivity[] both = Harness.pair("Start video chat");
        for (MainActivity activity : both) {
            assertNotNull("the partner's video is shown", Harness.field(Harness.field(activity, "call"), "remoteVideo"));
            assertEquals(View.GONE, Harness.<View>field(activity, "waitingLayer").getVisibility());
        }
        // With no headset among the output devices, call audio goes to the speaker in
        // communication mode. aHeadsetKeepsCallAudioOffTheSpeaker covers the other branch.
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // The frame is not expected at once: 1800 ms are let pass, then the first history entry is
        // watched until its screenshot is set.
        Harness.later(1_800);
        Harness.until(() -> Harness.field(Harness.history(both[0]).get(0), "screenshot") != null);
        String frame = Harness.field(Harness.history(both[0]).get(0), "screenshot");
        // The frame is a JPEG data URL. Everything after the first comma is Base64-decoded to
        // check that the image is 240 by 180 pixels.
        assertTrue(frame.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(frame.substring(frame.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap kept = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(240, kept.getWidth());
        assertEquals(180, kept.getHeight());

        AlertDialog dialog = Harness.reportDialog(both[0]);
        // The report dialog must show the kept frame as an ImageView with a drawable. Sending the
        // report must hand the service exactly the same data URL string.
        assertTrue(Harness.views(dialog.getWindow().getDecorView()).stream().anyMatch(view -> view instanceof ImageView && ((ImageView) view).getDrawable() != null));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.until(() -> Harness.service.reports().size() == 1);
        assertEquals(frame, Harness.service.reports().get(0).getString("screenshot"));
    }

    @Test public void aHeadsetKeepsCallAudioOffTheSpeaker() {
        // The wired headset is set before pairing. Communication mode is still used, but the
        // speakerphone stays off.
        shadowOf(audio).setOutputDevices(List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        grant();
        Harness.pair("Start video chat");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test public void leavingTheAppStopsEverythingAndComingBackRestartsThePreview() {
        grant();
        MainActivity[] both = Harness.pair("Start video chat");
        ActivityController<MainActivity> controller = Harness.controller(both[0]);
        // Stopping the first activity drops the service's online count from both partners to 1. It
        // also stops the camera, empties the history and disables the ⚑ report button.
        controller.pause().stop();
        Harness.until(() -> Harness.service.online() == 1);
        assertFalse(Harness.<Boolean>field(Harness.field(both[0], "call"), "cameraRunning"));
        assertTrue(Harness.history(both[0]).isEmpty());
        assertFalse(Harness.text(both[0], "⚑").isEnabled());

        controller.start().resume();
        Harness.until(() -> previewing(both[0]));
        // The call is captured before destroy so that its io can still be checked after the
        // activity is gone.
        NativeCall call = Harness.field(both[0], "call");
        controller.pause().stop().destroy();
        Harness.until(call.io::isShutdown);
    }
}
