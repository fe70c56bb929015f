/*
 * Press-and-hold control for voice recording. Pressing down colors the mic button and starts the
 * recorder; lifting the finger or a cancelled gesture restores the idle color and stops it. Unlike
 * the tap toggle, it never changes the recording flag.
 */
package app.chat.ui;

import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.ui.ColorRes;
import app.ui.PickerOptions;

public class VoiceTouchListener implements View.OnTouchListener {

    public final VoiceRecorderFragment recorder;

    public VoiceTouchListener(VoiceRecorderFragment recorder) {
        this.recorder = recorder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                recorder.micButton.setColorFilter(ContextCompat.getColor(recorder.micButton.getContext(), ColorRes.recording_active));
                try {
                    VoiceRecorderFragment.startMediaRecorder(recorder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Consuming ACTION_DOWN is what makes the view receive the later UP or CANCEL of
                // the same gesture.
                return true;

            case MotionEvent.ACTION_UP:
            // CANCEL is handled like UP, so a gesture taken over by a parent view still stops the
            // recorder.
            case MotionEvent.ACTION_CANCEL:
                recorder.micButton.setColorFilter(PickerOptions.getInstance().getIconColor());
                try {
                    VoiceRecorderFragment.stopMediaRecorder(recorder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

        }

        // Other actions, such as moves, are not consumed.
        return false;
    }

}
