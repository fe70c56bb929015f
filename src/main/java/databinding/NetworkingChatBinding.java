/*
 * Inflates the networking chat layout and exposes its header, bound as a nested binding, and the
 * container that hosts the chat fragment.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.garrivex.hitutor.R;

/**
 * View binding of layout networking_chat.
 */
public final class NetworkingChatBinding {
    private final View rootView;
    public final ChatHeaderBinding header;
    public final FrameLayout fragmentContainer;

    private NetworkingChatBinding(View rootView) {
        this.rootView = rootView;
        // The header is an included layout found by its id, so its children are reached as
        // header.nameText and so on.
        this.header = ChatHeaderBinding.bind(rootView.findViewById(R.id.header));
        this.fragmentContainer = rootView.findViewById(R.id.fragmentContainer);
    }

    public static NetworkingChatBinding inflate(LayoutInflater inflater) {
        return new NetworkingChatBinding(inflater.inflate(R.layout.networking_chat, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
