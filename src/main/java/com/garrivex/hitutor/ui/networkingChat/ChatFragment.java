package com.garrivex.hitutor.ui.networkingChat;

import android.os.Bundle;

import fragment.BaseChatFragment;

import li.g_2;
import li.l_2;

public final class ChatFragment extends BaseChatFragment {

	public static final Companion companion = new Companion(null);


    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(g_2 g_2Var) {
            this();
        }

        /**
         * Arguments use the keys "room_id" and "title", which differ from the activity's "roomId"
         * and "roomTitle" extras.
         */
        public final ChatFragment newInstance(String roomId, String title) {
            l_2.f(roomId, "roomId");
            l_2.f(title, "title");
            Bundle arguments = new Bundle();
            arguments.putString("room_id", roomId);
            arguments.putString("title", title);
            ChatFragment fragment = new ChatFragment();
            fragment.L1(arguments);
            return fragment;
        }
    }




}
