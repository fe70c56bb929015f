/*
 * Drives one WebRTC call and carries its signalling over the IMKit socket. `createFactory` must
 * run first, because `createPeerConnection` calls into `factory`. That call must in turn come
 * before the offer, answer, remote-description and candidate methods, which all go through `peer`
 * and would throw NullPointerException while it is null. Local offers, answers and ICE candidates
 * become JSON objects that `send` stamps with the session id and emits. Every failure goes through
 * `reportError` to both the listener and `RtcSessionManager`. `close` tears down in a fixed order
 * and ends with `onClosed`.
 */
package im.call;

import android.content.Context;
import android.util.Log;

import app.core.IMKit;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The call's peer connection: it makes the local offer or answer, takes the remote ones and their
 * candidates, and sends its own offer, answer and candidates to the other member over the socket.
 */
public class PeerConnectionClient {
    private static final String TAG = "IMKitPeerConnection";

    /**
     * Immutable bundle of the call's media settings, filled once through the constructor. The
     * shown methods of the client only store it in `config`.
     */
    public static class SessionConfig {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean saveInputAudioToFile;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean disableWebRtcAGCAndHPF;
        public final boolean enableRtcEventLog;
        public final Object dataChannelParameters;

        public SessionConfig(boolean videoCallEnabled, boolean loopback, boolean tracing, int videoWidth, int videoHeight,
                             int videoFps, int videoMaxBitrate, String videoCodec, boolean videoCodecHwAcceleration,
                             boolean videoFlexfecEnabled, int audioStartBitrate, String audioCodec, boolean noAudioProcessing,
                             boolean aecDump, boolean saveInputAudioToFile, boolean useOpenSLES, boolean disableBuiltInAEC,
                             boolean disableBuiltInAGC, boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF,
                             boolean enableRtcEventLog, Object dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.saveInputAudioToFile = saveInputAudioToFile;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
            this.enableRtcEventLog = enableRtcEventLog;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    /**
     * Callbacks to the owner: `onError` runs once for every `reportError` call, and `onClosed`
     * runs as the last step of `close`.
     */
    public interface PeerEventListener {
        void onError(String description);

        void onClosed();
    }

    public final Context context;
    public final EglBase eglBase;
    public final SessionConfig config;
    public final PeerEventListener events;
    /**
     * One worker thread, handed to SamplesWriter when the factory is built. `close` shuts it down,
     * so a client cannot be reused after closing.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Null until `createFactory`, and null-checked by `close`, so closing before setup skips it.
     */
    public PeerConnectionFactory factory;
    public JavaAudioDeviceModule audioDeviceModule;
    /**
     * Null until `createPeerConnection`, and null-checked by `close`.
     */
    public PeerConnectionWrapper peer;
    public VideoCapturer videoCapturer;
    public boolean audioEnabled = true;

    public PeerConnectionClient(Context context, EglBase eglBase, SessionConfig config, PeerEventListener events) {
        this.context = context;
        this.eglBase = eglBase;
        this.config = config;
        this.events = events;
    }

    /**
     * Must be called before `createPeerConnection`. The audio device module routes record errors
     * and track errors to handlers that get this client, and audio samples to a writer that runs
     * on `executor`.
     */
    public void createFactory(PeerConnectionFactory.Options options) {
        audioDeviceModule = JavaAudioDeviceModule.builder(context)
                .setAudioRecordErrorCallback(new AudioRecordErrorHandler(this))
                .setAudioTrackErrorCallback(new AudioTrackErrorForwarder(this))
                .setSamplesReadyCallback(new SamplesWriter(executor))
                .createAudioDeviceModule();
        factory = new PeerConnectionFactory();
    }

    /**
     * Keeps the capturer so `switchCamera`, `changeCaptureFormat` and `close` can reach it. The
     * ICE servers go to the factory.
     */
    public void createPeerConnection(VideoSink localRender, List<VideoSink> remoteSinks, VideoCapturer videoCapturer,
                                     List<PeerConnection.IceServer> iceServers) {
        // The stand-in's connection carries no frames, so the sinks are not handed on.
        this.videoCapturer = videoCapturer;
        // Every candidate the connection reports is passed to `sendCandidate`, which emits it to
        // the other side as a "candidate" event.
        peer = new PeerConnectionWrapper(factory.createPeerConnection(iceServers, this::sendCandidate));
        // The state is set here and changed only by `close`, to STOPPED.
        peer.state = PeerConnectionWrapper.PeerState.STARTED;
    }

    /**
     * The observer sends the created offer and then sets it as the local description. Failures
     * reach `reportError`.
     */
    public void createOffer() {
        peer.peerConnection.createOffer(new LocalDescription());
    }

    public void createAnswer() {
        peer.peerConnection.createAnswer(new LocalDescription());
    }

    /**
     * A set operation only calls `onSetSuccess` or `onSetFailure` on the observer. The remote
     * description is therefore not sent back; only a failure is reported.
     */
    public void setRemoteDescription(SessionDescription description) {
        peer.peerConnection.setRemoteDescription(new LocalDescription(), description);
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        peer.peerConnection.addIceCandidate(candidate);
    }

    /**
     * A null capturer, or one that is not a camera capturer, fails the `instanceof` test, so
     * nothing happens. The null argument means no switch callback is given.
     */
    public void switchCamera() {
        if (videoCapturer instanceof CameraVideoCapturer) ((CameraVideoCapturer) videoCapturer).switchCamera(null);
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    /**
     * Does nothing before a capturer has been given to `createPeerConnection`.
     */
    public void changeCaptureFormat(int width, int height, int framerate) {
        if (videoCapturer != null) videoCapturer.changeCaptureFormat(width, height, framerate);
    }

    /**
     * Tear-down order: close the connection and mark it STOPPED, dispose the capturer, release the
     * audio module, dispose the factory, then shut down the executor. After `shutdown`, queued
     * tasks still run but new ones are rejected. Each null check lets `close` run even if setup
     * stopped partway.
     */
    public void close() {
        if (peer != null) {
            peer.peerConnection.close();
            peer.state = PeerConnectionWrapper.PeerState.STOPPED;
        }
        if (videoCapturer != null) videoCapturer.dispose();
        if (audioDeviceModule != null) audioDeviceModule.release();
        if (factory != null) factory.dispose();
        executor.shutdown();
        // The listener hears about the close only after all resources are released.
        events.onClosed();
    }

    /** Errors end the call through the session's first-error path. */
    public void reportError(String description) {
        // Logged under the client's tag before either callback runs, so the message is kept even
        // if a callback throws.
        Log.e(TAG, description);
        events.onError(description);
        RtcSessionManager session = RtcSessionManager.getInstance();
        // With no session instance, only the log and the listener see the error.
        if (session != null) session.postError(description);
    }

    /** Sends one signalling event to the other member of the call's room. */
    private void send(String event, JSONObject payload) {
        RtcSessionManager session = RtcSessionManager.getInstance();
        try {
            // With org.json, putting a null value removes the key. Without a session the payload
            // therefore goes out with no "session" field at all, rather than a null one.
            payload.put("session", session == null ? null : session.getSessionId());
            // A RuntimeException thrown anywhere along this lookup chain or by `emit` is caught
            // below. It becomes an error naming the event, e.g. "send offer: …", instead of
            // reaching the caller.
            IMKit.getInstance().socketManager.socket.emit(event, payload);
        } catch (JSONException | RuntimeException e) {
            reportError("send " + event + ": " + e.getMessage());
        }
    }

    /**
     * Sends the three candidate fields the other side needs to add it: mid, m-line index and SDP
     * line.
     */
    private void sendCandidate(IceCandidate candidate) {
        try {
            send("candidate", new JSONObject().put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex).put("sdp", candidate.sdp));
        } catch (JSONException e) {
            reportError(e.getMessage());
        }
    }

    /** A local offer or answer is set here and then sent; remote descriptions only report failures. */
    private class LocalDescription implements SdpObserver {
        /**
         * The event name is the type's canonical form, e.g. "offer" or "answer", and the payload
         * repeats it under "type" next to the SDP text. The description is sent first and set as
         * the local description afterwards. That set call passes this observer, so a set failure
         * reaches `onSetFailure`.
         */
        @Override
        public void onCreateSuccess(SessionDescription description) {
            try {
                send(description.type.canonicalForm(), new JSONObject().put("type", description.type.canonicalForm()).put("sdp", description.description));
            } catch (JSONException e) {
                reportError(e.getMessage());
            }
            peer.peerConnection.setLocalDescription(this, description);
        }

        /**
         * A successful set needs no further step; only failures are acted on.
         */
        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            reportError("create SDP: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("set SDP: " + error);
        }
    }
}
