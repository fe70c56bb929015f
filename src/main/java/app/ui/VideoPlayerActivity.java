/*
 * Plays one video, whose address arrives as the "_url" intent extra, in an ExoPlayer shown by a
 * PlayerView. onCreate builds the bandwidth meter and the data source factory once. The lifecycle
 * callbacks then create the player through initializePlayer and release it, and the player field
 * is null whenever no player exists. Playback starts on its own once prepared, errors are only
 * logged, and reaching the end pops the fragment back stack.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;

import app.core.IMKit;

import app.chat2.IMHttpDataSourceFactory;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.net.CookieManager;
import java.net.CookiePolicy;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.util.Util;

public class VideoPlayerActivity extends AppCompatActivity implements Player.Listener, PlayerControlView.VisibilityListener {
    public static final CookieManager cookieManager = new CookieManager();

    static {
        // ACCEPT_ORIGINAL_SERVER accepts only cookies whose domain matches the server that sent
        // them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public DataSource.Factory dataSourceFactory;
    public PlayerView playerView;
    public ExoPlayer player;
    public DefaultBandwidthMeter bandwidthMeter;
    public String url;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.LAYOUT_VIDEO_PLAYER);

        playerView = findViewById(ViewIds.PLAYER_VIEW);
        playerView.setControllerVisibilityListener(this);
        playerView.requestFocus();

        bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();

        dataSourceFactory = createDataSourceFactory(bandwidthMeter);


        Intent intent = this.getIntent();
        // May be null when the extra is absent. initializePlayer checks for that case.
        url = intent.getStringExtra("_url");
    }


    @Override
    public void onPause() {
        super.onPause();
        // When Util.SDK_INT is 23 or less, the player lives from onResume to onPause; above 23, it
        // lives from onStart to onStop. Each release nulls the field so the next start builds a
        // fresh player.
        if (Util.SDK_INT <= 23) {
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Above 23, onStart has normally built the player already, so this call only retries when
        // none exists. That happens, for example, after an empty URL made onStart's attempt return
        // early.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    public final void initializePlayer() {
        // With no URL the player stays null, so on newer SDKs onResume calls this method again and
        // it logs again.
        if(TextUtils.isEmpty(url)){
            Log.e("VideoPlayerActivity", "empty URL");
            return;
        }

        // The null guard keeps onStart and onResume from each building a player. On SDK 30,
        // onStart creates the player, and onResume then finds it set and skips this block.
        boolean needNewPlayer = player == null;
        if (needNewPlayer) {
            ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(/* context= */ this);
            player = playerBuilder.build();
            player.addListener(this);
            playerView.setPlayer(player);

            // Set before prepare so playback begins as soon as enough media is buffered.
            player.setPlayWhenReady(true);
            Uri uri = Uri.parse(url);
            // ProgressiveMediaSource reads a single media file, and the default extractors detect
            // its container format from the data.
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory())
                    .createMediaSource(MediaItem.fromUri(uri));
            player.setMediaSource(mediaSource);
            player.prepare();
        }
    }


    public DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // DefaultDataSourceFactory serves local, asset and content URIs itself and hands http and
        // https URIs to the factory built below. Both share one bandwidth meter.
        return new DefaultDataSourceFactory(this, bandwidthMeter,
                createHttpDataSourceFactory(bandwidthMeter));
    }

    public HttpDataSource.Factory createHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new IMHttpDataSourceFactory("IMKit", bandwidthMeter);
    }


    @Override
    public void onTracksChanged(Tracks tracks) {

    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        IMKit.logDebug("VideoPlayerActivity", "onIsLoadingChanged: " + isLoading);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.e("VideoPlayerActivity", "onPlayerError", error);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_ENDED) {
            // Pops the top entry of this activity's fragment back stack rather than finishing the
            // activity. The pop runs asynchronously and does nothing if the stack is empty.
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onVisibilityChange(int visibility) {
    }
}
