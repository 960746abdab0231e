// Stand-in for WebRTC's media stream: only the type that track callbacks name.
package org.webrtc;

public class MediaStream {}
