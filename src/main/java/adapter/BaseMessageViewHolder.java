/*
 * Binds one chat message to the views of a RecyclerView row and turns taps and menu picks on that
 * row into calls on the base class's listener. initViews looks up the child views once, colours
 * them and wires click and context-menu handlers; bind() then fills them for each message, picking
 * a branch by message type and by the status read through getRetries(). Context menus come from
 * getContextMenuItems, which filters titles by status and ownership, and getMenuClickListener maps
 * each title back to a handler. The row also observes upload progress through TransferMonitor and
 * shares the single AudioPlayer with every other row, marking itself non-recyclable while sending
 * or playing so it stays bound while those callbacks arrive. findViewById returns null when a
 * layout lacks an id, so any view field can be null for some row layouts, and the code checks for
 * that.
 */
package adapter;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import de.hdodenhof.circleimageview.CircleImageView;
import com.garrivex.widget.IMGlideModule;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.garrivex.widget.circleprogress.DonutProgress;

import app.core.IMKit;
import app.chat.MessagePacket;
import app.chat.UserProfile;
import app.chat.ui.ChatFragment;
import app.chat2.AudioPlayer;
import app.chat2.TransferMonitor;
import app.chat2.UiUtils;
import app.chat2.UrlPreviewUtil;
import com.google.android.exoplayer2.PlaybackException;
import app.popup.ContextMenuPopup;
import com.leocardz.link.preview.library.TextCrawler;
import app.ui.PickerOptions;
import app.ui.ArrayRes;
import app.ui.ColorRes;
import app.ui.DimenIds;
import app.ui.DrawableRes;
import app.ui.GlideHelper;
import app.ui.LinkTouchHandler;
import app.ui.MessageViewHolder;
import app.ui.StringIds;
import app.ui.ViewIds;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Message status values: 0 initial, 1 sent, 11 sending, 99 failed.
// Grouping flags: 1 head, 2 intermediate, 4 tail.
public class BaseMessageViewHolder extends MessageViewHolder implements View.OnCreateContextMenuListener, Observer {
    /**
     * The message most recently passed to bind(). Click handlers, menu handlers, progress updates
     * and the audio listener all read this field, so they act on whatever the holder is bound to
     * now, not on the message it held when a listener was created.
     */
    public MessagePacket message;
    public TextView senderNameView;
    public TextView timeView;
    public TextView readStatusView;
    public ImageView avatarView;
    public TextView avatarLetterView;
    public ImageView mediaView;
    public AppCompatImageView playButton;
    public TextView contentView;
    public AppCompatImageView actionButton;
    public AppCompatImageView statusIconView;
    public ContextMenuPopup actionMenu;
    public ContextMenuPopup messageActionMenu;
    public ProgressWheel audioProgress;
    /**
     * Both formats are used only by bind(), which picks one from the system 24-hour setting. A
     * time of 14:05 becomes "14:05" with the 24-hour pattern; the 12-hour pattern puts the AM/PM
     * marker first, giving the default locale's form of "PM 2:05".
     */
    public DateFormat timeFormat12h = new SimpleDateFormat("a h:mm", Locale.getDefault());
    public DateFormat timeFormat24h = new SimpleDateFormat("H:mm", Locale.getDefault());
    public View bubbleView;
    public Context context;
    public View groupingView;
    /**
     * The four padding fields use -1 to mean "not yet captured". bind() copies the grouping
     * container's real padding once, on the first grouped bind, and every later padding change is
     * computed from these copies. Repeated binds therefore never shrink the padding step by step.
     */
    public int originalPaddingTop = -1;
    public int originalPaddingBottom = -1;
    public int originalPaddingLeft = -1;
    public int originalPaddingRight = -1;
    /**
     * Kept so that a new preview fetch can cancel the previous one before starting. A recycled row
     * then never runs two fetches at once.
     */
    public TextCrawler urlPreviewTask;
    public AppCompatImageView videoPlayIcon;
    public DonutProgress sendProgress;
    public ImageView joinIcon;
    public ImageView sendingIcon;
    public RelativeLayout urlPreviewLayout;
    public ImageView urlPreviewImage;
    public TextView urlPreviewTitle;
    public TextView cancelView;
    public TextView retryView;
    public AppCompatImageView secondaryIcon;
    public TextView urlPreviewDescription;
    /**
     * Cleared at the start of each audio bind and replaced only when this row's URL is the one the
     * shared player is playing, or when the user starts playback.
     */
    public AudioPlaybackListener playbackListener;
    public String searchKeyword;
    public ImageView selectionCheckbox;
    /**
     * Written only through setExpanded. The checkbox and dimming change on the next bind(), while
     * the click handlers read the flag at once.
     */
    public boolean selectionMode;
    public View replyView;
    public CircleImageView replyAvatarView;
    public TextView replyNameView;
    public TextView replyContentView;
    public ImageView replyImageView;
    /**
     * Only the two-argument constructor sets this. When it is null, bind() finds no selected
     * messages, so every checkbox comes up unselected in selection mode.
     */
    public ChatFragment messageHost;
    /**
     * Static, so all holders share it. The first text row to bind records its content view's pixel
     * text size here, with 0 meaning not yet recorded. Emoji-only rows are then sized from this
     * base instead of from their own current size, so doubling does not compound when a row is
     * rebound.
     */
    public static float defaultTextSize;

    /**
     * The preview fetch finishes asynchronously, and by then this holder may show another message.
     * The result is applied only when its message id matches the current message's id, compared
     * ignoring case. Errors are just logged, so the preview container keeps the hidden state that
     * bindUrlPreview set before the fetch.
     */
    public UrlPreviewUtil.UrlPreviewCallback urlPreviewCallback = new UrlPreviewUtil.UrlPreviewCallback() {
        @Override
        public void onSuccess(MessagePacket message) {
            MessagePacket current = BaseMessageViewHolder.this.message;
            if (current != null && message.getMessageId().equalsIgnoreCase(current.getMessageId())) {
                bindUrlPreview(message);
            }
        }

        @Override
        public void onError(Exception e) {
            Log.e("MessageRecyclerView", "url preview error", e);
        }
    };

    /**
     * Only stores the flag. The checkbox visibility, selection state and alpha are applied on the
     * next bind().
     */
    @Override
    public void setExpanded(boolean expand) {
        this.selectionMode = expand;
    }

    /**
     * Used when there is no fragment to ask for the current selection; see messageHost.
     */
    public BaseMessageViewHolder(View itemView) {
        super(itemView);
        initViews(itemView);
    }

    public BaseMessageViewHolder(View itemView, ChatFragment messageHost) {
        super(itemView);
        this.messageHost = messageHost;
        initViews(itemView);
    }

    /**
     * Copies the raw message text through the platform clipboard. Any failure is logged, and the
     * method still returns true, so the menu treats the click as handled either way.
     */
    private boolean onCopyItemClick(MenuItem item) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(message.getMessage());
        } catch (Exception e) {
            Log.e("MessageRecyclerView", "onMenuItemClick", e);
        }
        return true;
    }

    /**
     * Returns true even when there is no listener or the listener throws, so the menu always
     * closes.
     */
    private boolean onReplyItemClick(MenuItem item) {
        try {
            if (getListener() != null) {
                getListener().onReply(this, message);
            }
        } catch (Exception e) {
            Log.e("MessageRecyclerView", "onReplyItem", e);
        }
        return true;
    }

    /**
     * After handing the message to the listener, the row is forced into the selected state and
     * reported as selected. The listener therefore sees this message as the first entry of a
     * selection.
     */
    private boolean onForwardItemClick(MenuItem item) {
        try {
            if (getListener() != null) {
                getListener().onForward(this, message);
                selectionCheckbox.setSelected(true);
                bubbleView.setSelected(true);
                getListener().onSelectionChanged(this, message, selectionCheckbox.isSelected());
            }
        } catch (Exception e) {
            Log.e("MessageRecyclerView", "onClickForward", e);
        }
        return true;
    }

    /**
     * Same sequence as the single forward, but it calls onForwardAll on the listener.
     */
    private boolean onForwardAllItemClick(MenuItem item) {
        try {
            if (getListener() != null) {
                getListener().onForwardAll(this, message);
                selectionCheckbox.setSelected(true);
                bubbleView.setSelected(true);
                getListener().onSelectionChanged(this, message, selectionCheckbox.isSelected());
            }
        } catch (Exception e) {
            Log.e("MessageRecyclerView", "onClickForward", e);
        }
        return true;
    }

    /**
     * Offered only for failed messages (status 99) by the menu filter. This just hands the message
     * to the listener.
     */
    private boolean onResendItemClick(MenuItem item) {
        try {
            if (getListener() != null) {
                getListener().onResend(this, message);
            }
        } catch (Exception e) {
            Log.e("MessageRecyclerView", "onClickResend", e);
        }
        return true;
    }

    /**
     * In selection mode, a tap on a selectable message toggles its checkbox and bubble together
     * and reports the new state; with no listener nothing toggles. Otherwise the tap shows or
     * hides the read label and the time, except on a group tail (flag 4), where grouping already
     * keeps both visible. The time uses INVISIBLE rather than GONE so the bubble keeps its width.
     * The tap is then passed on as onMessageClick.
     */
    private void onMessageClick(View view) {
        try {
            if (selectionMode && isSelectableMessage()) {
                if (getListener() != null) {
                    selectionCheckbox.setSelected(!selectionCheckbox.isSelected());
                    bubbleView.setSelected(selectionCheckbox.isSelected());
                    getListener().onSelectionChanged(this, message, selectionCheckbox.isSelected());
                }
            } else {
                boolean isGroupTail = (message.getProgress() & 4) > 0;
                if (readStatusView != null && !isGroupTail) {
                    readStatusView.setVisibility(readStatusView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
                if (timeView != null && !isGroupTail) {
                    timeView.setVisibility(timeView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
                }
                if (getListener() != null) {
                    getListener().onMessageClick(this, message);
                }
            }
        } catch (Exception e) {
            Log.e("MessageRecyclerView", "messageView.onClick", e);
        }
    }

    /**
     * In selection mode the reply preview acts like the bubble and toggles selection; otherwise it
     * reports the quoted message through onReplyClick.
     */
    private void onReplyViewClick(View view) {
        try {
            if (selectionMode && isSelectableMessage()) {
                if (getListener() != null) {
                    selectionCheckbox.setSelected(!selectionCheckbox.isSelected());
                    bubbleView.setSelected(selectionCheckbox.isSelected());
                    getListener().onSelectionChanged(this, message, selectionCheckbox.isSelected());
                }
            } else {
                if (getListener() != null) {
                    getListener().onReplyClick(message);
                }
            }
        } catch (Exception e) {
            Log.e("MessageRecyclerView", "onClickReplyView", e);
        }
    }

    /**
     * In selection mode the tap is redirected to the whole row, whose handler toggles selection,
     * so tapping an avatar cannot open a profile while messages are being picked.
     */
    private void onAvatarClick(View rowView, View avatarView) {
        try {
            if (selectionMode) {
                rowView.callOnClick();
            } else {
                if (getListener() != null) {
                    getListener().onAvatarClick(this, message);
                }
            }
        } catch (Exception e) {
            Log.e("MessageRecyclerView", "onClickAvatar", e);
        }
    }

    /**
     * Works as a toggle for the shared player. When the player's current URL equals this message's
     * original URL, the tap stops playback and restores the play icon and duration text. Otherwise
     * it shows the stop icon and spinner and starts this URL with a new listener. The holder is
     * marked non-recyclable so RecyclerView keeps this row bound while the player calls back into
     * its views.
     */
    private void onAudioClick(String durationText, View view) {
        if (selectionMode) {
            itemView.callOnClick();
        } else {
            if (getMediaUrl().contentEquals(AudioPlayer.getInstance().getCurrentUrl())) {
                IMKit.logDebug("MessageRecyclerView", "Stop playback");
                AudioPlayer.getInstance().stopPlayback();
                playButton.setImageResource(DrawableRes.audioPlay);
                contentView.setText(durationText);
                if (audioProgress != null) {
                    audioProgress.setVisibility(View.GONE);
                }
                return;
            }
            playButton.setImageResource(DrawableRes.audioStop);
            if (audioProgress != null) {
                audioProgress.setVisibility(View.VISIBLE);
            }
            playbackListener = new AudioPlaybackListener(this, context, durationText);
            AudioPlayer.getInstance().play(getMediaUrl(), playbackListener);
            if (isRecyclable()) setIsRecyclable(false);
        }
        if (isRecyclable()) setIsRecyclable(false);
    }

    /**
     * Offered only for the user's own sent text or url messages when editing is enabled; see
     * getContextMenuItems.
     */
    private boolean onEditItemClick(MenuItem item) {
        try {
            if (getListener() != null) {
                getListener().onEdit(this, message);
            }
        } catch (Exception e) {
            Log.e("MessageRecyclerView", "onClickEdit", e);
        }
        return true;
    }

    /**
     * The retry and cancel views are shown only on failed messages (status 99); both pass the
     * message straight to the listener.
     */
    private void onRetryClick(View view) {
        getListener().onRetry(message);
    }

    private void onCancelClick(View view) {
        getListener().onCancel(message);
    }

    /**
     * Handles taps on the row outside the bubble. It does anything only in selection mode, when
     * the row has a checkbox and the message type is selectable; then it toggles and reports
     * selection just as a bubble tap does.
     */
    private void onItemClick(View view) {
        if (selectionCheckbox != null && selectionMode && isSelectableMessage()) {
            try {
                if (getListener() != null) {
                    selectionCheckbox.setSelected(!selectionCheckbox.isSelected());
                    bubbleView.setSelected(selectionCheckbox.isSelected());
                    getListener().onSelectionChanged(this, message, selectionCheckbox.isSelected());
                }
            } catch (Exception e) {
                Log.e("MessageRecyclerView", "onClickItem", e);
            }
        }
    }

    /**
     * Removes the message through IMKit by its id. The menu filter offers this only for failed
     * messages.
     */
    private boolean onDeleteLocalItemClick(MenuItem item) {
        try {
            IMKit.getInstance().deleteMessage(message.getMessageId());
        } catch (Exception e) {
            Log.e("MessageRecyclerView", "delete local message", e);
        }
        return true;
    }

    /**
     * The listeners are final fields, so getMenuClickListener hands out the same instance for a
     * given title, whether the menu is the platform context menu or the popup.
     */
    public final MenuItem.OnMenuItemClickListener copyClickListener = menuItem -> onCopyItemClick(menuItem);
    public final MenuItem.OnMenuItemClickListener replyClickListener = menuItem -> onReplyItemClick(menuItem);
    public final MenuItem.OnMenuItemClickListener forwardClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            return onForwardItemClick(menuItem);
        }
    };
    public final MenuItem.OnMenuItemClickListener forwardAllClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            return onForwardAllItemClick(menuItem);
        }
    };
    public final MenuItem.OnMenuItemClickListener editClickListener = menuItem -> onEditItemClick(menuItem);
    public final MenuItem.OnMenuItemClickListener resendClickListener = menuItem -> onResendItemClick(menuItem);
    public final MenuItem.OnMenuItemClickListener deleteLocalClickListener = menuItem -> onDeleteLocalItemClick(menuItem);

    /**
     * Asks IMKit to recall the message by id. The menu filter offers this only on the user's own
     * sent messages that are not already recall notices.
     */
    private boolean onDeleteRemoteItemClick(MenuItem item) {
        try {
            IMKit.getInstance().recallMessage(message.getMessageId());
        } catch (Exception e) {
            Log.e("MessageRecyclerView", "delete local message", e);
        }
        return true;
    }

    public final MenuItem.OnMenuItemClickListener deleteRemoteClickListener = menuItem -> onDeleteRemoteItemClick(menuItem);

    /**
     * Runs on IMKit's handler, posted from update(). The progress key must equal the current
     * message id because this holder may have been rebound since it registered as an observer. At
     * 99 percent or more the ring keeps its value but its text becomes the "processing" label, so
     * a 99% or 100% upload reads as processing rather than as a number.
     */
    private void updateTransferProgress(Observable o) {
        if (!isViewAlive()) {
            return;
        }
        try {
            TransferMonitor.TransferProgress progress = (TransferMonitor.TransferProgress) o;
            if (!progress.getKey().contentEquals(message.getMessageId())) {
                return;
            }
            if (sendProgress != null) {
                sendProgress.setProgress(progress.getPercent());
                if (progress.getPercent() >= 99) {
                    sendProgress.setText(context.getString(StringIds.processing));
                }
            }
        } catch (Exception e) {
            Log.e("MessageRecyclerView", "update transfer progress", e);
        }
    }

    /**
     * Selection mode wins here too: the tap goes to the row. Otherwise the whole message is
     * reported through onLinkClick, not just the preview.
     */
    private void onUrlPreviewClick(View view) {
        if (selectionMode) {
            itemView.callOnClick();
        } else {
            if (getListener() != null) {
                getListener().onLinkClick(this, message);
            }
        }
    }

    /**
     * The tapped URL is not passed on; the listener gets the whole message, and it does the same
     * in selection mode through the row click. Both branches return true.
     */
    private boolean onLinkClick(TextView view, String url) {
        if (selectionMode) {
            itemView.callOnClick();
        } else {
            if (getListener() != null) {
                getListener().onLinkClick(this, message);
            }
        }
        return true;
    }

    /**
     * Scales only the alpha channel and keeps red, green and blue. An opaque colour with ratio 0.5
     * gives alpha Math.round(255 * 0.5) = Math.round(127.5) = 128 (0x80).
     */
    public static int withAlpha(int color, float ratio) {
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alpha, r, g, b);
    }

    @Override
    public void setSearchKeyword(String key) {
        this.searchKeyword = key;
    }

    /**
     * Sets the content text with at most one highlight, on the last case-insensitive occurrence of
     * the search keyword, using both a text colour and a background colour. For text "Go go GO"
     * and keyword "go", lastIndexOf on the lower-cased strings gives 6, so characters 6 to 8
     * ("GO") are marked. With no keyword the plain text is set.
     */
    public void setHighlightSearchText(String text) {
        if (contentView == null) {
            return;
        }
        SpannableStringBuilder spanText = new SpannableStringBuilder(text);
        if (!TextUtils.isEmpty(searchKeyword)) {
            int start = text.toLowerCase().lastIndexOf(searchKeyword.toLowerCase());
            if (start >= 0) {
                spanText.setSpan(new ForegroundColorSpan(PickerOptions.getInstance().getSelectedTextColor()),
                        start, start + searchKeyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanText.setSpan(new BackgroundColorSpan(PickerOptions.getInstance().getHighlightBackgroundColor()),
                        start, start + searchKeyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        contentView.setText(spanText);
    }

    /**
     * The duration text is formatted from the current message's duration value. While sending
     * (status 11) the row shows the upload state and duration, stays non-recyclable and returns
     * before the play button is wired. Otherwise it hides the sending views and makes the row
     * recyclable again. If the shared player is on this row's URL, a new listener replaces the old
     * one so callbacks reach this rebound holder, and the progress text is left for that listener
     * to fill in.
     */
    public final void bindAudioMessage(final MessagePacket message) {
        try {
            if (!isViewAlive()) {
                return;
            }
            final String durationText = UiUtils.formatDuration(this.message.getDurationValue());
            playbackListener = null;
            if (this.message.getRetries() == 11) {
                bindSendingProgress(message);
                if (isRecyclable()) setIsRecyclable(false);
                if (contentView != null) {
                    contentView.setText(durationText);
                }
                return;
            } else {
                if (sendProgress != null) {
                    sendProgress.setVisibility(View.GONE);
                }
                if (sendingIcon != null) {
                    sendingIcon.setVisibility(View.GONE);
                }
            }
            if (!isRecyclable()) {
                setIsRecyclable(true);
            }
            String currentUrl = getMediaUrl();
            boolean isPlaying = !TextUtils.isEmpty(currentUrl) && currentUrl.contentEquals(AudioPlayer.getInstance().getCurrentUrl());
            if (isPlaying) {
                IMKit.logDebug("MessageRecyclerView", "is playing = " + currentUrl);
                playbackListener = new AudioPlaybackListener(this, context, durationText);
                AudioPlayer.getInstance().setListener(playbackListener);
            } else {
                IMKit.logDebug("MessageRecyclerView", "not playing = " + currentUrl);
                if (contentView != null) {
                    contentView.setText(durationText);
                }
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
                playButton.setImageResource(isPlaying ? DrawableRes.audioStop : DrawableRes.audioPlay);
                // The click lambda captures this bind's duration text, which onAudioClick and the
                // listener restore when playback stops.
                playButton.setOnClickListener(v -> onAudioClick(durationText, v));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the sender id to the logged-in user's id with contentEquals, so case must match,
     * unlike isSentByCurrentUser. It is false when no one is logged in or the sender id is empty.
     */
    public final boolean isOwnMessage() {
        UserProfile user = IMKit.getInstance().getCurrentClient();
        return user != null && message.getSender() != null && !TextUtils.isEmpty(message.getSender().readUserId()) && message.getSender().readUserId().contentEquals(user.readUserId());
    }

    /**
     * A null or empty type list in PickerOptions makes every message selectable. Otherwise the
     * message type must equal a listed name exactly, case included.
     */
    public final boolean isSelectableMessage() {
        List<String> types = PickerOptions.getInstance().getNameList();
        if (types == null || types.size() == 0) {
            return true;
        }
        for (String type : types) {
            if (type.equals(message.getMessageTypeOrDefault())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the system-event icon and the grey "joined" text; the addMember type uses this branch.
     */
    public final void bindAddMember() {
        IMKit.logDebug("MessageRecyclerView", "setAddMember");
        if (joinIcon != null) {
            joinIcon.setImageResource(DrawableRes.systemEvent);
        }
        if (contentView != null) {
            contentView.setText(itemView.getContext().getString(StringIds.joinedRoom));
            contentView.setTextColor(Color.GRAY);
        }
    }

    /**
     * setText with a resource id shows the localized "call ended" text.
     */
    public void bindEndCall() {
        if (contentView != null) {
            contentView.setText(StringIds.callEnded);
        }
    }

    public void bindMissingCall() {
        if (contentView != null) {
            contentView.setText(StringIds.callMissed);
        }
    }

    /**
     * Each bind resets or overwrites the state a recycled row may still show from an earlier
     * message: menus, selection, colours, time, avatar, grouping, status icon, reply and body. The
     * body branch is picked by a case-insensitive match on the message type, and announcement
     * messages are checked only after every named type.
     */
    @Override
    public void bind(final MessagePacket message) {
        // Stored before the liveness check, so handlers see the new message even if the views are
        // not refreshed.
        this.message = message;
        if (!isViewAlive()) {
            return;
        }
        if (this.message == null) {
            Log.e("MessageRecyclerView", "null message");
        }
        // The popup menus are rebuilt on every bind because their items depend on the message's
        // type and status. actionMenu is built in the UIMenuController menu mode.
        // messageActionMenu is built for the UIMenuController menu type, or for
        // WithMessageMenuType in that mode. When filtering leaves no items the field is set to
        // null, and onMenuButtonClick then returns without showing anything.
        if (bubbleView != null) {
            boolean isRecyclerClick = PickerOptions.getInstance().getMenuMode() == PickerOptions.MenuMode.UIMenuController;
            if (isRecyclerClick) {
                final List<String> menuList = getContextMenuItems();
                if (!menuList.isEmpty()) {
                    actionMenu = new ContextMenuPopup(context);
                    actionMenu.attach(bubbleView, menuList, new ContextMenuPopup.ContextMenuListener() {
                        @Override
                        public boolean onMenuShown(View rowContainer, View cellContainer, int position) {
                            getListener().onMenuVisibilityChanged(true);
                            return true;
                        }

                        @Override
                        public void onMenuDismissed() {
                            getListener().onMenuVisibilityChanged(false);
                        }

                        @Override
                        public void onItemSelected(View rowContainer, int position, int stringId) {
                            // The popup's third argument indexes the filtered title list; the
                            // title is turned back into its handler, which is called with a null
                            // item, and no handler reads that argument.
                            getMenuClickListener(menuList.get(stringId)).onMenuItemClick(null);
                        }
                    });
                } else {
                    actionMenu = null;
                }
            }
            if (PickerOptions.getInstance().getMenuType() == PickerOptions.MenuType.UIMenuController ||
                    (isRecyclerClick && PickerOptions.getInstance().getMenuType() == PickerOptions.MenuType.WithMessageMenuType)) {
                final List<String> menuList = getContextMenuItems();
                if (!menuList.isEmpty()) {
                    messageActionMenu = new ContextMenuPopup(context);
                    messageActionMenu.attach(bubbleView, menuList, new ContextMenuPopup.ContextMenuListener() {
                        @Override
                        public boolean onMenuShown(View rowContainer, View cellContainer, int position) {
                            getListener().onMenuVisibilityChanged(true);
                            return true;
                        }

                        @Override
                        public void onMenuDismissed() {
                            getListener().onMenuVisibilityChanged(false);
                        }

                        @Override
                        public void onItemSelected(View rowContainer, int position, int stringId) {
                            getMenuClickListener(menuList.get(stringId)).onMenuItemClick(null);
                        }
                    });
                } else {
                    messageActionMenu = null;
                }
            }
        }
        // The checkbox state left from a recycled row belongs to another message, so in selection
        // mode it is rebuilt by looking up this message id in the host's selected list. Rows whose
        // type cannot be selected are drawn at 40% alpha; outside selection mode every row is
        // fully opaque.
        if (selectionCheckbox != null) {
            selectionCheckbox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            bubbleView.setSelected(selectionMode && selectionCheckbox.isSelected());
            if (selectionMode) {
                boolean selected = false;
                if (messageHost != null) {
                    for (MessagePacket m : messageHost.getSelectedMessages()) {
                        if (m.getMessageId().equals(message.getMessageId())) {
                            selected = true;
                            break;
                        }
                    }
                }
                selectionCheckbox.setSelected(selected);
                bubbleView.setSelected(selectionCheckbox.isSelected());
                if (!isSelectableMessage()) {
                    itemView.setAlpha(0.4f);
                } else {
                    itemView.setAlpha(1.0f);
                }
            } else {
                itemView.setAlpha(1.0f);
            }
        }
        // Own messages use the selected-text colour and others use the value from
        // getSelectedIndex, applied as a colour. A value of 0 leaves the content view's layout
        // colour as it is, but the cancel and retry labels take the value whatever it is.
        boolean isSendFromUser = isSentByCurrentUser(message);
        int textColor = isSendFromUser ? PickerOptions.getInstance().getSelectedTextColor() : PickerOptions.getInstance().getSelectedIndex();
        if (contentView != null) {
            if (textColor != 0) {
                contentView.setTextColor(textColor);
            }
            if (cancelView != null) {
                cancelView.setTextColor(textColor);
            }
            if (retryView != null) {
                retryView.setTextColor(textColor);
            }
        }
        // A message time of 0 or less leaves the time text empty.
        long t = message.getMessageTimeValue();
        String timeText = "";
        if (t > 0) {
            if (android.text.format.DateFormat.is24HourFormat(context)) {
                timeText = timeFormat24h.format(new Date(t));
            } else {
                timeText = timeFormat12h.format(new Date(t));
            }
        }
        if (timeView != null) {
            // Text and url messages count as edited when updatedAt is more than 3000 ms after the
            // message time. Sent at 1,000,000 and updated at 1,004,000 gives a gap of 4000, so it
            // is labelled; an update at 1,002,000 is not. The label goes before the time on own
            // messages and after it on others.
            if (this.message.getUpdatedAtValue() > this.message.getMessageTimeValue() + 3000 && (this.message.getMessageTypeOrDefault().equalsIgnoreCase("text") || this.message.getMessageTypeOrDefault().equalsIgnoreCase("url"))) {
                StringBuilder sb = new StringBuilder();
                if (isSentByCurrentUser(this.message)) {
                    sb.append(context.getString(StringIds.edited)).append(" ").append(timeText);
                } else {
                    sb.append(timeText).append(" ").append(context.getString(StringIds.edited));
                }
                timeText = sb.toString();
            }
            timeView.setText(timeText);
        }
        final UserProfile user = message.getSender();
        if (isViewAlive()) {
            // The value from getItemSpacing() is used as the default avatar resource, and -1 means
            // none.
            int defAvatarId = PickerOptions.getInstance().getItemSpacing();
            // With no sender, the avatar, initial and name are cleared so a recycled row shows
            // nothing from the message it held before.
            if (user == null) {
                if (avatarView != null) {
                    if (defAvatarId == -1) {
                        avatarView.setImageBitmap(null);
                    } else {
                        GlideHelper.getRequestManager(context)
                                .loadResourceId(defAvatarId)
                                .circleCrop().dontAnimate().into(avatarView);
                    }
                }
                if (avatarLetterView != null) {
                    avatarLetterView.setText("");
                }
                if (senderNameView != null) {
                    senderNameView.setText("");
                }
            } else {
                if (avatarView != null) {
                    String userAvatar = user.readAvatarUrl();
                    if (!TextUtils.isEmpty(userAvatar)) {
                        RequestBuilder<?> requestBuilder;
                        // Integer.MIN_VALUE is Glide's SIZE_ORIGINAL, so animated avatars are
                        // decoded at full size in ARGB_8888. Only the non-GIF requests also set an
                        // error drawable.
                        if (userAvatar.endsWith(".gif")) {
                            if (defAvatarId == -1) {
                                requestBuilder = GlideHelper.getRequestManager(context)
                                        .asGif()
                                        .load(IMGlideModule.buildGlideUrl(userAvatar))
                                        .centerCrop()
                                        .apply(new RequestOptions().override(Integer.MIN_VALUE).format(DecodeFormat.PREFER_ARGB_8888));
                            } else {
                                requestBuilder = GlideHelper.getRequestManager(context)
                                        .asGif()
                                        .load(IMGlideModule.buildGlideUrl(userAvatar))
                                        .centerCrop()
                                        .apply(new RequestOptions().override(Integer.MIN_VALUE).format(DecodeFormat.PREFER_ARGB_8888))
                                        .placeholder(defAvatarId);
                            }
                        } else {
                            if (defAvatarId == -1) {
                                requestBuilder = GlideHelper.getRequestManager(context)
                                        .load(IMGlideModule.buildGlideUrl(userAvatar))
                                        .centerCrop().dontAnimate();
                            } else {
                                requestBuilder = GlideHelper.getRequestManager(context)
                                        .load(IMGlideModule.buildGlideUrl(userAvatar))
                                        .centerCrop().dontAnimate().placeholder(defAvatarId).error(defAvatarId);
                            }
                        }
                        requestBuilder.into(avatarView);
                    } else {
                        if (defAvatarId == -1) {
                            avatarView.setImageBitmap(null);
                        } else {
                            GlideHelper.getRequestManager(context)
                                    .loadResourceId(defAvatarId)
                                    .circleCrop().dontAnimate().into(avatarView);
                        }
                    }
                }
                String userName = user.readNickname();
                if (senderNameView != null) {
                    // When footers are on, the sender name is hidden and emptied; the grouping
                    // code below shows it again only when footers are off.
                    if (PickerOptions.getInstance().isShowFooter()) {
                        senderNameView.setVisibility(View.GONE);
                        senderNameView.setText("");
                    } else {
                        senderNameView.setVisibility(View.VISIBLE);
                        senderNameView.setText(userName);
                    }
                }
                if (avatarLetterView != null) {
                    // The initial is the first UTF-16 char of the nickname; an empty or null
                    // nickname gives an empty initial.
                    if (TextUtils.isEmpty(userName)) {
                        avatarLetterView.setText("");
                    } else {
                        avatarLetterView.setText(userName.substring(0, 1));
                    }
                }
            }
        }
        // The flag can combine bits, and the branches run one after another. Flag 5 (head and
        // tail) shows the avatar in the head branch, keeps it in the tail branch because the head
        // bit is set, then shows the time and read label. Flag 2 alone hides the avatar, name and
        // status and keeps the time's space with INVISIBLE. With grouping disabled none of these
        // visibilities are touched.
        int groupingFlag = message.getProgress();
        if (PickerOptions.getInstance().isMessageGroupingEnabled()) {
            boolean isGroupHead = (groupingFlag & 1) > 0;
            boolean isGroupInter = (groupingFlag & 2) > 0;
            boolean isGroupEnd = (groupingFlag & 4) > 0;
            if (isGroupHead) {
                // The avatar and initial are shown only on other people's messages; own messages
                // leave them as the layout set them.
                if (avatarView != null && !isSentByCurrentUser(this.message)) {
                    avatarView.setVisibility(View.VISIBLE);
                }
                if (avatarLetterView != null && !isSentByCurrentUser(this.message)) {
                    avatarLetterView.setVisibility(View.VISIBLE);
                }
                if (statusIconView != null) {
                    statusIconView.setVisibility(View.GONE);
                }
                if (readStatusView != null) {
                    readStatusView.setVisibility(View.GONE);
                }
                if (timeView != null) {
                    timeView.setVisibility(View.INVISIBLE);
                }
                if (senderNameView != null && !PickerOptions.getInstance().isShowFooter()) {
                    senderNameView.setVisibility(View.VISIBLE);
                }
            }
            if (isGroupInter) {
                if (avatarView != null && !isGroupHead) {
                    avatarView.setVisibility(View.GONE);
                }
                if (avatarLetterView != null && !isGroupHead) {
                    avatarLetterView.setVisibility(View.GONE);
                }
                if (senderNameView != null && !isGroupHead) {
                    senderNameView.setVisibility(View.GONE);
                }
                if (statusIconView != null) {
                    statusIconView.setVisibility(View.GONE);
                }
                if (readStatusView != null) {
                    readStatusView.setVisibility(View.GONE);
                }
                if (timeView != null) {
                    timeView.setVisibility(View.INVISIBLE);
                }
            }
            if (isGroupEnd) {
                if (avatarView != null && !isGroupHead) {
                    avatarView.setVisibility(View.GONE);
                }
                if (avatarLetterView != null && !isGroupHead) {
                    avatarLetterView.setVisibility(View.GONE);
                }
                if (senderNameView != null && !isGroupHead) {
                    senderNameView.setVisibility(View.GONE);
                }
                if (statusIconView != null) {
                    statusIconView.setVisibility(View.VISIBLE);
                }
                if (readStatusView != null) {
                    readStatusView.setVisibility(View.VISIBLE);
                }
                if (timeView != null) {
                    timeView.setVisibility(View.VISIBLE);
                }
            }
            IMKit.logDebug("grouping", this.message.getMessage() + "\t" + (isGroupHead ? "Head|" : "") + (isGroupInter ? "Inter|" : "") + (isGroupEnd ? "Tail|" : ""));
            // Padding goes on the grouping view's parent. The captured originals are the base for
            // every case.
            if (groupingView != null) {
                View parentView = (View) groupingView.getParent();
                if (parentView != null) {
                    if (originalPaddingTop == -1) {
                        originalPaddingTop = parentView.getPaddingTop();
                        originalPaddingBottom = parentView.getPaddingBottom();
                        originalPaddingLeft = parentView.getPaddingLeft();
                        originalPaddingRight = parentView.getPaddingRight();
                    }
                    // With original top and bottom padding of 16: flag 2 gives 4 and 4; flag 3
                    // gives 16 and 4; flag 1 gives 16 and 4; flag 4 gives 4 and 16; flags 5 and 0
                    // give the full 16 and 16. Integer division rounds down, so a padding of 10
                    // becomes 2.
                    if (isGroupInter) {
                        if (!isGroupHead) {
                            parentView.setPadding(originalPaddingLeft, originalPaddingTop / 4, originalPaddingRight, originalPaddingBottom / 4);
                        } else {
                            parentView.setPadding(originalPaddingLeft, originalPaddingTop, originalPaddingRight, originalPaddingBottom / 4);
                        }
                    } else {
                        if (!isGroupHead || isGroupEnd) {
                            if (isGroupEnd && !isGroupHead) {
                                parentView.setPadding(originalPaddingLeft, originalPaddingTop / 4, originalPaddingRight, originalPaddingBottom);
                            } else {
                                parentView.setPadding(originalPaddingLeft, originalPaddingTop, originalPaddingRight, originalPaddingBottom);
                            }
                        } else {
                            parentView.setPadding(originalPaddingLeft, originalPaddingTop, originalPaddingRight, originalPaddingBottom / 4);
                        }
                    }
                }
            }
        }
        // The status-icon switch. While sending, the tinted sending icon is shown and the time is
        // blanked. On failure, the value from getColumnCount is used as the icon's drawable id and
        // tinted only when it is the library's own failed icon; any other icon is shown without a
        // filter.
        switch (message.getRetries()) {
            case 0:
            case 1:
                setStatusIcon(0);
                break;
            case 11:
                statusIconView.setColorFilter(ContextCompat.getColor(itemView.getContext(), ColorRes.statusIconTint));
                setStatusIcon(DrawableRes.statusSending);
                timeView.setText("");
                break;
            case 99:
                int failedIcon = PickerOptions.getInstance().getColumnCount();
                if (failedIcon == DrawableRes.statusFailed) {
                    statusIconView.setColorFilter(ContextCompat.getColor(itemView.getContext(), ColorRes.failedIconTint));
                } else {
                    statusIconView.setColorFilter(null);
                }
                setStatusIcon(failedIcon);
                break;
            default:
                setStatusIcon(0);
                break;
        }
        // Resend and Cancel show only on a failed message.
        if (retryView != null) retryView.setVisibility(message.getRetries() == 99 ? View.VISIBLE : View.GONE);
        if (cancelView != null) cancelView.setVisibility(message.getRetries() == 99 ? View.VISIBLE : View.GONE);
        // A reply hides the URL preview. Without one, the reply fields are emptied so a recycled
        // row does not show an old quote.
        if (message.getReply() != null) {
            bindReply(message);
            if (urlPreviewLayout != null) {
                urlPreviewLayout.setVisibility(View.GONE);
            }
        } else {
            if (replyAvatarView != null) {
                replyAvatarView.setImageBitmap(null);
            }
            if (replyNameView != null) {
                replyNameView.setText("");
            }
            if (replyContentView != null) {
                replyContentView.setText("");
            }
            if (replyImageView != null) {
                replyImageView.setImageBitmap(null);
            }
        }
        // Messages with an empty type get a literal "Empty Type" label.
        if (TextUtils.isEmpty(this.message.getMessageTypeOrDefault())) {
            Log.e("MessageRecyclerView", "Empty type");
            contentView.setText("Empty Type");
        } else if (this.message.getMessageTypeOrDefault().equalsIgnoreCase("text")) {
            if (contentView != null) {
                String text = this.message.getMessage();
                // The pattern is compiled on every bind. All of its matches are joined, so text
                // equals the joined string only when the matches cover the whole text with no
                // gaps; an empty text passes as well.
                final Pattern emoji = Pattern.compile("(?:[\ud83c\udf00-\ud83d\uddff]|[\ud83e\udd00-\ud83e\uddff]|[\ud83d\ude00-\ud83d\ude4f]|[\ud83d\ude80-\ud83d\udeff]|[\u2600-\u26ff]\ufe0f?|[\u2700-\u27bf]\ufe0f?|\u24c2\ufe0f?|[\ud83c\udde6-\ud83c\uddff]{1,2}|[\ud83c\udd70\ud83c\udd71\ud83c\udd7e\ud83c\udd7f\ud83c\udd8e\ud83c\udd91-\ud83c\udd9a]\ufe0f?|[#*0-9]\ufe0f?\u20e3|[\u2194-\u2199\u21a9-\u21aa]\ufe0f?|[\u2b05-\u2b07\u2b1b\u2b1c\u2b50\u2b55]\ufe0f?|[\u2934\u2935]\ufe0f?|[\u3030\u303d]\ufe0f?|[\u3297\u3299]\ufe0f?|[\ud83c\ude01\ud83c\ude02\ud83c\ude1a\ud83c\ude2f\ud83c\ude32-\ud83c\ude3a\ud83c\ude50\ud83c\ude51]\ufe0f?|[\u203c\u2049]\ufe0f?|[\u25aa\u25ab\u25b6\u25c0\u25fb-\u25fe]\ufe0f?|[\u00a9\u00ae]\ufe0f?|[\u2122\u2139]\ufe0f?|\ud83c\udc04\ufe0f?|\ud83c\udccf\ufe0f?|[\u231a\u231b\u2328\u23cf\u23e9-\u23f3\u23f8-\u23fa]\ufe0f?)+");
                StringBuilder sb = new StringBuilder();
                Matcher matcher = emoji.matcher(text);
                while (matcher.find()) {
                    sb.append(matcher.group());
                }
                // The base size is recorded once, from the first text row bound, and shared by all
                // rows.
                if (defaultTextSize == 0) {
                    defaultTextSize = contentView.getTextSize();
                }
                // Messages made only of emoji are shown at double size without a bubble
                if (this.message.getReply() == null && text.equals(sb.toString())) {
                    contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * 2);
                    ((View) contentView.getParent()).setBackground(null);
                } else {
                    contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
                    ((View) contentView.getParent()).setBackgroundResource(isSendFromUser ? PickerOptions.getInstance().getTabSelectedColor() : PickerOptions.getInstance().getTabColor());
                }
                // Sets the visible text, with any search highlight, after the size and background
                // are chosen.
                setHighlightSearchText(this.message.getMessage());
            }
            // A text message that carries an original URL also gets a link preview.
            if (!TextUtils.isEmpty(this.message.getOriginalUrl())) {
                bindUrlPreview(this.message);
            }
        } else if (this.message.getMessageTypeOrDefault().equalsIgnoreCase("url")) {
            bindUrlPreview(this.message);
        } else if (this.message.getMessageTypeOrDefault().equalsIgnoreCase("audio")) {
            bindAudioMessage(message);
        } else if (this.message.getMessageTypeOrDefault().equalsIgnoreCase("image")) {
            // Image and video thumbnails are loaded first. A message still sending keeps the row
            // non-recyclable and shows the upload ring; otherwise the row is made recyclable and
            // the sending views are hidden.
            loadImageThumbnail(this.message, DrawableRes.imagePlaceholder);
            if (this.message.getRetries() == 11) {
                if (isRecyclable()) setIsRecyclable(false);
                bindSendingProgress(this.message);
            } else {
                if (!isRecyclable()) {
                    setIsRecyclable(true);
                }
                if (sendProgress != null) {
                    sendProgress.setVisibility(View.GONE);
                }
                if (sendingIcon != null) {
                    sendingIcon.setVisibility(View.GONE);
                }
            }
        } else if (this.message.getMessageTypeOrDefault().equalsIgnoreCase("video")) {
            loadImageThumbnail(this.message, DrawableRes.videoPlaceholder);
            if (this.message.getRetries() == 11) {
                if (isRecyclable()) setIsRecyclable(false);
                bindSendingProgress(this.message);
            } else {
                if (!isRecyclable()) {
                    setIsRecyclable(true);
                }
                if (sendProgress != null) {
                    sendProgress.setVisibility(View.GONE);
                }
                if (sendingIcon != null) {
                    sendingIcon.setVisibility(View.GONE);
                }
                // The play overlay is shown only after upload; bindSendingProgress hides it while
                // sending.
                if (videoPlayIcon != null) {
                    videoPlayIcon.setVisibility(View.VISIBLE);
                }
            }
        } else if (this.message.getMessageTypeOrDefault().equalsIgnoreCase("file")) {
            // Builds the shown name from the extra JSON.
            // {"fileName":"report","fileExtension":"pdf"} gives "report.pdf", and missing keys
            // give "unknown.unknown". Without extra JSON the content text is left unchanged.
            JSONObject object = this.message.getExtraJson();
            if (object != null) {
                String fileName = object.optString("fileName", "unknown");
                String extension = object.optString("fileExtension", "unknown");
                fileName = fileName + "." + extension;
                contentView.setText(fileName);
            }
            if (this.message.getRetries() == 11) {
                if (isRecyclable()) setIsRecyclable(false);
                bindSendingProgress(this.message);
            } else {
                if (!isRecyclable()) {
                    setIsRecyclable(true);
                }
                if (sendProgress != null) {
                    sendProgress.setVisibility(View.GONE);
                }
                if (sendingIcon != null) {
                    sendingIcon.setVisibility(View.GONE);
                }
            }
        } else if (this.message.getMessageTypeOrDefault().equalsIgnoreCase("date")) {
            if (isViewAlive()) {
                // Date separator rows show only the date part of the message time, in the device's
                // format.
                String timeString = DateUtils.formatDateTime(context, this.message.getMessageTimeValue(), DateUtils.FORMAT_SHOW_DATE);
                if (contentView != null) {
                    contentView.setTextColor(context.getResources().getColor(ColorRes.systemText));
                    contentView.setText(timeString);
                }
            }
        } else if (this.message.getMessageTypeOrDefault().equalsIgnoreCase("location")) {
            if (contentView != null) {
                if (!TextUtils.isEmpty(this.message.getMessage())) {
                    contentView.setText(String.format("%s", this.message.getMessage()));
                } else {
                    // Without a message text, coordinates are shown with %f, six decimals in the
                    // default locale: 25.033 and 121.5654 become "25.033000,121.565400".
                    contentView.setText(String.format("%f,%f", this.message.getLatitudeValue(), this.message.getLongitudeValue()));
                }
            }
        } else if (this.message.getMessageTypeOrDefault().equalsIgnoreCase("sticker")) {
            if (isViewAlive()) {
                if (!TextUtils.isEmpty(this.message.getSticker())) {
                    // Stickers are drawn in a square sized from a dimension resource and loaded
                    // from the app's assets under the sticker pack folder. Disk caching is off for
                    // these local assets, and the value from getDefaultColor serves as the error
                    // drawable.
                    ViewGroup.LayoutParams layoutParams = mediaView.getLayoutParams();
                    int thirdDimenRes = context.getResources().getDimensionPixelSize(DimenIds.thirdDimenRes);
                    layoutParams.height = thirdDimenRes;
                    layoutParams.width = thirdDimenRes;
                    mediaView.setLayoutParams(layoutParams);
                    String imageUrl = "file:///android_asset/" + PickerOptions.getInstance().getStickerPackName() + "/" + this.message.getSticker();
                    GlideHelper.getRequestManager(context)
                            .loadUri(Uri.parse(imageUrl))
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .error(PickerOptions.getInstance().getDefaultColor())
                            .fitCenter()
                            .dontAnimate()
                            .into(mediaView);
                }
            }
        } else if (this.message.getMessageTypeOrDefault().equalsIgnoreCase("joinRoom")) {
            if (joinIcon != null) {
                joinIcon.setImageResource(DrawableRes.systemEvent);
            }
            if (contentView != null) {
                // The joined text is shown only when the message has a sender; otherwise the
                // content view keeps what it had.
                if (message.getSender() != null) {
                    contentView.setText(itemView.getContext().getString(StringIds.joinedRoom));
                    contentView.setTextColor(Color.GRAY);
                }
            }
        } else if (this.message.getMessageTypeOrDefault().equalsIgnoreCase("leaveRoom")) {
            if (joinIcon != null) {
                joinIcon.setImageResource(DrawableRes.systemEvent);
            }
            if (contentView != null) {
                if (message.getSender() != null) {
                    contentView.setText(itemView.getContext().getString(StringIds.leftRoom));
                }
            }
        } else if (this.message.getMessageTypeOrDefault().equalsIgnoreCase("addMember")) {
            bindAddMember();
        } else if (this.message.getMessageTypeOrDefault().equalsIgnoreCase("addMembers")) {
            IMKit.logDebug("MessageRecyclerView", "setAddMembers");
            if (joinIcon != null) {
                joinIcon.setImageResource(DrawableRes.systemEvent);
            }
            if (contentView != null) {
                if (!TextUtils.isEmpty(this.message.getMessage())) {
                    contentView.setTextColor(Color.GRAY);
                    try {
                        // The message text is a JSON array of member objects; only entries with a
                        // nickname are joined with ", " and the trailing separator is cut off.
                        // [{"nickname":"Ann"},{"id":3},{"nickname":"Bo"}] gives "Ann, Bo". A parse
                        // error is logged and leaves the earlier text.
                        JSONArray array = new JSONArray(this.message.getMessage());
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject member = array.getJSONObject(i);
                            if (member.has("nickname")) {
                                sb.append(member.getString("nickname"));
                                sb.append(", ");
                            }
                        }
                        if (sb.length() >= 2) {
                            sb.setLength(sb.length() - 2);
                        }
                        String name = this.message.getSender() != null ? this.message.getSender().readNickname() : "";
                        contentView.setText(itemView.getContext().getString(StringIds.addedMembers, name, sb.toString()));
                    } catch (JSONException e) {
                        Log.e("MessageRecyclerView", "setAddMembers", e);
                    }
                }
            }
        } else if (this.message.getMessageTypeOrDefault().equalsIgnoreCase("recall")) {
            if (contentView != null) {
                String name = "";
                if (message.getSender() != null) {
                    name = message.getSender().readNickname();
                }
                if (TextUtils.isEmpty(name)) {
                    name = "";
                }
                // The sender's nickname, or an empty string, is put into the localized recall
                // string, which is then rendered as HTML.
                String text = context.getResources().getString(StringIds.recalled, name);
                contentView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
                contentView.setTextColor(context.getResources().getColor(ColorRes.systemText));
            }
        } else if (this.message.getMessageTypeOrDefault().equalsIgnoreCase("missingCall")) {
            bindMissingCall();
        } else if (this.message.getMessageTypeOrDefault().equalsIgnoreCase("waitingCall")) {
            if (contentView != null) {
                // Outgoing and incoming waiting calls use different strings, chosen by whether the
                // current user sent the message.
                if (isSentByCurrentUser(message)) {
                    contentView.setText(StringIds.callWaitingOutgoing);
                } else {
                    contentView.setText(StringIds.callWaitingIncoming);
                }
            }
        } else if (this.message.getMessageTypeOrDefault().equalsIgnoreCase("endCall")) {
            bindEndCall();
        } else if (this.message.isAnnouncement()) {
            IMKit.logDebug("MessageRecyclerView", "setAnnouncement: " + message.getMessageId() + ", " + message.getMessageTypeOrDefault());
            if (contentView != null) {
                String content = message.getMessage();
                contentView.setText(content);
                int color = PickerOptions.getInstance().getAnnouncementTextColor();
                contentView.setTextColor(color);
            }
        } else {
            if (contentView != null) {
                // Types not handled above show a generic label with the current text colour at 70%
                // alpha.
                contentView.setText(StringIds.unsupportedMessage);
                contentView.setTextColor(withAlpha(contentView.getCurrentTextColor(), 0.7f));
            }
        }
    }

    /**
     * Shows the read receipt. A count of 2 or less gives the plain "read" label, and higher counts
     * use the counted string (5 gives the counted text with 5). The label is then emptied and
     * hidden for a count of 0 or any status other than sent (1). With grouping on, it also stays
     * hidden unless the message is a group tail (flag 4).
     */
    @Override
    public void setProgress(int count) {
        IMKit.logDebug("MessageRecyclerView", "setNumRead:" + message.getMessage() + " , count:" + count);
        if (readStatusView == null) {
            IMKit.logDebug("MessageRecyclerView", "setNumRead:" + message.getMessage() + " , readTextView");
            return;
        }
        if (count <= 2) {
            readStatusView.setText(itemView.getContext().getString(StringIds.read));
        } else {
            readStatusView.setText(itemView.getContext().getString(StringIds.readCount, count));
        }
        if (count == 0 || message.getRetries() != 1) {
            readStatusView.setText("");
            readStatusView.setVisibility(View.GONE);
            IMKit.logDebug("MessageRecyclerView", "setNumRead:" + message.getMessage() + " , count == 0 || mMessage.getStatus() != Message.STATUS_SENT");
        } else {
            if (PickerOptions.getInstance().isMessageGroupingEnabled() && (message.getProgress() & 4) == 0) {
                readStatusView.setVisibility(View.GONE);
                IMKit.logDebug("MessageRecyclerView", "setNumRead:" + message.getMessage() + " , IMWidgetPreferences.getInstance().isMessageGroupingEnabled() && (mMessage.getGroupingFlag() & Message.GROUPING_FLAG_TAIL) == 0");
            } else {
                IMKit.logDebug("MessageRecyclerView", "setNumRead:" + message.getMessage() + " , VISIBLE");
                readStatusView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills the quote box from the replied-to message. The quoted text is set first and then
     * replaced for media: image and video show a type label and a round thumbnail, stickers load
     * from assets, and files show the title. Text colour follows the sender rule used in bind()
     * unless reply colours are fixed. Failures are logged so the rest of bind() still runs.
     */
    public void bindReply(MessagePacket message) {
        try {
            if (replyView != null) {
                replyView.setVisibility(View.VISIBLE);
            } else {
                Log.e("MessageRecyclerView", "null replyView");
            }
            boolean isSendFromUser = isSentByCurrentUser(message);
            int textColor = isSendFromUser ? PickerOptions.getInstance().getSelectedTextColor() : PickerOptions.getInstance().getSelectedIndex();
            UserProfile user = message.getReply().getSender();
            if (user != null) {
                String userAvatar = user.readAvatarUrl();
                if (replyAvatarView != null) {
                    if (!TextUtils.isEmpty(userAvatar)) {
                        replyAvatarView.setVisibility(View.VISIBLE);
                        GlideHelper.getRequestManager(context)
                                .load(IMGlideModule.buildGlideUrl(userAvatar))
                                .circleCrop().dontAnimate().into(replyAvatarView);
                    } else {
                        replyAvatarView.setVisibility(View.GONE);
                    }
                }
                if (replyNameView != null) {
                    replyNameView.setText(user.readNickname());
                }
            }
            if (replyContentView != null) {
                replyContentView.setText(message.getReply().getMessage());
                if (!PickerOptions.getInstance().isReplyTextColorFixed()) {
                    replyContentView.setTextColor(textColor);
                }
            }
            if (message.getReply().getMessageTypeOrDefault().equalsIgnoreCase("image") || message.getReply().getMessageTypeOrDefault().equalsIgnoreCase("video")) {
                if (replyContentView != null) {
                    replyContentView.setText(message.getReply().getMessageTypeOrDefault().equalsIgnoreCase("image") ? StringIds.image : StringIds.video);
                    if (!PickerOptions.getInstance().isReplyTextColorFixed()) {
                        replyContentView.setTextColor(textColor);
                    }
                }
                String thumbnail = message.getReply().getThumbnailUrl();
                if (replyImageView != null) {
                    if (!TextUtils.isEmpty(thumbnail)) {
                        replyImageView.setVisibility(View.VISIBLE);
                        GlideHelper.getRequestManager(context)
                                .load(IMGlideModule.buildGlideUrl(thumbnail))
                                .circleCrop().dontAnimate().into(replyImageView);
                    } else {
                        replyImageView.setVisibility(View.GONE);
                    }
                }
            } else if (message.getReply().getMessageTypeOrDefault().equalsIgnoreCase("sticker") &&
                    !TextUtils.isEmpty(message.getReply().getSticker())) {
                if (replyContentView != null) {
                    replyContentView.setText(StringIds.sticker);
                    if (!PickerOptions.getInstance().isReplyTextColorFixed()) {
                        replyContentView.setTextColor(textColor);
                    }
                }
                if (replyImageView != null) {
                    replyImageView.setVisibility(View.VISIBLE);
                    String imageUrl = "file:///android_asset/" + PickerOptions.getInstance().getStickerPackName() + "/" + message.getReply().getSticker();
                    GlideHelper.getRequestManager(context)
                            .loadUri(Uri.parse(imageUrl))
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .fitCenter().dontAnimate().into(replyImageView);
                }
            } else if (message.getReply().getMessageTypeOrDefault().equalsIgnoreCase("file")) {
                if (replyContentView != null) {
                    replyContentView.setText(message.getReply().getTitle());
                }
                if (replyImageView != null) {
                    replyImageView.setVisibility(View.GONE);
                }
            } else {
                if (replyImageView != null) {
                    replyImageView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Log.e("MessageRecyclerView", "setReply", e);
        }
    }

    /**
     * Does nothing, not even setting the text, when the layout has no preview container. Otherwise
     * the text gets a web-link handler and a preview is needed. A new fetch starts only when title
     * and description are both empty, the message id is at least 24 chars, an original URL exists
     * and the status is sent (1); any earlier task is cancelled first. Other messages show their
     * stored preview.
     */
    public void bindUrlPreview(final MessagePacket message) {
        if (urlPreviewLayout == null) {
            return;
        }
        try {
            if (contentView != null) {
                contentView.setText(message.getMessage());
                contentView.setMovementMethod(LinkTouchHandler.create());
                LinkTouchHandler.install(Linkify.WEB_URLS, contentView).setLinkClickListener((tv, url) -> onLinkClick(tv, url));
            }
            String title = message.getTitle();
            String description = message.getDescription();
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(description) && message.getMessageId().length() >= 24 &&
                    !TextUtils.isEmpty(message.getOriginalUrl()) && message.getRetries() == 1) {
                if (urlPreviewLayout != null) {
                    urlPreviewLayout.setVisibility(View.GONE);
                }
                if (urlPreviewTask != null) {
                    IMKit.logDebug("MessageRecyclerView", "fetchUrlPreview cancel ");
                    urlPreviewTask.cancel();
                    urlPreviewTask = null;
                }
                urlPreviewTask = UrlPreviewUtil.fetchUrlPreview(message.getOriginalUrl(), message, urlPreviewCallback);
            } else {
                bindUrlPreviewContent(message.getThumbnailUrl(), title, description);
            }
        } catch (Exception e) {
            Log.e("MessageRecyclerView", "setUrlPreview", e);
        }
    }

    /**
     * The container shows only when both title and description are present. The thumbnail is shown
     * or hidden on its own, so a preview can have text and no image.
     */
    public void bindUrlPreviewContent(String thumbnailUrl, String title, String description) {
        if (!isViewAlive()) {
            return;
        }
        if (urlPreviewLayout != null) {
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(description)) {
                urlPreviewLayout.setVisibility(View.VISIBLE);
                urlPreviewLayout.setOnClickListener(v -> onUrlPreviewClick(v));
            } else {
                urlPreviewLayout.setVisibility(View.GONE);
            }
        }
        if (urlPreviewImage != null) {
            if (TextUtils.isEmpty(thumbnailUrl)) {
                urlPreviewImage.setImageBitmap(null);
                urlPreviewImage.setVisibility(View.GONE);
            } else {
                urlPreviewImage.setVisibility(View.VISIBLE);
                GlideHelper.getRequestManager(context)
                        .load(IMGlideModule.buildGlideUrl(thumbnailUrl))
                        .placeholder(DrawableRes.imagePlaceholder)
                        .error(DrawableRes.imageError)
                        .circleCrop().into(urlPreviewImage);
            }
        }
        if (urlPreviewTitle != null) {
            urlPreviewTitle.setText(title);
        }
        if (urlPreviewDescription != null) {
            urlPreviewDescription.setText(description);
        }
    }

    /**
     * Maps a menu title back to its handler by comparing it with the localized menu strings, so
     * titles from IMKit or resource arrays must match those strings exactly. It returns null when
     * the view is not alive or no title matches.
     */
    public final MenuItem.OnMenuItemClickListener getMenuClickListener(String title) {
        if (!isViewAlive()) {
            return null;
        }
        if (title.equals(context.getString(StringIds.menuCopy))) {
            return copyClickListener;
        } else if (title.equals(context.getString(StringIds.menuReply))) {
            return replyClickListener;
        } else if (title.equals(context.getString(StringIds.menuForward))) {
            return forwardClickListener;
        } else if (title.equals(context.getString(StringIds.menuForwardAll))) {
            return forwardAllClickListener;
        } else if (title.equals(context.getString(StringIds.menuEdit))) {
            return editClickListener;
        } else if (title.equals(context.getString(StringIds.menuRecall))) {
            return deleteRemoteClickListener;
        } else if (title.equals(context.getString(StringIds.menuResend))) {
            return resendClickListener;
        } else if (title.equals(context.getString(StringIds.menuDeleteLocal))) {
            return deleteLocalClickListener;
        }
        return null;
    }

    /**
     * Compares the ids ignoring case. It is false when no one is logged in or the message has no
     * sender.
     */
    public final boolean isSentByCurrentUser(MessagePacket message) {
        if (IMKit.getInstance().getCurrentClient() == null) {
            return false;
        }
        return message.getSender() != null && message.getSender().readUserId().equalsIgnoreCase(IMKit.getInstance().getCurrentClient().readUserId());
    }

    /**
     * When IMKit is initialized, the title list comes from its per-type menus; otherwise it comes
     * from string-array resources. Text and url share one list, sticker, image and video each have
     * their own, and every other type gets the default list.
     */
    public final List<String> getContextMenuItems() {
        List<String> menuList = IMKit.getInstance().isInitialized() ?
                (message.getMessageTypeOrDefault().equalsIgnoreCase("text") || message.getMessageTypeOrDefault().equalsIgnoreCase("url") ? IMKit.getInstance().getTextMenu() :
                        (message.getMessageTypeOrDefault().equalsIgnoreCase("sticker")) ? IMKit.getInstance().getStickerMenu() :
                                (message.getMessageTypeOrDefault().equalsIgnoreCase("image")) ? IMKit.getInstance().getImageMenu() :
                                        (message.getMessageTypeOrDefault().equalsIgnoreCase("video")) ? IMKit.getInstance().getVideoMenu() :
                                                IMKit.getInstance().getDefaultMenu()) :
                (message.getMessageTypeOrDefault().equalsIgnoreCase("text") || message.getMessageTypeOrDefault().equalsIgnoreCase("url") ?
                        Arrays.asList(context.getResources().getStringArray(ArrayRes.textMenu)) :
                        (message.getMessageTypeOrDefault().equalsIgnoreCase("sticker") ? Arrays.asList(context.getResources().getStringArray(ArrayRes.stickerMenu)) :
                                (message.getMessageTypeOrDefault().equalsIgnoreCase("image") ? Arrays.asList(context.getResources().getStringArray(ArrayRes.imageMenu)) :
                                        (message.getMessageTypeOrDefault().equalsIgnoreCase("video") ? Arrays.asList(context.getResources().getStringArray(ArrayRes.videoMenu)) :
                                                Arrays.asList(context.getResources().getStringArray(ArrayRes.defaultMenu))))));

        List<String> filteredMenu = new ArrayList<>();
        for (String menu : menuList) {
            // Each title starts as accepted only while the view is alive, so a dead view yields an
            // empty list. A failed text message (status 99) loses Copy, Reply, Forward, Forward
            // All, Edit and Recall, and keeps Resend and Delete Local.
            boolean accept = isViewAlive();
            // Copy is only offered for sent (status 1) text messages. Reply, Forward and Forward
            // All need status 1. Edit needs an own message, editing enabled, status 1 and type
            // text or url. Recall needs an own message, status 1 and a type other than recall.
            // Resend and Delete Local need status 99 (failed). Other titles are kept.
            if (accept && menu.equals(context.getString(StringIds.menuCopy))) {
                accept = message.getRetries() == 1 && message.getMessageTypeOrDefault().equalsIgnoreCase("text");
            } else if (accept && (menu.equals(context.getString(StringIds.menuReply)) ||
                    menu.equals(context.getString(StringIds.menuForward)) ||
                    menu.equals(context.getString(StringIds.menuForwardAll)))) {
                accept = message.getRetries() == 1;
            } else if (accept && menu.equals(context.getString(StringIds.menuEdit))) {
                accept = isOwnMessage() && PickerOptions.getInstance().isEditEnabled() && message.getRetries() == 1 && (message.getMessageTypeOrDefault().equalsIgnoreCase("text") || message.getMessageTypeOrDefault().equalsIgnoreCase("url"));
            } else if (accept && menu.equals(context.getString(StringIds.menuRecall))) {
                accept = isOwnMessage() && message.getRetries() == 1 && !message.getMessageTypeOrDefault().equalsIgnoreCase("recall");
            } else if (accept && (menu.equals(context.getString(StringIds.menuResend)) || menu.equals(context.getString(StringIds.menuDeleteLocal)))) {
                accept = message.getRetries() == 99;
            }
            if (accept) {
                filteredMenu.add(menu);
            }
        }
        return filteredMenu;
    }

    /**
     * A resource id of 0 hides the status icon instead of loading an image.
     */
    public void setStatusIcon(int iconRes) {
        if (statusIconView != null) {
            if (iconRes != 0) {
                statusIconView.setImageResource(iconRes);
                statusIconView.setVisibility(View.VISIBLE);
            } else {
                statusIconView.setVisibility(View.GONE);
            }
        }
    }

    private void onMenuButtonClick(View view) {
        // Branches follow the declaration order of the menu types
        switch (PickerOptions.getInstance().getMenuType().ordinal()) {
            // Shows the popup in the UIMenuController menu mode, or returns when it has no items;
            // in any other mode it reports an action click.
            case 0:
                if (PickerOptions.getInstance().getMenuMode() == PickerOptions.MenuMode.UIMenuController) {
                    if (messageActionMenu == null) return;
                    getListener().onMenuVisibilityChanged(true);
                    messageActionMenu.show(0.f);
                    break;
                }
                getListener().onActionClick(message);
                break;
            // Opens the platform context menu on the status icon. initViews registers that menu
            // only in configurations that build no message popup.
            case 1:
                if (statusIconView != null) {
                    statusIconView.showContextMenu();
                }
                break;
            case 2:
                if (messageActionMenu == null) return;
                getListener().onMenuVisibilityChanged(true);
                messageActionMenu.show(0.f);
                break;
            case 3:
                getListener().onActionClick(message);
                break;
            default:
                break;
        }
    }

    /**
     * Views are found on itemView, which the constructors pass in as view, so both refer to the
     * same row. Colours are applied here once per holder, not per bind. context is set before any
     * listener is attached, because isViewAlive, and with it most handlers, returns false while it
     * is null.
     */
    public final void initViews(View view) {
        senderNameView = itemView.findViewById(ViewIds.senderName);
        timeView = itemView.findViewById(ViewIds.time);
        readStatusView = itemView.findViewById(ViewIds.readStatus);
        avatarView = itemView.findViewById(ViewIds.avatar);
        avatarLetterView = itemView.findViewById(ViewIds.avatarLetter);
        statusIconView = itemView.findViewById(ViewIds.statusIcon);
        mediaView = itemView.findViewById(ViewIds.media);
        playButton = itemView.findViewById(ViewIds.play);
        actionButton = itemView.findViewById(ViewIds.action);
        contentView = itemView.findViewById(ViewIds.content);
        bubbleView = itemView.findViewById(ViewIds.bubble);
        audioProgress = itemView.findViewById(ViewIds.audioProgress);
        groupingView = itemView.findViewById(ViewIds.grouping);
        videoPlayIcon = itemView.findViewById(ViewIds.videoPlay);
        secondaryIcon = itemView.findViewById(ViewIds.secondaryIcon);
        sendProgress = itemView.findViewById(ViewIds.sendProgress);
        sendingIcon = itemView.findViewById(ViewIds.sendingIcon);
        joinIcon = itemView.findViewById(ViewIds.joinIcon);
        urlPreviewLayout = itemView.findViewById(ViewIds.urlPreview);
        urlPreviewImage = itemView.findViewById(ViewIds.urlPreviewImage);
        urlPreviewTitle = itemView.findViewById(ViewIds.urlPreviewTitle);
        urlPreviewDescription = itemView.findViewById(ViewIds.urlPreviewDescription);
        cancelView = itemView.findViewById(ViewIds.cancel);
        retryView = itemView.findViewById(ViewIds.retry);
        selectionCheckbox = itemView.findViewById(ViewIds.selectionCheckbox);
        replyView = itemView.findViewById(ViewIds.reply);
        replyAvatarView = itemView.findViewById(ViewIds.replyAvatar);
        replyNameView = itemView.findViewById(ViewIds.replyName);
        replyContentView = itemView.findViewById(ViewIds.replyContent);
        replyImageView = itemView.findViewById(ViewIds.replyImage);
        int timeColor = PickerOptions.getInstance().getTimeTextColor();
        if (senderNameView != null) {
            senderNameView.setTextColor(PickerOptions.getInstance().getSenderNameColor());
        }
        if (replyNameView != null) {
            if (!PickerOptions.getInstance().isReplyTextColorFixed())
                replyNameView.setTextColor(PickerOptions.getInstance().getSenderNameColor());
        }
        if (timeView != null) {
            if (timeColor != 0) {
                timeView.setTextColor(timeColor);
            }
        }
        if (readStatusView != null) {
            readStatusView.setTextColor(PickerOptions.getInstance().getReadTextColor());
        }
        if (statusIconView != null) {
            statusIconView.setColorFilter(ContextCompat.getColor(itemView.getContext(), ColorRes.statusIconTint));
        }
        if (playButton != null) {
            playButton.setColorFilter(PickerOptions.getInstance().getIconColor());
        }
        if (videoPlayIcon != null) {
            videoPlayIcon.setColorFilter(PickerOptions.getInstance().getIconColor());
        }
        if (actionButton != null) {
            actionButton.setColorFilter(PickerOptions.getInstance().getIconColor());
        }
        if (secondaryIcon != null) {
            secondaryIcon.setColorFilter(PickerOptions.getInstance().getIconColor());
        }
        if (joinIcon != null) {
            joinIcon.setColorFilter(PickerOptions.getInstance().getIconColor());
        }
        if (sendProgress != null) {
            sendProgress.setTextColor(PickerOptions.getInstance().getSelectedTextColor());
            sendProgress.setFinishedStrokeColor(ContextCompat.getColor(itemView.getContext(), ColorRes.progressFinished));
            sendProgress.setUnfinishedStrokeColor(ContextCompat.getColor(itemView.getContext(), ColorRes.progressUnfinished));
        }
        if (urlPreviewLayout != null) {
            urlPreviewLayout.setVisibility(View.GONE);
        }
        this.context = view.getContext();
        view.setOnClickListener(v -> onItemClick(v));
        if (bubbleView != null) {
            bubbleView.setOnClickListener(v -> onMessageClick(v));
            // The platform context menu is used on the bubble only in the Default menu mode; the
            // popup modes attach their own popup in bind().
            if (PickerOptions.getInstance().getMenuMode() == PickerOptions.MenuMode.Default) {
                bubbleView.setOnCreateContextMenuListener(this);
            }
        }
        if (replyView != null) {
            replyView.setOnClickListener(v -> onReplyViewClick(v));
        }
        if (avatarView != null) {
            avatarView.setOnClickListener(v -> onAvatarClick(view, v));
        }
        if (statusIconView != null) {
            statusIconView.setOnClickListener(v -> onMenuButtonClick(v));
            // This condition is the exact negation of the one bind() uses to build
            // messageActionMenu, so the status icon gets either the platform context menu or the
            // popup.
            if (PickerOptions.getInstance().getMenuType() != PickerOptions.MenuType.UIMenuController &&
                    (PickerOptions.getInstance().getMenuType() != PickerOptions.MenuType.WithMessageMenuType || PickerOptions.getInstance().getMenuMode() != PickerOptions.MenuMode.UIMenuController)) {
                statusIconView.setOnCreateContextMenuListener(this);
            }
        }
        if (retryView != null) {
            retryView.setOnClickListener(v -> onRetryClick(v));
        }
        if (cancelView != null) {
            cancelView.setOnClickListener(v -> onCancelClick(v));
        }
    }

    /**
     * Each filtered title is added with its handler. A title with no matching handler is added
     * with a null listener.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        IMKit.logDebug("MessageRecyclerView", "onCreateContextMenu");
        if (message == null) {
            Log.e("MessageRecyclerView", "null mMessage");
            return;
        }
        try {
            IMKit.logDebug("MessageRecyclerView", String.format("Message=%s, type=%s", message.getMessageId(), message.getMessageTypeOrDefault()));
            List<String> menuList = getContextMenuItems();
            for (String title : menuList) {
                menu.add(title).setOnMenuItemClickListener(getMenuClickListener(title));
            }
        } catch (Exception e) {
            Log.e("MessageRecyclerView", "onCreateContextMenu", e);
        }
    }

    /**
     * Read afresh on every call, so playback checks always compare with the message currently
     * bound.
     */
    public String getMediaUrl() {
        return message.getOriginalUrl();
    }

    /**
     * Receives playback events for the single shared AudioPlayer. Every callback first checks that
     * the player's current URL still matches the holder's media URL, because the holder may have
     * been rebound to another message since playback started. durationText holds the formatted
     * duration to restore when playback stops.
     */
    public static class AudioPlaybackListener implements AudioPlayer.AudioPlayerListener {
        public BaseMessageViewHolder holder;
        public String durationText;

        /**
         * Only the holder and the duration text are stored; the context argument is not kept.
         */
        public AudioPlaybackListener(BaseMessageViewHolder holder, Context context, String durationText) {
            this.holder = holder;
            this.durationText = durationText;
        }

        @Override
        public void onCompletion() {
            IMKit.logDebug("MessageRecyclerView", "onCompletion");
            try {
                String currentUrl = AudioPlayer.getInstance().getCurrentUrl();
                String originUrl = holder.getMediaUrl();
                // A finished track from another row is ignored. Otherwise the icon, text and
                // spinner are reset and the row may be recycled again.
                if (!currentUrl.contentEquals(originUrl)) {
                    Log.e("MessageRecyclerView", "onCompletion current playing url " + currentUrl + " is not the origin url " + originUrl);
                    return;
                }
                holder.playButton.setImageResource(DrawableRes.audioPlay);
                holder.contentView.setText(durationText);
                holder.audioProgress.setVisibility(View.GONE);
                if (!holder.isRecyclable()) {
                    holder.setIsRecyclable(true);
                }
            } catch (Exception e) {
                Log.e("MessageRecyclerView", "onCompletion", e);
            }
        }

        @Override
        public void onReady() {
            IMKit.logDebug("MessageRecyclerView", "onPrepared");
            try {
                String currentUrl = AudioPlayer.getInstance().getCurrentUrl();
                String originUrl = holder.getMediaUrl();
                if (!currentUrl.contentEquals(originUrl)) {
                    Log.e("MessageRecyclerView", "onPrepared current playing url " + currentUrl + " is not the origin url " + originUrl);
                    return;
                }
                holder.playButton.setImageResource(DrawableRes.audioStop);
                holder.audioProgress.setVisibility(View.GONE);
                // Once the player is ready the row is marked non-recyclable, so scrolling cannot
                // rebind it in the middle of playback.
                if (holder.isRecyclable()) holder.setIsRecyclable(false);
            } catch (Exception e) {
                Log.e("MessageRecyclerView", "onPrepared", e);
            }
        }

        @Override
        public void onProgress(long currentPosition, long duration) {
            IMKit.logDebug("MessageRecyclerView", "onPositionUpdate: " + currentPosition + "/" + duration);
            try {
                String originalUrl = holder.getMediaUrl();
                String currentUrl = AudioPlayer.getInstance().getCurrentUrl();
                if (!originalUrl.contentEquals(currentUrl)) {
                    Log.e("MessageRecyclerView", "Unmatched current playing url");
                    Log.e("MessageRecyclerView", "origin  = " + originalUrl);
                    Log.e("MessageRecyclerView", "current = " + currentUrl);
                    return;
                }
                if (holder.contentView != null) {
                    // Positions arrive in milliseconds and are divided by 1000 before formatting:
                    // 65000 of 180000 gives formatDuration(65) + "/" + formatDuration(180).
                    String positionText = UiUtils.formatDuration(currentPosition / 1000) + "/" + UiUtils.formatDuration(duration / 1000);
                    holder.contentView.setText(positionText);
                } else {
                    Log.e("MessageRecyclerView", "null viewHolder.messageTextView");
                }
            } catch (Exception e) {
                Log.e("MessageRecyclerView", "onPositionUpdate", e);
            }
        }

        @Override
        public void onError(PlaybackException error) {
            Log.e("MessageRecyclerView", "onError", error);
            try {
                String currentUrl = AudioPlayer.getInstance().getCurrentUrl();
                String originUrl = holder.getMediaUrl();
                if (!currentUrl.contentEquals(originUrl)) {
                    Log.e("MessageRecyclerView", "onError current playing url " + currentUrl + " is not the origin url " + originUrl);
                    return;
                }
                // Same reset as completion, so a failed track leaves the row showing play and its
                // duration.
                holder.playButton.setImageResource(DrawableRes.audioPlay);
                holder.contentView.setText(durationText);
                holder.audioProgress.setVisibility(View.GONE);
                if (!holder.isRecyclable()) {
                    holder.setIsRecyclable(true);
                }
            } catch (Exception e) {
                Log.e("MessageRecyclerView", "onError", e);
            }
        }
    }

    /**
     * Sizes the image view from the current message's width and height, then loads a local
     * thumbnail, a remote thumbnail or just the placeholder, in that order of preference. With
     * limits of 700 by 1200, a 4000x3000 image becomes 700x525 and a 1000x2000 image 600x1200.
     * Missing dimensions fill the whole box.
     */
    public final void loadImageThumbnail(final MessagePacket message, int defaultResourceId) {
        if (!isViewAlive()) {
            return;
        }
        if (mediaView == null) {
            Log.e("MessageRecyclerView", "null imageView");
            return;
        }
        try {
            double width = this.message.getWidthValue();
            double height = this.message.getHeightValue();
            ViewGroup.LayoutParams layoutParams = mediaView.getLayoutParams();
            double newWidth;
            double newHeight;
            int maxWidth;
            int maxHeight;
            // The limits are 65% of the screen. Reading the screen needs an Activity context; any
            // failure falls back to one dimension resource for both limits.
            try {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                ((Activity) mediaView.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                maxWidth = (int) (displaymetrics.widthPixels * 0.65f);
                maxHeight = (int) (displaymetrics.heightPixels * 0.65f);
            } catch (Exception e) {
                e.printStackTrace();
                maxWidth = context.getResources().getDimensionPixelSize(DimenIds.secondDimenRes);
                maxHeight = context.getResources().getDimensionPixelSize(DimenIds.secondDimenRes);
            }
            if (width == 0) {
                width = maxWidth;
            }
            if (height == 0) {
                height = maxHeight;
            }
            // Clamp the aspect ratio to between 1:5 and 5:1
            if ((width / height) > 5) {
                width = 5 * height;
            }
            if ((width / height) < 0.2f) {
                height = width / 0.2f;
            }
            // Width is fixed at maxWidth and height is scaled to keep the aspect ratio: for
            // 4000x3000, newWidth is 3000*700/4000 = 525, which is not above 1200, so the result
            // is 700 by 525. The portrait branch does the same with the axes swapped.
            if (width >= height) {
                newWidth = (height * maxWidth) / width;
                newHeight = maxHeight;
                if (newWidth > newHeight) {
                    newWidth = (newHeight * maxWidth) / newWidth;
                } else {
                    newHeight = newWidth;
                    newWidth = maxWidth;
                }
            } else {
                newHeight = (width * maxHeight) / height;
                newWidth = maxWidth;
                if (newHeight > newWidth) {
                    newHeight = (newWidth * maxHeight) / newHeight;
                } else {
                    newWidth = newHeight;
                    newHeight = maxHeight;
                }
            }
            layoutParams.width = (int) Math.floor(newWidth);
            layoutParams.height = (int) Math.floor(newHeight);
            mediaView.setLayoutParams(layoutParams);
            RequestBuilder<?> requestBuilder = null;
            if (!TextUtils.isEmpty(this.message.getLocalThumbnail())) {
                String localPath = this.message.getLocalThumbnail();
                IMKit.logDebug("MessageRecyclerView", "loadThumbnail local=" + localPath);
                IMKit.logDebug("MessageRecyclerView", "messageId=" + message.getMessageId());
                Uri imageUri = (localPath.startsWith("file://") || localPath.startsWith("content://")) ? Uri.parse(localPath) : Uri.fromFile(new File(localPath));
                requestBuilder = GlideHelper.getRequestManager(context)
                        .loadUri(imageUri)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                        .fitCenter()
                        .placeholder(defaultResourceId)
                        .error(DrawableRes.imageError)
                        .dontAnimate();
            } else if (TextUtils.isEmpty(this.message.getThumbnailUrl())) {
                IMKit.logDebug("MessageRecyclerView", "loadThumbnail = " + defaultResourceId);
                IMKit.logDebug("MessageRecyclerView", "messageId=" + message.getMessageId());
                // With no thumbnail source the placeholder is set directly and no Glide request is
                // made.
                mediaView.setImageResource(defaultResourceId);
            } else {
                IMKit.logDebug("MessageRecyclerView", "loadThumbnail = " + this.message.getThumbnailUrl());
                requestBuilder = GlideHelper.getRequestManager(context)
                        .load(IMGlideModule.buildGlideUrl(this.message.getThumbnailUrl()))
                        .fitCenter()
                        .placeholder(defaultResourceId)
                        .error(DrawableRes.imageError)
                        .dontAnimate();
            }
            if (requestBuilder != null) {
                requestBuilder.into(mediaView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress reaches this holder as an Observer of TransferMonitor; view changes are posted to
     * IMKit's handler rather than made inside the callback.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (!isViewAlive()) {
            return;
        }
        if (o instanceof TransferMonitor.TransferProgress) {
            IMKit.getInstance().getHandler().post(() -> updateTransferProgress(o));
        }
    }

    /**
     * Registers this holder for progress on the message's id. While sending, it hides the video
     * and play overlays and shows the percent ring except for audio, which shows only the sending
     * icon. Any other status hides the ring and registers nothing.
     */
    public final void bindSendingProgress(final MessagePacket message) {
        IMKit.logDebug("MessageRecyclerView", "loadSendingProgress: " + message.getMessageId());
        if (sendingIcon != null) {
            sendingIcon.setVisibility(View.VISIBLE);
        }
        if (sendProgress == null) {
            Log.e("MessageRecyclerView", "null sending progress");
            return;
        }
        if (message.getRetries() != 11) {
            sendProgress.setVisibility(View.GONE);
            return;
        }
        if (videoPlayIcon != null) {
            videoPlayIcon.setVisibility(View.GONE);
        }
        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }
        if (message.getMessageTypeOrDefault().equalsIgnoreCase("audio")) {
            sendProgress.setVisibility(View.GONE);
        } else {
            sendProgress.setVisibility(View.VISIBLE);
        }
        TransferMonitor.getInstance().addProgressObserver(message.getMessageId(), this);
    }

    /**
     * The row counts as alive only after initViews has set its context, and while the hosting
     * Activity is neither finishing nor destroyed. Non-Activity contexts always count as alive.
     */
    public final boolean isViewAlive() {
        if (context == null) {
            return false;
        }
        if (itemView.getContext() == null) {
            return false;
        }
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return false;
            }
            if (((Activity) context).isDestroyed()) {
                return false;
            }
        }
        return true;
    }
}
