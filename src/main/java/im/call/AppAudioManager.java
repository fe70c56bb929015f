/*
 * Puts the system audio into communication mode when constructed. It turns the speakerphone on
 * only when the chosen default device is SPEAKER_PHONE. stop turns the speaker off and returns to
 * normal mode, so a call should create this at its start and call stop at its end.
 */
package im.call;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes the call's audio: the speaker or the earpiece, back to normal when the call stops.
 */
public class AppAudioManager {
    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE
    }

    private final AudioManager audioManager;
    public AudioDevice defaultAudioDevice = AudioDevice.NONE;

    public AppAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void setDefaultAudioDevice(AudioDevice device) {
        defaultAudioDevice = device;
        // Every other device, including WIRED_HEADSET and BLUETOOTH, only switches the speaker
        // off; no other routing is set here.
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
    }

    public void stop() {
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
