/*
 * Runs a one-to-one random-match call on Android: it captures the front camera and microphone,
 * asks a matching service (through Api) to join a queue, polls that service for match and
 * signaling events, and builds a WebRTC peer connection whose offer, answer and ICE candidates
 * travel through the service while chat text goes over a data channel. Almost all call state is
 * changed on the single-threaded io scheduler, and WebRTC callbacks are re-posted there through
 * dispatch. Two counters retire stale work: generation cancels whole search loops, and
 * peerGeneration cancels callbacks from a closed peer connection. The usual sequence is start,
 * then beginJoin, join and a repeating poll that drives setup and processSignal; next, stop,
 * reconnect and errors restart or end that loop, and destroy tears everything down.
 */
package com.gardario.app;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

final class NativeCall {
    /**
     * Callbacks are made from the io thread or directly from camera and WebRTC threads, never from
     * the main thread by this class, so implementations must switch threads themselves before
     * touching views.
     */
    interface Ui {
        void status(String message);
        void online(int count);
        void connected(String room, String partnerCountry);
        void disconnected();
        void cameraState(String message, boolean ready);
        void ready(boolean connected, boolean chatReady);
        void message(String text, boolean remote);
        void sendResult(String text, boolean sent);
        void failure(String message);
        void finished(String message);
    }

    private final Context context;
    private final Ui ui;
    private final Api api;
    /**
     * A single thread means queued tasks never overlap, which lets fields such as peer, room,
     * signals and running go without locks as long as they are touched only from tasks run here.
     */
    final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
    /**
     * Each start, next, stop, reconnect, endWithError, report-ending and destroy increments this;
     * scheduled tasks carry the value they were created with and current() drops them once it
     * changes. For example, a poll scheduled with epoch 3 does nothing after stop moves the
     * counter to 4.
     */
    final AtomicInteger generation = new AtomicInteger();
    private final EglBase egl;
    private final PeerConnectionFactory factory;
    private final SurfaceViewRenderer localView;
    private final SurfaceViewRenderer remoteView;
    /**
     * Volatile because foreground(...) writes it from the caller's thread while io tasks read it
     * in current().
     */
    private volatile boolean foreground = true;
    /**
     * Set after the first successful session post and cleared on a 401, so the next beginJoin
     * posts session again.
     */
    private boolean sessionReady;
    /**
     * Volatile because the camera error callback clears it off the io thread and preview reads it
     * from the caller.
     */
    private volatile boolean cameraRunning;
    private boolean running;
    private String preferred = "", gender = "", mode = "video";
    PeerConnection peer;
    private VideoSource videoSource; private AudioSource audioSource;
    private VideoTrack localVideo, remoteVideo; private AudioTrack audio;
    /**
     * lastEvent is the highest signal id queued so far and is sent as the poll cursor; joinAfter
     * is the earliest wall-clock time the next join may be posted.
     */
    private DataChannel channel; private String room; private long lastEvent; private long joinAfter;
    /**
     * Bumped by every closePeer; callbacks capture the value current at setup and are ignored once
     * it moves on.
     */
    private int peerGeneration;
    /**
     * Remote signals waiting to be applied in arrival order, one SDP at a time.
     */
    private final ArrayDeque<JSONObject> signals = new ArrayDeque<>();
    /**
     * ICE candidates that arrived before a remote description existed; they are added once
     * setRemoteDescription succeeds.
     */
    private final ArrayList<IceCandidate> candidates = new ArrayList<>();
    /**
     * True while an offer or answer is being applied (and, for an offer, answered), which holds
     * back the rest of the queue.
     */
    private boolean processingSignal;
    private CameraVideoCapturer capturer; private SurfaceTextureHelper texture;

    /**
     * Initializes WebRTC, creates the shared EGL context used by both renderers, the encoder,
     * decoder and texture helper, and mirrors only the local preview. The hardware encoder factory
     * is built with both of its boolean options enabled.
     */
    NativeCall(Context context, Ui ui, SurfaceViewRenderer local, SurfaceViewRenderer remote) {
        this.context = context.getApplicationContext(); this.ui = ui; this.localView = local; this.remoteView = remote;
        api = new Api(context);
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        egl = EglBase.create();
        local.init(egl.getEglBaseContext(), null); local.setMirror(true); local.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        remote.init(egl.getEglBaseContext(), null); remote.setMirror(false); remote.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext())).createPeerConnectionFactory();
        // Session creation and the online count are fetched in the background; on failure
        // sessionReady stays false, so beginJoin retries the session later.
        io.execute(() -> { try {
            session(); ui.online(api.get("config").optInt("online"));
        } catch (Exception ignored) { ui.status("Ready · service connection will retry when you start"); }});
    }

    /**
     * Only ever called from io tasks, so the check-then-set needs no lock; after one success it
     * makes no further requests.
     */
    private void session() throws Exception { if (!sessionReady) { api.post("session", new JSONObject()); sessionReady = true; } }

    /**
     * Runs on the caller's thread and may throw, for example when no front camera exists. The
     * capturer, texture helper, video source and local track are built once and reused; later
     * calls only restart capture. It does nothing while in the background or while already
     * capturing.
     */
    void preview() throws Exception {
        if (!foreground || cameraRunning) return;
        if (capturer == null) {
            CameraEnumerator enumerator = Camera2Enumerator.isSupported(context)
                    ? new Camera2Enumerator(context) : new Camera1Enumerator(false);
            // These callbacks come from the capturer rather than through io, so they call ui
            // directly; only the error case clears cameraRunning.
            CameraVideoCapturer.CameraEventsHandler cameraEvents = new CameraVideoCapturer.CameraEventsHandler() {
                @Override public void onCameraError(String message) {
                    cameraRunning = false;
                    ui.cameraState("Camera could not start. Close other camera apps and tap to retry.", false);
                    ui.failure("Camera unavailable. Close other camera apps, then try again.");
                }
                @Override public void onCameraDisconnected() {
                    ui.failure("The camera disconnected. Please try again.");
                }
                @Override public void onCameraFreezed(String message) {
                    ui.failure("The camera stopped responding. Please try again.");
                }
                public void onCameraOpening(String cameraName) {}
                public void onFirstFrameAvailable() {
                    // A first frame arriving after the app has gone to the background is not
                    // reported as ready.
                    if (foreground) ui.cameraState("", true);
                }
                public void onCameraClosed() {}
            };
            // The first front-facing camera whose capturer can be created wins; back cameras are
            // never tried.
            for (String name : enumerator.getDeviceNames()) {
                if (enumerator.isFrontFacing(name)) {
                    CameraVideoCapturer next = enumerator.createCapturer(name, cameraEvents);
                    if (next != null) { capturer = next; break; }
                }
            }
            if (capturer == null) throw new Exception("No front camera is available. You can still use Text chat.");
            texture = SurfaceTextureHelper.create("GardarioCamera", egl.getEglBaseContext());
            videoSource = factory.createVideoSource(false);
            // Frames from the capturer flow into videoSource through its observer, and the texture
            // helper supplies the GL surface they are drawn into.
            capturer.initialize(texture, context, videoSource.getCapturerObserver());
            localVideo = factory.createVideoTrack("gardario-video", videoSource);
            localVideo.addSink(localView);
        }
        // The camera is reported as not ready until onFirstFrameAvailable flips it to ready.
        ui.cameraState("Starting your camera…", false);
        localVideo.setEnabled(true);
        // Requests 640×480 at 24 frames per second.
        capturer.startCapture(640, 480, 24);
        cameraRunning = true;
    }

    /**
     * Also mutes the microphone track, so pausing the camera silences outgoing audio too.
     * cameraRunning is cleared even when no capturer exists, so the next preview call starts
     * fresh.
     */
    void suspendCamera() {
        if (audio != null) audio.setEnabled(false);
        if (localVideo != null) localVideo.setEnabled(false);
        if (capturer != null && cameraRunning) {
            // stopCapture can block and be interrupted; the interrupt flag is restored rather than
            // swallowed.
            try { capturer.stopCapture(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        cameraRunning = false;
    }

    void foreground(boolean value) {
        foreground = value;
        // Going to the background stops the camera and ends the call; coming back only sets the
        // flag, so the caller has to start again. While the flag is false, current() rejects every
        // pending task.
        if (!value) { suspendCamera(); stop(); }
    }

    /**
     * In video mode the camera and microphone are prepared synchronously before any network work,
     * and any failure is reported without joining. Other modes just pause the camera. The epoch is
     * taken before posting, so a stop or another start before this task runs cancels it.
     */
    void start(String country, String ownGender, String callMode) {
        if ("video".equals(callMode)) {
            try {
                preview();
                // The audio source and track are created only once and re-enabled on later starts.
                if (audio == null) { audioSource = factory.createAudioSource(new MediaConstraints()); audio = factory.createAudioTrack("gardario-audio", audioSource); }
                audio.setEnabled(true);
            } catch (Exception e) { ui.failure(e.getMessage()); return; }
        } else suspendCamera();
        int epoch = generation.incrementAndGet();
        io.execute(() -> {
            if (!current(epoch)) return;
            // The previous peer is closed before the new preferences take effect.
            closePeer(); preferred = country; gender = ownGender; mode = callMode; running = true;
            ui.ready(true, false); ui.status("Connecting to matching service…");
            beginJoin(epoch, false);
        });
    }

    /**
     * Ignored unless a search or call is running. The true skip flag makes beginJoin post skip for
     * the old room instead of leave.
     */
    void next(String country, String ownGender) {
        io.execute(() -> {
            if (!running) return;
            preferred = country; gender = ownGender; beginJoin(generation.incrementAndGet(), true);
        });
    }

    void stop() {
        // The counter is bumped on the caller's thread, so tasks already queued or scheduled give
        // up even before this io task runs.
        generation.incrementAndGet();
        if (audio != null) audio.setEnabled(false);
        io.execute(() -> {
            running = false; closePeer(); ui.ready(false, false); ui.status("Ready when you are");
            // Leave is posted only once a session exists, and its failure is ignored because the
            // local state is already reset.
            try { if (sessionReady) api.post("leave", new JSONObject()); } catch (Exception ignored) {}
        });
    }

    private boolean current(int epoch) { return foreground && epoch == generation.get(); }

    /**
     * Closes any peer, tells the service to skip the old room or leave, then schedules join no
     * earlier than joinAfter. Non-terminal failures only change the status and still proceed to
     * join. For example, a join at t=10000 sets joinAfter to 11600, so beginJoin at 10500 waits
     * 1100 ms, while one at 12000 waits 0.
     */
    private void beginJoin(int epoch, boolean skip) {
        if (!current(epoch) || !running) return;
        String oldRoom = room; closePeer(); ui.ready(true, false); ui.status("Looking for someone…");
        try {
            session();
            if (skip && oldRoom != null) {
                try { api.post("skip", new JSONObject().put("room", oldRoom)); }
                catch (Api.Failure f) { if (f.status != 409) throw f; }
            } else api.post("leave", new JSONObject());
        } catch (Exception e) {
            if (terminal(e)) { endWithError(e); return; }
            ui.status("Connection interrupted · retrying…");
        }
        long wait = Math.max(0, joinAfter - System.currentTimeMillis());
        io.schedule(() -> join(epoch), wait, TimeUnit.MILLISECONDS);
    }

    /**
     * Posts the preferences (target is always Everyone) and on success starts the poll loop
     * directly. Terminal errors end the call; other failures retry every 2000 ms with the same
     * epoch, showing the service's message for Api.Failure and a generic one otherwise.
     */
    private void join(int epoch) {
        if (!current(epoch) || !running) return;
        try {
            api.post("join", new JSONObject().put("preferred", preferred).put("gender", gender).put("target", "Everyone").put("mode", mode));
            // This throttles the next beginJoin to 1600 ms after this successful join.
            joinAfter = System.currentTimeMillis() + 1600;
            if (!current(epoch)) return;
            ui.status("Looking for someone…"); poll(epoch);
        } catch (Exception e) {
            if (!current(epoch)) return;
            if (terminal(e)) { endWithError(e); return; }
            ui.status(e instanceof Api.Failure ? e.getMessage() : "Network interrupted · retrying…");
            io.schedule(() -> join(epoch), 2000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 400, 401 and 403 end the call; every other status and every non-Api exception is retried.
     */
    private boolean terminal(Exception e) {
        return e instanceof Api.Failure && (((Api.Failure)e).status == 401 || ((Api.Failure)e).status == 403 || ((Api.Failure)e).status == 400);
    }

    private void endWithError(Exception e) {
        // The counter bump makes every pending join, poll and peer callback of the old epoch a
        // no-op.
        running = false; generation.incrementAndGet(); closePeer(); ui.ready(false, false);
        if (e instanceof Api.Failure && ((Api.Failure) e).status == 401) sessionReady = false;
        ui.finished(e.getMessage());
    }

    /**
     * Each poll fetches events after lastEvent. An idle state restarts joining; an empty room
     * means still searching and drops any stale peer; a room triggers setup when it differs from
     * the current one, then queues new signals and applies them. A 409 restarts joining, and other
     * errors just retry. The loop repeats every 700 ms without a peer and 500 ms with one.
     */
    private void poll(int epoch) {
        if (!current(epoch) || !running) return;
        try {
            JSONObject event = api.get("poll?after=" + lastEvent);
            if (!current(epoch)) return;
            ui.online(event.optInt("online"));
            String state = event.optString("state");
            // Returning here skips rescheduling the poll, since join starts a fresh poll loop.
            if ("idle".equals(state)) { beginJoin(epoch, false); return; }
            String matchedRoom = event.optString("room", "");
            // The literal text "null" is also handled, which is what a JSON null reads as through
            // optString.
            if (matchedRoom.isEmpty() || "null".equals(matchedRoom)) {
                if (peer != null) closePeer();
                ui.status("alone".equals(event.optString("waitingReason")) ? "Searching · waiting for another person" : "Looking for someone…");
            } else {
                if (!matchedRoom.equals(room)) setup(event, epoch);
                JSONArray incoming = event.optJSONArray("signals");
                if (incoming != null) for (int i = 0; i < incoming.length(); i++) {
                    JSONObject item = incoming.getJSONObject(i);
                    // Items with an id at or below the highest seen so far are skipped, so
                    // repeated items from overlapping polls are dropped, and so is a smaller id
                    // that follows a larger one in the same batch.
                    if (item.getLong("id") > lastEvent) { signals.add(item); lastEvent = item.getLong("id"); }
                }
                processSignal(epoch, peerGeneration);
            }
        } catch (Exception e) {
            if (!current(epoch)) { return; }
            if (terminal(e)) { endWithError(e); return; }
            if (e instanceof Api.Failure && ((Api.Failure) e).status == 409) { beginJoin(epoch, false); return; }
            ui.status("Network interrupted · retrying…");
        }
        if (current(epoch) && running) io.schedule(() -> poll(epoch), peer == null ? 700 : 500, TimeUnit.MILLISECONDS);
    }

    /**
     * closePeer bumps peerGeneration first, and the captured value tags every callback of the new
     * connection. The connection uses unified plan with one STUN server and no TURN entry. Only
     * the side flagged as initiator opens the chat channel and sends the offer; the other side
     * waits for the offer in signals and receives the channel through onDataChannel.
     */
    private void setup(JSONObject event, int epoch) throws Exception {
        closePeer();
        int localPeerGeneration = peerGeneration;
        final String partnerCountry = event.optString("partnerCountry");
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(
                Collections.singletonList(PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer()));
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        peer = factory.createPeerConnection(config, new PeerConnection.Observer() {
            @Override public void onIceCandidate(IceCandidate candidate) { dispatch(epoch, localPeerGeneration, () -> {
                try { signal("ice", new JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex)); }
                catch (Exception e) { reconnect(epoch, "Connection interrupted · finding another person…"); }
            }); }
            @Override public void onDataChannel(DataChannel remoteChannel) { dispatch(epoch, localPeerGeneration, () -> attach(remoteChannel, epoch, localPeerGeneration)); }
            // Both onAddTrack and onTrack hand the same remote track to track(), which ignores the
            // repeat.
            @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) { track(receiver.track(), epoch, localPeerGeneration); }
            @Override public void onTrack(RtpTransceiver transceiver) { track(transceiver.getReceiver().track(), epoch, localPeerGeneration); }
            @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) { dispatch(epoch, localPeerGeneration, () -> {
                if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                    ui.status("Connected" + (partnerCountry.isEmpty() ? "" : " · " + countryName(partnerCountry)));
                    ui.connected(room, partnerCountry); ui.ready(true, channel != null && channel.state() == DataChannel.State.OPEN);
                } else if (state == PeerConnection.PeerConnectionState.FAILED || state == PeerConnection.PeerConnectionState.DISCONNECTED) {
                    reconnect(epoch, "Partner disconnected · searching again…");
                }
            }); }
            @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
            @Override public void onIceConnectionReceivingChange(boolean receiving) {}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
            @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
            @Override public void onAddStream(MediaStream stream) {}
            @Override public void onRemoveStream(MediaStream stream) {}
            @Override public void onRenegotiationNeeded() {}
        });
        if (peer == null) throw new Exception("Could not initialize the call. Please try again.");
        // room is assigned only after the peer exists; a missing room field throws into poll's
        // catch and is retried there.
        room = event.getString("room");
        if ("video".equals(mode)) {
            if (localVideo != null) peer.addTrack(localVideo, Collections.singletonList("gardario"));
            if (audio != null) peer.addTrack(audio, Collections.singletonList("gardario"));
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean headset = false;
            // Audio output is routed only in video mode: speakerphone is turned on unless a wired,
            // USB or Bluetooth headset output is present.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int deviceType = device.getType();
                if (deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || deviceType == AudioDeviceInfo.TYPE_USB_HEADSET
                        || deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || deviceType == AudioDeviceInfo.TYPE_BLE_HEADSET) headset = true;
            }
            audioManager.setSpeakerphoneOn(!headset);
        }
        ui.status("Connecting to partner…");
        if (event.optBoolean("initiator")) {
            attach(peer.createDataChannel("chat", new DataChannel.Init()), epoch, localPeerGeneration);
            createDescription(true, epoch, localPeerGeneration, null);
        }
        // A watchdog for this peer: if it has not reached CONNECTED after 20 seconds while still
        // valid, the search restarts.
        io.schedule(() -> {
            if (valid(epoch, localPeerGeneration) && peer.connectionState() != PeerConnection.PeerConnectionState.CONNECTED)
                reconnect(epoch, "Could not connect · searching again…");
        }, 20, TimeUnit.SECONDS);
    }

    static String countryName(String code) {
        // An empty or null code reads as Worldwide; otherwise the code becomes a display name in
        // the device locale, so "DE" shows as Germany on an English device.
        return code == null || code.isEmpty() ? "Worldwide" : new Locale("", code).getDisplayCountry();
    }

    /**
     * Called on a WebRTC thread. In text mode every incoming track is disabled on the spot. Video
     * tracks are moved onto io and attached to the remote view, replacing any previous one; other
     * tracks are left as they are.
     */
    private void track(MediaStreamTrack track, int epoch, int localPeerGeneration) {
        if ("text".equals(mode)) {
            if (track != null) track.setEnabled(false);
            return;
        }
        if (track instanceof VideoTrack) dispatch(epoch, localPeerGeneration, () -> {
            if (remoteVideo == track) return;
            if (remoteVideo != null) remoteVideo.removeSink(remoteView);
            remoteVideo = (VideoTrack) track; remoteVideo.addSink(remoteView);
        });
    }
    /**
     * Adds running, peer existence and matching peer generation to the epoch check, so callbacks
     * from a closed or replaced peer do nothing.
     */
    private boolean valid(int epoch, int localPeerGeneration) { return current(epoch) && running && peer != null && localPeerGeneration == peerGeneration; }
    /**
     * The validity check runs when the task executes, not when it is posted, so work queued before
     * closePeer is still discarded; nothing is posted once io has shut down.
     */
    final void dispatch(int epoch, int localPeerGeneration, Runnable work) { if (!io.isShutdown()) io.execute(() -> { if (valid(epoch, localPeerGeneration)) work.run(); }); }
    /**
     * Does nothing while no room is set, so signals produced after closePeer are dropped.
     */
    final void signal(String kind, JSONObject payload) throws Exception { if (room != null) api.post("signal", new JSONObject().put("room", room).put("kind", kind).put("payload", payload)); }
    /**
     * Incoming messages are dropped if binary, longer than 2000 bytes, malformed UTF-8 or longer
     * than 500 characters; for example, 600 ASCII bytes pass the byte limit but fail the character
     * limit. Decoding happens on the WebRTC thread and only delivery goes through dispatch.
     */
    private void attach(DataChannel dataChannel, int epoch, int localPeerGeneration) {
        if (dataChannel == null) return; channel = dataChannel;
        dataChannel.registerObserver(new DataChannel.Observer() {
            public void onBufferedAmountChange(long amount) {}
            public void onStateChange() { dispatch(epoch, localPeerGeneration, () -> ui.ready(true, dataChannel.state() == DataChannel.State.OPEN)); }
            public void onMessage(DataChannel.Buffer buffer) {
                if (buffer.binary || buffer.data.remaining() > 2000) return; byte[] data = new byte[buffer.data.remaining()]; buffer.data.get(data);
                String text; try { text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString(); } catch (CharacterCodingException e) { return; }
                if (text.length() <= 500) dispatch(epoch, localPeerGeneration, () -> ui.message(text, true));
            }
        });
        // The current state is reported at once, because the initiator's own channel starts out
        // not yet open.
        ui.ready(true, dataChannel.state() == DataChannel.State.OPEN);
    }

    /**
     * Runs on io. Text is sent only while the channel is open and under 65536 buffered bytes, and
     * a runtime exception from send counts as failure. sendResult always fires, but the local echo
     * appears only on success.
     */
    void send(String text) {
        io.execute(() -> {
            boolean success = false;
            if (channel != null && channel.state() == DataChannel.State.OPEN && channel.bufferedAmount() < 65536) {
                try { success = channel.send(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false)); }
                catch (RuntimeException ignored) {}
            }
            if (success) ui.message(text, false); ui.sendResult(text, success);
        });
    }

    /**
     * Applies queued signals one at a time. ICE items are added at once, or buffered while there
     * is no remote description, and processing continues with the next item. An SDP item sets
     * processingSignal until the remote description is applied and, for an offer, the answer has
     * been sent. A missing payload, an unknown kind or any thrown error restarts the search.
     */
    private void processSignal(int epoch, int localPeerGeneration) {
        if (!valid(epoch, localPeerGeneration) || processingSignal || signals.isEmpty()) return;
        JSONObject item = signals.remove(); JSONObject payload = item.optJSONObject("payload");
        if (payload == null) { reconnect(epoch, "Call negotiation interrupted · retrying…"); return; }
        try {
            String kind = item.getString("kind");
            if ("ice".equals(kind)) { IceCandidate candidate = new IceCandidate(payload.optString("sdpMid"), payload.optInt("sdpMLineIndex"), payload.getString("candidate"));
                // The recursion moves through a run of ICE items, one stack frame for each.
                if (peer.getRemoteDescription() == null) candidates.add(candidate); else peer.addIceCandidate(candidate); processSignal(epoch, localPeerGeneration); return; }
            processingSignal = true;
            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(kind), payload.getString("sdp"));
            peer.setRemoteDescription(new Sdp() {
                @Override public void onSetSuccess() { dispatch(epoch, localPeerGeneration, () -> {
                    // Buffered candidates can only be added after the remote description is set,
                    // so they are flushed here before anything else.
                    for (IceCandidate candidate : candidates) peer.addIceCandidate(candidate); candidates.clear();
                    if ("offer".equals(kind)) createDescription(false, epoch, localPeerGeneration, () -> { processingSignal = false; processSignal(epoch, localPeerGeneration); });
                    else { processingSignal = false; processSignal(epoch, localPeerGeneration); }
                }); }
                @Override public void onSetFailure(String error) { dispatch(epoch, localPeerGeneration, () -> reconnect(epoch, "Call negotiation failed · retrying…")); }
            }, sessionDescription);
        } catch (Exception e) { reconnect(epoch, "Call negotiation interrupted · retrying…"); }
    }

    /**
     * Goes create, then setLocalDescription, then signal to the service, then after; each step
     * re-enters io through dispatch, so a replaced peer drops the chain midway. Every failure
     * restarts the search.
     */
    private void createDescription(boolean offer, int epoch, int localPeerGeneration, Runnable after) {
        Sdp observer = new Sdp() {
            @Override public void onCreateSuccess(SessionDescription description) { dispatch(epoch, localPeerGeneration, () -> peer.setLocalDescription(new Sdp() {
                @Override public void onSetSuccess() { dispatch(epoch, localPeerGeneration, () -> {
                    // The signal kind is the description type's canonical form, the same form
                    // processSignal turns back into a type on the other side.
                    try { signal(description.type.canonicalForm(), new JSONObject().put("type", description.type.canonicalForm()).put("sdp", description.description)); if (after != null) after.run(); }
                    catch (Exception e) { reconnect(epoch, "Call negotiation interrupted · retrying…"); }
                }); }
                @Override public void onSetFailure(String error) { dispatch(epoch, localPeerGeneration, () -> reconnect(epoch, "Call negotiation failed · retrying…")); }
            }, description)); }
            @Override public void onCreateFailure(String error) { dispatch(epoch, localPeerGeneration, () -> reconnect(epoch, "Call negotiation failed · retrying…")); }
        };
        if (offer) peer.createOffer(observer, new MediaConstraints()); else peer.createAnswer(observer, new MediaConstraints());
    }

    /**
     * The new epoch invalidates every callback tied to the old one, so a second trigger does
     * nothing. For example, if the watchdog and a FAILED state both fire at epoch 5, the first
     * moves the counter to 6 and rejoins, and the second sees 5 ≠ 6 and returns.
     */
    final void reconnect(int epoch, String message) { if (current(epoch) && running) { int next = generation.incrementAndGet(); ui.status(message); beginJoin(next, false); } }
    private void closePeer() {
        // peerGeneration is bumped before anything is disposed, so callbacks queued for this peer
        // fail valid() instead of touching disposed objects.
        peerGeneration++; signals.clear(); candidates.clear(); processingSignal = false;
        if (remoteVideo != null) { remoteVideo.removeSink(remoteView); remoteVideo = null; }
        if (channel != null) { channel.unregisterObserver(); channel.close(); channel.dispose(); channel = null; }
        if (peer != null) { peer.close(); peer.dispose(); peer = null; }
        // Resetting lastEvent makes the next poll ask for events from the start.
        remoteView.clearImage(); room = null; lastEvent = 0;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Audio routing goes back to normal each time, even in text mode, and ui.disconnected
        // fires even when no peer was open.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        ui.disconnected();
    }

    /**
     * Runs on io. A block sends only the room, while a report adds reason, details, messages and
     * the screenshot, or a JSON null in its place. If the room is the current one, the call ends
     * as with endWithError but with a confirmation message. result.done receives null on success
     * and the error message otherwise.
     */
    void report(String reportRoom, String reason, String details, JSONArray messages, String screenshot, boolean block, Result result) {
        io.execute(() -> { String error = null; try {
            JSONObject body = new JSONObject().put("room", reportRoom);
            if (!block) body.put("reason", reason).put("details", details).put("messages", messages)
                    .put("screenshot", screenshot == null ? JSONObject.NULL : screenshot).put("block", false);
            api.post(block ? "block" : "report", body);
            if (reportRoom.equals(room)) { running = false; generation.incrementAndGet(); closePeer(); ui.ready(false, false); ui.finished(block ? "Partner blocked" : "Report submitted"); }
        } catch (Exception e) { error = e.getMessage(); }
            result.done(error); });
    }

    /**
     * The camera is stopped and the counter bumped on the caller's thread. The io task then closes
     * the peer and disposes the capturer, tracks, sources, texture helper and factory before
     * calling done and shutting io down. The EGL context stays alive until releaseEgl.
     */
    void destroy(Runnable done) {
        foreground = false; suspendCamera();
        generation.incrementAndGet();
        io.execute(() -> {
            running = false; closePeer();
            if (capturer != null) capturer.dispose();
            if (localVideo != null) { localVideo.removeSink(localView); localVideo.dispose(); }
            if (videoSource != null) videoSource.dispose(); if (audio != null) audio.dispose(); if (audioSource != null) audioSource.dispose();
            if (texture != null) texture.dispose(); factory.dispose(); done.run(); io.shutdown();
        });
    }

    void releaseEgl() { egl.release(); }

    /**
     * Called with null when the request succeeded, otherwise with the failure message.
     */
    interface Result { void done(String error); }
    /**
     * No-op SdpObserver so the anonymous observers above override only the callbacks they use.
     */
    static class Sdp implements SdpObserver {
        public void onCreateSuccess(SessionDescription sdp) {}
        public void onSetSuccess() {}
        public void onCreateFailure(String error) {}
        public void onSetFailure(String error) {}
    }
}
