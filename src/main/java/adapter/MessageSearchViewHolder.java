/*
 * Binds one message search hit: the message body with the keyword marked, its formatted time, and
 * the sender's avatar, name and initial letter. Each bind checks through isAlive that the row's
 * context is not a finishing or destroyed activity before it touches Glide. A null sender resets
 * the avatar, name and initial to blanks. A tap on the row reports the bound message to the
 * listener held by TextItemViewHolder.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;
import com.garrivex.widget.IMGlideModule;

import app.chat.MessagePacket;
import app.chat.UserProfile;

import app.ui.GlideHelper;
import app.ui.PickerOptions;
import app.ui.TextItemViewHolder;
import app.ui.ViewIds;

import app.chat2.UiUtils;


public class MessageSearchViewHolder extends TextItemViewHolder {
    // ui elements
    public TextView contentView;


    public TextView nameView;
    public CircleImageView avatarView;
    public TextView initialsView;

    public TextView timeView;

    // data
    public MessagePacket message;

    // constructor
    public MessageSearchViewHolder(View itemView) {
        super(itemView);

        initViews();
    }

    @Override
    public void bind(MessagePacket message, String keyword) {
        // The message is stored before the liveness check, so a tap reports the latest message
        // even when binding is skipped.
        this.message = message;
        if (!isAlive())
            return;

        if (this.message == null)
            Log.e("MessageSearchViewHolder", "null message");

        String text = message.getMessage();
        if (contentView != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);

            // highlight the last occurrence of the keyword
            if (!TextUtils.isEmpty(keyword)) {
                // Both sides are lower-cased so the match ignores case, and the span is as long as
                // the keyword. For example, text "Hello hello" with keyword "HELLO" gives index 6,
                // so characters 6 to 11 turn colored and bold.
                String lowerCaseText = text.toLowerCase();
                String lowerCaseKeyword = keyword.toLowerCase();
                int index = lowerCaseText.lastIndexOf(lowerCaseKeyword);
                if (index >= 0) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(PickerOptions.getInstance().getSelectedTextColor());
                    builder.setSpan(colorSpan, index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    builder.setSpan(boldSpan, index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            contentView.setText(builder);
        }

        long sentTime = message.getMessageTimeValue();
        if (timeView != null) {
            timeView.setText(UiUtils.formatMessageTime(itemView.getContext(), sentTime));
        }

        UserProfile sender = message.getSender();

        // Checked again just before the Glide calls below.
        if (!isAlive())
            return;

        // A value of -1 means there is no placeholder, and the avatar is then cleared instead of
        // loaded.
        int placeholderIcon = PickerOptions.getInstance().getPlaceholder();

        if (sender == null) {
            if (avatarView != null) {
                if (placeholderIcon == -1) {
                    avatarView.setImageBitmap(null);
                } else {
                    GlideHelper.getRequestManagerForView(itemView).load(placeholderIcon).circleCrop().dontAnimate().into(avatarView);
                }
            }
            if (initialsView != null) {
                initialsView.setText("");
            }
            if (nameView != null) {
                nameView.setText("");
            }
            return;
        }

        // Bind message avatar
        if (avatarView != null) {

            String avatarUrl = sender.readAvatarUrl();
            // Without a URL the view shows the placeholder or nothing. With a URL and a
            // placeholder set, the placeholder also shows while loading and on error.
            if (TextUtils.isEmpty(avatarUrl)) {
                if (placeholderIcon == -1) {
                    avatarView.setImageBitmap(null);
                } else {
                    GlideHelper.getRequestManagerForView(itemView).load(placeholderIcon).circleCrop().dontAnimate().into(avatarView);
                }
            } else if (placeholderIcon != -1) {
                GlideHelper.getRequestManagerForView(itemView).load(IMGlideModule.buildGlideUrl(avatarUrl)).circleCrop().dontAnimate().placeholder(placeholderIcon).error(placeholderIcon).into(avatarView);
            } else {
                GlideHelper.getRequestManagerForView(itemView).load(IMGlideModule.buildGlideUrl(avatarUrl)).circleCrop().dontAnimate().into(avatarView);

            }
        }

        String userName = sender.readNickname();

        if (nameView != null) {
            // With the footer option on, the name is hidden and blanked. Otherwise the sender's
            // nickname is shown.
            if (PickerOptions.getInstance().isShowFooter()) {
                nameView.setVisibility(View.GONE);
                nameView.setText("");
            } else {
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(userName);
            }
        }

        if (initialsView != null) {
            // The initial is the nickname's first character, so "alpha" shows "a", and an empty or
            // null nickname leaves it blank.
            if (!TextUtils.isEmpty(userName)) {
                String letter = userName.substring(0, 1);
                initialsView.setText(letter);
            } else {
                initialsView.setText("");
            }
        }
    }

    private void onRootClick(View v) {
        if (getListener() != null) {
            getListener().onItemClick(this, message);
        }
    }

    /* Helper methods */

    public final void initViews() {
        // Any of these lookups can return null when the layout lacks that id, which is why bind
        // null-checks each view. The method is final, so the constructor's call cannot reach a
        // subclass override.
        nameView = itemView.findViewById(ViewIds.name);
        timeView = itemView.findViewById(ViewIds.time);
        avatarView = itemView.findViewById(ViewIds.avatar);
        initialsView = itemView.findViewById(ViewIds.initials);
        contentView = itemView.findViewById(ViewIds.content);
        itemView.setOnClickListener(view -> onRootClick(view));

    }

    /**
     * Returns false for an Activity that is finishing or destroyed, and true for any other
     * non-null context.
     */
    public final boolean isAlive() {
        Context context = this.itemView.getContext();
        if (this.itemView.getContext() == null)
            return false;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing())
                return false;
            return !activity.isDestroyed();
        }
        return true;
    }
}
