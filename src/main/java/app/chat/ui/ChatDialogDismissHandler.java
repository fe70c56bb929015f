/*
 * Clears the chat fragment's imageGalleryFragment reference when the image viewer reports it was
 * dismissed.
 */
package app.chat.ui;

public class ChatDialogDismissHandler implements ImageViewerFragment.DismissListener {

    public final ChatFragment fragment;

    public ChatDialogDismissHandler(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss() {
        this.fragment.imageGalleryFragment = null;
    }

}
