/*
 * Timer tick for voice recording: each run adds one second to durationSeconds on the timer thread.
 * It then posts the formatted total to timerText through mainHandler, because Android views must
 * be changed on the UI thread.
 */
package app.chat.ui;

import java.util.TimerTask;

import app.chat2.UiUtils;

public class RecordTimerTask extends TimerTask {

    public final VoiceRecorderFragment recorder;

    public RecordTimerTask(VoiceRecorderFragment recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        recorder.durationSeconds += 1;
        recorder.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                recorder.timerText.setText(UiUtils.formatDuration(recorder.durationSeconds));
            }
        });
    }

}
