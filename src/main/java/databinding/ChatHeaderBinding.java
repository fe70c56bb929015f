/*
 * Wraps a chat header view that is already inflated inside a larger layout and looks up its back
 * button, avatar, name and description once. bind inflates nothing, so any id missing from the
 * view leaves its field null.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivex.hitutor.R;

/**
 * View binding of layout chat_header.
 */
public final class ChatHeaderBinding {
    private final View rootView;
    public final View backButton;
    public final ImageView avatarImage;
    public final TextView nameText;
    public final TextView descriptionText;

    private ChatHeaderBinding(View rootView) {
        this.rootView = rootView;
        this.backButton = rootView.findViewById(R.id.backButton);
        this.avatarImage = rootView.findViewById(R.id.avatarImage);
        this.nameText = rootView.findViewById(R.id.nameText);
        this.descriptionText = rootView.findViewById(R.id.descriptionText);
    }

    public static ChatHeaderBinding bind(View view) {
        return new ChatHeaderBinding(view);
    }

    public View getRoot() {
        return rootView;
    }
}
