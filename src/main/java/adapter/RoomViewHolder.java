/*
 * Binds one ChatRoom into a recycled list row and reports row taps, long presses and pin-toggle
 * taps to the shared listener, together with the room shown at that moment. The click lambdas read
 * the room field when the tap happens instead of capturing a room, so bind must run before any tap
 * can report a room. Because rows are reused, bind rewrites every view on each call, and it clears
 * the avatar before a new image may load.
 */
package adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.ChatRoom;
import app.chat.MessagePacket;
import app.chat.UserProfile;
import app.chat2.UiUtils;
import app.core.IMKit;
import app.ui.DrawableRes;
import app.ui.GlideHelper;
import app.ui.ItemViewHolder;
import app.ui.PickerOptions;
import app.ui.ViewIds;

import com.garrivex.widget.IMGlideModule;
import com.garrivex.widget.MultiImageView;

/**
 * Default room row: avatar or first letter, title with the muted icon, last message and time, and
 * the pin toggle (shown while PickerOptions' menu is on). Invitation rows are rooms flagged
 * needsRefresh.
 */
public class RoomViewHolder extends ItemViewHolder {
    public MultiImageView avatarView;
    public TextView firstLetterView;
    public TextView titleView;
    public TextView lastMessageView;
    public TextView timeView;
    public ImageView pinView;
    /**
     * Holds the room from the latest bind. The listeners read this field on every event, so a
     * recycled row reports the room it shows now, not the room it showed when it was created.
     */
    public ChatRoom room;

    public RoomViewHolder(View itemView) {
        super(itemView);
        avatarView = itemView.findViewById(ViewIds.avatars);
        firstLetterView = itemView.findViewById(ViewIds.firstLetter);
        titleView = itemView.findViewById(ViewIds.roomTitle);
        lastMessageView = itemView.findViewById(ViewIds.lastMessage);
        timeView = itemView.findViewById(ViewIds.time);
        pinView = itemView.findViewById(ViewIds.checkBox);
        itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClickItem(this, room);
        });
        itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onLongClickItem(this, room);
            // Returning true consumes the long press, so a plain click does not also fire after
            // it.
            return true;
        });
        pinView.setOnClickListener(v -> {
            if (listener != null) listener.onToggleItem(this, room);
        });
    }

    @Override
    public void bind(ChatRoom item) {
        room = item;
        String title = UiUtils.getChatTitle(itemView.getContext(), item);
        titleView.setText(title);
        // Only the end drawable is set. Passing 0 for the end clears a muted icon left over from
        // the room this row showed before.
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.isMutedFlag() ? DrawableRes.mutedIcon : 0, 0);
        // An empty or null title gives an empty letter instead of reaching substring. For example,
        // the title "Team" shows "T".
        firstLetterView.setText(TextUtils.isEmpty(title) ? "" : title.substring(0, 1));
        MessagePacket last = item.getLastMessageValue();
        lastMessageView.setText(last == null ? "" : last.getMessage());
        timeView.setText(item.getTimestamp() == null ? "" : UiUtils.formatMessageTime(itemView.getContext(), item.getTimestamp()));
        // The pin toggle shows only while the menu option is on and the room is not flagged
        // needsRefresh, so invitation rows never show it.
        pinView.setVisibility(PickerOptions.getInstance().isShowMenu() && !item.isNeedsRefresh() ? View.VISIBLE : View.GONE);
        // The selected state comes from the pending count: a count of 3 selects the toggle, and 0
        // leaves it unselected.
        pinView.setSelected(item.getPendingCountOrZero() > 0);

        // The first other member's avatar, through the authenticated Glide URL.
        avatarView.setImageDrawable(null);
        UserProfile me = IMKit.getInstance().getCurrentClient();
        // A null member list returns after the avatar has been cleared, so the row shows no image.
        if (item.getMembersList() == null) return;
        for (UserProfile member : item.getMembersList()) {
            // Members with the current user's id are skipped. When there is no current user, the
            // first member counts as the other member.
            if (me != null && member.readUserId().equals(me.readUserId())) continue;
            if (!TextUtils.isEmpty(member.readAvatarUrl())) {
                GlideHelper.getRequestManagerForView(avatarView).load(IMGlideModule.buildGlideUrl(member.readAvatarUrl())).into(avatarView);
            }
            // The break sits outside the if, so only the first other member is tried. If that
            // member has no avatar URL, the row keeps no image even when later members have one.
            break;
        }
    }
}
