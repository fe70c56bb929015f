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
    private static final void handleChatCall(MainActivity this$0, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        // One listener answers connect, updateMyProfile and startChat. true becomes success(true),
        // and false becomes error code "201" carrying the reason.
        ThemeListener listener = (enabled, reason) -> replyBoolResult(result, enabled, reason);
        if (Intrinsics.areEqual("configure", call.method)) {
            String str = (String) call.argument("clientKey");
            DemoApplication.Companion.configure((String) call.argument("serverUrl"), str);
            return;
        }
        if (Intrinsics.areEqual("connect", call.method)) {
            String str2 = (String) call.argument("userId");
            // A missing argument is passed on as "" rather than null.
            if (str2 == null) {
                str2 = "";
            }
            String str3 = (String) call.argument("accessToken");
            DemoApplication.Companion.connect(this$0, str2, str3 == null ? "" : str3, listener);
            return;
        }
        if (Intrinsics.areEqual("updateMyProfile", call.method)) {
            String str4 = (String) call.argument("nickname");
            if (str4 == null) {
                str4 = "";
            }
            String str5 = (String) call.argument("avatarUrl");
            if (str5 == null) {
                str5 = "";
            }
            String description = (String) call.argument("description");
            DemoApplication.Companion.updateMyProfile(this$0, str4, str5, listener);
            return;
        }
        if (Intrinsics.areEqual("startChat", call.method)) {
            String str6 = (String) call.argument("toUserId");
            if (str6 == null) {
                str6 = "";
            }
            DemoApplication.Companion.startChat(this$0, str6, listener);
            return;
        }
        if (Intrinsics.areEqual("goChatRoomList", call.method)) {
            DemoApplication.Companion.goChatRoomList(this$0);
        } else {
            // Any method name not matched above gets error code "404".
            result.error("404", "can not find this method", null);
        }
    }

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
        if (Intrinsics.areEqual("getDownloadPath", call.method)) {
            // The public Downloads directory is created if absent before its path is returned.
            String absolutePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            if (!new File(absolutePath).exists()) {
                new File(absolutePath).mkdirs();
            }
            result.success(absolutePath);
        }
    }

    private static final void handlePushCall(MainActivity this$0, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        if (Intrinsics.areEqual("getRegId", call.method)) {
            result.success(this$0.getRegistrationId());
        }
    }

    /**
     * Sets debug mode and initialises the push client on every call, then reads the registration
     * ID.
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
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger binaryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        Intrinsics.checkNotNullExpressionValue(binaryMessenger, "flutterEngine.dartExecutor.binaryMessenger");
        // The chat and push handlers capture this activity and pass it to the calls they make.
        new MethodChannel(binaryMessenger, "com.elvevel.chat/pin_chat").setMethodCallHandler((call, result) -> handleChatCall(this, call, result));
        new MethodChannel(binaryMessenger, "PathUtil").setMethodCallHandler((call, result) -> handleDownloadPath(call, result));
        new MethodChannel(binaryMessenger, "JPush").setMethodCallHandler((call, result) -> handlePushCall(this, call, result));
    }

    @Override // io.flutter.embedding.android.FlutterActivity, android.app.Activity
    protected void onCreate(Bundle bundle) {
        // The SDK is initialised before super.onCreate, so it is set up before the superclass
        // creation runs.
        sdk.AppSdk.init(getApplicationContext(), "YOUR_APP_ID", false);
        super.onCreate(bundle);
    }
}
