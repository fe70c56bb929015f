/*
 * Base holder for a RecyclerView row bound to a TokenStore, whose selected state is set from
 * outside and whose click and long click are reported through ClickListener. The listener stays
 * null until setListener runs.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.TokenStore;

public abstract class ToggleViewHolder extends RecyclerView.ViewHolder {
    public ClickListener listener;

    public interface ClickListener {
        void onClick(ToggleViewHolder holder, TokenStore item);

        void onLongClick(ToggleViewHolder holder, TokenStore item);
    }

    public ToggleViewHolder(View view) {
        super(view);
    }

    public abstract void bind(TokenStore item);

    public ClickListener getListener() {
        return this.listener;
    }

    public abstract void setSelected(boolean selected);

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }
}
