// Stand-in for WebRTC's camera list: there is no camera device here, so every enumerator lists one
// front-facing stand-in camera.
package org.webrtc;

/**
 * Unlike WebRTC's interface, this one has no isBackFacing or getSupportedFormats.
 */
public interface CameraEnumerator {
    default String[] getDeviceNames() { return new String[]{"front"}; }
    default boolean isFrontFacing(String deviceName) { return "front".equals(deviceName); }
    default CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer(deviceName, eventsHandler);
    }
}
