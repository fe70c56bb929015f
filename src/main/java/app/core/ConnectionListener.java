/*
 * Callbacks for a connection starting and for each incoming Invitation.
 */
package app.core;

import app.chat.Invitation;

public interface ConnectionListener {

    void onStart();

    void onMessage(Invitation invitation);
}
