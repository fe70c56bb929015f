/*
 * Displays one room member: an avatar loaded through Glide, the nickname with its first character
 * as an initial, a description, and an optional more button. The adapter sets member and calls the
 * bind methods, and the more button reports that member to the RoomMemberClickListener. Each bind
 * method accepts null and then clears its views.
 */
package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;
import com.garrivex.widget.IMGlideModule;

import app.chat.UserProfile;

import app.ui.ColorRes;
import app.ui.DrawableRes;
import app.ui.GlideHelper;
import app.ui.PickerOptions;
import app.ui.ViewIds;

public class RoomMemberViewHolder extends RecyclerView.ViewHolder {
    public CircleImageView avatarView;
    public TextView nameView;
    public TextView subtitleView;
    public TextView initialView;
    public AppCompatImageView moreButton;

    public UserProfile member;
    public RoomMemberClickListener listener;
    public Context context;

    public boolean showMoreButton;

    public RoomMemberViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        // Read once per holder, so a later layout style change affects only holders created
        // afterwards. It is set before initViews, which uses it for the button's visibility.
        showMoreButton = PickerOptions.getInstance().getLayoutStyle().equals(PickerOptions.LayoutStyle.DEFAULT);
        initViews();
    }

    private void handleMoreClick(View view) {
        if (listener != null) {
            // Passes the member from the latest bind, or null before the first one.
            listener.onMoreClick(this, member);
        }
    }

    public final void initViews() {
        avatarView = itemView.findViewById(ViewIds.member_avatar);
        initialView = itemView.findViewById(ViewIds.member_initial);
        nameView = itemView.findViewById(ViewIds.member_name);
        subtitleView = itemView.findViewById(ViewIds.member_subtitle);
        moreButton = itemView.findViewById(ViewIds.member_more);
        // The tint is applied once at creation; binds do not change it.
        moreButton.setColorFilter(ContextCompat.getColor(itemView.getContext(), ColorRes.icon_tint));
        moreButton.setOnClickListener(v -> handleMoreClick(v));
        moreButton.setVisibility(showMoreButton ? View.VISIBLE : View.GONE);
    }

    /**
     * A null member clears the avatar. A member with an empty URL shows the placeholder.
     */
    public void bindAvatar(UserProfile member) {
        if (member == null) {
            if (avatarView != null) avatarView.setImageBitmap(null);
            return;
        }
        if (avatarView != null && !TextUtils.isEmpty(member.readAvatarUrl())) {
            // A failed load shows the placeholder through error(), and dontAnimate skips the
            // transition.
            GlideHelper.getRequestManager(context)
                    .load(IMGlideModule.buildGlideUrl(member.readAvatarUrl()))
                    .error(DrawableRes.avatar_placeholder)
                    .fitCenter()
                    .dontAnimate()
                    .into(avatarView);
        } else if (avatarView != null) {
            // Clearing cancels any load still running for this view, so a recycled holder does not
            // later show the previous member's avatar.
            GlideHelper.getRequestManager(context).clear(avatarView);
            avatarView.setImageResource(DrawableRes.avatar_placeholder);
        }
    }

    public void bindSubtitle(UserProfile member) {
        if (member == null || TextUtils.isEmpty(member.readDescription())) {
            // Empty text so the previous member's description does not stay on a recycled row.
            if (subtitleView != null) subtitleView.setText("");
        } else {
            if (subtitleView != null) subtitleView.setText(member.readDescription());
        }
    }

    public void setListener(RoomMemberViewHolder.RoomMemberClickListener listener) {
        this.listener = listener;
    }

    public void bindName(UserProfile member) {
        if (member == null || TextUtils.isEmpty(member.readNickname())) {
            if (nameView != null) nameView.setText("");
            if (initialView != null) initialView.setText("");
        } else {
            if (nameView != null) nameView.setText(member.readNickname());
            // The initial is the first character of the nickname, e.g. "A" for "Alex"; the empty
            // check above ensures one exists.
            if (initialView != null) initialView.setText(member.readNickname().substring(0, 1));
        }
    }

    public interface RoomMemberClickListener {
        /**
         * Called with the holder and its member when the more button is tapped.
         */
        void onMoreClick(RoomMemberViewHolder holder, UserProfile user);
    }
}
