package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.MessagePacket;
import app.chat.ui.ChatFragment;

public abstract class MessageViewHolder extends RecyclerView.ViewHolder {
    /**
     * Stays null until setListener runs. The field is public, so code can also replace it without
     * the setter.
     */
    public ActionListener listener;

    /**
     * Most callbacks receive the holder and the message. onMessageDeleteRequested,
     * onMessageRecalled, onMessageSelectionToggled and onMessageTapped receive only the message.
     */
    public interface ActionListener {
        void onMessageCopyRequested(MessageViewHolder holder, MessagePacket message);

        void onMessageDeleteRequested(MessagePacket message);

        void onMessageEditRequested(MessageViewHolder holder, MessagePacket message);

        void onMessageForwardRequested(MessageViewHolder holder, MessagePacket message);

        void onMessageLongPressed(MessageViewHolder holder, MessagePacket message);

        void onMessageRecalled(MessagePacket message);

        void onMessageReplyRequested(MessageViewHolder holder, MessagePacket message);

        void onMessageResendRequested(MessageViewHolder holder, MessagePacket message);

        void onMessageSaveRequested(MessageViewHolder holder, MessagePacket message);

        void onMessageSelectionChanged(MessageViewHolder holder, MessagePacket message, boolean checked);

        void onMessageSelectionToggled(MessagePacket message);

        void onMessageShareRequested(MessageViewHolder holder, MessagePacket message);

        void onMessageTapped(MessagePacket message);

        void onMenuVisibilityChanged(boolean isVisible);
    }

    public interface Factory {
        /**
         * The listener argument is typed ChatFragment, not ActionListener, so every factory
         * depends on that concrete class. The type parameter lets one factory return different
         * subclasses.
         */
        MessageViewHolder create(Context context, ViewGroup viewGroup, int type, ChatFragment listener);
    }

    public MessageViewHolder(View view) {
        super(view);
    }

    public ActionListener getListener() {
        return this.listener;
    }

    public abstract void setExpanded(boolean expanded);

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public abstract void setText(String text);

    public abstract void bind(MessagePacket item);

    public abstract void setProgress(int progress);
}
