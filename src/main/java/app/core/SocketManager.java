/*
 * Manages the socket.io connection to the chat server: opening and closing it, the handshake, the
 * heartbeat, and passing incoming events on to IMKit. connect and disconnect only post work to a
 * main-looper handler, so socket creation and teardown run one after another on that thread. Once
 * connected, the connect listener starts the heartbeat and sends conf. Its ack triggers auth2 with
 * the token, and a missing auth ack leads to a full reconnect. Incoming payloads go through
 * convertSocketData, which turns Base64 strings into JSON before each listener validates and
 * dispatches them.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.chat.RoomServerInfo;

import com.google.gson.Gson;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.Getter;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {
    /**
     * Main-looper handler that serializes connect, disconnect, typing and handshake emits, and
     * carries the auth timeout and reconnect delays.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Socket socket; // socket.io
    public Timer heartbeatTimer;
    /**
     * Time of the last sign of life (server ping, ping ack, connect request or heartbeat start).
     * HeartbeatTask reads it to decide when to reconnect.
     */
    public long lastPingTime = 0;

    @Getter
    public IMKit.TransportType transportMode = IMKit.TransportType.WebSocket;
    public long timeout = 5000L;
    public long getTimeout() {
        return timeout;
    }
    @Getter
    public String[] transports = new String[] { "websocket"};


    /**
     * Runs on the handler thread via connect. It builds a fresh socket, registers every listener,
     * then calls connect. It returns without a socket when the mode is not WebSocket, the token is
     * empty or the current socket is already connected.
     */
    private void doConnect() {
        if (transportMode != IMKit.TransportType.WebSocket) {
            Log.w("IMSocket", "connect() ignore, connectivity mode = " + transportMode);
            return;
        }
        if (TextUtils.isEmpty(IMKit.getInstance().getToken())) {
            Log.w("IMSocket", "connect() Empty token");
            return;
        }
        if (socket != null && socket.connected()) {
            Log.d("IMSocket", "connect() already connected");
            return;
        }
        try {
            URL baseUrl = new URL(IMKit.getInstance().getUrl());
            String connUrl = baseUrl.getProtocol() + "://" + baseUrl.getHost();
            if (baseUrl.getPort() > 0) {
                connUrl += (":" + baseUrl.getPort());
            }
            Log.i("IMSocket", "socket.io connecting to " + connUrl);
            IO.Options opts = new IO.Options();
            // In sandbox mode, the polling and websocket connections use an OkHttp client built
            // with its own trust manager and hostname verifier. Otherwise the IMKit-supplied trio
            // is used only when all three are set, and the system default applies when any of them
            // is null.
            if(IMKit.getInstance().isSandbox()) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                final X509TrustManager trustManager = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                sslContext.init(null, new TrustManager[] { trustManager }, new java.security.SecureRandom());
                HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                };
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .hostnameVerifier(hostnameVerifier)
                        .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                        .build();
                opts.callFactory = httpClient;
                opts.webSocketFactory = httpClient;
            }
            else if (IMKit.getInstance().getTrustManager() == null ||
                    IMKit.getInstance().getSocketFactory() == null ||
                    IMKit.getInstance().getHostnameVerifier() == null) {
                // system default
            }
            else {
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .hostnameVerifier(IMKit.getInstance().getHostnameVerifier())
                        .sslSocketFactory(IMKit.getInstance().getSocketFactory(), IMKit.getInstance().getTrustManager())
                        .build();

                opts.callFactory = httpClient;
                opts.webSocketFactory = httpClient;
            }
            // forceNew makes socket.io build a new manager instead of reusing a cached one for the
            // same URL, so each connect starts from a new connection.
            opts.forceNew = true;
            opts.transports = getTransports();

            socket = IO.socket(connUrl, opts);
        } catch (URISyntaxException | MalformedURLException e) {
            e.printStackTrace();
            return;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }

        Socket mSocket = socket;
        if (mSocket == null) {
            Log.e("IMSocket", "connect() mSocket is null");
            return;
        }
        // Listeners are attached before connect() so the first connect event is not missed.
        mSocket.on("connect", mConnectListener)
            .on("reconnect", mReconnectListener)
            .on("disconnect", mDisconnectListener)
            .on("connect_error", mConnectErrorListener)
            .on("ping", mPingListener)
            .on("chat message", mOnChatMessage)
            .on("room", mOnRoomEvent)
            .on("lastRead", mOnLastReadEvent)
            .on("typing", mOnTypingEvent)
            .on("invitation", mOnInvitationEvent)
            .on("cancelInvitation", mOnCancelInvitationEvent)
            .on("SocketError", mOnSocketErrorEvent)
            .on("myPrefChange", mOnMyPrefChange)
            .on("roomPref", mOnRoomPref)
        ;

        RtcSignalingClient rtc = IMKit.getInstance().rtcSignalingClient;
        // All WebRTC signaling events share one listener taken from IMKit's rtcSignalingClient.
        mSocket.on("offer", rtc.mOnRtcEvent)
            .on("answer", rtc.mOnRtcEvent)
            .on("candidate", rtc.mOnRtcEvent)
            .on("rtc_ready", rtc.mOnRtcEvent)
            .on("rtc_disconnected", rtc.mOnRtcEvent)
            .on("rtc_end", rtc.mOnRtcEvent)
        ;

        socket.connect();
    }

    // listeners
    public final Emitter.Listener mDisconnectListener = (args) -> {
        Log.w("IMSocket", "onDisconnect");
    };


    /**
     * Cancelled invitations are passed to IMKit as JSON; missing or non-object payloads are logged
     * and dropped.
     */
    public final Emitter.Listener mOnCancelInvitationEvent = (args) -> {
        if (args.length < 1) {
            Log.e("IMSocket", "mOnCancelInvitationEvent  No data received");
            return;
        }
        try {
            Object data = convertSocketData(args[0]);

            if (!(data instanceof JSONObject)) {
                Log.e("IMSocket", "mOnCancelInvitationEvent  Unexpected data received");
                return;
            }

            IMKit.logDebug("IMSocket", "mOnCancelInvitationEvent:" + data.toString());

            IMKit.getInstance().onCancelInvitationEvent((JSONObject) data);
        } catch (Exception e) {
            Log.e("IMSocket", "mOnCancelInvitationEvent", e);
        }
    };

    public final Emitter.Listener mOnInvitationEvent = (Object args[]) -> {
        if (args.length < 1) {
            Log.e("IMSocket", "mOnInvitationEvent No data received");
            return;
        }
        try {
            Object data = convertSocketData(args[0]);

            if (!(data instanceof JSONObject)) {
                Log.e("IMSocket", "mOnInvitationEvent Unexpected data received");
                return;
            }

            IMKit.logDebug("IMSocket", "mOnInvitationEvent:" + data.toString());

            IMKit.getInstance().onInvitationEvent((JSONObject) data);

        } catch (Exception e) {
            Log.e("IMSocket", "mOnInvitationEvent", e);
        }
    };

    /**
     * Server-reported socket errors are only logged; nothing reconnects here.
     */
    public final Emitter.Listener mOnSocketErrorEvent = (Object args[]) -> {
        if (args.length < 1) {
            Log.e("IMSocket", "mOnSocketErrorEvent  No data received");
            return;
        }
        Log.e("IMSocket", "mOnSocketErrorEvent: " + args[0]);
    };

    /**
     * After connecting, the heartbeat starts and requestConfig begins the conf-then-auth
     * handshake, while the profile, folder preferences and badge are reloaded over REST.
     */
    public final Emitter.Listener mConnectListener = (args) -> {
        IMKit.logDebug("IMSocket", "onConnect");
        startHeartBeat();
        requestConfig();
        IMKit.getInstance().loadCurrentClient(null);
        IMKit.getInstance().loadFolderPreferences(null); // get user preferences after socket connection
        IMKit.getInstance().getBadge(null);
    };

    /**
     * Same as the connect listener, except that folder preferences are not reloaded.
     */
    public final Emitter.Listener mReconnectListener = (args) -> {
        IMKit.logDebug("IMSocket", "onReconnect");
        startHeartBeat();
        requestConfig();
        IMKit.getInstance().loadCurrentClient(null);
        IMKit.getInstance().getBadge(null);
    };

    /**
     * The payload is only checked for presence; preferences are always refetched in full.
     */
    public final Emitter.Listener mOnMyPrefChange = (args) -> {
        if (args.length < 1) {
            Log.e("IMSocket", "onMyPrefChange No data received");
            return;
        }
        IMKit.getInstance().loadFolderPreferences(null);
    };

    /**
     * Parses the whole payload into RoomServerInfo with Gson and keys it by its room field. An
     * empty args array or a missing room throws inside the try and is only logged.
     */
    private void onRoomPref(Object[] args) {
        try {
            Object data = convertSocketData(args[0]);
            if (!(data instanceof JSONObject)) {
                Log.e("IMSocket", "mOnRoomPref Unexpected data received");
                return;
            }

            IMKit.logDebug("IMSocket", "mOnRoomPref:" + data.toString());
            Gson gson = new Gson();
            IMKit.getInstance().onRoomPrefUpdate(((JSONObject) data).getString("room"), gson.fromJson(data.toString(), RoomServerInfo.class));

        } catch (Exception e) {
            Log.e("IMSocket", "mOnRoomPref", e);
        }
    }

    public final Emitter.Listener mOnRoomPref = this::onRoomPref;

    /**
     * Server ping events refresh lastPingTime, as ping acks do, which keeps HeartbeatTask from
     * reconnecting.
     */
    public Emitter.Listener mPingListener = (args) -> {
        IMKit.logDebug("IMSocket", "onPing");
        lastPingTime = System.currentTimeMillis();
    };

    /**
     * On a connection error the socket is torn down and, if a token is still set at that moment, a
     * reconnect is posted 5 s later. retryConnect disconnects again first, so any socket created
     * in the meantime is closed.
     */
    public Emitter.Listener mConnectErrorListener = new Emitter.Listener() {
        private void retryConnect() {
            Log.w("IMSocket", "mOnError trigger reconnect");
            SocketManager.this.disconnect();
            connect();
        }

        @Override
        public void call(Object... args) {
            Log.e("IMSocket", "mOnError");
            try {
                if (args != null && args.length > 0) {
                    Log.e("IMSocket", args[0].toString());
                }
                SocketManager.this.disconnect();

                if (!TextUtils.isEmpty(IMKit.getInstance().getToken())) {
                    handler.postDelayed(this::retryConnect, 5000L); // connect after 5 seconds
                }
            } catch (Exception ex) {
                Log.e("IMSocket", "mOnError", ex);
            }
        }
    };

    /**
     * Chat messages are handed to IMKit's scheduler as JSON; nothing beyond the type check happens
     * here.
     */
    public final Emitter.Listener mOnChatMessage = (args) -> {
        IMKit.logDebug("IMSocket", "onChatMessage");
        try {
            if (args.length < 1) {
                Log.e("IMSocket", "mOnChatMessage No data received");
                return;
            }
            Object data = convertSocketData(args[0]);
            if (!(data instanceof JSONObject)) {
                Log.e("IMSocket", "mOnChatMessage Unexpected data received: " + args[0]);
                return;
            }

            IMKit.logDebug("IMSocket", "onChatMessage:" + data.toString());
            IMKit.getInstance().scheduleMessageEvent((JSONObject) data);
        } catch (Exception e) {
            Log.e("IMSocket", "onChatMessage", e);
        }
    };

    public final Emitter.Listener mOnRoomEvent = (args) -> {
        if (args.length < 1) {
            Log.e("IMSocket", "onRoomEvent No data received");
            return;
        }
        try {
            Object data = convertSocketData(args[0]);
            if (!(data instanceof JSONObject)) {
                Log.e("IMSocket", "onRoomEvent Unexpected data received");
                return;
            }

            JSONObject json = ((JSONObject) data);
            // The room id comes from room, else from _id; an event with neither is dropped before
            // scheduling.
            String roomId = json.has("room") ? json.getString("room") : json.has("_id") ? json.getString("_id") : "";
            if (TextUtils.isEmpty(roomId)) {
                Log.e("IMSocket", "empty roomId");
                return;
            }
            IMKit.getInstance().scheduleRoomEvent((JSONObject) data);
        } catch (Exception ex) {
            Log.e("IMSocket", "mOnRoomEvent", ex);
        }
    };

    public final Emitter.Listener mOnLastReadEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (args == null || args.length < 1) {
                    Log.e("IMSocket", "mOnLastReadEvent No data received");
                    return;
                }
                Object data = convertSocketData(args[0]);
                if (!(data instanceof JSONObject)) {
                    Log.e("IMSocket", "mOnLastReadEvent Unexpected data received");
                    return;
                }

                IMKit.logDebug("IMSocket", "mOnLastReadEvent:" + data.toString());

                JSONObject json = (JSONObject) data;
                // All three ids are required, and the read receipt is applied through a
                // LastReadTask posted to IMKit's main handler.
                if (!(json.has("roomID") && json.has("messageID") && json.has("memberID"))) {
                    Log.e("IMSocket", "mOnLastReadEvent missing roomID, messageID, or memberID");
                    return;
                }

                final String roomId = ((JSONObject) data).getString("roomID");
                final String senderId = ((JSONObject) data).getString("memberID");
                final String messageId = ((JSONObject) data).getString("messageID");

                IMKit.getInstance().mainHandler.post(new LastReadTask(IMKit.getInstance(), roomId, senderId, messageId));
            } catch (Exception e) {
                Log.e("IMSocket", "mOnLastReadEvent", e);
            }
        }
    };

    public final Emitter.Listener mOnTypingEvent = (args) -> {
        try {
            if (args == null || args.length < 1) {
                Log.e("IMSocket", "mOnTypingEvent No data received");
                return;
            }
            Object data = convertSocketData(args[0]);
            if (!(data instanceof JSONObject)) {
                Log.e("IMSocket", "mOnTypingEvent Unexpected data received");
                return;
            }

            IMKit.logDebug("IMSocket", "mOnTypingEvent:" + data.toString());

            // getString throws when room, sender or message is missing, and the catch below logs
            // it; empty room or sender values are dropped.
            String roomId = ((JSONObject) data).getString("room");
            if (TextUtils.isEmpty(roomId)) {
                Log.e("IMSocket", "empty roomId");
                return;
            }

            String sender = ((JSONObject) data).getString("sender");
            if (TextUtils.isEmpty(sender)) {
                Log.e("IMSocket", "empty senderId");
                return;
            }

            String message = ((JSONObject) data).getString("message");
            IMKit.getInstance().notifyTypingEvent(message, sender, roomId);
        } catch (Exception ex) {
            Log.e("IMSocket", "mOnTypingEvent", ex);
        }
    };

    /**
     * off() removes every listener before close(), so no events from the closing socket reach
     * them. The field is cleared so the next doConnect builds a new socket, and the heartbeat
     * stops even if closing throws.
     */
    private void doDisconnect() {
        try {
            if (socket != null) {
                Log.w("IMSocket", "disconnect");
                socket.off();
                socket.close();
                socket = null;
            }
            else {
                Log.w("IMSocket", "null mSocket, ignore disconnect");
            }
        } catch(Exception ex) {
            Log.e("IMSocket", "disconnect", ex);
        }
        finally {
            stopHeartBeat();
        }
    }

    /**
     * disconnect and connect each post to the same handler, so the teardown always runs before the
     * new connection attempt.
     */
    private void triggerReconnect() {
        Log.w("IMSocket", "trigger reconnect");
        disconnect();
        connect();
    }

    // public methods
    public void connect() {
        IMKit.logDebug("IMSocket", "connect");
        // Resetting lastPingTime here keeps a running HeartbeatTask from seeing a stale gap and
        // reconnecting again while this attempt is pending.
        lastPingTime = System.currentTimeMillis();
        handler.post(this::doConnect);
    }

    public void disconnect() {
        handler.post(this::doDisconnect);
    }

    /**
     * Called when the session token changes: an empty token closes the socket, a new one makes an
     * open socket connect again and authenticate with it.
     */
    public void updateToken() {
        if (TextUtils.isEmpty(IMKit.getInstance().getToken())) {
            disconnect();
        } else if (socket != null) {
            triggerReconnect();
        }
    }

    // The following code is for heartbeat
    public class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread every 5 s, and a gap must exceed 10000 ms. With the last
            // ping at 0, the checks at 5000 and 10000 pass, and the one at 15000 reconnects if a
            // token is set.
            long elapsedTimeToLastPing = (System.currentTimeMillis() - lastPingTime);
            IMKit.logDebug("IMSocket", "check heartbeat: elapsedTimeToLastPing = " + elapsedTimeToLastPing + "ms");
            if (elapsedTimeToLastPing > 10000L) { // no ping for more than 10 seconds while a token is set
                if (!TextUtils.isEmpty(IMKit.getInstance().getToken())) {
                    Log.w("IMSocket", "elapsedTimeToLastPing = " + elapsedTimeToLastPing + ", trigger reconnect");
                    disconnect();
                    connect();
                }
            }
        }
    }

    public class PingTask extends TimerTask {
        private void onPingAck(long startTime, Object[] args) {
            IMKit.logDebug("IMSocket", "ping latency = " + (System.currentTimeMillis() - startTime));
            lastPingTime = System.currentTimeMillis();
        }

        private void sendPing() {
            try {
                if (socket == null || !socket.connected()) {
                    return;
                }
                // The ack measures round-trip latency and counts as a sign of life; a missing or
                // disconnected socket skips the ping silently.
                final long startTime = System.currentTimeMillis();
                socket.emit("ping", (Ack) args -> onPingAck(startTime, args));
            } catch (Exception ex) {
                Log.e("IMSocket", "socket emit ping error", ex);
            }
        }

        @Override
        public void run() {
            // The Timer thread only posts; the emit happens on the handler thread like other
            // socket work.
            handler.post(this::sendPing);
        }
    }

    public final void startHeartBeat() {
        try {
            // A cancelled Timer cannot take new tasks, so a new one is created each time.
            if (heartbeatTimer != null) {
                heartbeatTimer.cancel();
            }
        } catch (Exception ex) {
            Log.e("IMSocket", "startHeartBeat", ex);
        }
        heartbeatTimer = new Timer();
        lastPingTime = System.currentTimeMillis();
        try {
            // Pings go out at once and then every 5 s, while the check waits 5 s first so the
            // first ping has time to be acknowledged.
            heartbeatTimer.scheduleAtFixedRate(new HeartbeatTask(), 5000L, 5000L);
            heartbeatTimer.scheduleAtFixedRate(new PingTask(), 0L, 5000L);
        } catch(Exception ex) {
            Log.e("IMSocket", "startHeartBeat", ex);
        }
    }

    public final void stopHeartBeat() {
        try {
            if (heartbeatTimer != null) {
                heartbeatTimer.cancel();
            }
            heartbeatTimer = null;
        } catch (Exception ex) {
            Log.e("IMSocket", "stopHeartBeat", ex);
        }
    }

    // end heartbeat

    private void emitTyping(final CharSequence message, String roomId) {
        try {
            if (socket == null || !socket.connected()) {
                Log.e("IMSocket", "mSocket is null or not connected");
                return;
            }

            // The text is sent as its UTF-8 bytes in Base64 without line breaks, so "hi" becomes
            // aGk=.
            String payloadJson = Base64.encodeToString(message.toString().getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);

            socket.emit("typing", roomId, payloadJson);
        } catch (Exception ex) {
            Log.e("IMSocket", "socket emit typing error", ex);
        }
    }


    public void sendTyping(String roomId, final CharSequence message) {
        handler.post(() -> emitTyping(message, roomId));
    }

    /**
     * Removing first keeps at most one reconnect pending, however many timeouts or auth errors
     * arrive.
     */
    public void scheduleAuthTimeout() {
        handler.removeCallbacks(mReconnectTask);
        handler.postDelayed(mReconnectTask, 5000L);
    }

    /**
     * JSON objects pass through unchanged, and strings are Base64-decoded and parsed as a JSON
     * object. Any other type, bad Base64 or invalid JSON returns null, which every listener treats
     * as unexpected data.
     */
    public Object convertSocketData(Object arg0) {
        try {
            if (arg0 instanceof JSONObject)
                return arg0;

            if (arg0 instanceof String) {
                String str = (String) arg0;
                if ("base64".equals(IMKit.getInstance().getDataStore())) {
                    byte[] data = Base64.decode(str, Base64.DEFAULT);
                    str = new String(data);
                    IMKit.logDebug("IMSocket", "convertSocketData decoded = " + str);
                    return new JSONObject(str);
                }
                else {
                    byte[] data = Base64.decode(str, Base64.DEFAULT);
                    str = new String(data);
                    IMKit.logDebug("IMSocket", "convertSocketData decoded = " + str);
                    return new JSONObject(str);
                }

            }
        } catch (Exception ex) {
            Log.e("IMSocket", "convertSocketData in=" + arg0);
            Log.e("IMSocket", "convertSocketData", ex);
        }
        return null;
    }

    /**
     * Any ack cancels the 15 s timeout, whatever its content. An empty ack throws before the
     * timeout is removed and schedules a reconnect.
     */
    private void onAuthAck(Runnable timeoutTask, Object[] args) {
        try {
            IMKit.logDebug("IMSocket", "auth ack " + args[0].toString());
            Object result = convertSocketData(args[0]);
            IMKit.logDebug("IMSocket", "auth ack result=" + result);
            handler.removeCallbacks(timeoutTask);
        } catch (final Exception ex) {
            Log.e("IMSocket", "auth error ", ex);
            scheduleAuthTimeout();
        }
    }

    private void emitAuth(JSONObject data, Runnable timeoutTask) {
        try {
            if (socket == null || !socket.connected()) {
                Log.e("IMSocket", "auth() mSocket is null or not connected");
                return;
            }

            // auth2 carries the token and the header map; the ack callback cancels the pending
            // timeout.
            socket.emit("auth2", IMKit.getInstance().getToken(), data, (Ack) (args) -> onAuthAck(timeoutTask, args));

        } catch (Exception ex) {
            Log.e("IMSocket", "emit auth error", ex);
        }
    }
    public final void auth() {
        IMKit.logDebug("IMSocket", "auth");

        if (TextUtils.isEmpty(IMKit.getInstance().getToken())) {
            Log.e("IMSocket", "auth() empty token");
            return;
        }

        // The IMKit header map becomes the auth payload.
        JSONObject headers = new JSONObject(IMKit.getInstance().getHeaders());

        IMKit.logDebug("IMSocket", "auth headers=" + headers.toString());

        // Without an ack within 15 s, onAuthTimeout schedules a reconnect 5 s later, about 20 s
        // after auth started.
        Runnable timeoutTask = this::onAuthTimeout;
        handler.postDelayed(timeoutTask, 15000L);

        handler.post(() -> emitAuth(headers, timeoutTask)); // run in new task
    }

    /**
     * auth runs only from this ack, so auth2 always follows an acknowledged conf on the same
     * socket.
     */
    private void onConfigAck(Object[] args) {
        IMKit.logDebug("IMSocket", "config ack: " + args[0].toString());
        try {
            Object result = convertSocketData(args[0]);
            IMKit.logDebug("IMSocket", "config ack result=" + result);
            auth();
        } catch (Exception ex) {
            Log.e("IMSocket", "config ack", ex);
        }
    }

    private void emitConfig(JSONObject config) {
        try {
            if (socket == null || !socket.connected()) {
                Log.e("IMSocket", "config: mSocket is null or not connected");
                return;
            }

            socket.emit("conf", config, (Ack) this::onConfigAck);
        } catch (Exception ex) {
            Log.e("IMSocket", "[socker] config error", ex);
        }
    }
    public final void requestConfig() {
        IMKit.logDebug("IMSocket", "config");

        JSONObject config = new JSONObject();
        try {
            String dataStore = IMKit.getInstance().getDataStore();
            // The encoding sent is base64 whichever data store is set, matching convertSocketData,
            // which Base64-decodes every string payload.
            if ("base64".equals(dataStore)) {
                config.put("encoding", "base64");
            }
            else {
                config.put("encoding", "base64");
            }
        } catch (JSONException ex) {
            Log.e("IMSocket", "create socket config");
        }

        handler.post(() -> emitConfig(config)); // run in new task
    }

    private void onAuthTimeout() {
        Log.e("IMSocket", "auth() Timeout");
        scheduleAuthTimeout();
    }

    /**
     * A shared Runnable, so that removeCallbacks in scheduleAuthTimeout can find and cancel a
     * pending reconnect.
     */
    public final Runnable mReconnectTask = this::triggerReconnect;
}
