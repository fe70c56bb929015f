/*
 * Opens a socket.io connection for a peer and authenticates it, so a test can watch events sent to
 * that peer.
 */
package app.core;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A peer's own socket to the stub server, authenticated, for events the app receives from others.
 */
public final class BobSocket {

    public static Socket open(Peer peer) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew gives each peer its own connection, even when the app's client already has one
        // to the same server.
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        Socket socket = IO.socket(StubServer.url().replaceAll("/$", ""), options);
        CountDownLatch authed = new CountDownLatch(1);
        // Authentication is sent on connect; its acknowledgement releases the latch, and open()
        // gives up after 10 seconds.
        socket.on(Socket.EVENT_CONNECT, args -> socket.emit("auth2", peer.token, new JSONObject(), (Ack) reply -> authed.countDown()));
        socket.connect();
        if (!authed.await(10, TimeUnit.SECONDS)) throw new AssertionError("peer socket did not authenticate");
        return socket;
    }
}
