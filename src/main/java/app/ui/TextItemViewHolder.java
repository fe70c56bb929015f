/*
 * Base holder for a RecyclerView row that shows a MessagePacket along with a keyword passed to
 * bind, and reports taps through ItemListener. The listener field stays null until setListener
 * runs.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.MessagePacket;

public abstract class TextItemViewHolder extends RecyclerView.ViewHolder {
    public ItemListener listener;

    public interface ItemListener {
        void onItemClick(TextItemViewHolder holder, MessagePacket item);
    }

    public TextItemViewHolder(View view) {
        super(view);
    }

    public abstract void bind(MessagePacket item, String keyword);

    public ItemListener getListener() {
        return this.listener;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }
}
