// Stand-in for WebRTC's media track: no media engine runs here, so a track only knows whether it
// is enabled.
package org.webrtc;

public class MediaStreamTrack {
    volatile boolean enabled = true;

    /**
     * Always reports success; WebRTC returns the native track's result.
     */
    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
    public void dispose() { enabled = false; }
}
