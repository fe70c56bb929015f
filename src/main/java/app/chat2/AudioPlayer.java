package app.chat2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import app.core.IMKit;

import ja.j_2;
import ja.q_2;
import ja.s_2;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import ka.n0_2;

import o8.Player;
import o8.a3_2;
import o8.d3_2;
import o8.p3_2;
import o8.x1_2;

import q9.k0_2;

import t8.h_2;

public class AudioPlayer {
    public p3_2 player;
    public Timer progressTimer;
    public static AudioPlayer instance;
    public Context context;
    public String currentUrl;
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public HandlerThread handlerThread;
    public Handler workHandler = new Handler();

    public AudioPlayer() {
        // Playback work runs on a dedicated background thread
        handlerThread = new HandlerThread("AudioPlayer");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
    }

    public String getCurrentUrl() {
        if (this.currentUrl == null) this.currentUrl = "";
        return this.currentUrl;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void play(String url, AudioPlayerListener audioPlayerListener) {
        IMKit.logDebug("AudioHelper", "play " + url);
        if (this.player != null) {
            this.stopPlayback();
        }
        workHandler.post(()->startPlayback(url, audioPlayerListener));
    }

    public void setListener(AudioPlayerListener audioPlayerListener) {
        if (audioPlayerListener != null) {
            IMKit.logDebug("AudioHelper", "setAudioPlayerListener");
            listenerRef = new WeakReference<>(audioPlayerListener);
        }
    }

    public WeakReference<AudioPlayerListener> listenerRef;

    public static AudioPlayer getInstance() {
        if (instance == null) instance = new AudioPlayer();
        return instance;
    }

    public void destroy() {
        this.releaseAsync(this.player);
        instance = null;
    }

    public void stopPlayback() {
        IMKit.logDebug("AudioHelper", "stopPlayback");

        this.releaseAsync(this.player);
    }

    private void startPlayback(String url, AudioPlayerListener audioPlayerListener) {
        this.currentUrl = url;
        this.setListener(audioPlayerListener);
        this.player = new p3_2.a_2(this.context).a();
        this.player.J(new Player.d_2() {


            @Override
            public void J(d3_2 trackSelections) {
            }

            @Override
            public void v(boolean isLoading) {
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
            public void z(int playbackState) {
                IMKit.logDebug("AudioHelper", "onPlayerStateChanged: " + playbackState);
                if (!url.contentEquals(currentUrl)) {
                    Log.e("AudioHelper", "Unmatched the current playing url");
                    return;
                }
                if (playbackState == 2) {
                    progressTimer = new Timer();
                    progressTimer.scheduleAtFixedRate(new RefreshPlaybackProgressTask(), 0, 1000);
                } else if (playbackState == 3) {
                    mainHandler.post(()->notifyReady());
                    player.e(1f);
                } else if (playbackState == 4) {
                    if (listenerRef != null ) {
                        AudioPlayerListener listener = listenerRef.get();
                        if (listener != null) {
                            mainHandler.post(()->listener.onCompletion());
                        } else {
                            Log.w("AudioHelper", "onCompletion, null audioPlayerListener");
                        }
                    }

                    releaseAsync(player);
                }
            }

            @Override
            public void c0(a3_2 error) {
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

                releaseAsync(player);
            }
        });
        // Prepare the player with the source.

        try {
            Uri uri = Uri.parse(this.currentUrl);
            q_2 mediaSourceFactory = new q_2();
            h_2 loadErrorHandlingPolicy = new h_2();
            String scheme = uri.getScheme();
            j_2.a_2 dataSourceFactory;
            if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                dataSourceFactory = new IMHttpDataSourceFactory("IMKit", mediaSourceFactory, 8000, 8000, true);
            } else {
                dataSourceFactory = new s_2(this.context, n0_2.j0(this.context, "IMKit"), mediaSourceFactory);
            }

            k0_2 mediaSource = (new k0_2.b_2(dataSourceFactory, loadErrorHandlingPolicy)).b(x1_2.d(uri));
            this.player.f(mediaSource);
            this.player.t(true);
            this.player.b();
        } catch (Exception e) {
            Log.e("AudioHelper", "prepare() failed", e);
        }
    }

    private void releasePlayer(o8.q_2 player) {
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
                if (player.i() == 2 || player.i() == 3) {
                    player.stop();
                }
                player.release();
            }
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

    public final void releaseAsync(o8.q_2 player){
        this.workHandler.post(()-> releasePlayer(player));
    }

    public interface AudioPlayerListener {
        void onCompletion();

        void onError(a3_2 error);

        void onReady();

        void onProgress(long currentPosition, long duration);
    }



    public class RefreshPlaybackProgressTask extends TimerTask {

        private void updateProgress(){
            if (player == null) return;
            IMKit.logDebug("AudioHelper", "RefreshPlaybackProgressTask: " + player.c() + "/" + player.getDuration());
            if (listenerRef == null || listenerRef.get() == null) {
                Log.w("AudioHelper", "Missing audio player listener");
            } else if (player != null && player.i() != 4) {
                final long duration = player.getDuration();

                final long currentPosition = player.c();
                mainHandler.post(()->dispatchProgress(duration, currentPosition));
            }
        }

        private void dispatchProgress(final long duration, final long currentPosition){
            long dur = duration==-9223372036854775807L?0L:duration;
            listenerRef.get().onProgress(currentPosition, dur);
        }

        @Override
        public void run() {
            workHandler.post(this::updateProgress);
        }
    }


}
