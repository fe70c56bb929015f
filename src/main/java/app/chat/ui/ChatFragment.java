/*
 * Drives one room's chat screen. onStart queries the room's messages and its room record from
 * Realm, hands the live message results to MessageAdapter and registers change listeners; onStop
 * removes those listeners and the polling timer. Paging, sending, replying, editing, forwarding
 * and selection share a set of fields (replyTo, editing, selectedMessages, loadingHistory,
 * historyEnded) that the input bar and the row callbacks read, and clearComposeState resets them.
 * Attachments start from a grid in the panel under the input bar, go through a permission request
 * or an activity request code, and reach onActivityResult, which dispatches each result to the
 * matching send handler.
 */
package app.chat.ui;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.MessageAdapter;

import app.chat.CallInfo;
import app.chat.ChatRoom;
import app.chat.MessagePacket;
import app.chat.PagedResult;
import app.chat.UserProfile;
import app.media.VideoItem;
import app.core.IMKit;
import app.core.RestCallback;
import app.ui.MessageActionsDialog;
import app.ui.MessageViewHolder;
import app.ui.R;
import app.ui.FloatingCallService;
import app.ui.LocationPickerActivity;
import app.ui.PickerOptions;
import app.ui.RecipientPickerDialog;
import app.ui.VideoPlayerActivity;
import app.upload.AudioSendHandler;
import app.upload.FileSendHandler;
import app.upload.ImageSendHandler;
import app.upload.LocationSendHandler;
import app.upload.SendHandler;
import app.upload.StickerSendHandler;
import app.upload.TextSendHandler;
import app.upload.VideoSendHandler;

import im.call.CallActivity;

import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * The chat screen of one room; its arguments are "room_id" and "title". The room's stored messages
 * show newest at the bottom, history comes from the server on open and when the list reaches its
 * top, and the input bar sends, replies to and edits text.
 */
public class ChatFragment extends Fragment implements MessageViewHolder.ActionListener, ChatSearchListener {
    public String roomId;
    public String title;
    public RecyclerView messageList;
    public LinearLayoutManager layoutManager;
    public MessageAdapter messageAdapter;
    public EditText messageInput;
    public View scrollToBottomButton;
    public Button sendButton;
    public View composeState;
    public TextView composeStateText;
    /**
     * Live Realm results sorted newest first. The scroll-to lookups in onMessageSelected and
     * onReplyClick use indexes into this list directly as list positions.
     */
    public RealmResults<MessagePacket> messages;
    public RealmResults<ChatRoom> roomResults;
    public TextSendHandler textSendHandler;
    /**
     * replyTo and editing never hold values at the same time: onReply clears editing, onEdit
     * clears replyTo, and clearComposeState nulls both.
     */
    public MessagePacket replyTo;
    public MessagePacket editing;
    /**
     * onSelectionChanged keeps this list free of duplicate message ids, and the send button label
     * shows its size while selection mode is on.
     */
    public final List<MessagePacket> selectedMessages = new ArrayList<>();
    /**
     * loadingHistory blocks overlapping history requests. historyEnded stops further requests
     * until onStart resets it.
     */
    public boolean loadingHistory;
    public boolean historyEnded;
    /**
     * Created only under the polling transport. onStop cancels it and sets it to null.
     */
    public Timer pollingTimer;
    public ImageViewerFragment imageGalleryFragment;
    public View panel;
    /**
     * The file the camera writes into. It is kept until the result arrives under request code 4.
     */
    public File cameraFile;
    public ImageSendHandler imageSendHandler;
    public VideoSendHandler videoSendHandler;
    public FileSendHandler fileSendHandler;
    public AudioSendHandler audioSendHandler;
    public StickerSendHandler stickerSendHandler;
    public LocationSendHandler locationSendHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold room_id and title. Each send handler below is bound to this room
        // id once, at creation.
        roomId = getArguments().getString("room_id");
        title = getArguments().getString("title");
        textSendHandler = new TextSendHandler(roomId);
        imageSendHandler = new ImageSendHandler(roomId);
        videoSendHandler = new VideoSendHandler(roomId);
        fileSendHandler = new FileSendHandler(roomId);
        audioSendHandler = new AudioSendHandler(roomId);
        stickerSendHandler = new StickerSendHandler(roomId);
        locationSendHandler = new LocationSendHandler(roomId);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chat, container, false);
        messageList = root.findViewById(R.id.messageList);
        messageInput = root.findViewById(R.id.messageInput);
        scrollToBottomButton = root.findViewById(R.id.scrollToBottom);
        sendButton = root.findViewById(R.id.sendButton);
        composeState = root.findViewById(R.id.composeState);
        composeStateText = root.findViewById(R.id.composeStateText);

        // Reverse layout draws item 0 at the bottom. Together with the descending sort, this puts
        // the newest message at the bottom, where the list opens.
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, true);
        messageList.setLayoutManager(layoutManager);
        // A sending row is pinned (not recyclable) and its message is replaced by the server's copy;
        // an item animator would keep such a row on screen after it goes, so the list has none.
        messageList.setItemAnimator(null);
        messageAdapter = new MessageAdapter(this);
        messageAdapter.setViewListener(this);
        UserProfile me = IMKit.getInstance().getCurrentClient();
        // The current user id is null when no client is signed in.
        messageAdapter.setCurrentUserId(me == null ? null : me.readUserId());
        messageList.setAdapter(messageAdapter);
        messageList.addOnScrollListener(new ScrollVisibilityListener(this));
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // In the reversed layout, the last visible position is the top of the screen,
                // which holds the oldest message. For example, with 40 items, showing position 39
                // calls loadHistory. Its guards drop repeated calls while a request is pending.
                if (layoutManager.findLastVisibleItemPosition() >= messageAdapter.getItemCount() - 1) loadHistory();
            }
        });
        // Position 0 is the newest message, which the reversed layout draws at the bottom.
        scrollToBottomButton.setOnClickListener(v -> messageList.scrollToPosition(0));
        sendButton.setOnClickListener(v -> onSendClick());
        root.findViewById(R.id.composeStateCancel).setOnClickListener(v -> clearComposeState());
        panel = root.findViewById(R.id.chatPanel);
        // Tapping attach closes the panel whatever it shows. Otherwise, a fresh grid is built on
        // every tap.
        root.findViewById(R.id.attachButton).setOnClickListener(v -> showPanel(panel.getVisibility() == View.VISIBLE ? null : attachmentGrid()));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The query runs on every start because onStop removes the listeners. The results are
        // sorted by messageTime, newest first.
        messages = IMKit.getInstance().getRealm().where(MessagePacket.class).equalTo("room", roomId).findAll()
                .sort(new String[]{"messageTime"}, new Sort[]{Sort.DESCENDING});
        messageAdapter.setData(messages);
        messageAdapter.notifyDataSetChanged();
        messages.addChangeListener(new NewMessageListener(this));
        roomResults = IMKit.getInstance().getRealm().where(ChatRoom.class).equalTo("roomId", roomId).findAll();
        // Both listeners are removed in onStop, so each start registers exactly one of each.
        roomResults.addChangeListener(new MessageChangeListener(this));
        // When the room is not stored yet, member properties are left as they were until the
        // room's listener reports a change.
        if (!roomResults.isEmpty()) applyRoom(roomResults.first());
        // Reset on every start, so paging can run again even after a short page ended history
        // earlier.
        historyEnded = false;
        loadHistory();
        if (IMKit.getInstance().getTransportType() == IMKit.TransportType.Polling) {
            pollingTimer = new Timer("Chat Polling");
            // The first poll runs after 5000 ms and then every 5000 ms, on the Timer's own thread,
            // not the main thread.
            pollingTimer.scheduleAtFixedRate(new ChatPollingTask(roomId), 5000, 5000);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (messages != null) messages.removeAllChangeListeners();
        if (roomResults != null) roomResults.removeAllChangeListeners();
        // A cancelled Timer cannot schedule again, so the field is nulled and the next onStart
        // creates a new one.
        if (pollingTimer != null) {
            pollingTimer.cancel();
            pollingTimer = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat, menu);
        // The video call item is hidden unless the option is enabled; voice calls are always
        // offered.
        menu.findItem(R.id.menu_video_call).setVisible(PickerOptions.getInstance().isVideoCallEnabled());
    }

    /** Creates the call's session on the server and opens the call screen on it. */
    private void startCall(boolean video) {
        // This only starts the overlay permission request. The call goes ahead without waiting for
        // the answer.
        if (!FloatingCallService.canDrawOverlays(requireContext())) FloatingCallService.requestOverlayPermission(this);
        ChatRoom room = IMKit.getInstance().findRoomById(roomId);
        UserProfile me = IMKit.getInstance().getCurrentClient();
        UserProfile peer = null;
        // Keeps the last member whose id differs from the current user's. For example, members
        // [me, A, B] give B. With no current user, the last member overall is chosen.
        for (UserProfile member : room.getMembersList()) if (me == null || !member.readUserId().equals(me.readUserId())) peer = member;
        final UserProfile other = peer;
        // Only onSuccess is overridden, so a failed session creation opens no call and falls back
        // to RestCallback's own failure handling.
        IMKit.getInstance().rtcSignalingClient.createSession(roomId, new RestCallback<CallInfo>() {
            @Override
            public void onSuccess(CallInfo info) {
                openCall(info.getCallId(), other, video);
            }
        });
    }

    /** Opens the call screen on the session, with the other member as the peer. */
    private void openCall(String sessionId, UserProfile other, boolean video) {
        // The peer id and image are null when no other member was found. Capture-to-texture
        // follows the video flag.
        startActivity(new Intent(getContext(), CallActivity.class)
                .putExtra("com.garrivex.apprtc.SESSION_ID", sessionId)
                .putExtra("com.garrivex.apprtc.ROOM_ID", roomId)
                .putExtra("com.garrivex.apprtc.PEER_ID", other == null ? null : other.readUserId())
                .putExtra("com.garrivex.apprtc.ROOM_NAME", title)
                .putExtra("com.garrivex.apprtc.ROOM_IMAGE", other == null ? null : other.readAvatarUrl())
                .putExtra("com.garrivex.apprtc.VIDEO_CALL", video)
                .putExtra("com.garrivex.apprtc.CAPTURETOTEXTURE", video));
    }

    /** Search and room info open over the chat, on the back stack. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment screen;
        if (item.getItemId() == R.id.menu_search_messages) {
            ChatSearchFragment search = ChatSearchFragment.newInstance(roomId, null);
            search.setListener(this);
            screen = search;
        } else if (item.getItemId() == R.id.menu_video_call || item.getItemId() == R.id.menu_voice_call) {
            startCall(item.getItemId() == R.id.menu_video_call);
            return true;
        } else if (item.getItemId() == R.id.menu_room_details) {
            // When the room info screen exits, it finishes the whole activity, not just itself.
            screen = RoomInfoFragment.newInstance(roomId, title).setExitListener(() -> requireActivity().finish());
        } else {
            return false;
        }
        // add (not replace) leaves the chat under the new screen. addToBackStack lets the back key
        // or popBackStack return to the chat.
        getParentFragmentManager().beginTransaction().add(getId(), screen).addToBackStack(null).commit();
        return true;
    }

    @Override
    public View createEmptyView(ViewGroup container) {
        return null;
    }

    /** A picked search result: back to the chat, on that message, with the keyword highlighted. */
    @Override
    public void onMessageSelected(String keyword, MessagePacket messagePacket, List<MessagePacket> messagePackets) {
        // popBackStack is asynchronous. The keyword and the scroll apply to the chat list right
        // away.
        getParentFragmentManager().popBackStack();
        messageAdapter.setSearchKeyword(keyword);
        // Matches by message id. Because indexes follow the descending list, a match at i scrolls
        // the reversed list to position i.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMessageId().equals(messagePacket.getMessageId())) messageList.scrollToPosition(i);
        }
    }

    /** Asks the server for the page before the oldest stored message, until a page comes back short. */
    public void loadHistory() {
        // Returns when a request is already running or when a short page has ended history.
        if (loadingHistory || historyEnded) return;
        String before = "";
        // Walks from the end of the descending list, that is, from the oldest stored message. The
        // first id that is exactly 24 characters long becomes the cursor, and other ids are passed
        // over. With no such id, before stays "".
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).getMessageId().length() == 24) {
                before = messages.get(i).getMessageId();
                break;
            }
        }
        // Set before the request, so scroll events during the request stop at the guard.
        loadingHistory = true;
        // The page size of 20 here must equal the 20 used below to detect the end. The callbacks
        // only update the two flags; they do not touch the list.
        IMKit.getInstance().getRoomMessages(roomId, before, "", 20, new RestCallback<PagedResult<MessagePacket>>() {
            @Override
            public void onSuccess(PagedResult<MessagePacket> result) {
                loadingHistory = false;
                // A null result, null data, or fewer than 20 items ends history. For example, a
                // page of 20 keeps paging, and a page of 7 stops it.
                historyEnded = result == null || result.getData() == null || result.getData().size() < 20;
            }

            @Override
            public void onFailure(retrofit2.Call call, Throwable t) {
                super.onFailure(call, t);
                // A failure clears loadingHistory without setting historyEnded, so the next scroll
                // to the top retries.
                loadingHistory = false;
            }
        });
    }

    /** The room changed: its member properties carry the others' last read. */
    public void applyRoom(ChatRoom room) {
        messageAdapter.setMemberProperties(room.getMemberPropertiesList());
    }

    /** New messages: the room is read again for the read receipts that came with them. */
    public void updateMemberProperties(RealmResults results) {
        // The room is looked up again by id rather than read from the results passed in. A missing
        // room leaves the adapter's properties unchanged.
        ChatRoom room = IMKit.getInstance().findRoomById(roomId);
        if (room != null) messageAdapter.setMemberProperties(room.getMemberPropertiesList());
    }

    public Iterable<MessagePacket> getSelectedMessages() {
        return selectedMessages;
    }

    private void onSendClick() {
        // In selection mode the send button forwards. The selection is copied because forward's
        // callback clears selectedMessages, which would otherwise empty the list being sent.
        if (messageAdapter.isSelectionMode()) {
            forward(new ArrayList<>(selectedMessages));
            return;
        }
        String text = messageInput.getText().toString();
        // Whitespace-only input is ignored. Non-blank text is sent untrimmed.
        if (TextUtils.isEmpty(text.trim())) return;
        // An edit takes priority over a reply. replyTo is passed to sendReply as it is, null
        // included, for a plain message.
        if (editing != null) {
            textSendHandler.sendEdit(text, editing);
        } else {
            textSendHandler.sendReply(text, replyTo);
        }
        // Clearing the input and then the compose state makes the next send a plain message.
        // Scrolling to 0 shows the newest message at the bottom.
        messageInput.setText("");
        clearComposeState();
        messageList.scrollToPosition(0);
    }

    private void clearComposeState() {
        replyTo = null;
        editing = null;
        composeState.setVisibility(View.GONE);
        // Leaving selection mode also restores the send label that onSelectionChanged replaced.
        if (messageAdapter.isSelectionMode()) {
            selectedMessages.clear();
            messageAdapter.setSelectionMode(false);
            sendButton.setText(R.string.s_send);
        }
    }

    private void showComposeState(String text) {
        composeStateText.setText(text);
        composeState.setVisibility(View.VISIBLE);
        messageInput.requestFocus();
        // Posted to the input's queue, so it runs after the focus request has been handled.
        messageInput.post(new ShowKeyboardTask(this));
    }

    /** Sends a copy of each message to each room picked in the recipient sheet. */
    private void forward(List<MessagePacket> toForward) {
        // The sheet's callback receives the chosen rooms. Every message is sent to every room, so
        // 2 rooms and 3 messages give 6 sends.
        new RecipientPickerDialog(requireContext(), rooms -> {
            for (ChatRoom room : rooms) {
                for (MessagePacket message : toForward) {
                    // A new handler is made for each pair, bound to the target room's id.
                    SendHandler handler = new SendHandler(room.getIdValue());
                    // copyFromRealm detaches the copy, so setting the room and clearing the reply
                    // do not change the stored original.
                    MessagePacket copy = IMKit.getInstance().getRealm().copyFromRealm(message);
                    copy.setRoom(room.getIdValue());
                    copy.setReply(null);
                    handler.dispatchMessage(handler.prepareMessage(copy));
                }
            }
            // Runs after all sends. When forwarding from selection mode, this also ends selection
            // and restores the button label.
            clearComposeState();
        }).showDialog();
    }

    private void resend(MessagePacket message) {
        // Managed Realm objects can change only inside a write transaction. The message sent is a
        // detached copy made after the commit, so it carries the new retries value of 11.
        IMKit.getInstance().getRealm().beginTransaction();
        message.setRetries(11);
        IMKit.getInstance().getRealm().commitTransaction();
        IMKit.getInstance().sendMessage(IMKit.getInstance().getRealm().copyFromRealm(message));
    }

    @Override
    public void onReply(MessageViewHolder holder, MessagePacket message) {
        editing = null;
        replyTo = message;
        String name = message.getSender() == null ? "" : message.getSender().readNickname();
        showComposeState(getString(R.string.replying_to, name));
    }

    @Override
    public void onForward(MessageViewHolder holder, MessagePacket message) {
        List<MessagePacket> one = new ArrayList<>();
        one.add(message);
        forward(one);
    }

    @Override
    public void onForwardAll(MessageViewHolder holder, MessagePacket message) {
        // Starts selection mode with an empty list; the message that was tapped is not
        // preselected.
        selectedMessages.clear();
        messageAdapter.setSelectionMode(true);
    }

    @Override
    public void onResend(MessageViewHolder holder, MessagePacket message) {
        resend(message);
    }

    /** An image opens the viewer on the room's images, a video the player, a file its download. */
    @Override
    public void onMessageClick(MessageViewHolder holder, MessagePacket message) {
        // All type checks below ignore case.
        String type = message.getMessageTypeOrDefault();
        if (type.equalsIgnoreCase("image")) {
            // Images are sorted oldest first, the opposite of the chat list, so the viewer runs
            // forward in time. indexOf gives the tapped message's place in this query.
            RealmResults<MessagePacket> images = IMKit.getInstance().getRealm().where(MessagePacket.class).equalTo("room", roomId)
                    .equalTo("messageType", "image").findAll().sort(new String[]{"messageTime"}, new Sort[]{Sort.ASCENDING});
            imageGalleryFragment = ImageViewerFragment.newInstance(0);
            imageGalleryFragment.setMessages(images);
            imageGalleryFragment.setInitialPosition(images.indexOf(message));
            imageGalleryFragment.setDismissListener(new ChatDialogDismissHandler(this));
            imageGalleryFragment.show(getChildFragmentManager(), "imageViewer");
        } else if (type.equalsIgnoreCase("video")) {
            startActivity(new Intent(getContext(), VideoPlayerActivity.class).putExtra("_url", message.getOriginalUrl()));
        } else if (type.equalsIgnoreCase("file") && message.getExtraJson() != null) {
            // optString gives "" for a missing key. For example, "report" and "pdf" give
            // "report.pdf", and a JSON with neither key gives ".".
            String name = message.getExtraJson().optString("fileName") + "." + message.getExtraJson().optString("fileExtension");
            DownloadDialogFragment.newInstance(message.getOriginalUrl(), name).show(getChildFragmentManager(), "download");
        } else if (type.equalsIgnoreCase("waitingCall") && !message.getSender().readUserId().equals(IMKit.getInstance().getCurrentClient().readUserId())) {
            // Another member's call is answered on its session, as the chat offers calls.
            openCall(message.getRtcSessionValue(), message.getSender(), PickerOptions.getInstance().isVideoCallEnabled());
        }
    }

    /** Shows the fragment in the panel under the input bar, or hides the panel for null. */
    private void showPanel(Fragment content) {
        if (content == null) {
            panel.setVisibility(View.GONE);
            return;
        }
        // replace drops whatever the panel held before. commitNow attaches the new fragment before
        // the panel is made visible.
        getChildFragmentManager().beginTransaction().replace(R.id.chatPanel, content).commitNow();
        panel.setVisibility(View.VISIBLE);
    }

    private GridPickerFragment attachmentGrid() {
        GridPickerFragment grid = GridPickerFragment.newInstance(new Bundle());
        List<GridPickerFragment.GridItem> items = new ArrayList<>();
        // Request codes tie each item to a branch: 1 album, 2 video and 3 file return in
        // onActivityResult; 4 is both the camera permission code and its result code; 11 and 12
        // are permission codes only, and the location picker's result returns under 5.
        items.add(new GridPickerFragment.GridItem(getString(R.string.attach_camera), R.drawable.ic_camera, item -> askThen(Manifest.permission.CAMERA, 4)));
        items.add(new GridPickerFragment.GridItem(getString(R.string.attach_album), R.drawable.ic_album, item -> pick("image/*", 1)));
        items.add(new GridPickerFragment.GridItem(getString(R.string.attach_video), R.drawable.ic_video, item -> pick("video/*", 2)));
        items.add(new GridPickerFragment.GridItem(getString(R.string.attach_file), R.drawable.ic_file, item -> pick("*/*", 3)));
        items.add(new GridPickerFragment.GridItem(getString(R.string.attach_sticker), R.drawable.ic_sticker, item -> {
            StickerPickerFragment stickers = StickerPickerFragment.newInstance();
            // The sticker picker replaces the grid in the same panel. Each chosen sticker is sent
            // at once.
            stickers.setStickerListener(sticker -> stickerSendHandler.sendSticker(sticker));
            showPanel(stickers);
        }));
        items.add(new GridPickerFragment.GridItem(getString(R.string.attach_voice), R.drawable.ic_mic, item -> askThen(Manifest.permission.RECORD_AUDIO, 11)));
        items.add(new GridPickerFragment.GridItem(getString(R.string.attach_location), R.drawable.ic_location, item -> askThen(Manifest.permission.ACCESS_FINE_LOCATION, 12)));
        grid.setItems(items);
        return grid;
    }

    private void pick(String mimeType, int requestCode) {
        // CATEGORY_OPENABLE limits results to URIs that openInputStream can read, which copy
        // needs.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(mimeType).addCategory(Intent.CATEGORY_OPENABLE), requestCode);
    }

    private void takePhoto() {
        // The file goes in the app's private files directory. The millisecond time in its name
        // keeps each capture distinct.
        File pictures = new File(requireContext().getFilesDir(), "pictures");
        pictures.mkdirs();
        cameraFile = new File(pictures, "camera-" + System.currentTimeMillis() + ".jpg");
        // The FileProvider authority is whatever IMKit's getSessionId returns. It must match a
        // provider declared for this directory, or getUriForFile throws.
        Uri output = FileProvider.getUriForFile(requireContext(), IMKit.getInstance().getSessionId(), cameraFile);
        // The write grant lets the camera app write into the content URI.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 4);
    }

    /** Runs the camera (4), the voice panel (11) or the location picker (12) once the screen holds the permission. */
    private void askThen(String permission, int requestCode) {
        // Without the permission, it is requested under the same code. onRequestPermissionsResult
        // then calls back here, and the granted branch runs.
        if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, requestCode);
        } else if (requestCode == 4) {
            takePhoto();
        } else if (requestCode == 11) {
            VoiceRecorderFragment recorder = VoiceRecorderFragment.newInstance();
            recorder.setRecordListener((file, seconds) -> audioSendHandler.sendVoice(file, seconds));
            showPanel(recorder);
        } else {
            // Every other code, in practice 12, opens the location picker, whose result comes back
            // under 5.
            startActivityForResult(new Intent(getContext(), LocationPickerActivity.class), 5);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request asks for one permission, so only the first result is checked. A denial does
        // nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) askThen(permissions[0], requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns early and leaves the panel open.
        if (resultCode != android.app.Activity.RESULT_OK) return;
        // The panel closes before sending starts.
        showPanel(null);
        try {
            if (requestCode == 1) {
                imageSendHandler.sendImageUri(requireContext(), data.getData());
            } else if (requestCode == 4) {
                // The camera result reads cameraFile, not the intent, because the capture was
                // written to EXTRA_OUTPUT.
                imageSendHandler.sendImageUri(requireContext(), Uri.fromFile(cameraFile));
            } else if (requestCode == 2) {
                sendVideo(data.getData());
            } else if (requestCode == 3) {
                String name = displayName(data.getData());
                // Takes the extension from the display name, for example "pdf" from "report.pdf".
                // A name that getFileExtensionFromUrl does not accept gives "".
                String extension = MimeTypeMap.getFileExtensionFromUrl(name);
                String mimeType = requireContext().getContentResolver().getType(data.getData());
                // The base name removes "." plus the extension, so "report.pdf" is sent as
                // "report" with extension "pdf".
                fileSendHandler.sendFile(copy(data.getData(), name), name.replace("." + extension, ""), mimeType, extension);
            } else if (requestCode == 5) {
                Location location = data.getParcelableExtra("location");
                locationSendHandler.sendLocation(location, data.getStringExtra("address"));
            }
        } catch (Exception e) {
            // Any failure while reading, copying or sending is logged, and the pick is dropped.
            Log.e("ChatFragment", "send picked content", e);
        }
    }

    /** The picked video is copied in, measured, and sent with a frame of it as thumbnail. */
    private void sendVideo(Uri uri) throws Exception {
        String name = displayName(uri);
        // The video is copied into the cache directory so that both the retriever and the handler
        // work on a plain file path.
        File video = copy(uri, name);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video.getAbsolutePath());
        // The thumbnail is named after the full display name and placed beside the copy. For
        // example, "clip.mp4" gives "clip.mp4.jpg".
        File thumbnail = new File(video.getParentFile(), name + ".jpg");
        Bitmap frame = retriever.getFrameAtTime();
        try (OutputStream out = new FileOutputStream(thumbnail)) {
            // When no frame can be read, the thumbnail file is still created, but it stays empty.
            if (frame != null) frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // Width, height and duration come from the metadata, and the duration is in milliseconds.
        // The size is the length of the copied file in bytes.
        videoSendHandler.sendVideo(new VideoItem(video.getAbsolutePath(), thumbnail.getAbsolutePath(),
                requireContext().getContentResolver().getType(uri), number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), video.length(),
                number(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION), MimeTypeMap.getFileExtensionFromUrl(name)));
        retriever.release();
    }

    private static int number(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing key gives 0. A value that is not a number throws, and the exception reaches
        // onActivityResult's catch.
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = requireContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        // Falls back to the URI's last path segment when the provider returns no row.
        return uri.getLastPathSegment();
    }

    private File copy(Uri uri, String name) throws Exception {
        // A later pick with the same name overwrites the earlier copy in the cache directory.
        File file = new File(requireContext().getCacheDir(), name);
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream. Each pass writes only the n bytes actually
            // read.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return file;
    }

    @Override
    public void onAvatarClick(MessageViewHolder holder, MessagePacket message) {
    }

    @Override
    public void onEdit(MessageViewHolder holder, MessagePacket message) {
        replyTo = null;
        editing = message;
        messageInput.setText(message.getMessage());
        showComposeState(getString(R.string.editing));
    }

    @Override
    public void onLinkClick(MessageViewHolder holder, MessagePacket message) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.getOriginalUrl())));
        } catch (Exception e) {
            Log.e("ChatFragment", "open link", e);
        }
    }

    @Override
    public void onSelectionChanged(MessageViewHolder holder, MessagePacket message, boolean checked) {
        // Iterates over a copy, so removing entries during the loop does not throw. Matching by id
        // replaces any earlier entry for this message. For example, with 2 selected, checking a
        // new message makes the label show 3.
        for (MessagePacket selected : new ArrayList<>(selectedMessages)) {
            if (selected.getMessageId().equals(message.getMessageId())) selectedMessages.remove(selected);
        }
        if (checked) selectedMessages.add(message);
        sendButton.setText(getString(R.string.forward_selected, selectedMessages.size()));
    }

    @Override
    public void onReplyClick(MessagePacket message) {
        if (message.getReply() == null) return;
        // The quoted message is found by id among stored messages. If it is not stored, nothing
        // happens.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMessageId().equals(message.getReply().getMessageId())) {
                messageList.scrollToPosition(i);
                return;
            }
        }
    }

    @Override
    public void onRetry(MessagePacket message) {
        resend(message);
    }

    /** Cancel on a message that did not go: resend it or delete it. */
    @Override
    public void onCancel(MessagePacket message) {
        // The first action resends the message, and the second deletes it by id.
        new ActionSheet(requireContext(), new ActionSheet.ActionSheetListener() {
            @Override
            public void onFirstAction() {
                resend(message);
            }

            @Override
            public void onSecondAction() {
                IMKit.getInstance().deleteMessage(message.getMessageId());
            }
        }).show();
    }

    /** The status icon's action sheet. */
    @Override
    public void onActionClick(MessagePacket message) {
        // Action 1 does nothing. Actions that reuse the row callbacks pass a null holder, which
        // those callbacks do not read.
        new MessageActionsDialog(requireContext(), new MessageActionsDialog.MessageActionListener() {
            @Override
            public void onAction1() {
            }

            @Override
            public void onAction2() {
                onForwardAll(null, message);
            }

            @Override
            public void onAction3() {
                IMKit.getInstance().deleteMessage(message.getMessageId());
            }

            @Override
            public void onAction4() {
                onReply(null, message);
            }

            @Override
            public void onAction5() {
                IMKit.getInstance().recallMessage(message.getMessageId());
            }

            @Override
            public void onAction6() {
                ((ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(message.getMessage());
            }

            @Override
            public void onAction7() {
                resend(message);
            }

            @Override
            public void onAction8() {
                onForward(null, message);
            }

            @Override
            public void onAction9() {
                onEdit(null, message);
            }
        }).showDialog();
    }

    @Override
    public void onMenuVisibilityChanged(boolean isVisible) {
    }
}
