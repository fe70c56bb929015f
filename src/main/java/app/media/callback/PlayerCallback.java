/*
 * Receives media events and notice that a MediaPlayer has finished preparing.
 */
package app.media.callback;

import android.media.MediaPlayer;

import media.MediaEvent;

public interface PlayerCallback {
    void onEvent(MediaEvent mediaEvent);

    void onPrepared(MediaPlayer mediaPlayer);
}
