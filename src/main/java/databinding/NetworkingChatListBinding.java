/*
 * Inflates the chat list layout and exposes its toolbar, bound as a nested binding, and the
 * container that hosts the list fragment.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.garrivex.hitutor.R;

/**
 * View binding of layout networking_chat_list.
 */
public final class NetworkingChatListBinding {
    private final View rootView;
    public final ToolbarBinding toolbar;
    public final FrameLayout fragmentContainer;

    private NetworkingChatListBinding(View rootView) {
        this.rootView = rootView;
        // If the layout has no view with the toolbar id, the nested bind receives null and every
        // lookup in it throws.
        this.toolbar = ToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.fragmentContainer = rootView.findViewById(R.id.fragmentContainer);
    }

    public static NetworkingChatListBinding inflate(LayoutInflater inflater) {
        return new NetworkingChatListBinding(inflater.inflate(R.layout.networking_chat_list, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
