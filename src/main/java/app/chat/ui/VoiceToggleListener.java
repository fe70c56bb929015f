/*
 * Tap-to-toggle control for voice recording. A tap while recording restores the idle icon color
 * and stops the recorder; otherwise it sets the active color and starts the recorder. Recorder
 * exceptions are printed, and the recording flag is flipped anyway, so the flag follows taps
 * rather than whether the recorder succeeded.
 */
package app.chat.ui;

import android.view.View;

import androidx.core.content.ContextCompat;

import app.ui.ColorRes;
import app.ui.PickerOptions;

public class VoiceToggleListener implements View.OnClickListener {

    public final VoiceRecorderFragment recorder;

    public VoiceToggleListener(VoiceRecorderFragment recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onClick(View v) {
        if (recorder.recording) {
            recorder.micButton.setColorFilter(PickerOptions.getInstance().getIconColor());
            try {
                VoiceRecorderFragment.stopMediaRecorder(recorder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            recorder.micButton.setColorFilter(ContextCompat.getColor(recorder.micButton.getContext(), ColorRes.recording_active));
            try {
                VoiceRecorderFragment.startMediaRecorder(recorder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Flipped after the branch, which read the old value.
        VoiceRecorderFragment.setRecording(recorder, !recorder.recording);
    }

}
