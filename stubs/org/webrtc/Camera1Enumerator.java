// Stand-in for WebRTC's Camera1 list; see CameraEnumerator.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    /**
     * captureToTexture is ignored here; WebRTC uses it to choose texture or byte-buffer frames.
     */
    public Camera1Enumerator(boolean captureToTexture) {}
}
