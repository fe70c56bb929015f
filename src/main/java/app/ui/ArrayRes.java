/*
 * Maps each message type to its menu array resource. Stickers, images and videos share one media
 * menu, so editing it changes all three.
 */
package app.ui;

/**
 * The message menus by message type; their items are the menu title strings.
 */
public final class ArrayRes {
    public static final int textMenu = R.array.text_menu;
    public static final int stickerMenu = R.array.media_menu;
    public static final int imageMenu = R.array.media_menu;
    public static final int videoMenu = R.array.media_menu;
    public static final int defaultMenu = R.array.default_menu;
}
