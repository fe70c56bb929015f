/*
 * Plays one audio URL at a time through ExoPlayer and reports readiness, progress, completion and
 * errors to a listener on the main thread. A single shared instance owns a background
 * HandlerThread, and creating, preparing and releasing the player are all posted to that thread's
 * queue. Because the queue runs tasks in order, play() can post the release of the old player
 * before the start of the new one. While playback buffers, a java.util.Timer fires every second
 * and posts a progress read back onto the work thread. currentUrl is shared state: releasing a
 * player clears it, so late state events from a released player are ignored.
 */
package app.chat2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import app.core.IMKit;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps at most one active player, and its fields are meant to be changed from the work thread.
 */
public class AudioPlayer {
    public ExoPlayer player;
    /**
     * Restarted each time the player enters buffering, and cancelled when a player is released.
     */
    public Timer progressTimer;
    public static AudioPlayer instance;
    public Context context;
    /**
     * Cleared to an empty string on release, so events from an older player no longer match it.
     */
    public String currentUrl;
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public HandlerThread handlerThread;
    /**
     * The constructor replaces this with a handler bound to the AudioPlayer thread's looper.
     */
    public Handler workHandler = new Handler();

    /**
     * The context comes from IMKit, so IMKit must be set up before the first getInstance() call.
     */
    public AudioPlayer() {
        // Playback work runs on a dedicated background thread
        handlerThread = new HandlerThread("AudioPlayer");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        context = IMKit.getInstance().getContext();
    }

    /**
     * Never returns null: a URL that was never set is stored and returned as an empty string.
     */
    public String getCurrentUrl() {
        if (this.currentUrl == null) this.currentUrl = "";
        return this.currentUrl;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The release of the current player is queued before the new start, so the old player is
     * always gone when the new one is built.
     */
    public void play(String url, AudioPlayerListener audioPlayerListener) {
        IMKit.logDebug("AudioHelper", "play " + url);
        if (this.player != null) {
            this.stopPlayback();
        }
        workHandler.post(()->startPlayback(url, audioPlayerListener));
    }

    /**
     * A null listener leaves the previous one in place instead of clearing it.
     */
    public void setListener(AudioPlayerListener audioPlayerListener) {
        if (audioPlayerListener != null) {
            IMKit.logDebug("AudioHelper", "setAudioPlayerListener");
            listenerRef = new WeakReference<>(audioPlayerListener);
        }
    }

    /**
     * A weak reference, so holding a listener here does not keep it from being garbage collected.
     */
    public WeakReference<AudioPlayerListener> listenerRef;

    /**
     * Lazily creates the shared instance and a new background thread; after destroy() the next
     * call builds a fresh one.
     */
    public static AudioPlayer getInstance() {
        if (instance == null) instance = new AudioPlayer();
        return instance;
    }

    /**
     * quitSafely still runs the release posted just before it, because that message is already
     * due.
     */
    public void destroy() {
        this.releaseAsync(this.player);
        handlerThread.quitSafely();
        instance = null;
    }

    public void stopPlayback() {
        IMKit.logDebug("AudioHelper", "stopPlayback");

        this.releaseAsync(this.player);
    }

    /**
     * Runs on the work thread, so ExoPlayer takes this thread's looper and delivers its listener
     * callbacks here.
     */
    private void startPlayback(String url, AudioPlayerListener audioPlayerListener) {
        this.currentUrl = url;
        this.setListener(audioPlayerListener);
        this.player = new ExoPlayer.Builder(this.context).build();
        this.player.addListener(new Player.Listener() {


            @Override
            public void onTracksChanged(Tracks trackSelections) {
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                IMKit.logDebug("AudioHelper", "onIsLoadingChanged: " + isLoading);
            }

            private void notifyReady(){
                if (listenerRef != null ) {
                    AudioPlayerListener listener = listenerRef.get();
                    if (listener != null) {
                        mainHandler.post(()->listener.onReady());
                    }
                }
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                IMKit.logDebug("AudioHelper", "onPlayerStateChanged: " + playbackState);
                // The lambda captures this playback's url; once a release or a newer play changes
                // currentUrl, this player's state events are dropped.
                if (!url.contentEquals(currentUrl)) {
                    Log.e("AudioHelper", "Unmatched the current playing url");
                    return;
                }
                // Buffering cancels any earlier timer and starts a new one, so only one progress
                // timer ticks, the first tick at once and then every 1000 ms.
                if (playbackState == Player.STATE_BUFFERING) {
                    if (progressTimer != null) progressTimer.cancel();
                    progressTimer = new Timer();
                    progressTimer.scheduleAtFixedRate(new RefreshPlaybackProgressTask(), 0, 1000);
                } else if (playbackState == Player.STATE_READY) {
                    mainHandler.post(()->notifyReady());
                    player.setVolume(1f);
                } else if (playbackState == Player.STATE_ENDED) {
                    if (listenerRef != null ) {
                        AudioPlayerListener listener = listenerRef.get();
                        if (listener != null) {
                            mainHandler.post(()->listener.onCompletion());
                        } else {
                            Log.w("AudioHelper", "onCompletion, null audioPlayerListener");
                        }
                        // The completion is told once: the release below would tell it again.
                        listenerRef = null;
                    }

                    releaseAsync(player);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e("AudioHelper", "onPlayerError");
                try {
                    if (error != null) Log.e("AudioHelper", error.getMessage());

                    if (listenerRef != null ) {
                        AudioPlayerListener listener = listenerRef.get();
                        if (listener != null) {
                            mainHandler.post(()->listener.onError(error));
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

                // Every error also releases the player, which sends onCompletion after onError
                // through releasePlayer.
                releaseAsync(player);
            }
        });
        // Prepare the player with the source.

        try {
            Uri uri = Uri.parse(this.currentUrl);
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this.context).build();
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            String scheme = uri.getScheme();
            DataSource.Factory dataSourceFactory;
            // Only http and https sources go through IMHttpDataSourceFactory, with 8000 ms connect
            // and read timeouts and cross-protocol redirects allowed; file, content and other
            // schemes use the default factory.
            if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                dataSourceFactory = new IMHttpDataSourceFactory("IMKit", bandwidthMeter, 8000, 8000, true);
            } else {
                dataSourceFactory = new DefaultDataSourceFactory(this.context, Util.getUserAgent(this.context, "IMKit"), bandwidthMeter);
            }

            ProgressiveMediaSource mediaSource = (new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)).createMediaSource(MediaItem.fromUri(uri));
            this.player.setMediaSource(mediaSource);
            // With playWhenReady set before prepare(), playback starts as soon as the player
            // reaches the ready state.
            this.player.setPlayWhenReady(true);
            this.player.prepare();
        } catch (Exception e) {
            Log.e("AudioHelper", "prepare() failed", e);
        }
    }

    /**
     * Notifies onCompletion whenever a listener is still set, so a stop, an error or a new play
     * all end with onCompletion on the main thread.
     */
    private void releasePlayer(ExoPlayer player) {
        IMKit.logDebug("AudioHelper", "releaseMediaPlayer");

        try {
            if (this.listenerRef != null ) {
                AudioPlayerListener listener = this.listenerRef.get();
                if (listener != null) {
                    this.mainHandler.post(()->listener.onCompletion());
                }
            }
            this.currentUrl = "";
            if(player != null) {
                // stop() is called only while the player is buffering or ready, before release()
                // in every case.
                if (player.getPlaybackState() == Player.STATE_BUFFERING || player.getPlaybackState() == Player.STATE_READY) {
                    player.stop();
                }
                player.release();
            }
            // The field is cleared only when it still points at the player being released, so
            // releasing an old player never discards a newer one.
            if (this.player == player) {
                this.player = null;
            }
            if(this.progressTimer != null) {
                this.progressTimer.cancel();
                this.progressTimer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The player to release is chosen when this is called, but releasing happens later on the work
     * thread, in order with the other queued work.
     */
    public final void releaseAsync(ExoPlayer player){
        this.workHandler.post(()-> releasePlayer(player));
    }

    public interface AudioPlayerListener {
        void onCompletion();

        void onError(PlaybackException error);

        void onReady();

        void onProgress(long currentPosition, long duration);
    }



    /**
     * Its run() executes on the Timer's own thread, so the player is not touched there: it posts
     * updateProgress to the work thread instead.
     */
    public class RefreshPlaybackProgressTask extends TimerTask {

        private void updateProgress(){
            if (player == null) return;
            IMKit.logDebug("AudioHelper", "RefreshPlaybackProgressTask: " + player.getCurrentPosition() + "/" + player.getDuration());
            if (listenerRef == null || listenerRef.get() == null) {
                Log.w("AudioHelper", "Missing audio player listener");
            } else if (player != null && player.getPlaybackState() != Player.STATE_ENDED) {
                final long duration = player.getDuration();

                final long currentPosition = player.getCurrentPosition();
                mainHandler.post(()->dispatchProgress(duration, currentPosition));
            }
        }

        private void dispatchProgress(final long duration, final long currentPosition){
            // A duration that ExoPlayer has not learned yet (C.TIME_UNSET) is reported as 0, for
            // example onProgress(3000, 0) early in a stream.
            long dur = duration==C.TIME_UNSET?0L:duration;
            listenerRef.get().onProgress(currentPosition, dur);
        }

        @Override
        public void run() {
            workHandler.post(this::updateProgress);
        }
    }


}
