/*
 * Callbacks for call signaling: offers, answers and candidates arrive as parsed objects, and peer
 * state changes arrive as the sender's user id.
 */
package app.core;

import app.chat.IceCandidate2;
import app.chat.SessionDescription2;

public interface ChatEventListener {
    void onOffer(SessionDescription2 message);

    void onAnswer(SessionDescription2 message);

    void onCandidate(IceCandidate2 message);

    void onReady(String userId);

    void onDisconnected(String userId);

    void onEnd(String userId);
}
