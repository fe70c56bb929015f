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

import ja.q_2;
import ja.s_2;
import ja.y_2;

import java.net.CookieManager;
import java.net.CookiePolicy;

import o8.Player;
import o8.a3_2;
import o8.d3_2;
import o8.p3_2;
import o8.x1_2;

public class VideoPlayerActivity extends AppCompatActivity implements Player.d_2, PlayerControlView.VisibilityListener {
    /**
     * One static manager is shared by every instance. Its policy is set once when the class loads.
     */
    public static final CookieManager cookieManager = new CookieManager();

    static {
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
        // them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public ja.j_2.a_2 mediaSourceFactory;
    public PlayerView playerView;
    public p3_2 player;
    public q_2 mediaItem;
    public String url;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.LAYOUT_VIDEO_PLAYER);

        playerView = findViewById(ViewIds.PLAYER_VIEW);
        playerView.setControllerVisibilityListener(this);
        playerView.requestFocus();

        mediaItem = new q_2.b_2(this).a();

        mediaSourceFactory = createMediaSourceFactory(mediaItem);


        Intent intent = this.getIntent();
        // A missing or empty "_url" extra makes initializePlayer log and return, so the activity
        // then shows no player.
        url = intent.getStringExtra("_url");
    }


    @Override
    public void onPause() {
        super.onPause();
        // When ka.n0_2.a is 23 or less, the player lives from onResume to onPause; above 23, it
        // lives from onStart to onStop. Each release nulls the field so the next start builds a
        // fresh player.
        if (ka.n0_2.a <= 23) {
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // initializePlayer also checks for null, so calling it from both onStart and onResume
        // still creates only one player.
        if (ka.n0_2.a <= 23 || player == null) {
            initializePlayer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (ka.n0_2.a > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (ka.n0_2.a > 23) {
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    public final void initializePlayer() {
        if(TextUtils.isEmpty(url)){
            Log.e("VideoPlayerActivity", "empty URL");
            return;
        }

        // A live player is kept as it is. The URL is read only when a new player is built.
        boolean needNewPlayer = player == null;
        if (needNewPlayer) {
            p3_2.a_2 playerBuilder = new p3_2.a_2(/* context= */ this);
            player = playerBuilder.a();
            player.J(this);
            playerView.setPlayer(player);

            player.t(true);
            Uri uri = Uri.parse(url);
            q9.k0_2 mediaSource = new q9.k0_2.b_2(mediaSourceFactory, new t8.h_2())
                    .b(x1_2.d(uri));
            player.f(mediaSource);
            player.b();
        }
    }


    public ja.j_2.a_2 createMediaSourceFactory(q_2 adTagUri) {
        return new s_2(this, adTagUri,
                createAnalyticsListener(adTagUri));
    }

    public y_2.c_2 createAnalyticsListener(q_2 adTagUri) {
        return new IMHttpDataSourceFactory("IMKit", adTagUri);
    }


    @Override
    public void J(d3_2 tracks) {

    }

    @Override
    public void v(boolean isLoading) {
        IMKit.logDebug("VideoPlayerActivity", "onIsLoadingChanged: " + isLoading);
    }

    @Override
    public void c0(a3_2 error) {
        Log.e("VideoPlayerActivity", "onPlayerError", error);
    }

    @Override
    public void z(int playbackState) {
        // 4: playback has ended
        if (playbackState == 4) {
            getSupportFragmentManager().e1();
        }
    }
}
