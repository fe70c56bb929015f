/*
 * Lists message search results from a Realm query and passes each message, together with the
 * current keyword, to a MessageSearchViewHolder for binding. setListener has to run before rows
 * are created, because onCreateViewHolder hands the listener to each new holder.
 */
package adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.MessagePacket;

import app.ui.LayoutRes;
import app.ui.TextItemViewHolder;

import io.realm.RealmResults;

public class MessageSearchAdapter extends RecyclerView.Adapter<TextItemViewHolder> {
    // data
    public RealmResults<MessagePacket> messages;
    public String keyword;
    public TextItemViewHolder.ItemListener listener;

    public void setListener(TextItemViewHolder.ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect on the next bind only, since nothing is refreshed here, so set it before
     * setMessages.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    public RealmResults<MessagePacket> getMessages() {
        return messages;
    }

    @Override
    public void onBindViewHolder(TextItemViewHolder h, int position) {
        try {
            // An out-of-range position returns quietly and bind errors are logged, so results that
            // shrink between layout and bind do not crash the list.
            if (messages == null || position >= messages.size())
                return;
            h.bind(messages.get(position), keyword);
        } catch (Exception e) {
            Log.e("MessageSearchAdapter", "bind view holder", e);
        }
    }

    @Override
    public TextItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        TextItemViewHolder holder = new MessageSearchViewHolder(layoutInflater.inflate(LayoutRes.messageSearchItem, viewGroup, false));
        holder.setListener(listener);
        return holder;
    }

    /**
     * Redraws every row. No change listener is attached here, so later changes in the results
     * appear only on the next refresh.
     */
    public void setMessages(RealmResults<MessagePacket> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }


}
