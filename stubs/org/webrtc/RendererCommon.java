// Stand-in for WebRTC's renderer settings.
package org.webrtc;

public class RendererCommon {
    /**
     * Only FILL here, while WebRTC also has FIT and BALANCED.
     */
    public enum ScalingType { SCALE_ASPECT_FILL }

    public interface RendererEvents {}
}
