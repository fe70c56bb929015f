package com.garrivex.hitutor.ui.networkingChat;

import android.os.Bundle;
import android.text.TextUtils;

import fragment.BaseRoomListFragment;

import li.g_2;

public final class RoomListFragment extends BaseRoomListFragment {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(g_2 g_2Var) {
            this();
        }

        public final RoomListFragment newInstance(String roomTag) {
            Bundle args = new Bundle();
            // An empty or null tag adds no key, so the arguments Bundle stays empty.
            if (!TextUtils.isEmpty(roomTag)) args.putString("roomTag", roomTag);
            RoomListFragment f = new RoomListFragment();
            f.L1(args);
            return f;
        }
    }
}
