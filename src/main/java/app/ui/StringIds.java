package app.ui;

/**
 * String resource ids.
 */
public final class StringIds {
    public static final int defaultChatTitle = R.string.default_chat_title;
    public static final int justNow = R.string.just_now;
    public static final int yesterday = R.string.yesterday;
    public static final int RoomList_title = R.string.room_list_title;
    public static final int RoomList_roomPin = R.string.room_pin;
    public static final int RoomList_roomUnpin = R.string.room_unpin;
    public static final int RoomList_roomMute = R.string.room_mute;
    public static final int RoomList_roomUnmute = R.string.room_unmute;
    public static final int RoomList_roomHide = R.string.room_hide;
    public static final int RoomList_createNewTag = R.string.folder_create;
    public static final int RoomList_addToTag = R.string.folder_add_room;
    public static final int RoomList_removeFromTag = R.string.folder_remove_room;
    public static final int RoomList_manageTagRoomStyle = R.string.room_manage_tags;
    public static final int RoomList_removeFolderWarning = R.string.remove_warning;
    public static final int RoomList_toolbarFilter_archive = R.string.archive;
    public static final int FolderDialog_updateRooms = R.string.folder_update_rooms;
    public static final int FolderDialog_deleteRooms = R.string.folder_delete;
    public static final int Alert_sure = R.string.alert_sure;
    public static final int Alert_cancel = R.string.alert_cancel;
    public static final int INVITED_BY = R.string.invited_by;
    public static final int group_member_count = R.string.group_member_count;
    public static final int addMembersFormat = R.string.added_members;
    public static final int imageLabel = R.string.image_label;
    public static final int videoLabel = R.string.video_label;
    public static final int stickerLabel = R.string.sticker_label;
    public static final int audioLabel = R.string.audio_label;
    public static final int locationLabel = R.string.location_label;
    public static final int fileLabel = R.string.file_label;
    public static final int menuCopy = R.string.menu_copy;
    public static final int menuReply = R.string.menu_reply;
    public static final int menuForward = R.string.menu_forward;
    public static final int menuForwardAll = R.string.menu_forward_all;
    public static final int menuEdit = R.string.menu_edit;
    public static final int menuRecall = R.string.menu_recall;
    public static final int menuResend = R.string.menu_resend;
    public static final int menuDeleteLocal = R.string.menu_delete_local;
    public static final int edited = R.string.edited;
    public static final int processing = R.string.processing;
    public static final int read = R.string.read;
    public static final int readCount = R.string.read_count;
    public static final int joinedRoom = R.string.joined_room;
    public static final int leftRoom = R.string.left_room;
    public static final int addedMembers = R.string.added_members;
    public static final int recalled = R.string.recalled;
    public static final int callEnded = R.string.call_ended;
    public static final int callMissed = R.string.call_missed;
    public static final int callWaitingOutgoing = R.string.call_waiting_outgoing;
    public static final int callWaitingIncoming = R.string.call_waiting_incoming;
    public static final int unsupportedMessage = R.string.unsupported_message;
    public static final int image = R.string.image;
    public static final int video = R.string.video;
    public static final int sticker = R.string.sticker;
    public static final int locationUnavailable = R.string.location_unavailable;
    public static final int location_picker_title = R.string.location_picker_title;
    public static final int searchHint = R.string.search_hint;
    public static final int exit_room_prompt = R.string.exit_room_prompt;
    public static final int exit_room_confirm = R.string.exit_room_confirm;
    public static final int cancel = R.string.alert_cancel;
}
