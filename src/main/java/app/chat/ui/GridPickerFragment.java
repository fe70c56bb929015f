/*
 * Shows a vertical grid of icon-and-label cells, and passes each tap to the listener stored on
 * that cell's GridItem. onCreate reads the column count and an optional tint from the arguments.
 * onCreateView hands the items list and the tint settings to the adapter and attaches it to the
 * grid. setItems can run before or after the view exists, because the adapter is created together
 * with the fragment; the fragment and its adapter then share the same list.
 */
package app.chat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.LayoutRes;
import app.ui.PickerOptions;
import app.ui.ViewIds;

import java.util.ArrayList;
import java.util.List;

import app.chat2.UiUtils;

public class GridPickerFragment extends Fragment {

    public RecyclerView grid;
    /**
     * Default of 4 columns, replaced by the "span_count" argument.
     */
    public int spanCount = 4;
    public List<GridItem> items = new ArrayList<>();
    /**
     * When true, every icon is tinted with tintColor; when false, any color filter is cleared.
     */
    public boolean tintEnabled = false;
    /**
     * Read from PickerOptions when the object is built. Arguments in onCreate may replace it.
     */
    public int tintColor = PickerOptions.getInstance().getIconColor();
    /**
     * Created with the fragment, so setItems can update it before onCreateView runs.
     */
    public ItemAdapter adapter = new ItemAdapter();

    /**
     * args may be null, in which case onCreate keeps the field defaults.
     */
    public static GridPickerFragment newInstance(Bundle args) {
        GridPickerFragment fragment = new GridPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each default here matches its field's initial value: no tint, the PickerOptions icon
        // color, and 4 columns.
        if (getArguments() != null) {
            tintEnabled = getArguments().getBoolean("button_tint_enabled", false);
            tintColor = getArguments().getInt("button_tint_color", PickerOptions.getInstance().getIconColor());
            spanCount = getArguments().getInt("span_count", 4);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutRes.fragment_grid_picker, container, false);

        grid = root.findViewById(ViewIds.grid_list);
        // With spanCount 4 and 10 items, the grid shows rows of 4, 4 and 2.
        grid.setLayoutManager(new GridLayoutManager(getContext(), spanCount, RecyclerView.VERTICAL, false));

        // update items in adapter
        adapter.items = this.items;
        // A null list from setItems becomes an empty one, so getItemCount does not throw; the
        // fragment's own items field stays null.
        if (adapter.items == null) {
            adapter.items = new ArrayList<>();
        }
        adapter.notifyDataSetChanged();
        // Rows are bound only after the adapter is attached below, so these tint values still
        // reach every row.
        adapter.tintEnabled = this.tintEnabled;
        adapter.tintColor = this.tintColor;
        grid.setAdapter(adapter);

        return root;
    }

    public void setItems(List<GridItem> items) {
        this.items = items;

        if (adapter != null) {
            adapter.items = items;
            // The same null rule as in onCreateView, so the grid can be emptied by passing null.
            if (adapter.items == null) {
                adapter.items = new ArrayList<>();
            }
            adapter.notifyDataSetChanged();
        }
    }

    public interface GridItemListener {

        public void onItemClick(GridItem item);

    }

    /**
     * Uses the raw Adapter type, so onBindViewHolder casts each holder to ItemViewHolder.
     */
    public static class ItemAdapter extends RecyclerView.Adapter {

        public List<GridItem> items = new ArrayList<>();
        public boolean tintEnabled = false;
        public int tintColor = PickerOptions.getInstance().getIconColor();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_grid_picker, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            // A position past the end of the list is skipped, and that row keeps whatever it
            // showed before.
            if (position < items.size()) {
                viewHolder.selected = tintEnabled;
                viewHolder.tintColor = this.tintColor;

                GridItem item = items.get(position);
                viewHolder.item = item;
                // The filter is set or cleared on every bind because holders are recycled; without
                // the clear, a reused row would keep an earlier tint.
                if (viewHolder.selected) {
                    UiUtils.setTintColor(viewHolder.icon, viewHolder.tintColor);
                } else {
                    viewHolder.icon.clearColorFilter();
                }
                viewHolder.label.setText(item.title);
                viewHolder.icon.setImageResource(item.iconRes);
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public AppCompatImageView icon;
        public AppCompatTextView label;
        public GridItem item;
        /**
         * Copied from the adapter's tintEnabled on each bind, not from any selection by the user.
         */
        public boolean selected = false;
        public int tintColor = PickerOptions.getInstance().getIconColor();

        public ItemViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(ViewIds.grid_item_icon);
            label = itemView.findViewById(ViewIds.grid_item_label);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // item is null until the first bind. A tap reports whichever item was bound to this
            // row last.
            if (item.listener != null)
                item.listener.onItemClick(this.item);
        }

    }

    /**
     * Immutable data for one cell: label, icon resource and the listener its tap goes to.
     */
    public static class GridItem {

        public GridItem(String title, int iconRes, GridItemListener listener) {
            this.title = title;
            this.iconRes = iconRes;
            this.listener = listener;
        }

        public final int iconRes;
        public final String title;
        public final GridItemListener listener;

    }

}
