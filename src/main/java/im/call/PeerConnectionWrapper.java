/*
 * Pairs a required WebRTC PeerConnection with a mutable lifecycle state that starts INACTIVE; a
 * null connection is rejected at construction.
 */
package im.call;

public class PeerConnectionWrapper {

    public final org.webrtc.PeerConnection peerConnection;
    /**
     * Public and mutable; nothing in this class moves it between states, so callers own the
     * transitions.
     */
    public PeerState state = PeerState.INACTIVE;

    public PeerConnectionWrapper(org.webrtc.PeerConnection peerConnection) {
        if (peerConnection == null) {
            throw new NullPointerException("The peer connection is null.");
        }
        this.peerConnection = peerConnection;
    }

    public enum PeerState {
        INACTIVE, STARTED, STOPPED
    }
}
