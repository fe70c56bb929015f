/*
 * Builds and shows a horizontal popup of title views over an anchor view. attach must run before
 * show, because show reads the anchor, titles and listener it stores. The listener can veto the
 * popup, is told which title index was tapped, and is told when the popup closes. Each show builds
 * a new PopupWindow into the popup field.
 */
package app.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * A row of menu titles floating over the message bubble it is attached to.
 */
public class ContextMenuPopup {
    public interface ContextMenuListener {
        boolean onMenuShown(View rowContainer, View cellContainer, int position);

        void onMenuDismissed();

        void onItemSelected(View rowContainer, int position, int index);
    }

    private final Context context;
    private View anchor;
    private List<String> titles;
    private ContextMenuListener listener;
    private PopupWindow popup;

    public ContextMenuPopup(Context context) {
        this.context = context;
    }

    public void attach(View anchor, List<String> titles, ContextMenuListener listener) {
        this.anchor = anchor;
        this.titles = titles;
        this.listener = listener;
    }

    public void show(float offset) {
        // A false return cancels before any view is built. The anchor is passed as both row and
        // cell container, with position 0.
        if (!listener.onMenuShown(anchor, anchor, 0)) return;
        LinearLayout row = new LinearLayout(context);
        row.setBackgroundColor(0xFF424242);
        // The final true makes the window focusable.
        popup = new PopupWindow(row, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        for (int i = 0; i < titles.size(); i++) {
            // A fresh final copy of i, so that each click lambda captures its own item's index.
            final int index = i;
            TextView item = new TextView(context);
            item.setText(titles.get(i));
            item.setTextColor(0xFFFFFFFF);
            item.setPadding(24, 16, 24, 16);
            item.setOnClickListener(v -> {
                // Dismissing fires the dismiss listener set below, so onMenuDismissed runs before
                // onItemSelected.
                popup.dismiss();
                listener.onItemSelected(anchor, 0, index);
            });
            row.addView(item);
        }
        popup.setOnDismissListener(listener::onMenuDismissed);
        // The popup is centred in the anchor's window and moved down by offset cut to an int, e.g.
        // 12.7f becomes 12.
        popup.showAtLocation(anchor, Gravity.CENTER, 0, (int) offset);
    }
}
