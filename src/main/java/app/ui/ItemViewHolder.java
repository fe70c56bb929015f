package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatRoom;

public abstract class ItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * Stays null until setListener runs. Check it before calling onClickItem, onLongClickItem or
     * onToggleItem, since the public field can also be reassigned directly.
     */
    public ClickListener listener;

    public interface ClickListener {
        void onClickItem(ItemViewHolder holder, ChatRoom item);

        void onLongClickItem(ItemViewHolder holder, ChatRoom item);

        void onToggleItem(ItemViewHolder holder, ChatRoom item);
    }

    public interface Factory {
        /**
         * create receives the type argument, so one factory can return a different ItemViewHolder
         * subclass for each type.
         */
        ItemViewHolder create(Context context, ViewGroup viewGroup, int type);
    }

    public ItemViewHolder(View view) {
        super(view);
    }

    public abstract void bind(ChatRoom item);

    public ClickListener getListener() {
        return this.listener;
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }
}
