package app.ui;

/**
 * String resource ids.
 */
public final class StringIds {
    public static final int defaultChatTitle = R.string.default_chat_title;
    public static final int justNow = R.string.just_now;
    public static final int yesterday = R.string.yesterday;
}
