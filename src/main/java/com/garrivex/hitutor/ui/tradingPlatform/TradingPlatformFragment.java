/*
 * Gives ChatFragment a factory that packs a room id and title into the fragment's arguments
 * Bundle.
 */
package com.garrivex.hitutor.ui.tradingPlatform;

import android.os.Bundle;

import app.chat.ui.ChatFragment;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TradingPlatformFragment extends ChatFragment {

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Passing the values through setArguments rather than the constructor lets the framework
         * restore them when it recreates the fragment with its no-argument constructor. Note that
         * the keys here, "room_id" and "title", differ from the activity's intent extra names.
         */
        public final TradingPlatformFragment newInstance(String roomId, String title) {
            Bundle args = new Bundle();

            args.putString("room_id", roomId);
            args.putString("title", title);

            TradingPlatformFragment fragment = new TradingPlatformFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
