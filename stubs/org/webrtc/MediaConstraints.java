// Stand-in for WebRTC's media constraints: the stand-in engine takes none.
package org.webrtc;

public class MediaConstraints {}
