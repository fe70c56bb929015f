/*
 * Receives the audio-playback error callbacks that WebRTC's JavaAudioDeviceModule reports when its
 * audio track fails to initialise, fails to start, or fails while playing, and holds the
 * PeerConnectionClient given at construction.
 */
package im.call;

import org.webrtc.audio.JavaAudioDeviceModule;

public class AudioTrackErrorForwarder implements JavaAudioDeviceModule.AudioTrackErrorCallback {
    /**
     * Set once in the constructor and final, so each forwarder stays bound to one client.
     */
    public final PeerConnectionClient client;

    public AudioTrackErrorForwarder(PeerConnectionClient client) {
        this.client = client;
    }

    @Override
    public void onWebRtcAudioTrackInitError(String errorMessage) {
    }

    @Override
    public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
    }

    @Override
    public void onWebRtcAudioTrackError(String errorMessage) {
    }

}
