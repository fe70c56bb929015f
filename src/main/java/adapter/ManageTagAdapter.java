/*
 * Lists MemberColor tags in a RecyclerView, each row showing the tag's text with a colour dot and
 * edit and delete buttons. setTags replaces the list and rebinds every row. Button taps reach the
 * TagActionListener set through setListener, and with no listener they do nothing. A row whose
 * list element is null shows only the add button, and tapping it calls onAdd.
 */
package adapter;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import app.chat.MemberColor;

import app.ui.LayoutRes;
import app.ui.ViewIds;

import java.util.List;

public class ManageTagAdapter extends RecyclerView.Adapter<ManageTagAdapter.TagViewHolder> {

    public interface TagActionListener {
        void onAdd();
        void onEdit(MemberColor tag);
        void onDelete(MemberColor tag);
    }

    /**
     * Read at click time, so a listener set after binding still receives clicks from rows already
     * on screen.
     */
    public TagActionListener listener;
    public List<MemberColor> tags;

    private void onEditClick(MemberColor memberColor, View v) {
        if (listener != null) {
            listener.onEdit(memberColor);
        }
    }


    private void onDeleteClick(MemberColor memberColor, View v) {
        if (listener != null) {
            listener.onDelete(memberColor);
        }
    }

    private void onAddClick(View view) {
        if (listener != null) listener.onAdd();
    }

    public ManageTagAdapter() {
        // Without stable ids, RecyclerView matches rows to data by position only.
        setHasStableIds(false);
    }

    /**
     * Returns null for a position at or past the end, or when there is no list. A negative
     * position throws inside the try and also yields null after logging.
     */
    public MemberColor getItem(int pos) {
        try {
            if (tags != null && pos < tags.size()) {
                return tags.get(pos);
            }
            return null;
        } catch (Exception e) {
            Log.e("ManageTagAdapter", "getItem", e);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        try {
            // getItemCount equals the list size, so getItem returns null here only for a null
            // element in the list.
            MemberColor memberColor = getItem(position);
            if (memberColor == null) {
                // Positions without a tag show the "add" entry
                holder.content.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.VISIBLE);
                holder.addButton.setOnClickListener(v -> onAddClick(v));
            } else {
                holder.content.setVisibility(View.VISIBLE);
                holder.labelView.setText(memberColor.getValueText());
                holder.addButton.setVisibility(View.GONE);
                // Each bind replaces the click listeners so a recycled holder acts on its current
                // tag, not on the one it showed before.
                holder.editButton.setOnClickListener(v -> onEditClick(memberColor, v));
                holder.deleteButton.setOnClickListener(v -> onDeleteClick(memberColor, v));
                // Color.parseColor throws on color text it cannot parse. The catch then logs, and
                // only the colour keeps what the previous bind left on this recycled holder.
                holder.colorView.setColorFilter(new PorterDuffColorFilter(Color.parseColor(memberColor.getColorText()), PorterDuff.Mode.SRC_OVER));
            }
        } catch (Exception e) {
            Log.e("ManageTagAdapter", "onBindViewHolder", e);
        }
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, because RecyclerView adds
        // the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_manage_tag, parent, false);
        return new TagViewHolder(view);
    }

    public void setListener(TagActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        try {
            // A null list counts as empty.
            return tags == null ? 0 : tags.size();
        } catch (Exception e) {
            Log.e("ManageTagAdapter", "getItemCount", e);
        }
        return 0;
    }

    public void setTags(List<MemberColor> list) {
        // The list is kept by reference, so later changes to it show only after another notify.
        tags = list;
        notifyDataSetChanged();
    }

    public class TagViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView colorView;
        public TextView labelView;
        public ImageView editButton;
        public ImageView deleteButton;
        public View content;
        public View addButton;

        public TagViewHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(ViewIds.tag_content);
            colorView = itemView.findViewById(ViewIds.tag_color);
            labelView = itemView.findViewById(ViewIds.tag_name);
            editButton = itemView.findViewById(ViewIds.tag_edit);
            deleteButton = itemView.findViewById(ViewIds.tag_delete);
            addButton = itemView.findViewById(ViewIds.tag_add);
        }
    }
}
