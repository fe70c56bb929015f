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
    public static final int incomingLayout = R.layout.message_incoming;
    public static final int outgoingLayout = R.layout.message_outgoing;
    public static final int centerLayout = R.layout.message_center;
    public static final int defaultLayout = R.layout.message_default;
    public static final int headerLayout = R.layout.message_header;
    public static final int contentCase1 = R.layout.content_text;
    public static final int contentCase2 = R.layout.content_text;
    public static final int contentCase3 = R.layout.content_media;
    public static final int contentCase4 = R.layout.content_media;
    public static final int contentCase5 = R.layout.content_media;
    public static final int contentCase6 = R.layout.content_media;
    public static final int contentCase7 = R.layout.content_audio;
    public static final int contentCase8 = R.layout.content_audio;
    public static final int contentCase9 = R.layout.content_text;
    public static final int contentCase10 = R.layout.content_text;
    public static final int contentCase11 = R.layout.content_media;
    public static final int contentCase12 = R.layout.content_media;
    public static final int contentCase17 = R.layout.content_url;
    public static final int contentCase18 = R.layout.content_url;
    public static final int contentCase19 = R.layout.content_text;
    public static final int contentCase20 = R.layout.content_text;
    public static final int contentCase22 = R.layout.content_reply;
    public static final int contentCase23 = R.layout.content_reply;
    public static final int contentCase25 = R.layout.content_text;
    public static final int contentCase26 = R.layout.content_text;
    public static final int contentCase27 = R.layout.content_text;
    public static final int contentCase28 = R.layout.content_text;
    public static final int contentCase32 = R.layout.content_text;
    public static final int contentCase33 = R.layout.content_text;
    public static final int contentCase34 = R.layout.content_text;
    public static final int forwardRoomItem = R.layout.forward_room_item;
    public static final int action_sheet = R.layout.action_sheet;
    public static final int image_viewer = R.layout.image_viewer;
    public static final int imageViewer = R.layout.viewer_page;
    public static final int downloadDialog = R.layout.download_dialog;
    public static final int fragment_grid_picker = R.layout.fragment_grid_picker;
    public static final int item_grid_picker = R.layout.item_grid_picker;
    public static final int fragment_sticker_picker = R.layout.fragment_sticker_picker;
    public static final int item_sticker_category = R.layout.item_sticker_category;
    public static final int item_sticker = R.layout.item_sticker;
    public static final int voice_recorder = R.layout.voice_recorder;
    public static final int locationPickerFragment = R.layout.location_picker_fragment;
    public static final int activity_location_picker = R.layout.activity_location_picker;
    public static final int LAYOUT_VIDEO_PLAYER = R.layout.video_player;
}
