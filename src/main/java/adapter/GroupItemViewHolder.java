/*
 * Binds a TokenStore to a list row that shows its summary, its token count and a check icon for
 * selection. Clicks and long clicks on the row go to the listener that ToggleViewHolder's
 * getListener returns, together with the item from the latest bind.
 */
package adapter;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.chat.TokenStore;

import app.ui.DrawableRes;
import app.ui.StringIds;
import app.ui.ToggleViewHolder;
import app.ui.ViewIds;

public class GroupItemViewHolder extends ToggleViewHolder {

    public AppCompatImageView checkView;
    public TextView titleView;
    public TextView countView;

    /**
     * Null until bind runs, so a click before the first bind reports a null item.
     */
    public TokenStore item;

    public GroupItemViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(ViewIds.group_title);
        countView = itemView.findViewById(ViewIds.group_count);
        checkView = itemView.findViewById(ViewIds.group_check);
        itemView.setOnClickListener(v -> onItemClick(v));
        itemView.setOnLongClickListener(v -> onItemLongClick(v));
    }

    private void onItemClick(View v) {
        ClickListener clickListener = getListener();
        if (clickListener != null) {
            clickListener.onClick(this, item);
        }
    }

    private boolean onItemLongClick(View v) {
        ClickListener clickListener = getListener();
        if (clickListener != null) {
            clickListener.onLongClick(this, item);
        }
        // Returning false reports the long click as not consumed.
        return false;
    }

    @Override
    public void bind(TokenStore item) {
        this.item = item;
        if (titleView != null) {
            titleView.setText(this.item.getSummary());
        }
        if (countView != null) {
            // The format string receives the token count, e.g. 3 for a TokenStore holding three
            // tokens.
            countView.setText(itemView.getContext().getString(StringIds.group_member_count, this.item.getTokens().size()));
        }
    }

    @Override
    public void setSelected(boolean selected) {
        if (checkView != null) {
            checkView.setImageResource(selected ? DrawableRes.ic_check_on : DrawableRes.ic_check_off);
        }
    }
}
