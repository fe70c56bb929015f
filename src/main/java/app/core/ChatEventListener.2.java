package app.core;

import app.chat.IceCandidate2;
import app.chat.SessionDescription2;

public interface ChatEventListener {
    void onOffer(SessionDescription2 session);
    void onAnswer(SessionDescription2 session);
    void onIceCandidate(IceCandidate2 candidate);

    void onRtcReady(String sessionId);

    void onRtcDisconnected(String sessionId);

    void onRtcEnd(String sessionId);
}
