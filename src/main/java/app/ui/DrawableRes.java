/*
 * Static aliases for drawable resource ids. Every value is a drawable id whatever its field name
 * says, and several fields share one id.
 */
package app.ui;

/**
 * Drawable resource ids of the SDK screens.
 */
public final class DrawableRes {
    /**
     * These three hold the incoming, outgoing and announcement bubble drawables, not colours.
     */
    public static final int tab_color = R.drawable.bubble_incoming;
    public static final int tab_selected_color = R.drawable.bubble_outgoing;
    public static final int tab_icon_color = R.drawable.bubble_announcement;
    /**
     * Holds the sticker error drawable.
     */
    public static final int default_color = R.drawable.sticker_error;
    /**
     * column_count and default_size both hold the failed-status drawable, the same id as
     * statusFailed, not a number.
     */
    public static final int column_count = R.drawable.status_failed;
    public static final int default_size = R.drawable.status_failed;
    public static final int mutedIcon = R.drawable.ic_muted;
    public static final int ic_check_on = R.drawable.ic_check_on;
    public static final int ic_check_off = R.drawable.ic_check_off;
    /**
     * Audio play and stop icons, for switching a row's button between its two states.
     */
    public static final int audioPlay = R.drawable.ic_play;
    public static final int audioStop = R.drawable.ic_stop;
    public static final int systemEvent = R.drawable.ic_system_event;
    public static final int statusSending = R.drawable.status_sending;
    public static final int statusFailed = R.drawable.status_failed;
    public static final int imagePlaceholder = R.drawable.image_placeholder;
    public static final int videoPlaceholder = R.drawable.video_placeholder;
    /**
     * imageError and image_error are the same id, as are imagePlaceholder and image_placeholder,
     * so either name resolves the same drawable.
     */
    public static final int imageError = R.drawable.image_error;
    public static final int image_error = R.drawable.image_error;
    public static final int image_placeholder = R.drawable.image_placeholder;
    public static final int sticker_placeholder = R.drawable.sticker_placeholder;
    /**
     * Six distinct category icons, named first through sixth.
     */
    public static final int first_category_icon = R.drawable.first_category_icon;
    public static final int second_category_icon = R.drawable.second_category_icon;
    public static final int third_category_icon = R.drawable.third_category_icon;
    public static final int fourth_category_icon = R.drawable.fourth_category_icon;
    public static final int fifth_category_icon = R.drawable.fifth_category_icon;
    public static final int sixth_category_icon = R.drawable.sixth_category_icon;
    public static final int avatar_placeholder = R.drawable.avatar_placeholder;
}
