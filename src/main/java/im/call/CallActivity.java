/*
 * Runs the full-screen call screen: it checks permissions, reuses or creates the shared
 * RtcSessionManager from intent extras, wires two renderers and two fragments, and then, when
 * there is no current session or it has not started, builds a PeerConnectionClient and asks the
 * signaling client to join. Joining continues in IceServerCallback, which creates the peer
 * connection, and then SignalCallback, which stores the call info and starts the heartbeat.
 * Session events return through sessionEvents, registered in onCreate and onResume and removed in
 * onStop. endCall releases renderers and session and finishes; minimizing instead starts the
 * floating service and leaves the session running.
 */
package im.call;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.core.IMKit;

import app.chat.CallInfo;

import app.ui.FloatingCallService;
import app.ui.LayoutRes;
import app.ui.StringIds;
import app.ui.ViewIds;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

/**
 * Full-screen call screen. It resumes the shared RtcSessionManager when that session's id
 * matches the SESSION_ID extra, and otherwise builds a new session from the intent extras.
 */
public class CallActivity extends AppCompatActivity {
  private static final String TAG = "IMCallActivity";

  // Shows or hides the call controls once the call has started.
  private final View.OnClickListener controlsVisibilityListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Taps are ignored until a session exists and has started, and while
          // the controls fragment is not added.
          if (callSession == null || !callSession.isStarted() || !controlsFragment.isAdded())
            return;
          // The flag is flipped only after the guard passes, so it keeps matching what the last
          // committed transaction showed; both fragments are always shown or hidden together.
          controlsVisible = !controlsVisible;

          FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
          if (controlsVisible) {
            ft.show(controlsFragment);
            ft.show(overlayFragment);
          } else {
            ft.hide(controlsFragment);
            ft.hide(overlayFragment);
          }
          ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
          ft.commit();
        }
      };

  /**
   * Tapping the remote renderer flips which renderer carries which stream, through
   * setSwappedFeeds.
   */
  private final View.OnClickListener swapFeedsClick =
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          setSwappedFeeds(!swapped);
        }
      };

  /**
   * The dialog cannot be cancelled, so it only closes through the neutral OK button, whose
   * listener receives the activity; onError calls this directly and showError reaches it through
   * ErrorDialogRunnable.
   */
  public static void showErrorDialog(CallActivity activity, final String errorMessage) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder
        .setTitle(activity.getText(StringIds.channel_error_title))
        .setMessage(errorMessage)
        .setCancelable(false)
        .setNeutralButton(
            StringIds.ok,
            new ErrorDialogButtonListener(activity))
        .create()
        .show();
  }

  /**
   * onCreate checks these in order before binding any view; the first one not granted cancels the
   * activity, and later ones are not checked.
   */
  public static final String[] REQUIRED_PERMISSIONS = new String[] {
          Manifest.permission.MODIFY_AUDIO_SETTINGS,
          Manifest.permission.RECORD_AUDIO,
          Manifest.permission.INTERNET
  };

  /**
   * endCall and onDestroy set these to null after releasing them, which is why both methods
   * null-check before releasing.
   */
  public SurfaceViewRenderer remoteRenderer;
  public SurfaceViewRenderer localRenderer;
  public OverlayFragment overlayFragment;
  public CallControlsFragment controlsFragment;

  /**
   * Either the singleton from RtcSessionManager.getInstance() or a new session that onCreate
   * stores back into RtcSessionManager.instance.
   */
  public RtcSessionManager callSession;

  /**
   * controlsVisible starts true because both fragments are added visible; mic starts on and cam
   * off, and the control toggles flip them.
   */
  public boolean controlsVisible = true;
  public boolean mic = true;
  public boolean cam = false;

  public String roomId;
  public String sessionId;
  public String peerId;

  /**
   * True when remote video draws on localRenderer and local video on remoteRenderer; onCreate
   * starts it true.
   */
  public boolean swapped;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Installed first, so uncaught exceptions in threads without their own handler go to a
    // CrashHandler built with this activity.
    Thread.setDefaultUncaughtExceptionHandler(
            new CrashHandler(this));

    // Set window styles for fullscreen-window size. Needs to be done before
    // adding content.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // These flags keep the screen on while the call is shown, let it appear over the lock screen
    // and wake the screen.
    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    // Immersive sticky mode hides the status and navigation bars; a swipe shows them only briefly.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    setContentView(LayoutRes.activity_call);

    // Check for mandatory permissions.
    for (String permission : REQUIRED_PERMISSIONS) {
      if (checkCallingOrSelfPermission(permission)
          != PackageManager.PERMISSION_GRANTED) {
        Toast.makeText(this,
            "Permission " + permission + " is not granted",
            Toast.LENGTH_SHORT)
            .show();
        // RESULT_CANCELED tells the caller nothing started; the return stops onCreate before any
        // renderer or session is touched.
        setResult(RESULT_CANCELED);
        finish();
        return;
      }
    }
    remoteRenderer = findViewById(ViewIds.remote_video_view);
    localRenderer = findViewById(ViewIds.local_video_view);

    controlsFragment = new CallControlsFragment();
    overlayFragment = new OverlayFragment();
    // The two renderers get different tap handlers: the local one toggles the controls.
    localRenderer.setOnClickListener(controlsVisibilityListener);

    remoteRenderer.setOnClickListener(swapFeedsClick);

    final Intent intent = getIntent();

    // The session id decides below whether the shared session is reused; when this extra is
    // missing, equals(null) is false, so a running session is released.
    sessionId = intent.getStringExtra("com.garrivex.apprtc.SESSION_ID");
    roomId = intent.getStringExtra("com.garrivex.apprtc.ROOM_ID");
    peerId = intent.getStringExtra("com.garrivex.apprtc.PEER_ID");
    callSession = RtcSessionManager.getInstance();
    // Drop a running session that belongs to another call.
    if (callSession != null && !callSession
        .getSessionId().equals(sessionId)) {
        callSession.release();
        callSession = null;
    }
    final boolean videoCallEnabled;

    // Read even for a reused session, with true as default; in that case it only decides renderer
    // visibility.
    videoCallEnabled = intent.getBooleanExtra("com.garrivex.apprtc.VIDEO_CALL", true);
    // Numeric extras default to 0 and the flags to the defaults given; the two codec names come
    // from string resources, not the intent.
    if (callSession == null) {
      // Read the call parameters from the intent.
      boolean enableTracing = intent.getBooleanExtra("com.garrivex.apprtc.TRACING", false);
      int videoWidth = intent.getIntExtra("com.garrivex.apprtc.VIDEO_WIDTH", 0);
      int videoHeight = intent.getIntExtra("com.garrivex.apprtc.VIDEO_HEIGHT", 0);
      int videoFps = intent.getIntExtra("com.garrivex.apprtc.VIDEO_FPS", 0);
      int videoStartBitrate = intent.getIntExtra("com.garrivex.apprtc.VIDEO_BITRATE", 0);
      String videoCodec = getString(StringIds.webrtc_video_codec);
      boolean videoCodecHwAcceleration
         = intent.getBooleanExtra("com.garrivex.apprtc.HWCODEC", true);
      boolean flexfecEnabled = intent.getBooleanExtra("com.garrivex.apprtc.FLEXFEC", false);
      int audioStartBitrate = intent.getIntExtra("com.garrivex.apprtc.AUDIO_BITRATE", 0);
      String audioCodec = getString(StringIds.webrtc_audio_codec);
      boolean noAudioProcessing = intent.getBooleanExtra("com.garrivex.apprtc.NOAUDIOPROCESSING", false);
      boolean aecDump = intent.getBooleanExtra("com.garrivex.apprtc.AECDUMP", false);
      boolean saveInputAudioToFile
         = intent.getBooleanExtra("com.garrivex.apprtc.SAVE_INPUT_AUDIO_TO_FILE", false);
      boolean useOpenSLES = intent.getBooleanExtra("com.garrivex.apprtc.OPENSLES", false);
      boolean disableBuiltInAEC
         = intent.getBooleanExtra("com.garrivex.apprtc.DISABLE_BUILT_IN_AEC", false);
      boolean disableBuiltInAGC
         = intent.getBooleanExtra("com.garrivex.apprtc.DISABLE_BUILT_IN_AGC", false);
      boolean disableBuiltInNS
         = intent.getBooleanExtra("com.garrivex.apprtc.DISABLE_BUILT_IN_NS", false);
      boolean disableWebRtcAGCAndHPF
         = intent.getBooleanExtra("com.garrivex.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", false);
      boolean enableRtcEventLog
         = intent.getBooleanExtra("com.garrivex.apprtc.ENABLE_RTCEVENTLOG", false);
      // Arguments are positional and must follow the SessionConfig constructor order; the second
      // flag is fixed to false and the last argument is null.
      PeerConnectionClient.SessionConfig config
         = new PeerConnectionClient.SessionConfig(
            videoCallEnabled,
            false,
            enableTracing,
            videoWidth,
            videoHeight,
            videoFps,
            videoStartBitrate,
            videoCodec,
            videoCodecHwAcceleration,
            flexfecEnabled,
            audioStartBitrate,
            audioCodec,
            noAudioProcessing,
            aecDump,
            saveInputAudioToFile,
            useOpenSLES,
            disableBuiltInAEC,
            disableBuiltInAGC,
            disableBuiltInNS,
            disableWebRtcAGCAndHPF,
            enableRtcEventLog,
            null);
      // The application context is passed because the session can outlive this activity:
      // minimizing finishes it, and onDestroy does not release the session.
      callSession = new RtcSessionManager(
              getApplicationContext(),
              sessionId,
              config);
      // Publishing the session as the singleton lets a later CallActivity with the same SESSION_ID
      // resume it instead of building another.
      RtcSessionManager.instance = callSession;
      callSession.setChatRoomId(roomId);
      callSession.setRemoteUserId(peerId);
      callSession.setRoomName(
         intent.getStringExtra("com.garrivex.apprtc.ROOM_NAME"));
      callSession.setRoomImage(intent.getStringExtra("com.garrivex.apprtc.ROOM_IMAGE"));
    }

    // For audio-only calls the renderers keep the visibility set by the layout.
    if(videoCallEnabled) {
      localRenderer.setVisibility(View.VISIBLE);
      remoteRenderer.setVisibility(View.VISIBLE);
    }

    // Both renderers are initialized on the session's shared EGL context before setSwappedFeeds
    // points the session's sinks at them.
    final EglBase eglBase = callSession.eglBase;
    // Create video renderers.
    remoteRenderer.init(eglBase.getEglBaseContext(), null);
    remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    localRenderer.init(eglBase.getEglBaseContext(), null);
    localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

    remoteRenderer.setZOrderMediaOverlay(true);
    remoteRenderer.setEnableHardwareScaler(true /* enabled */);
    localRenderer.setEnableHardwareScaler(false /* enabled */);
    // Start with swapped feeds.
    setSwappedFeeds(true /* isSwappedFeeds */);

    // Both fragments receive every intent extra as their arguments.
    controlsFragment.setArguments(intent.getExtras());
    overlayFragment.setArguments(intent.getExtras());

    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.add(ViewIds.controls_container, controlsFragment);
    ft.add(ViewIds.overlay_container, overlayFragment);
    ft.commit();
    // commit is asynchronous, so the listener is set here before the fragment is attached.
    controlsFragment.setControlsListener(controlsListener);

    callSession.setListener(sessionEvents);
    RtcSessionManager session = callSession;
    // Set up the peer connection unless a started call is resumed.
    if(session.currentSession == null || 
      !session.started) {
          // A new PeerConnectionClient replaces any earlier one, and its factory is created before
          // joinCall, because IceServerCallback later calls createPeerConnection on this client.
          session.peerSession
          = new PeerConnectionClient(
          session.context,
          session.eglBase,
          session.sessionConfig,
          session.peerEventListener);
          final PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
          session.peerSession.createFactory(options);
          // The reply arrives asynchronously; IceServerCallback builds the peer connection and
          // sets started only then.
          IMKit.getInstance().rtcSignalingClient.joinCall(
                session.sessionId,
                new IceServerCallback(session));
    }

    // Opening the full-screen call stops the floating overlay that onMinimize starts.
    stopService(new Intent(this,
                           FloatingCallService.class));
  }

  /**
   * Routes the session's two sinks and mirroring. Example: swap true sends remote video to
   * localRenderer and local video to remoteRenderer, and mirrors only remoteRenderer, the one now
   * showing the camera; swap false reverses both.
   */
  public final void setSwappedFeeds(boolean swap) {
    Logging.d(TAG, "setSwappedFeeds: " + swap);
    swapped = swap;
    callSession.remoteVideoSink.setTarget(
            swapped ? localRenderer : remoteRenderer);
    callSession.localVideoSink.setTarget(
            swapped ? remoteRenderer : localRenderer);
    // The renderer that shows the local camera is the mirrored one.
    localRenderer.setMirror(!swapped);
    remoteRenderer.setMirror(swapped); 
  }

  /**
   * Callbacks from CallControlsFragment; the ones that reach the peer client null-check both the
   * session and its peerSession first.
   */
  public CallControlsFragment.ControlsListener
      controlsListener = new CallControlsFragment.ControlsListener() {
      @Override
      public void onMinimize(boolean state) {
        // The session keeps running after finish, since onDestroy only releases renderers, and the
        // call continues in FloatingCallService.
        startService(new Intent(CallActivity.this,
              FloatingCallService.class));
        finish();
      }
      @Override
      public void onHangup() {
        endCall(CallActivity.this);
      }
      @Override
      public void switchCamera() {
        if(callSession != null &&
          callSession.peerSession != null)
          callSession.peerSession.switchCamera();
      }
      @Override
      public boolean toggleVideo() {
        if(callSession != null) {
          // cam is flipped first and the speakerphone follows the new value, so turning video on
          // turns the speakerphone on; the peer client is not called, and with no session cam is
          // returned unchanged.
          setVideoEnabled(CallActivity.this, !cam);
          callSession.setSpeakerphone(cam);
        }
      
        return cam;
      }

      @Override
      public boolean toggleAudio() {
        if(callSession != null) {
          // mic is flipped before the peer client is told, so the audio track gets the new value,
          // which is also returned.
          setAudioEnabled(CallActivity.this, !mic);
          if(callSession.peerSession != null)
            callSession.peerSession.setAudioEnabled(mic);
        }

        return mic;
      }

      @Override
      public void changeCaptureFormat(int x, int y, int z) {
        if(callSession != null &&
          callSession.peerSession != null)
          callSession.peerSession.changeCaptureFormat(x, y, z);
      }
  };

  /**
   * Only stores the flag on the activity and returns it; no media state changes here.
   */
  public static boolean setVideoEnabled(CallActivity activity, boolean b) {
    activity.cam = b;
    return b;
  }

  public static boolean setAudioEnabled(CallActivity activity, boolean b) {
    activity.mic = b;
    return b;
  }

  /**
   * Releases both renderers and the shared session, stops the floating service and finishes. The
   * result is RESULT_CANCELED when the session was marked failed, as ErrorDialogRunnable does on
   * its first error, else RESULT_OK; with no session no result is set.
   */
  public static void endCall(CallActivity activity) {
    if(activity.remoteRenderer != null) {
      activity.remoteRenderer.release();
      activity.remoteRenderer = null;     
    }
    if(activity.localRenderer != null) {
      activity.localRenderer.release();
      activity.localRenderer = null;
    }
    if(activity.callSession != null) {
      activity.callSession.release();
      activity.setResult(activity.callSession.isFailed() ?
        RESULT_CANCELED : RESULT_OK);
    }
    activity.stopService(new Intent(activity,
                           FloatingCallService.class));
    activity.finish();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // A minimized or left call keeps its session; this screen's renderers are released.
    if(remoteRenderer != null) {
      remoteRenderer.release();
      remoteRenderer = null;
    }
    if(localRenderer != null) {
      localRenderer.release();
      localRenderer = null;
    }
  }

  /**
   * Re-registers the listener that onStop removed, so events while the screen is stopped do not
   * reach it.
   */
  @Override public void onResume() {
    super.onResume();
    if(callSession != null)
      callSession.setListener(sessionEvents);
  }

  @Override public void onStop() {
    super.onStop();
    if(callSession != null)
      callSession.removeListener(sessionEvents);
  }

  /**
   * Safe to call off the UI thread: the runnable runs on it, shows the dialog only for the
   * session's first failure and marks the session failed.
   */
  public final void showError(final String message) {
    runOnUiThread(new ErrorDialogRunnable(
          this, message));
  }

  public RtcSessionManager.SessionListener
      sessionEvents = new RtcSessionManager.SessionListener() {
        @Override
        public void onSessionClosed() {
          // The status text is set just before endCall finishes the activity.
          controlsFragment.setStatusText(
                getString(StringIds.stat_call_close));
          endCall(CallActivity.this);
        }

        @Override
        public void onError(String description) {
          // Unlike showError, this shows the dialog at once without checking or setting the
          // session's failed flag.
          showErrorDialog(CallActivity.this, description);
        }

        @Override
        public VideoCapturer createCapturer() {
          // Camera2 is used when the device supports it and the CAMERA2 extra, default true,
          // allows it; otherwise Camera1 is used, with capture-to-texture taken from the
          // CAPTURETOTEXTURE extra.
          boolean useCamera2 = Camera2Enumerator.isSupported(CallActivity.this) 
              && getIntent().getBooleanExtra("com.garrivex.apprtc.CAMERA2", true);
          VideoCapturer videoCapturer;
          if (useCamera2) {
            boolean captureToTexture = getIntent().getBooleanExtra("com.garrivex.apprtc.CAPTURETOTEXTURE", false);
            // Camera2 needs capturing to texture.
            if (!captureToTexture) {
              showError(getString(
                            StringIds.weak_camera2_api));
                // A null result means the peer connection is created without a capturer, since
                // IceServerCallback passes it on unchanged.
                return null;
            }
            Logging.d(TAG, "Creating capturer using camera2 API.");
            videoCapturer = createCameraCapturer(
                  new Camera2Enumerator(CallActivity.this));
          } else {
            Logging.d(TAG, "Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(
                    new Camera1Enumerator(getIntent()
                    .getBooleanExtra("com.garrivex.apprtc.CAPTURETOTEXTURE", false)));
          }
          if (videoCapturer == null) {
            showError("Failed to open camera");
            return null;
          }
          return videoCapturer;
        }

      @Override
      public void onSessionChanged(CallInfo session) {
        // Topics are compared ignoring case, and any topic other than the two below leaves the
        // status text as it was.
        if(session == null)
          return;
        if(session.getTopic().equalsIgnoreCase("calling")) {
          // Outgoing when the call's initiator equals the current client's user id, incoming
          // otherwise.
          controlsFragment.setStatusText(
                session.getInitiator()
                .contentEquals(IMKit.getInstance().getCurrentClient().getUserId())
                ? getString(StringIds.outgoing_call)
                : getString(StringIds.incoming_call));
        } else if(session.getTopic().equalsIgnoreCase("in-communication")) {
          controlsFragment.setStatusText(
                getString(StringIds.call_timer));
          // Elapsed milliseconds since the call's timestamp become m:ss. Example: 125000 ms gives
          // 125 s, m 2 and s 5, so "2:05"; minutes do not roll into hours, so 3700 s shows
          // "61:40".
          int seconds = (int) ((System.currentTimeMillis() - session.getTimestamp()) / 1000L);
          int s = seconds % 60;
          int m = seconds / 60;
          String text =
                String.format("%d:%02d", m, s);
          controlsFragment.setStatusText(text);
        }
      }

      // A ready session ends this screen the same way a closed one does, releasing renderers and
      // session.
      @Override
      public void onSessionReady(CallInfo session) {
        endCall(CallActivity.this);
      }
    };

  /**
   * Makes two passes over the device names: the first returns the first front-facing camera whose
   * capturer is created, the second the first non-front camera; null when neither pass yields one,
   * which createCapturer reports as a failure to open the camera.
   */
  public final VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
    final String[] deviceNames = enumerator.getDeviceNames();

    // First, try to find front facing camera
    Logging.d(TAG, "Looking for front facing cameras.");
    for (String deviceName : deviceNames) {
      if (enumerator.isFrontFacing(deviceName)) {
        Logging.d(TAG, "Creating front facing camera capturer.");
        CameraVideoCapturer videoCapturer
           = enumerator.createCapturer(deviceName, null);

        if (videoCapturer != null) {
          return videoCapturer;
        }
      }
    }

    // Front facing camera not found, try something else
    Logging.d(TAG, "Looking for other cameras.");
    for (String deviceName : deviceNames) {
      if (!enumerator.isFrontFacing(deviceName)) {
        Logging.d(TAG, "Creating other camera capturer.");
        CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
        if (videoCapturer != null) {
          return videoCapturer;
        }
      }
    }
    return null;
  }
}
