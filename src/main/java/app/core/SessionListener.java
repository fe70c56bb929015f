package app.core;

/**
 * Notified once the chat client can be used.
 */
public interface SessionListener {

    /**
     * Called with the chat client once it is ready.
     *
     * @param client chat client ready for using
     */
    void onClientReady(IMKit client);
}
