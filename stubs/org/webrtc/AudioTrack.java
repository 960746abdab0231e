// Stand-in for WebRTC's audio track: no sound is captured or played here.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {}
