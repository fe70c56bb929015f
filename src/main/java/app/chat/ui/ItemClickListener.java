package app.chat.ui;

import android.view.View;

/**
 * Forwards a sticker tap to the adapter's listener, passing the row's adapter position.
 */
public class ItemClickListener implements View.OnClickListener {

    public final StickerPickerFragment.ResourceStickerAdapter adapter;
    public final StickerPickerFragment.ImageViewHolder viewHolder;

    public ItemClickListener(StickerPickerFragment.ResourceStickerAdapter adapter, StickerPickerFragment.ImageViewHolder viewHolder) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        adapter.listener.onCategorySelected(viewHolder.getAdapterPosition());
    }

}
