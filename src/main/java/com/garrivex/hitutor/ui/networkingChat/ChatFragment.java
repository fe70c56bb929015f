/*
 * Thin subclass of the library chat fragment. Its companion builds instances with the room id and
 * title stored as fragment arguments, which the fragment manager keeps across recreation.
 */
package com.garrivex.hitutor.ui.networkingChat;

import android.os.Bundle;


import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ChatFragment extends app.chat.ui.ChatFragment {

	public static final Companion companion = new Companion(null);


    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Both parameters must be non-null, otherwise checkNotNullParameter throws before any
         * Bundle is built.
         */
        public final ChatFragment newInstance(String roomId, String title) {
            Intrinsics.checkNotNullParameter(roomId, "roomId");
            Intrinsics.checkNotNullParameter(title, "title");
            Bundle arguments = new Bundle();
            arguments.putString("room_id", roomId);
            arguments.putString("title", title);
            ChatFragment fragment = new ChatFragment();
            fragment.setArguments(arguments);
            return fragment;
        }
    }




}
