// Stand-in for WebRTC's camera capturer: no camera device is opened; starting the capture reports
// the camera opening and its first frame at once.
package org.webrtc;

public class CameraVideoCapturer {
    public interface CameraEventsHandler {
        void onCameraError(String errorDescription);
        void onCameraDisconnected();
        void onCameraFreezed(String errorDescription);
        void onCameraOpening(String cameraName);
        void onFirstFrameAvailable();
        void onCameraClosed();
    }

    private final String name;
    private final CameraEventsHandler events;

    CameraVideoCapturer(String name, CameraEventsHandler events) { this.name = name; this.events = events; }

    /**
     * The helper, context and observer are dropped, so no frame ever reaches the observer;
     * WebRTC's capturer delivers each camera frame to it.
     */
    public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {}
    public void startCapture(int width, int height, int framerate) { events.onCameraOpening(name); events.onFirstFrameAvailable(); }
    public void stopCapture() throws InterruptedException { events.onCameraClosed(); }
    public void dispose() {}
}
