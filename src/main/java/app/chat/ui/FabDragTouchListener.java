/*
 * FabLongClickListener attaches this listener after a long press, so the touch stream that follows
 * drives the drag. The root view size is cached in the owner's viewWidth and viewHeight fields,
 * which start at -1, and is read from the fragment's rootView on the first move. Returning true
 * consumes every event, so the FAB handles no click while this listener is attached.
 */
package app.chat.ui;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import app.core.PrefHelper;

/**
 * Moves the FAB with the finger, clamped inside the root view. On release it removes itself and
 * saves the position that onCreateView restores.
 */
public class FabDragTouchListener implements View.OnTouchListener {
    public final FabLongClickListener owner;

    public FabDragTouchListener(FabLongClickListener owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                if (owner.viewHeight == -1 || owner.viewWidth == -1) {
                    owner.viewHeight = owner.fragment.rootView.getHeight();
                    owner.viewWidth = owner.fragment.rootView.getWidth();
                }

                // The raw screen coordinates are shifted by fixed offsets and then clamped so the
                // whole view stays inside the root view. Example: a raw x of 100 gives x = -20,
                // which is clamped to 0.
                float x = event.getRawX() - 120;
                float y = event.getRawY() - 425;
                if (x < 0) {
                    view.setX(0);
                } else if ((view.getWidth() + x) > owner.viewWidth) {
                    view.setX(owner.viewWidth - view.getWidth());
                } else {
                    view.setX(x);
                }

                if (y < 0) {
                    view.setY(0);
                } else if ((view.getHeight() + y) > owner.viewHeight) {
                    view.setY(owner.viewHeight - view.getHeight());
                } else {
                    view.setY(y);
                }

                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag ends like a release.
            case MotionEvent.ACTION_UP:
                // Detaching ends drag mode, so another long press is needed to move the FAB again.
                view.setOnTouchListener(null);
                PrefHelper.setCreateFolderPosition(owner.fragment.requireContext(), new Point((int)view.getX(), (int)view.getY()));

                break;
        }

        return true;
    }
}
