// Stand-in for WebRTC's video decoder factory: the stand-in engine decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context context) {}
}
