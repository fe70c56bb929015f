/*
 * Base RecyclerView holder for a list header with search and filter controls. Subclasses bind the
 * views and forward typed text and filter taps to the TextListener.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class HeaderViewHolder extends RecyclerView.ViewHolder {
    /**
     * Stays null until setListener runs. Check it before calling onSearchTextChanged or onFilterFunctionClicked.
     */
    public TextListener listener;

    /**
     * Callbacks the header raises. setListener replaces any earlier listener, and null is
     * accepted.
     */
    public interface TextListener {
        void onFilterFunctionClicked();

        void onSearchTextChanged(String text);
    }

    public HeaderViewHolder(View view) {
        super(view);
    }

    public TextListener getListener() {
        return this.listener;
    }

    public void setListener(TextListener listener) {
        this.listener = listener;
    }
}
