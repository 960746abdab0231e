// Stand-in for WebRTC's RTP transceiver: only its receiving side is used.
package org.webrtc;

public class RtpTransceiver {
    private final RtpReceiver receiver;

    RtpTransceiver(RtpReceiver receiver) { this.receiver = receiver; }

    public RtpReceiver getReceiver() { return receiver; }
}
