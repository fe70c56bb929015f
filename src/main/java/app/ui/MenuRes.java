/*
 * Static aliases for the options-menu resource ids, such as location picker, chat search and the
 * room menus.
 */
package app.ui;

/**
 * Menu resource ids of the SDK screens.
 */
public final class MenuRes {
    public static final int location_picker = R.menu.location_picker;
    public static final int chatSearchMenu = R.menu.chat_search;
    public static final int menu_room_info = R.menu.menu_room_info;
    public static final int menu_room_member = R.menu.menu_room_member;
}
