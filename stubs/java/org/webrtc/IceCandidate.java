// Stand-in for WebRTC (its native library is not on this machine): only the members the SDK calls. The peer
// connection makes offer, answer and candidate text, so that the project's own signalling runs for real;
// frames go to no renderer.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
