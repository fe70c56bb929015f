/*
 * Runs one call session. The constructor registers a ChatEventListener whose callbacks feed remote
 * offers, answers and ICE candidates into the PeerConnectionClient and post UI work to the
 * main-thread handler. A repeating heartbeat polls the server, and each reply goes through
 * setSession, which restarts the timer and notifies the weakly held SessionListener. An end event
 * or the first reported error leads to release().
 */
package im.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.core.ChatEventListener;
import app.core.IMKit;
import app.core.RestCallback;

import app.chat.CallInfo;
import app.chat.IceCandidate2;
import app.chat.SessionDescription2;

import retrofit2.Call;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Owns one call: the peer connection, video sinks, audio manager and heartbeat timer, plus
 * registration with the signalling client. release() undoes all of these and clears the static
 * instance.
 */
public class RtcSessionManager {

    private static final String TAG = "IMKitRTCSessionManager";
    /**
     * Returned by getInstance(); release() sets it back to null, and handleSessionChanged releases
     * only while it is non-null.
     */
    public static RtcSessionManager instance = null;


    public String chatRoomId;

    public String remoteUserId;


    public String roomImage;

    public String roomName;


    public boolean started = false;

    /**
     * Set by handleError on the first error, which makes later postError calls do nothing;
     * setFailed can reset it.
     */
    public boolean failed = false;


    /**
     * The peer connection client.
     */
    public PeerConnectionClient peerSession;

    /**
     * The EGL context.
     */
    public final EglBase eglBase = EglBase.create();
    /**
     * The activity context.
     */
    public final Context context;
    /**
     * The RTC session ID.
     */
    public final String sessionId;
    /**
     * The peer session config.
     */
    public final PeerConnectionClient.SessionConfig sessionConfig;
    /**
     * Holder for the sink being used by the peer session.
     */
    public final VideoSinkHolder localVideoSink = new VideoSinkHolder();
    /**
     * Holder for the sink being used by the peer session.
     */
    public final VideoSinkHolder remoteVideoSink = new VideoSinkHolder();
    /**
     * List of video sinks.
     */
    public final List<VideoSink> videoSinks = new ArrayList<>();
    /**
     * The current chat session.
     */
    public CallInfo currentSession;

    /**
     * Held weakly so the session does not keep the UI listener alive; getListener() returns null
     * once it is collected or cleared.
     */
    public WeakReference<SessionListener> listenerRef;
    /**
     * The UI handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The peer event listener.
     */
    public PeerConnectionClient.PeerEventListener peerEventListener = new PeerConnectionClient.PeerEventListener() {

        @Override
        public void onError(String message) {
            Log.e(TAG, "onPeerConnectionError " + message);
        }

        @Override
        public void onClosed() {
            IMKit.logDebug(TAG, "onPeerConnectionClosed");
        }

    };
    /**
     * Signalling callbacks: peer-connection calls are made directly on the callback's thread,
     * while Toasts and listener calls are posted to mainHandler.
     */
    public ChatEventListener sessionEventListener = new ChatEventListener() {

        @Override
        public void onOffer(SessionDescription2 description) {
            IMKit.logDebug(TAG, "onOfferReceived " + description.getType());
            try {
                // fromCanonicalForm maps a lower-case type such as "offer" to the enum and throws
                // on an unrecognised string; the catch below logs that.
                SessionDescription offer = new SessionDescription(SessionDescription.Type.fromCanonicalForm(description.getType()),
                        description.getSdp());
                // The remote offer has to be set before createAnswer, because the answer is
                // generated against it.
                peerSession.setRemoteDescription(offer);
                peerSession.createAnswer();
            } catch (Exception ex) {
                Log.e(TAG, "onAnswerReceived", ex);
            }

        }

        @Override
        public void onAnswer(SessionDescription2 description) {
            IMKit.logDebug(TAG, "onAnswerReceived " + description.getType());
            // Unlike onOffer this conversion is not wrapped in try, so an unrecognised type
            // propagates to the caller.
            SessionDescription answer = new SessionDescription(SessionDescription.Type.fromCanonicalForm(description.getType()),
                    description.getSdp());
            peerSession.setRemoteDescription(answer);
            // Posted because handleAnswer shows a Toast and touches the session on the main
            // thread.
            mainHandler.post(() -> handleAnswer());
        }

        private void handleAnswer() {
            try {
                Toast.makeText(context, "onAnswerReceived, remote session description ready", Toast.LENGTH_SHORT).show();
                // Setting the topic before startHeartbeat makes the new timer tick every 1000 ms
                // instead of 5000.
                currentSession.setTopic("in-communication");
                startHeartbeat();
            } catch (Exception ex) {
                Log.e(TAG, "onAnswerReceived", ex);
            }
        }

        @Override
        public void onReady(String userId) {
            IMKit.logDebug(TAG, "onPeerReady " + userId);
            try {

                // Only readiness from a different, non-empty user id triggers an offer, so the
                // local user's own ready event never starts negotiation.
                if (!TextUtils.isEmpty(userId)
                        && !userId.contentEquals(IMKit.getInstance().getCurrentClient().getUserId())) {
                    peerSession.createOffer();
                }
            } catch (Exception ex) {
                Log.e(TAG, "onPeerReady", ex);
            }
        }

        @Override
        public void onCandidate(IceCandidate2 candidate) {
            IMKit.logDebug(TAG, "onCandidateReceived " + candidate.getSdpMid());
            IceCandidate iceCandidate = new IceCandidate(candidate.getSdpMid(), candidate.getSdpMLineIndex(), candidate.getSdp());
            peerSession.addRemoteIceCandidate(iceCandidate);
        }

        @Override
        public void onDisconnected(String userId) {
            // Handled only when IMKit.isDebug() is true; otherwise the event is dropped without
            // telling the listener.
            if (IMKit.isDebug()) {
                mainHandler.post(() -> handlePeerDisconnected(userId));
            }
        }

        private void handlePeerDisconnected(String userId) {
            try {
                Toast.makeText(context, "onPeerDisconnected " + userId, Toast.LENGTH_SHORT).show();
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onSessionClosed();
                }
            } catch (Exception ex) {
                Log.e(TAG, "onPeerDisconnected " + userId, ex);
            }
        }

        @Override
        public void onEnd(String byUserId) {
            if (IMKit.isDebug()) {
                // The Toast is debug-only, but handleSessionChanged is posted in every build, so
                // an end always reaches onSessionReady and then release().
                mainHandler.post(() -> handleEndSession());
            }
            mainHandler.post(() -> handleSessionChanged());
        }

        private void handleEndSession() {
            Toast.makeText(context, "onEndSession", Toast.LENGTH_SHORT).show();
        }

        private void handleSessionChanged() {

            // Fetched before release(), which clears listenerRef through setListener(null).
            SessionListener listener = getListener();
            if (listener != null) {
                listener.onSessionReady(currentSession);
            }
            // release() nulls instance, so this check stops a second end event from releasing
            // again.
            if (instance != null) {
                release();
            }
        }

    };
    /**
     * The audio manager.
     */
    public AppAudioManager audioManager;

    /**
     * Non-null only between startHeartbeat and release(); the heartbeat reply checks it to stop
     * after teardown.
     */
    public Timer heartbeatTimer;

    /**
     * Create a new chat session instance.
     *
     * @param context the current activity context.
     * @param sessionId  the RTC session ID.
     */
    public RtcSessionManager(Context context, String sessionId, PeerConnectionClient.SessionConfig sessionConfig) {
        this.context = context;
        this.sessionId = sessionId;
        this.sessionConfig = sessionConfig;
        // Only the local holder joins videoSinks; remoteVideoSink is kept apart.
        this.videoSinks.add(this.localVideoSink);
        this.audioManager = new AppAudioManager(context);
        // Undone by removeEventListener at the end of release().
        IMKit.getInstance().rtcSignalingClient.addEventListener(sessionEventListener);
    }


    public static RtcSessionManager getInstance() {
        return instance;
    }

    /**
     * Each entry needs a string "urls" or getString throws JSONException and aborts the whole
     * parse; "credential" and "username" are optional. Example: [{"urls":"stun:host"}] yields one
     * server without credentials.
     */
    public static List<PeerConnection.IceServer> parseIceServers(RtcSessionManager sessionManager, JSONArray array) throws Exception {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonServer = array.getJSONObject(i);
            // optString keeps the log from throwing, so the missing "urls" error comes from
            // getString on the next line.
            IMKit.logDebug(TAG, "parseIceServer " + jsonServer.optString("urls"));
            PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(jsonServer.getString("urls"));
            if (jsonServer.has("credential")) {
                builder.setPassword(jsonServer.getString("credential"));
            }
            if (jsonServer.has("username")) {
                builder.setUsername(jsonServer.getString("username"));
            }
            PeerConnection.IceServer server = builder.createIceServer();
            iceServers.add(server);
        }
        return iceServers;
    }

    public final void setSession(CallInfo info) {
        if (this.currentSession != null && info != null) {
            if (this.currentSession.getTopic().equalsIgnoreCase("calling")) {
                if (info.getTopic().equalsIgnoreCase("in-communication")) {
                }
            }
        }
        this.currentSession = info;
        if (this.currentSession != null) {
            String topic = this.currentSession.getTopic();
            long timeStamp = this.currentSession.getTimestamp();
        }
        // Every heartbeat reply lands here, so each successful beat cancels and replaces its own
        // timer; the next beat comes one full delay later, with the period recomputed from the new
        // topic.
        startHeartbeat();
        mainHandler.post(() -> notifySessionChanged());
    }

    /**
     * Runs on the main thread; exceptions from the listener are logged rather than propagated.
     */
    private void notifySessionChanged() {
        try {
            SessionListener listener = getListener();
            if (listener != null) {
                listener.onSessionChanged(currentSession);
            }
        } catch (Exception ex) {
            Log.e(TAG, "invoke onRtcSessionChanged", ex);
        }

    }

    public SessionListener getListener() {
        if (listenerRef != null) {
            return listenerRef.get();
        }
        return null;
    }

    /**
     * Reached through postError on the main thread; the failed flag makes it one-shot, so only the
     * first error releases and reports.
     */
    private void handleError(String errorMessage) {
        if (!failed) {
            failed = true;
            // Taken before release(), which clears the listener.
            SessionListener listener = getListener();
            release();
            if (listener != null) {
                listener.onError(errorMessage);
            }
        }
    }

    /**
     * Changes only the default device, choosing speaker or earpiece; after release() has nulled
     * audioManager it does nothing.
     */
    public void setSpeakerphone(boolean speakerphone) {
        if (audioManager != null) {
            AppAudioManager.AudioDevice device;
            if (speakerphone) {
                device = AppAudioManager.AudioDevice.SPEAKER_PHONE;
            } else {
                device = AppAudioManager.AudioDevice.EARPIECE;
            }
            audioManager.setDefaultAudioDevice(device);
        }

    }

    /**
     * The listener and sink targets are cleared first so no callbacks or frames reach the UI
     * during teardown. setSpeakerphone(false) has to run before audioManager is nulled, or it
     * would be skipped.
     */
    public void release() {
        setListener(null);
        localVideoSink.setTarget(null);
        remoteVideoSink.setTarget(null);
        if (peerSession != null) {
            peerSession.close();
            peerSession = null;
        }
        setSpeakerphone(false);
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        // The server is told to end and then leave the session; both replies are ignored.
        IMKit.getInstance().rtcSignalingClient.endSession(sessionId, new RestCallback<CallInfo>() {
            @Override
            public void onSuccess(CallInfo result) {
            }
        });

        IMKit.getInstance().rtcSignalingClient.leaveSession(sessionId, new RestCallback<CallInfo>() {
            @Override
            public void onSuccess(CallInfo result) {
            }
        });
        IMKit.getInstance().rtcSignalingClient.removeEventListener(sessionEventListener);
        // Clears the static handle, so getInstance() returns null from here on.
        instance = null;
    }

    /**
     * Callable from any thread; the error is handled later on the main looper.
     */
    public final void postError(String errorMessage) {
        mainHandler.post(() -> handleError(errorMessage));
    }

    /**
     * Cancels any earlier timer so the old schedule stops, then fires first after one delay and
     * again every delay: 5000 ms normally, 1000 ms once the topic is in-communication.
     */
    public final void startHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        // A cancelled Timer cannot be rescheduled, so each restart creates a new one.
        heartbeatTimer = new Timer("RTC Session Heartbeat");
        long delay = 5000;
        if (this.currentSession != null && this.currentSession.getTopic().equalsIgnoreCase("in-communication")) {
            delay = 1000;
        }
        heartbeatTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Runs on the timer's background thread; the reply is handed to setSession, which
                // posts listener work to the main thread.
                IMKit.getInstance().rtcSignalingClient.sendHeartbeat(sessionId, new RestCallback<CallInfo>() {
                    @Override
                    public void onSuccess(CallInfo result) {
                        // A beat that comes back after release() starts no new timer.
                        if (heartbeatTimer == null) return;
                        setSession(result);
                    }

                    @Override
                    public void onFailure(Call error, Throwable exception) {
                        cancel();
                    }
                });
            }

        }, delay, delay);
    }

    public String getRoomName() {
        return roomName;
    }

    public String getChatRoomId() {
        return chatRoomId;
    }

    public String getRoomImage() {
        return roomImage;
    }

    public String getRemoteUserId() {
        return remoteUserId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * Clears only when the given listener is the current one by identity, so a screen that was
     * replaced does not unregister its successor.
     */
    public void removeListener(SessionListener listener) {
        SessionListener current = getListener();
        if (current == listener) {
            setListener(null);
        }
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    /**
     * The old reference is cleared; with a null argument listenerRef keeps pointing at that
     * cleared reference, so getListener() returns null.
     */
    public void setListener(SessionListener sessionListener) {
        if (listenerRef != null) {
            listenerRef.clear();
        }
        if (sessionListener != null) {
            listenerRef = new WeakReference<>(sessionListener);
        }
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setChatRoomId(String chatRoomId) {
        this.chatRoomId = chatRoomId;
    }

    public void setRoomImage(String roomImage) {
        this.roomImage = roomImage;
    }

    public void setRemoteUserId(String remoteUserId) {
        this.remoteUserId = remoteUserId;
    }

    /**
     * Interface for listening chat session messages.
     */
    public interface SessionListener {
        void onSessionClosed();

        void onError(String errorMessage);

        VideoCapturer createCapturer();

        void onSessionChanged(CallInfo info);

        void onSessionReady(CallInfo info);
    }

    /**
     * Forwards frames to a swappable target. Both methods are synchronized, so once
     * setTarget(null) returns, the old target gets no further frame.
     */
    public static class VideoSinkHolder implements VideoSink {

        public VideoSink sink;

        @Override
        public synchronized void onFrame(VideoFrame frame) {
            if (sink != null) {
                sink.onFrame(frame);
            }
        }

        public synchronized void setTarget(VideoSink target) {
            this.sink = target;
        }

    }

}
