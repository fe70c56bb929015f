// Stand-in for WebRTC (its native library is not on this machine): only the members the SDK calls. The peer
// connection makes offer, answer and candidate text, so that the project's own signalling runs for real;
// frames go to no renderer.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    public static class AudioSamples {
        /**
         * Always an empty array here; in WebRTC it holds the recorded audio bytes.
         */
        public byte[] getData() {
            return new byte[0];
        }
    }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public final AudioRecordErrorCallback recordErrorCallback;
    public final AudioTrackErrorCallback trackErrorCallback;
    public final SamplesReadyCallback samplesReadyCallback;

    JavaAudioDeviceModule(Builder builder) {
        recordErrorCallback = builder.recordErrorCallback;
        trackErrorCallback = builder.trackErrorCallback;
        samplesReadyCallback = builder.samplesReadyCallback;
    }

    /**
     * The context is ignored here; WebRTC's builder keeps it to reach the system audio services.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    /**
     * Does nothing here; WebRTC's release frees the native audio module.
     */
    public void release() {
    }

    public static class Builder {
        private AudioRecordErrorCallback recordErrorCallback;
        private AudioTrackErrorCallback trackErrorCallback;
        private SamplesReadyCallback samplesReadyCallback;

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            recordErrorCallback = callback;
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
            trackErrorCallback = callback;
            return this;
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
            samplesReadyCallback = callback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }
}
