/*
 * Logs MediaRecorder info events through IMKit.logDebug with their what and extra codes; the
 * fragment argument is ignored.
 */
package app.chat.ui;

import android.media.MediaRecorder;

import app.core.IMKit;

public class RecorderInfoListener implements MediaRecorder.OnInfoListener {

    public RecorderInfoListener(VoiceRecorderFragment ignored) {

    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        IMKit.logDebug("IMVoiceRecorder", "MediaRecorder what: " + what + ", extra: " + extra);
    }

}
