// Stand-in for WebRTC's microphone source: no microphone is opened here.
package org.webrtc;

public class AudioSource {
    /**
     * dispose frees nothing here; WebRTC releases the native audio source.
     */
    public void dispose() {}
}
