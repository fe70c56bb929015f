/*
 * Starts the SDK once per process in onCreate: it sets the session id, then the server URL and API
 * key from string resources. The Companion wraps SDK calls so that each result reaches a
 * ThemeListener as (success, message) on the main thread, which lets callers update views straight
 * from the listener.
 */
package com.garrivex.hitutor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.core.IMKit;
import app.core.RestCallback;
import app.ui2.ThemeListener;

import com.garrivex.hitutor.ui.networkingChat.NetworkingChatListActivity;

import retrofit2.Call;

/**
 * The demo's application: it starts the SDK against the server its settings name, and its
 * Companion makes the demo calls for the native screens and the Flutter channel alike.
 */
public class DemoApplication extends Application {
    public static final Companion Companion = new Companion();

    @Override
    public void onCreate() {
        super.onCreate();
        // init runs before configure, so the URL and key are set on an already initialised
        // instance. The session id is the package name followed by ".files".
        IMKit.getInstance().init(this).setSessionId(getPackageName() + ".files");
        Companion.configure(getString(R.string.server_url), getString(R.string.client_key));
    }

    public static final class Companion {
        /**
         * Posting through a Handler on the main looper moves every SDK result, whatever thread it
         * arrives on, onto the UI thread.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        private Companion() {
        }

        /** Answers the listener on the main thread: true, or false with the failure's message. */
        private <T> RestCallback<T> answer(ThemeListener listener) {
            return new RestCallback<T>() {
                @Override
                public void onSuccess(T data) {
                    mainHandler.post(() -> listener.apply(true, null));
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    // When the throwable carries no message, the listener receives null as the
                    // reason.
                    mainHandler.post(() -> listener.apply(false, t.getMessage()));
                }
            };
        }

        public void configure(String serverUrl, String clientKey) {
            IMKit.getInstance().setUrl(serverUrl).setApiKey(clientKey);
        }

        /** An empty token signs in by the user id alone (the sandbox sign-in). */
        public void connect(Context context, String userId, String accessToken, ThemeListener listener) {
            IMKit.getInstance().connectWithCredentials(userId, accessToken, answer(listener));
        }

        public void updateMyProfile(Context context, String nickname, String avatarUrl, ThemeListener listener) {
            IMKit.getInstance().updateCurrentUserInfo(nickname, avatarUrl, answer(listener));
        }

        public void startChat(Context context, String toUserId, ThemeListener listener) {
            IMKit.getInstance().createDirectRoom(toUserId, answer(listener));
        }

        /**
         * Only opens the list screen and sets no chat mode, so whatever mode the SDK already holds
         * stays in force.
         */
        public void goChatRoomList(Context context) {
            context.startActivity(new Intent(context, NetworkingChatListActivity.class));
        }
    }
}
