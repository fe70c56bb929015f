package adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.LayoutRes;
import app.ui.MessageViewHolder;
import app.ui.PickerOptions;
import app.ui.ViewIds;

import app.chat.ui.ChatFragment;

/**
 * Builds a message row for each view type. It picks a base layout (incoming, outgoing, center,
 * header or default) and an optional content layout, then nests the content in the base.
 */
public class MessageViewDefaultFactory implements MessageViewHolder.Factory {

    @Override
    public MessageViewHolder create(Context context, ViewGroup root, int viewType, ChatFragment parent) {
        return new BaseMessageViewHolder(inflateItemView(context, root, viewType), parent);
    }


    public final View inflateItemView(Context context, ViewGroup root, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // contentResColor stays 0 unless a case sets it. At 0 the content keeps the background
        // from its own layout.
        int itemLayoutId, contentultRes, contentResColor = 0;

        // Incoming content gets the tab color and outgoing content gets the
        // tab-selected color. Cases 3 to 6, 11 and 12 set no color.
        switch (viewType) {
            case 0:
            case 24:
                itemLayoutId = LayoutRes.defaultLayout;
                contentultRes = 0;
                break;
            case 1:
            case 29:
                itemLayoutId = LayoutRes.incomingLayout; contentultRes = LayoutRes.contentCase1;
                contentResColor = PickerOptions.getInstance().getTabColor();
                break;
            case 2:
            case 30:
                itemLayoutId = LayoutRes.outgoingLayout; contentultRes = LayoutRes.contentCase2;
                contentResColor = PickerOptions.getInstance().getTabSelectedColor();
                break;
            case 3:
                itemLayoutId = LayoutRes.incomingLayout; contentultRes = LayoutRes.contentCase3; break;
            case 4:
                itemLayoutId = LayoutRes.outgoingLayout; contentultRes = LayoutRes.contentCase4; break;
            case 5:
                itemLayoutId = LayoutRes.incomingLayout; contentultRes = LayoutRes.contentCase5; break;
            case 6:
                itemLayoutId = LayoutRes.outgoingLayout; contentultRes = LayoutRes.contentCase6; break;
            case 7:
                itemLayoutId = LayoutRes.incomingLayout; contentultRes = LayoutRes.contentCase7;
                contentResColor = PickerOptions.getInstance().getTabColor();
                break;
            case 8:
                itemLayoutId = LayoutRes.outgoingLayout; contentultRes = LayoutRes.contentCase8;
                contentResColor = PickerOptions.getInstance().getTabSelectedColor();
                break;
            case 9:
                itemLayoutId = LayoutRes.incomingLayout; contentultRes = LayoutRes.contentCase9;
                contentResColor = PickerOptions.getInstance().getTabColor();
                break;
            case 10:
                itemLayoutId = LayoutRes.outgoingLayout; contentultRes = LayoutRes.contentCase10;
                contentResColor = PickerOptions.getInstance().getTabSelectedColor();
                break;
            case 11:
                itemLayoutId = LayoutRes.incomingLayout; contentultRes = LayoutRes.contentCase11; break;
            case 12:
                itemLayoutId = LayoutRes.outgoingLayout; contentultRes = LayoutRes.contentCase12; break;

            // These types use the center layout alone, with no content view.
            case 13:
            case 14:
            case 15:
            case 16:
            case 21:
            case 31:
                itemLayoutId = LayoutRes.centerLayout;
                contentultRes = 0;
                break;
            case 17:
                itemLayoutId = LayoutRes.incomingLayout; contentultRes = LayoutRes.contentCase17;
                contentResColor = PickerOptions.getInstance().getTabColor();
                break;
            case 18:
                itemLayoutId = LayoutRes.outgoingLayout; contentultRes = LayoutRes.contentCase18;
                contentResColor = PickerOptions.getInstance().getTabSelectedColor();
                break;
            case 19:
                itemLayoutId = LayoutRes.incomingLayout;
                contentultRes = LayoutRes.contentCase19;
                contentResColor = PickerOptions.getInstance().getTabColor();
                break;
            case 20:
                itemLayoutId = LayoutRes.outgoingLayout;
                contentultRes = LayoutRes.contentCase20;
                contentResColor = PickerOptions.getInstance().getTabSelectedColor();
                break;
            case 22:
                itemLayoutId = LayoutRes.incomingLayout;
                contentultRes = LayoutRes.contentCase22;
                contentResColor = PickerOptions.getInstance().getTabColor();
                break;
            case 23:
                itemLayoutId = LayoutRes.outgoingLayout;
                contentultRes = LayoutRes.contentCase23;
                contentResColor = PickerOptions.getInstance().getTabSelectedColor();
                break;
            case 25:
                itemLayoutId = LayoutRes.incomingLayout;
                contentultRes = LayoutRes.contentCase25;
                contentResColor = PickerOptions.getInstance().getTabColor();
                break;
            case 26:
                itemLayoutId = LayoutRes.outgoingLayout;
                contentultRes = LayoutRes.contentCase26;
                contentResColor = PickerOptions.getInstance().getTabSelectedColor();
                break;
            case 27:
                itemLayoutId = LayoutRes.incomingLayout;
                contentultRes = LayoutRes.contentCase27;
                contentResColor = PickerOptions.getInstance().getTabColor();
                break;
            case 28:
                itemLayoutId = LayoutRes.outgoingLayout;
                contentultRes = LayoutRes.contentCase28;
                contentResColor = PickerOptions.getInstance().getTabSelectedColor();
                break;
            case 32:
                itemLayoutId = LayoutRes.incomingLayout;
                contentultRes = LayoutRes.contentCase32;
                contentResColor = PickerOptions.getInstance().getTabColor();
                break;
            case 33:
                itemLayoutId = LayoutRes.outgoingLayout;
                contentultRes = LayoutRes.contentCase33;
                contentResColor = PickerOptions.getInstance().getTabSelectedColor();
                break;
            // Type 34 uses the header layout, colored with the tab icon option.
            case 34:
                itemLayoutId = LayoutRes.headerLayout;
                contentultRes = LayoutRes.contentCase34;
                contentResColor = PickerOptions.getInstance().getTabIconColor();
                break;
            default:
                itemLayoutId = 0;
                contentultRes = 0;
                break;
        }
        // Covers types the switch does not list, which get the default layout with no content.
        if (itemLayoutId == 0)
            itemLayoutId = LayoutRes.defaultLayout;

        // inflate item base layout
        View view = inflater.inflate(itemLayoutId, root, false);

        if (contentultRes != 0) {
            // inflate item content layout
            View contentView = inflater.inflate(contentultRes, null);

            if (contentResColor != 0) {
                // The option value is used as a drawable resource id, so these color options must
                // return resource ids, not ARGB ints.
                contentView.setBackgroundResource(contentResColor);
            }

            // add content layout to base layout
            ViewGroup contentLayout = view.findViewById(ViewIds.messageContent);
            // A base layout without the content container returns the row without its content.
            if (contentLayout != null) {
                try {
                    contentLayout.addView(contentView);
                } catch (Exception e) {
                    // A failure to add the content is logged, and the base row is returned without
                    // it.
                    Log.e("MessageViewDefaultFact", "add contentView", e);
                }
            }
        }

        return view;
    }

}
