/*
 * Builds the view for one chat message row from an integer view type. inflateItemView maps the
 * type to an outer item layout (incoming, outgoing, center, header or default) and an optional
 * content layout. It inflates both, may set a background on the content, and nests the content
 * inside the outer layout's message-content container. create wraps the result in
 * BaseMessageViewHolder together with the parent fragment.
 */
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

public class MessageViewDefaultFactory implements MessageViewHolder.Factory {

    @Override
    public MessageViewHolder create(Context context, ViewGroup root, int viewType, ChatFragment parent) {
        // The holder gets the inflated row and the fragment that will show it.
        return new BaseMessageViewHolder(inflateItemView(context, root, viewType), parent);
    }


    /**
     * Several types share one layout. Types 0 and 24 use the default layout with no content, 1 and
     * 29 use the same content, 2 and 30 use the same content, and 13 to 16, 21 and 31 use the
     * center layout with no content. Every other type from 1 to 33 pairs an incoming or outgoing
     * outer layout with a content layout of its own.
     */
    public final View inflateItemView(Context context, ViewGroup root, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // contentBackgroundRes stays 0 unless a case sets it. At 0 the content keeps the background
        // from its own layout.
        int itemLayoutId, contentLayoutId, contentBackgroundRes = 0;

        // Incoming content gets the tab color and outgoing content gets the
        // tab-selected color. Cases 3 to 6, 11 and 12 set no color.
        switch (viewType) {
            case 0:
            case 24:
                itemLayoutId = LayoutRes.defaultLayout;
                contentLayoutId = 0;
                break;
            case 1:
            case 29:
                itemLayoutId = LayoutRes.incomingLayout; contentLayoutId = LayoutRes.contentCase1;
                contentBackgroundRes = PickerOptions.getInstance().getTabColor();
                break;
            case 2:
            case 30:
                itemLayoutId = LayoutRes.outgoingLayout; contentLayoutId = LayoutRes.contentCase2;
                contentBackgroundRes = PickerOptions.getInstance().getTabSelectedColor();
                break;
            case 3:
                itemLayoutId = LayoutRes.incomingLayout; contentLayoutId = LayoutRes.contentCase3; break;
            case 4:
                itemLayoutId = LayoutRes.outgoingLayout; contentLayoutId = LayoutRes.contentCase4; break;
            case 5:
                itemLayoutId = LayoutRes.incomingLayout; contentLayoutId = LayoutRes.contentCase5; break;
            case 6:
                itemLayoutId = LayoutRes.outgoingLayout; contentLayoutId = LayoutRes.contentCase6; break;
            case 7:
                itemLayoutId = LayoutRes.incomingLayout; contentLayoutId = LayoutRes.contentCase7;
                contentBackgroundRes = PickerOptions.getInstance().getTabColor();
                break;
            case 8:
                itemLayoutId = LayoutRes.outgoingLayout; contentLayoutId = LayoutRes.contentCase8;
                contentBackgroundRes = PickerOptions.getInstance().getTabSelectedColor();
                break;
            case 9:
                itemLayoutId = LayoutRes.incomingLayout; contentLayoutId = LayoutRes.contentCase9;
                contentBackgroundRes = PickerOptions.getInstance().getTabColor();
                break;
            case 10:
                itemLayoutId = LayoutRes.outgoingLayout; contentLayoutId = LayoutRes.contentCase10;
                contentBackgroundRes = PickerOptions.getInstance().getTabSelectedColor();
                break;
            case 11:
                itemLayoutId = LayoutRes.incomingLayout; contentLayoutId = LayoutRes.contentCase11; break;
            case 12:
                itemLayoutId = LayoutRes.outgoingLayout; contentLayoutId = LayoutRes.contentCase12; break;

            case 13:
            case 14:
            case 15:
            case 16:
            case 21:
            case 31:
                itemLayoutId = LayoutRes.centerLayout;
                contentLayoutId = 0;
                break;
            case 17:
                itemLayoutId = LayoutRes.incomingLayout; contentLayoutId = LayoutRes.contentCase17;
                contentBackgroundRes = PickerOptions.getInstance().getTabColor();
                break;
            case 18:
                itemLayoutId = LayoutRes.outgoingLayout; contentLayoutId = LayoutRes.contentCase18;
                contentBackgroundRes = PickerOptions.getInstance().getTabSelectedColor();
                break;
            case 19:
                itemLayoutId = LayoutRes.incomingLayout;
                contentLayoutId = LayoutRes.contentCase19;
                contentBackgroundRes = PickerOptions.getInstance().getTabColor();
                break;
            case 20:
                itemLayoutId = LayoutRes.outgoingLayout;
                contentLayoutId = LayoutRes.contentCase20;
                contentBackgroundRes = PickerOptions.getInstance().getTabSelectedColor();
                break;
            case 22:
                itemLayoutId = LayoutRes.incomingLayout;
                contentLayoutId = LayoutRes.contentCase22;
                contentBackgroundRes = PickerOptions.getInstance().getTabColor();
                break;
            case 23:
                itemLayoutId = LayoutRes.outgoingLayout;
                contentLayoutId = LayoutRes.contentCase23;
                contentBackgroundRes = PickerOptions.getInstance().getTabSelectedColor();
                break;
            case 25:
                itemLayoutId = LayoutRes.incomingLayout;
                contentLayoutId = LayoutRes.contentCase25;
                contentBackgroundRes = PickerOptions.getInstance().getTabColor();
                break;
            case 26:
                itemLayoutId = LayoutRes.outgoingLayout;
                contentLayoutId = LayoutRes.contentCase26;
                contentBackgroundRes = PickerOptions.getInstance().getTabSelectedColor();
                break;
            case 27:
                itemLayoutId = LayoutRes.incomingLayout;
                contentLayoutId = LayoutRes.contentCase27;
                contentBackgroundRes = PickerOptions.getInstance().getTabColor();
                break;
            case 28:
                itemLayoutId = LayoutRes.outgoingLayout;
                contentLayoutId = LayoutRes.contentCase28;
                contentBackgroundRes = PickerOptions.getInstance().getTabSelectedColor();
                break;
            case 32:
                itemLayoutId = LayoutRes.incomingLayout;
                contentLayoutId = LayoutRes.contentCase32;
                contentBackgroundRes = PickerOptions.getInstance().getTabColor();
                break;
            case 33:
                itemLayoutId = LayoutRes.outgoingLayout;
                contentLayoutId = LayoutRes.contentCase33;
                contentBackgroundRes = PickerOptions.getInstance().getTabSelectedColor();
                break;
            // Type 34 is the only type on the header layout, and its content background is the tab
            // icon color value.
            case 34:
                itemLayoutId = LayoutRes.headerLayout;
                contentLayoutId = LayoutRes.contentCase34;
                contentBackgroundRes = PickerOptions.getInstance().getTabIconColor();
                break;
            // An unknown type leaves both ids at 0. The check below turns that into the default
            // layout with no content, so any int yields a view.
            default:
                itemLayoutId = 0;
                contentLayoutId = 0;
                break;
        }
        // The outer view is then inflated with root for its layout params but is not attached;
        // attaching is left to RecyclerView.
        if (itemLayoutId == 0)
            itemLayoutId = LayoutRes.defaultLayout;

        // inflate item base layout
        View view = inflater.inflate(itemLayoutId, root, false);

        // Center, default and unknown types skip this block and return the outer layout unchanged.
        if (contentLayoutId != 0) {
            // inflate item content layout
            View contentView = inflater.inflate(contentLayoutId, null);

            // The PickerOptions value is applied with setBackgroundResource, so it is read as a
            // resource id rather than as a color int.
            if (contentBackgroundRes != 0) {
                contentView.setBackgroundResource(contentBackgroundRes);
            }

            // add content layout to base layout
            ViewGroup contentLayout = view.findViewById(ViewIds.messageContent);
            // The content is inflated with no parent, so addView gives it the container's default
            // layout params. When the outer layout has no container with that id the content is
            // dropped. An exception from addView is logged, and the outer view is returned anyway.
            if (contentLayout != null) {
                try {
                    contentLayout.addView(contentView);
                } catch (Exception e) {
                    Log.e("MessageViewDefaultFact", "add contentView", e);
                }
            }
        }

        return view;
    }

}
