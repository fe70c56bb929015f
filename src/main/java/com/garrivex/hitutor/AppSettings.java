/*
 * Keeps two booleans in the private SharedPreferences file demo_settings, read and written through
 * the Companion singleton. Both read false until they are first set.
 */
package com.garrivex.hitutor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The demo's stored flags: signed in, and avatar chosen.
 */
public final class AppSettings {
    /**
     * The single instance through which callers reach the stored flags, as
     * AppSettings.Companion.isLoggedIn(context) and so on.
     */
    public static final Companion Companion = new Companion();

    /**
     * The demos of the menu; the ordinal travels to NavigateInfoActivity as "demo_type".
     */
    public enum DemoType {
        /**
         * Order matters: NavigateInfoActivity indexes TITLES and DESCRIPTIONS by ordinal, so a new
         * or moved constant must be matched in both arrays.
         */
        TRADING_PLATFORM, CHAT_IN_BACKING, NETWORKING_CHAT, BUSINESS_CHAT
    }

    public static final class Companion {
        private Companion() {
        }

        private SharedPreferences prefs(Context context) {
            return context.getSharedPreferences("demo_settings", Context.MODE_PRIVATE);
        }

        public void setLoggedIn(Context context, boolean loggedIn) {
            // apply writes to disk in the background, but the in-memory copy is updated at once,
            // so a read right after sees the new value.
            prefs(context).edit().putBoolean("logged_in", loggedIn).apply();
        }

        public boolean isLoggedIn(Context context) {
            return prefs(context).getBoolean("logged_in", false);
        }

        public void setAvatarChosen(Context context, boolean chosen) {
            prefs(context).edit().putBoolean("avatar_chosen", chosen).apply();
        }

        public boolean isAvatarChosen(Context context) {
            return prefs(context).getBoolean("avatar_chosen", false);
        }
    }
}
