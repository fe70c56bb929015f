// Stand-in for WebRTC (its native library is not on this machine): only the members the SDK calls. The peer
// connection makes offer, answer and candidate text, so that the project's own signalling runs for real;
// frames go to no renderer.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {
    public static class Options {
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return new PeerConnection(iceServers, observer);
    }

    /**
     * Frees nothing here, while WebRTC releases its native resources.
     */
    public void dispose() {
    }
}
