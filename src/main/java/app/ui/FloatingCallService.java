/*
 * Shows a draggable floating overlay for an ongoing call, drawn above other apps as a
 * TYPE_APPLICATION_OVERLAY window. onCreate inflates the view, adds it to the window manager,
 * places it using the screen, status-bar and action-bar sizes, installs a touch listener and loads
 * the room image from RtcSessionManager into the avatar. A short tap with little movement calls
 * open, which builds a CallActivity intent from the current session; a drag moves the window
 * instead. onDestroy removes the overlay. canDrawOverlays and requestOverlayPermission let callers
 * check for the overlay permission and ask for it before starting the service.
 */
package app.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import im.call.CallActivity;
import im.call.RtcSessionManager;

public class FloatingCallService extends Service {
    public static final int DEFAULT_FLAGS = 0;
    public WindowManager windowManager;
    public View overlayView;
    public ImageView avatarView;
    public WindowManager.LayoutParams layoutParams;

    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static void requestOverlayPermission(androidx.fragment.app.Fragment fragment) {
        // Opens the system overlay-permission screen for this package; the result comes back to
        // the fragment under request code 9009.
        fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + fragment.getContext().getPackageName())), 9009);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        overlayView = LayoutInflater.from(this).inflate(R.layout.view_floating_video_call, null);
        avatarView = overlayView.findViewById(R.id.imgUserAvatar);
        int type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // WRAP_CONTENT sizes the window to the inflated view. FLAG_NOT_FOCUSABLE lets key input
        // reach the windows beneath it, and TRANSLUCENT allows transparent pixels.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The view is added first with default coordinates; the updateViewLayout call further down
        // applies the computed x and y.
        windowManager.addView(overlayView, layoutParams);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        int statusBarHeight = 0;
        // Looks up the platform status-bar height; if that dimen is not found, a fixed pixel value
        // is used instead.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        } else {
            statusBarHeight = 84;
        }

        int actionbarSize = 196;
        // calculate the `actionbarSize`
        TypedValue typedValue = new TypedValue();
        // Converts the theme's action bar height to pixels; if the attribute does not resolve, the
        // preset pixel value stays.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionbarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }

        // The 70 dp margin uses the system density. Example: a screen 1080 px wide at density 3
        // gives x = 540 - 210 = 330. With a height of 2340, a status bar of 84 and an action bar
        // of 196, the next line gives y = -(2256 / 2 - 196 - 210) = -722.
        layoutParams.x = displayMetrics.widthPixels / 2 - (int) (70 * Resources.getSystem().getDisplayMetrics().density);
        layoutParams.y = -((displayMetrics.heightPixels - statusBarHeight) / 2 - actionbarSize - (int) (70 * Resources.getSystem().getDisplayMetrics().density));
        windowManager.updateViewLayout(overlayView, layoutParams);
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            // Captured on ACTION_DOWN so that each move is measured from where the drag began,
            // rather than added up event by event.
            public int downX, downY;
            public float downRawX, downRawY;
            public long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = layoutParams.x;
                        downY = layoutParams.y;

                        downRawX = event.getRawX();
                        downRawY = event.getRawY();

                        downTime = System.currentTimeMillis();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        Log.e("move", "x:" + layoutParams.x + " y:" + layoutParams.y);
                        // Raw coordinates are screen-based, so the delta stays correct even though
                        // the view itself moves under the finger.
                        int dX = (int) (event.getRawX() - downRawX);
                        int dY = (int) (event.getRawY() - downRawY);

                        layoutParams.x = downX + dX;
                        layoutParams.y = downY + dY;

                        windowManager.updateViewLayout(overlayView, layoutParams);
                        return true;

                    case MotionEvent.ACTION_UP:
                        // A tap is an up event within 10 px of the down point on both axes and
                        // less than 200 ms after it; anything else only ends the drag.
                        boolean isClickAction = Math.abs(event.getRawX() - downRawX) < 10f && Math.abs(event.getRawY() - downRawY) < 10f;
                        boolean isIntervalClickAction = System.currentTimeMillis() - downTime < 200L;

                        if (isClickAction && isIntervalClickAction) {
                            open(FloatingCallService.this, DEFAULT_FLAGS);
                            return true;
                        } else {
                            return true;
                        }
                }

                // Other actions, such as cancel, are reported as not handled.
                return false;
            }
        });

        RtcSessionManager rtcSession = RtcSessionManager.getInstance();
        // Without a session the avatar is left as it was inflated.
        if (rtcSession == null) return;

        // The avatar URL comes from getRoomImage, the same value open() sends as ROOM_IMAGE.
        String avatarUrl = rtcSession.getRoomImage();
        if (!TextUtils.isEmpty(avatarUrl)) {
            // Glide loads asynchronously; the same drawable shows while loading and on failure,
            // and circleCrop makes the image round.
            com.bumptech.glide.RequestBuilder<?> request = com.bumptech.glide.Glide.with(this).load(avatarUrl);
            int avatarPlaceholder = R.drawable.ic_avatar;
            request
                    .error(avatarPlaceholder)
                    .placeholder(avatarPlaceholder)
                    .circleCrop()
                    .into(avatarView);
        }
    }

    private void open(Context context, int flags) {
        RtcSessionManager rtcSession = RtcSessionManager.getInstance();
        // With no session, a tap does nothing.
        if (rtcSession == null) return;

        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("com.garrivex.apprtc.PEER_ID", rtcSession.getRemoteUserId());
        intent.putExtra("com.garrivex.apprtc.ROOM_ID", rtcSession.getChatRoomId());
        intent.putExtra("com.garrivex.apprtc.ROOM_NAME", rtcSession.getRoomName());
        intent.putExtra("com.garrivex.apprtc.ROOM_IMAGE", rtcSession.getRoomImage());
        intent.putExtra("com.garrivex.apprtc.SESSION_ID", rtcSession.sessionId);
        // The running session's own call kind feeds both CAPTURETOTEXTURE and VIDEO_CALL.
        intent.putExtra("com.garrivex.apprtc.CAPTURETOTEXTURE", rtcSession.sessionConfig.videoCallEnabled);

        intent.putExtra("com.garrivex.apprtc.VIDEO_CALL", rtcSession.sessionConfig.videoCallEnabled);

        // NEW_TASK is required because the activity is started from a service context. Extra flags
        // are OR-ed in, and DEFAULT_FLAGS adds none.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags);

        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay window so it does not outlive the service.
        if (overlayView != null)
            windowManager.removeView(overlayView);

    }
}
