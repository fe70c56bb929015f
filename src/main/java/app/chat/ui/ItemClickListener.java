package app.chat.ui;

import android.view.View;

/**
 * Forwards a sticker tap to the adapter's listener, passing the item's adapter position.
 */
public class ItemClickListener implements View.OnClickListener {

    public final StickerPickerFragment.ResourceStickerAdapter holder;
    public final StickerPickerFragment.ImageViewHolder item;

    public ItemClickListener(StickerPickerFragment.ResourceStickerAdapter holder, StickerPickerFragment.ImageViewHolder item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        holder.listener.onCategorySelected(item.getAdapterPosition());
    }

}
