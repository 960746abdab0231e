// Stand-in for WebRTC's data channel: its messages travel over its peer connection's loopback
// socket, each with its binary flag.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {}

    public interface Observer {
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) { this.data = data; this.binary = binary; }
    }

    public enum State { CONNECTING, OPEN, CLOSED }

    private final PeerConnection connection;
    private volatile State state;
    private volatile Observer observer;

    DataChannel(PeerConnection connection, State state) { this.connection = connection; this.state = state; }

    public State state() { return state; }
    /** Nothing is buffered: send writes straight to the socket. */
    public long bufferedAmount() { return 0; }
    public void registerObserver(Observer observer) { this.observer = observer; }
    public void unregisterObserver() { observer = null; }
    public boolean send(Buffer buffer) { return state == State.OPEN && connection.write(buffer); }
    /**
     * Sets CLOSED without calling the observer; WebRTC reports the change through onStateChange.
     */
    public void close() { state = State.CLOSED; }
    public void dispose() { close(); }

    void change(State next) {
        state = next;
        Observer current = observer;
        if (current != null) current.onStateChange();
    }

    void receive(Buffer buffer) {
        Observer current = observer;
        if (current != null) current.onMessage(buffer);
    }
}
