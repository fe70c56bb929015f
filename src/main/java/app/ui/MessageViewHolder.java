/*
 * Base holder for a message row in a RecyclerView. Subclasses draw a MessagePacket in bind and
 * react to expansion, a search keyword and an integer progress, while user actions leave through
 * the ActionListener. The listener and current user id are public fields filled by the setters.
 * The Factory builds a holder for a given view type together with a ChatFragment.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.MessagePacket;
import app.chat.ui.ChatFragment;

public abstract class MessageViewHolder extends RecyclerView.ViewHolder {
    /**
     * Null until setListener runs. Because it is a public field it can also be replaced directly,
     * so check it before invoking any callback.
     */
    public ActionListener listener;
    public String currentUserId;

    /**
     * Most callbacks receive the holder and the message. onCancel,
     * onRetry, onActionClick and onReplyClick receive only the message.
     */
    public interface ActionListener {
        void onForwardAll(MessageViewHolder holder, MessagePacket message);

        void onCancel(MessagePacket message);

        void onEdit(MessageViewHolder holder, MessagePacket message);

        void onForward(MessageViewHolder holder, MessagePacket message);

        void onMessageClick(MessageViewHolder holder, MessagePacket message);

        void onRetry(MessagePacket message);

        void onReply(MessageViewHolder holder, MessagePacket message);

        void onResend(MessageViewHolder holder, MessagePacket message);

        void onAvatarClick(MessageViewHolder holder, MessagePacket message);

        /**
         * checked carries the message's new selection state, true when it is selected.
         */
        void onSelectionChanged(MessageViewHolder holder, MessagePacket message, boolean checked);

        void onActionClick(MessagePacket message);

        void onLinkClick(MessageViewHolder holder, MessagePacket message);

        void onReplyClick(MessagePacket message);

        /**
         * The only callback that carries neither the holder nor the message.
         */
        void onMenuVisibilityChanged(boolean isVisible);
    }

    public interface Factory {
        MessageViewHolder create(Context context, ViewGroup viewGroup, int type, ChatFragment listener);
    }

    public MessageViewHolder(View view) {
        super(view);
    }

    public ActionListener getListener() {
        return this.listener;
    }

    public abstract void setExpanded(boolean expanded);

    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public abstract void setSearchKeyword(String text);

    public abstract void bind(MessagePacket item);

    public abstract void setProgress(int progress);
}
