/*
 * Exposes the generated id of the networking chat title string.
 */
package app.ui2;

import com.garrivex.hitutor.R;

/**
 * String resource ids of the demo screens.
 */
public final class StringRes {
    public static final int networkingChatTitle = R.string.networking_chat_title;
}
