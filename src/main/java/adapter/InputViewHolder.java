/*
 * Builds a search row that shows the given filter text and forwards each later text edit and each
 * filter-button tap to the inherited listener, skipping both while no listener is set.
 */
package adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import app.ui.HeaderViewHolder;
import app.ui.ViewIds;

/**
 * The room list's search row: text edits and the filter button go to the TextListener.
 */
public class InputViewHolder extends HeaderViewHolder {
    public InputViewHolder(View view, String filter) {
        super(view);
        EditText input = view.findViewById(ViewIds.searchInput);
        // Set before the watcher is attached, so filling in the starting filter does not report a
        // search change.
        input.setText(filter);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sends the whole current text after each edit, not only the changed span.
                if (listener != null) listener.onSearchTextChanged(s.toString());
            }
        });
        view.findViewById(ViewIds.filterButton).setOnClickListener(v -> {
            if (listener != null) listener.onFilterFunctionClicked();
        });
    }
}
