// Stand-in for WebRTC's video source: what a camera capturer is joined to.
package org.webrtc;

public class VideoSource {
    /**
     * Frames given to this observer go nowhere.
     */
    private final CapturerObserver observer = new CapturerObserver() {};

    public CapturerObserver getCapturerObserver() { return observer; }
    public void dispose() {}
}
