/*
 * Logs MediaRecorder errors with their what and extra codes; the fragment argument is not kept and
 * nothing else reacts to the error.
 */
package app.chat.ui;

import android.media.MediaRecorder;
import android.util.Log;

public class RecorderErrorListener implements MediaRecorder.OnErrorListener {

    public RecorderErrorListener(VoiceRecorderFragment ignored) {

    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        Log.e("IMVoiceRecorder", "MediaRecorder what: " + what + ", extra: " + extra);
    }

}
