/*
 * Runnable that, when run, asks the holder's session to fetch messages for the holder's room,
 * passing the holder's message together with the received packet.
 */
package app.core;

import app.chat.MessagePacket;

/**
 * Passes a received packet on to the session.
 */
public class DeferredCallback implements Runnable {

    public final IMKit.Holder holder;
    public final MessagePacket event;

    public DeferredCallback(IMKit.Holder holder, MessagePacket event) {
        this.holder = holder;
        this.event = event;
    }

    @Override
    public void run() {
        this.holder.session.fetchMessagesIfNeed(holder.roomId, holder.message, event);
    }
}
