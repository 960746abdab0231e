// Stand-in for WebRTC's Camera2 list; see CameraEnumerator.
package org.webrtc;

public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(android.content.Context context) {}

    /**
     * Always true here; WebRTC checks the device's Camera2 support.
     */
    public static boolean isSupported(android.content.Context context) { return true; }
}
