package app.chat.ui;

import android.view.View;

/**
 * Forwards a sticker tap to the adapter's listener, passing the value of item.k().
 */
public class ItemClickListener implements View.OnClickListener {

    public final StickerPicker.ResourceStickerAdapter holder;
    public final StickerPicker.ImageViewHolder item;

    public ItemClickListener(StickerPicker.ResourceStickerAdapter holder, StickerPicker.ImageViewHolder item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        holder.listener.onItemClick(item.k());
    }

}
