// Stand-in for WebRTC (its native library is not on this machine): only the members the SDK calls. The peer
// connection makes offer, answer and candidate text, so that the project's own signalling runs for real;
// frames go to no renderer.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers and answers name this end and the ICE servers it was given; setting the local description hands one
 * host candidate to the observer. A description must come before its answer, as in WebRTC.
 */
public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
    }

    private final List<IceServer> iceServers;
    private final Observer observer;
    private SessionDescription local;
    private SessionDescription remote;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private boolean closed;

    PeerConnection(List<IceServer> iceServers, Observer observer) {
        this.iceServers = iceServers;
        this.observer = observer;
    }

    /**
     * Builds only session lines plus one line per ICE server, with nanoTime as the session id;
     * WebRTC's descriptions carry media and ICE credentials and never list the servers.
     */
    private String sdp(String kind) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=" + kind + "\r\n");
        for (IceServer server : iceServers) sdp.append("a=ice-server:").append(server.uri).append("\r\n");
        return sdp.toString();
    }

    public void createOffer(SdpObserver sdpObserver) {
        if (closed) sdpObserver.onCreateFailure("closed");
        else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("offer")));
    }

    public void createAnswer(SdpObserver sdpObserver) {
        if (closed || remote == null || remote.type != SessionDescription.Type.OFFER) sdpObserver.onCreateFailure("no remote offer");
        else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("answer")));
    }

    /**
     * Always succeeds, even after close, and emits one fixed loopback candidate on every call,
     * while WebRTC gathers candidates asynchronously.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        local = description;
        sdpObserver.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        remote = description;
        sdpObserver.onSetSuccess();
    }

    /**
     * Always true, even before a remote description, which WebRTC refuses.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteCandidates.add(candidate);
    }

    public void close() {
        closed = true;
    }
}
