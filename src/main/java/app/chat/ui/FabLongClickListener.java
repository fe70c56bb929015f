/*
 * Each long press installs a new FabDragTouchListener on the pressed view. All of them share this
 * object's root size cache, where -1 means not yet measured.
 */
package app.chat.ui;

import android.view.View;

public class FabLongClickListener implements View.OnLongClickListener {
    public final RoomListFragment fragment;
    public int viewWidth;
    public int viewHeight;

    public FabLongClickListener(RoomListFragment fragment) {
        this.fragment = fragment;

        viewHeight = -1;
        viewWidth = -1;
    }

    @Override
    public boolean onLongClick(View view) {
        view.setOnTouchListener(new FabDragTouchListener(this));

        return false;
    }
}
