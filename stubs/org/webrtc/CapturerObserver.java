// Stand-in for WebRTC's capturer observer: the stand-in camera makes no frames to hand it.
package org.webrtc;

public interface CapturerObserver {}
