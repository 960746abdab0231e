// Stand-in for WebRTC's camera texture helper: no GPU texture is made here.
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) { return new SurfaceTextureHelper(); }

    public void dispose() {}
}
