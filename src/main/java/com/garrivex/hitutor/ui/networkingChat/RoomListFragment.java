/*
 * Subclass of the library room list fragment whose companion builds instances with an optional
 * room tag argument.
 */
package com.garrivex.hitutor.ui.networkingChat;

import android.os.Bundle;
import android.text.TextUtils;


import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RoomListFragment extends app.chat.ui.RoomListFragment {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final RoomListFragment newInstance(String roomTag) {
            Bundle args = new Bundle();
            // Only a non-empty tag is stored, so null and "" both give a bundle without "roomTag".
            if (!TextUtils.isEmpty(roomTag)) args.putString("roomTag", roomTag);
            RoomListFragment f = new RoomListFragment();
            f.setArguments(args);
            return f;
        }
    }
}
