package app.chat.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.MessageAdapter;

import app.chat.ChatRoom;
import app.chat.MessagePacket;
import app.chat.PagedResult;
import app.chat.UserProfile;
import app.core.IMKit;
import app.core.RestCallback;
import app.ui.MessageActionsDialog;
import app.ui.MessageViewHolder;
import app.ui.R;
import app.ui.RecipientPickerDialog;
import app.upload.SendHandler;
import app.upload.TextSendHandler;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * The chat screen of one room; its arguments are "room_id" and "title". The room's stored messages
 * show newest at the bottom, history comes from the server on open and when the list reaches its
 * top, and the input bar sends, replies to and edits text.
 */
public class ChatFragment extends Fragment implements MessageViewHolder.ActionListener {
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
    public RealmResults<MessagePacket> messages;
    public RealmResults<ChatRoom> roomResults;
    public TextSendHandler textSendHandler;
    public MessagePacket replyTo;
    public MessagePacket editing;
    public final List<MessagePacket> selectedMessages = new ArrayList<>();
    public boolean loadingHistory;
    public boolean historyEnded;
    public Timer pollingTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        roomId = getArguments().getString("room_id");
        title = getArguments().getString("title");
        textSendHandler = new TextSendHandler(roomId);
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

        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, true);
        messageList.setLayoutManager(layoutManager);
        messageAdapter = new MessageAdapter(this);
        messageAdapter.setViewListener(this);
        UserProfile me = IMKit.getInstance().getCurrentClient();
        messageAdapter.setCurrentUserId(me == null ? null : me.readUserId());
        messageList.setAdapter(messageAdapter);
        messageList.addOnScrollListener(new ScrollVisibilityListener(this));
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (layoutManager.findLastVisibleItemPosition() >= messageAdapter.getItemCount() - 1) loadHistory();
            }
        });
        scrollToBottomButton.setOnClickListener(v -> messageList.scrollToPosition(0));
        sendButton.setOnClickListener(v -> onSendClick());
        root.findViewById(R.id.composeStateCancel).setOnClickListener(v -> clearComposeState());
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        messages = IMKit.getInstance().getRealm().where(MessagePacket.class).equalTo("room", roomId).findAll()
                .sort(new String[]{"messageTime"}, new Sort[]{Sort.DESCENDING});
        messageAdapter.setData(messages);
        messageAdapter.notifyDataSetChanged();
        messages.addChangeListener(new NewMessageListener(this));
        roomResults = IMKit.getInstance().getRealm().where(ChatRoom.class).equalTo("roomId", roomId).findAll();
        roomResults.addChangeListener(new MessageChangeListener(this));
        if (!roomResults.isEmpty()) applyRoom(roomResults.first());
        historyEnded = false;
        loadHistory();
        if (IMKit.getInstance().getTransportType() == IMKit.TransportType.Polling) {
            pollingTimer = new Timer("Chat Polling");
            pollingTimer.scheduleAtFixedRate(new ChatPollingTask(roomId), 5000, 5000);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (messages != null) messages.removeAllChangeListeners();
        if (roomResults != null) roomResults.removeAllChangeListeners();
        if (pollingTimer != null) {
            pollingTimer.cancel();
            pollingTimer = null;
        }
    }

    /** Asks the server for the page before the oldest stored message, until a page comes back short. */
    public void loadHistory() {
        if (loadingHistory || historyEnded) return;
        String before = "";
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).getMessageId().length() == 24) {
                before = messages.get(i).getMessageId();
                break;
            }
        }
        loadingHistory = true;
        IMKit.getInstance().getRoomMessages(roomId, before, "", 20, new RestCallback<PagedResult<MessagePacket>>() {
            @Override
            public void onSuccess(PagedResult<MessagePacket> result) {
                loadingHistory = false;
                historyEnded = result == null || result.getData() == null || result.getData().size() < 20;
            }

            @Override
            public void onFailure(retrofit2.Call call, Throwable t) {
                super.onFailure(call, t);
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
        ChatRoom room = IMKit.getInstance().findRoomById(roomId);
        if (room != null) messageAdapter.setMemberProperties(room.getMemberPropertiesList());
    }

    public Iterable<MessagePacket> getSelectedMessages() {
        return selectedMessages;
    }

    private void onSendClick() {
        if (messageAdapter.isGroupChat()) {
            forward(new ArrayList<>(selectedMessages));
            return;
        }
        String text = messageInput.getText().toString();
        if (TextUtils.isEmpty(text.trim())) return;
        if (editing != null) {
            textSendHandler.sendEdit(text, editing);
        } else {
            textSendHandler.sendReply(text, replyTo);
        }
        messageInput.setText("");
        clearComposeState();
        messageList.scrollToPosition(0);
    }

    private void clearComposeState() {
        replyTo = null;
        editing = null;
        composeState.setVisibility(View.GONE);
        if (messageAdapter.isGroupChat()) {
            selectedMessages.clear();
            messageAdapter.setGroupChat(false);
            sendButton.setText(R.string.s_send);
        }
    }

    private void showComposeState(String text) {
        composeStateText.setText(text);
        composeState.setVisibility(View.VISIBLE);
        messageInput.requestFocus();
        messageInput.post(new ShowKeyboardTask(this));
    }

    /** Sends a copy of each message to each room picked in the recipient sheet. */
    private void forward(List<MessagePacket> toForward) {
        new RecipientPickerDialog(requireContext(), rooms -> {
            for (ChatRoom room : rooms) {
                for (MessagePacket message : toForward) {
                    SendHandler handler = new SendHandler(room.getIdValue());
                    MessagePacket copy = IMKit.getInstance().getRealm().copyFromRealm(message);
                    copy.setRoom(room.getIdValue());
                    copy.setReply(null);
                    handler.dispatchMessage(handler.prepareMessage(copy));
                }
            }
            clearComposeState();
        }).showDialog();
    }

    private void resend(MessagePacket message) {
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
        selectedMessages.clear();
        messageAdapter.setGroupChat(true);
    }

    @Override
    public void onResend(MessageViewHolder holder, MessagePacket message) {
        resend(message);
    }

    @Override
    public void onMessageClick(MessageViewHolder holder, MessagePacket message) {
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
        for (MessagePacket selected : new ArrayList<>(selectedMessages)) {
            if (selected.getMessageId().equals(message.getMessageId())) selectedMessages.remove(selected);
        }
        if (checked) selectedMessages.add(message);
        sendButton.setText(getString(R.string.forward_selected, selectedMessages.size()));
    }

    @Override
    public void onReplyClick(MessagePacket message) {
        if (message.getReply() == null) return;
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
