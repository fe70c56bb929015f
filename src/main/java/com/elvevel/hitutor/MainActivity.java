/*
 * A Flutter host activity that registers three platform method channels and answers calls from
 * Dart with native code. handleChatCall forwards configure, connect, profile-update, chat-start
 * and room-list requests to DemoApplication.Companion. It turns the ThemeListener outcome into a
 * Flutter success or error reply through replyBoolResult. The PathUtil channel returns the public
 * Downloads folder path, creating the folder if it is absent, and the JPush channel returns the
 * push registration id. onCreate initializes sdk.AppSdk before the Flutter activity starts.
 */
package com.elvevel.hitutor;

import android.os.Bundle;
import android.os.Environment;

import com.garrivex.hitutor.DemoApplication;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.io.File;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

import cn.jpush.android.api.JPushInterface;

import app.ui2.ThemeListener;

public final class MainActivity extends FlutterActivity {
    private static final void handleChatCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        // A fresh listener per call captures this call's result object, so whichever operation
        // below uses it replies to the right Dart call.
        ThemeListener listener = (enabled, reason) -> replyBoolResult(result, enabled, reason);
        if (Intrinsics.areEqual("configure", call.method)) {
            // configure passes serverUrl and clientKey through as they are, possibly null; the
            // branches below replace missing strings with empty ones.
            String clientKey = (String) call.argument("clientKey");
            DemoApplication.Companion.configure((String) call.argument("serverUrl"), clientKey);
            return;
        }
        if (Intrinsics.areEqual("connect", call.method)) {
            String userId = (String) call.argument("userId");
            // Missing arguments become empty strings before they are passed on; the same pattern
            // repeats in the following branches.
            if (userId == null) {
                userId = "";
            }
            String accessToken = (String) call.argument("accessToken");
            DemoApplication.Companion.connect(activity, userId, accessToken == null ? "" : accessToken, listener);
            return;
        }
        if (Intrinsics.areEqual("updateMyProfile", call.method)) {
            String nickname = (String) call.argument("nickname");
            if (nickname == null) {
                nickname = "";
            }
            String avatarUrl = (String) call.argument("avatarUrl");
            if (avatarUrl == null) {
                avatarUrl = "";
            }
            DemoApplication.Companion.updateMyProfile(activity, nickname, avatarUrl, listener);
            return;
        }
        if (Intrinsics.areEqual("startChat", call.method)) {
            String toUserId = (String) call.argument("toUserId");
            if (toUserId == null) {
                toUserId = "";
            }
            DemoApplication.Companion.startChat(activity, toUserId, listener);
            return;
        }
        if (Intrinsics.areEqual("goChatRoomList", call.method)) {
            DemoApplication.Companion.goChatRoomList(activity);
        } else {
            // Method names not matched above get an error with code 404.
            result.error("404", "can not find this method", null);
        }
    }

    /**
     * true replies Boolean.TRUE; false replies an error with code 201 and the listener's reason as
     * its message.
     */
    private static final void replyBoolResult(MethodChannel.Result result, boolean success, String reason) {
        Intrinsics.checkNotNullParameter(result, "$result");
        if (success) {
            result.success(Boolean.TRUE);
        } else {
            result.error("201", reason, null);
        }
    }

    private static final void handleDownloadPath(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        // Only getDownloadPath is handled; other method names on this channel are ignored.
        if (Intrinsics.areEqual("getDownloadPath", call.method)) {
            String absolutePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            // Creates the Downloads folder when it is absent; the path is returned either way.
            if (!new File(absolutePath).exists()) {
                new File(absolutePath).mkdirs();
            }
            result.success(absolutePath);
        }
    }

    private static final void handlePushCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        // Only getRegId is handled here.
        if (Intrinsics.areEqual("getRegId", call.method)) {
            result.success(activity.getRegistrationId());
        }
    }

    /**
     * Turns on JPush debug mode and initializes JPush on every call before reading the id. The
     * not-null check throws if the SDK returns null.
     */
    public final String getRegistrationId() {
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        String registrationId = JPushInterface.getRegistrationID(this);
        Intrinsics.checkNotNullExpressionValue(registrationId, "getRegistrationID(this)");
        return registrationId;
    }

    @Override // io.flutter.embedding.android.FlutterActivity
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        // super runs first, so the engine's default setup is done before channels are attached to
        // its messenger.
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger binaryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        Intrinsics.checkNotNullExpressionValue(binaryMessenger, "flutterEngine.dartExecutor.binaryMessenger");
        // Channel names must match the names Dart uses exactly, or calls never reach these
        // handlers.
        new MethodChannel(binaryMessenger, "com.elvevel.chat/pin_chat").setMethodCallHandler((call, result) -> handleChatCall(this, call, result));
        new MethodChannel(binaryMessenger, "PathUtil").setMethodCallHandler((call, result) -> handleDownloadPath(call, result));
        new MethodChannel(binaryMessenger, "JPush").setMethodCallHandler((call, result) -> handlePushCall(this, call, result));
    }

    @Override // io.flutter.embedding.android.FlutterActivity, android.app.Activity
    protected void onCreate(Bundle bundle) {
        // Initializes sdk.AppSdk with the application context before super.onCreate, so it is set
        // up before the Flutter activity builds its engine.
        sdk.AppSdk.init(getApplicationContext(), "YOUR_APP_ID", false);
        super.onCreate(bundle);
    }
}
