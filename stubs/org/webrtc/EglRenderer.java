// Stand-in for WebRTC's EGL renderer: only the frame listener that SurfaceViewRenderer serves.
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    public interface FrameListener { void onFrame(Bitmap frame); }
}
