// Stand-in for WebRTC's peer connection. No media engine, ICE or DTLS runs here: after its local
// description each side listens on a loopback TCP port and names it as a host candidate, and the
// answering side connects to the candidate it is given, proving itself with the offer's ice-ufrag.
// Over that one socket the data channel's messages travel; each side learns the other's tracks and
// data channel from the remote description. STUN servers in the configuration are not called.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    public enum PeerConnectionState { NEW, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    // The stand-in reports none of these; they only type the observer's callbacks.
    public enum SignalingState {}
    public enum IceConnectionState {}
    public enum IceGatheringState {}
    public enum SdpSemantics { UNIFIED_PLAN }

    public static class IceServer {
        /**
         * The URI is dropped here; WebRTC's builder keeps it for the configuration.
         */
        public static Builder builder(String uri) { return new Builder(); }

        public static class Builder {
            public IceServer createIceServer() { return new IceServer(); }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
        void onTrack(RtpTransceiver transceiver);
        void onConnectionChange(PeerConnectionState newState);
    }

    private static final Pattern UFRAG = Pattern.compile("a=ice-ufrag:(\\S+)");
    private static final Pattern MEDIA = Pattern.compile("(?m)^m=(audio|video) ");

    private final Observer observer;
    private final String ufrag = String.format("%08x", new SecureRandom().nextInt());
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private volatile DataChannel channel;
    private SessionDescription local, remote;
    private InetSocketAddress target;
    private boolean dialing, closed;
    private ServerSocket listener;
    private Socket socket;
    private DataOutputStream out;
    private volatile PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(Observer observer) { this.observer = observer; }

    public synchronized void addTrack(MediaStreamTrack track, List<String> streamIds) { tracks.add(track); }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        channel = new DataChannel(this, DataChannel.State.CONNECTING);
        return channel;
    }

    /**
     * Calls onCreateSuccess at once on the calling thread; WebRTC answers later on its signaling
     * thread.
     */
    public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
        sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(channel != null)));
    }

    public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        SessionDescription offer = getRemoteDescription();
        if (offer == null || offer.type != SessionDescription.Type.OFFER) { sdp.onCreateFailure("No remote offer to answer"); return; }
        sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(offer.description.contains("m=application"))));
    }

    private synchronized String describe(boolean data) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-ufrag:").append(ufrag).append("\r\n");
        for (MediaStreamTrack track : tracks) sdp.append(track instanceof VideoTrack ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
        if (data) sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
        return sdp.toString();
    }

    /**
     * Reports success and its one loopback candidate before returning. WebRTC does both
     * asynchronously and gathers candidates from network interfaces and the configured servers.
     */
    public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
        int port;
        try {
            synchronized (this) {
                if (closed) throw new IOException("The connection is closed");
                local = description;
                if (listener == null) {
                    ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
                    listener = server;
                    new Thread(() -> listen(server), "peer-listen").start();
                }
                port = listener.getLocalPort();
            }
        } catch (IOException e) { sdp.onSetFailure(e.getMessage()); return; }
        sdp.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 tcp 2122260223 127.0.0.1 " + port + " typ host"));
        advance();
    }

    /**
     * Accepts any description without parsing it and always reports success; WebRTC rejects
     * malformed SDP through onSetFailure.
     */
    public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
        synchronized (this) { remote = description; }
        sdp.onSetSuccess();
        advance();
    }

    public synchronized SessionDescription getRemoteDescription() { return remote; }

    /** Takes "candidate:… tcp priority address port typ host"; false before the remote description. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            String[] parts = candidate.sdp.split(" ");
            if (remote == null || parts.length < 8) return false;
            try { target = new InetSocketAddress(parts[4], Integer.parseInt(parts[5])); }
            catch (IllegalArgumentException e) { return false; }
        }
        advance();
        return true;
    }

    public PeerConnectionState connectionState() { return state; }

    public void close() {
        ServerSocket server; Socket connected;
        synchronized (this) {
            if (closed) return;
            closed = true; state = PeerConnectionState.CLOSED; server = listener; connected = socket;
        }
        try { if (server != null) server.close(); if (connected != null) connected.close(); } catch (IOException ignored) {}
    }

    public void dispose() { close(); }

    /**
     * Moves on as far as what the connection has allows: the answering side dials once it has both
     * descriptions and a candidate; either side is connected once it also has the socket.
     */
    private void advance() {
        boolean dial, connect;
        synchronized (this) {
            boolean described = !closed && local != null && remote != null;
            dial = described && remote.type == SessionDescription.Type.OFFER && target != null && socket == null && !dialing;
            if (dial) dialing = true;
            connect = described && socket != null && state == PeerConnectionState.NEW;
            if (connect) state = PeerConnectionState.CONNECTED;
        }
        if (dial) new Thread(this::dial, "peer-dial").start();
        if (connect) connected();
    }

    private void dial() {
        Socket dialed = new Socket();
        try {
            String offerUfrag;
            synchronized (this) {
                Matcher matcher = UFRAG.matcher(remote.description);
                offerUfrag = matcher.find() ? matcher.group(1) : "";
            }
            dialed.connect(target, 5000);
            DataOutputStream hello = new DataOutputStream(dialed.getOutputStream());
            hello.writeUTF(offerUfrag); hello.flush();
            attach(dialed);
        } catch (IOException e) {
            try { dialed.close(); } catch (IOException ignored) {}
            synchronized (this) { if (closed) return; state = PeerConnectionState.FAILED; }
            observer.onConnectionChange(PeerConnectionState.FAILED);
        }
    }

    private void listen(ServerSocket server) {
        while (true) {
            Socket accepted;
            try { accepted = server.accept(); } catch (IOException closedListener) { return; }
            try {
                accepted.setSoTimeout(5000);
                if (ufrag.equals(new DataInputStream(accepted.getInputStream()).readUTF())) {
                    accepted.setSoTimeout(0);
                    attach(accepted);
                    return;
                }
            } catch (IOException ignored) {}
            try { accepted.close(); } catch (IOException ignored) {}
        }
    }

    private void attach(Socket connected) throws IOException {
        ServerSocket server;
        synchronized (this) {
            if (closed || socket != null) { connected.close(); return; }
            socket = connected; out = new DataOutputStream(new BufferedOutputStream(connected.getOutputStream()));
            server = listener;
        }
        server.close();
        advance();
    }

    /**
     * Remote tracks and the remote data channel are announced only once the socket connects.
     * WebRTC announces remote tracks through onTrack while the remote description is being set.
     */
    private void connected() {
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        DataChannel mine, opened = null; String theirs;
        synchronized (this) {
            theirs = remote.description; mine = channel;
            if (mine == null && theirs.contains("m=application")) channel = opened = new DataChannel(this, DataChannel.State.OPEN);
        }
        if (mine != null) mine.change(DataChannel.State.OPEN);
        else if (opened != null) observer.onDataChannel(opened);
        Matcher media = MEDIA.matcher(theirs);
        while (media.find()) {
            RtpReceiver receiver = new RtpReceiver("video".equals(media.group(1)) ? new VideoTrack() : new AudioTrack());
            observer.onAddTrack(receiver, new MediaStream[0]);
            observer.onTrack(new RtpTransceiver(receiver));
        }
        new Thread(this::read, "peer-read").start();
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                boolean binary = in.readBoolean();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (channel != null) channel.receive(new DataChannel.Buffer(ByteBuffer.wrap(data), binary));
            }
        } catch (IOException e) {
            synchronized (this) { if (closed) return; state = PeerConnectionState.DISCONNECTED; }
            if (channel != null) channel.change(DataChannel.State.CLOSED);
            observer.onConnectionChange(PeerConnectionState.DISCONNECTED);
        }
    }

    boolean write(DataChannel.Buffer buffer) {
        DataOutputStream stream;
        synchronized (this) { stream = out; }
        if (stream == null) return false;
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.duplicate().get(bytes);
        try {
            synchronized (stream) { stream.writeBoolean(buffer.binary); stream.writeInt(bytes.length); stream.write(bytes); stream.flush(); }
            return true;
        } catch (IOException e) { return false; }
    }
}
