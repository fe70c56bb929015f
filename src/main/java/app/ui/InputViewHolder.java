package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class InputViewHolder extends RecyclerView.ViewHolder {
    /**
     * Stays null until setListener runs. Check it before calling onTextChanged or onInputCleared.
     */
    public TextListener listener;

    public interface TextListener {
        void onInputCleared();

        void onTextChanged(String text);
    }

    public InputViewHolder(View view) {
        super(view);
    }

    public TextListener getListener() {
        return this.listener;
    }

    public void setListener(TextListener listener) {
        this.listener = listener;
    }
}
