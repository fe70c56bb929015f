package app.ui;

/**
 * Layout resource ids of the SDK screens.
 */
public final class LayoutRes {
    public static final int fragment_room_list = R.layout.fragment_room_list;
    public static final int empty_list_view = R.layout.empty_list_view;
    public static final int list_item_progress_view = R.layout.list_item_progress_view;
    public static final int dialog_room_selector = R.layout.dialog_room_selector;
    public static final int fragment_manage_tag = R.layout.fragment_manage_tag;
    public static final int fragment_manage_dialog = R.layout.fragment_manage_dialog;
    public static final int fragment_create_folder_room = R.layout.fragment_create_folder_room;
    public static final int fragment_update_folder_room = R.layout.fragment_update_folder_room;
    public static final int item_manage_tag = R.layout.item_manage_tag;
    public static final int folderItem = R.layout.folder_item;
    public static final int roomItem = R.layout.room_item;
    public static final int ROOM_ITEM = R.layout.room_item;
    public static final int GROUP_ITEM = R.layout.folder_group_item;
    public static final int INPUT_ITEM = R.layout.room_list_search;
}
