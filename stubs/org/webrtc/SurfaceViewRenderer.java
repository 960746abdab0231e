// Stand-in for WebRTC's video view: a plain SurfaceView that draws no video. While an enabled
// track feeds it, each frame listener gets one blank 640x480 frame, scaled by its factor, on a
// render thread of its own, and is then dropped, as WebRTC does after one frame.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SurfaceViewRenderer extends SurfaceView {
    private final ArrayList<VideoTrack> feeds = new ArrayList<>();
    private final LinkedHashMap<EglRenderer.FrameListener, Float> listeners = new LinkedHashMap<>();

    public SurfaceViewRenderer(Context context) { super(context); }

    /**
     * These four do nothing here, while WebRTC's init sets up EGL and a render thread and the
     * other three change how frames are drawn.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {}
    public void setMirror(boolean mirror) {}
    public void setScalingType(RendererCommon.ScalingType scalingType) {}
    public void clearImage() {}
    public synchronized void release() { listeners.clear(); }

    public synchronized void addFrameListener(EglRenderer.FrameListener listener, float scale) { listeners.put(listener, scale); render(); }
    public synchronized void removeFrameListener(EglRenderer.FrameListener listener) { listeners.remove(listener); }

    synchronized void feed(VideoTrack track, boolean on) {
        if (on) feeds.add(track); else feeds.remove(track);
        render();
    }

    private void render() {
        boolean live = false;
        for (VideoTrack track : feeds) live |= track.enabled;
        if (!live || listeners.isEmpty()) return;
        final Map<EglRenderer.FrameListener, Float> due = new LinkedHashMap<>(listeners);
        listeners.clear();
        new Thread(() -> due.forEach((listener, scale) -> listener.onFrame(Bitmap.createBitmap(
                Math.max(1, Math.round(640 * scale)), Math.max(1, Math.round(480 * scale)), Bitmap.Config.ARGB_8888))),
                "renderer").start();
    }
}
