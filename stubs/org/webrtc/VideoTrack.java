// Stand-in for WebRTC's video track: it carries no pixels, it only tells the renderers it feeds
// that video is flowing, so that they can hand out frames.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final CopyOnWriteArrayList<SurfaceViewRenderer> sinks = new CopyOnWriteArrayList<>();

    public void addSink(SurfaceViewRenderer sink) { if (sinks.addIfAbsent(sink)) sink.feed(this, true); }
    public void removeSink(SurfaceViewRenderer sink) { if (sinks.remove(sink)) sink.feed(this, false); }

    @Override public void dispose() {
        for (SurfaceViewRenderer sink : sinks) removeSink(sink);
        super.dispose();
    }
}
