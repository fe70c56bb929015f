package app.core;

import app.chat.RTCIceCandidate;
import app.chat.RTCSessionDescription;

/**
 * Signaling events from the socket; ready, disconnected and end pass the sender's from field.
 */
public interface ChatEventListener {
    void onOffer(RTCSessionDescription message);

    void onAnswer(RTCSessionDescription message);

    void onCandidate(RTCIceCandidate message);

    void onReady(String userId);

    void onDisconnected(String userId);

    void onEnd(String userId);
}
