/*
 * Scroll listener for the chat list that updates the scroll-to-bottom button after every scroll.
 */
package app.chat.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows the scroll-to-bottom button whenever layoutManager.findFirstVisibleItemPosition() is not 0, and hides it at 0.
 */
public class ScrollVisibilityListener extends RecyclerView.OnScrollListener {

    public final ChatFragment fragment;

    public ScrollVisibilityListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Does nothing while the button is null; the fragment's layoutManager must be set by then.
        if (fragment.scrollToBottomButton != null) {
            // A partly visible item 0 still counts as at the bottom. An empty list gives
            // NO_POSITION (-1) and so shows the button. INVISIBLE keeps the button's layout space.
            if (fragment.layoutManager.findFirstVisibleItemPosition() == 0) {
                fragment.scrollToBottomButton.setVisibility(View.INVISIBLE);
            } else {
                fragment.scrollToBottomButton.setVisibility(View.VISIBLE);
            }
        }
    }

}
