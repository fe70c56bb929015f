/*
 * Lists folder items as rows showing each item's summary text. A tap on a row passes that row's
 * item to the registered OnFolderSelectListener. setItems swaps the whole list and redraws every
 * row. The listener can be set or replaced at any time, because it is read only when a click
 * happens.
 */
package adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.TokenStore;

import app.ui.LayoutRes;

import app.ui.ViewIds;

import java.util.List;

public class FolderPickerAdapter extends RecyclerView.Adapter<FolderPickerAdapter.FolderViewHolder> {
    public OnFolderSelectListener listener;
    public List<TokenStore> items;

    public interface OnFolderSelectListener {
        void onFolderSelected(TokenStore selectedFolder);
    }

    public FolderPickerAdapter() {
        // This class does not override getItemId, so no stable ids are declared.
        setHasStableIds(false);
    }

    /**
     * Keeps the caller's list reference rather than a copy. A null list shows zero rows.
     */
    public void setItems(List<TokenStore> value) {
        items = value;
        notifyDataSetChanged();
    }

    public void setOnFolderSelectListener(OnFolderSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        try {
            if (items == null) {
                return 0;
            }
            return items.size();
        } catch (Exception e) {
            Log.e("AddToFolderAdapter", "getItemCount", e);
            return 0;
        }
    }

    public TokenStore getItem(int position) {
        try {
            // A negative position makes get throw, and the catch returns null.
            if (items == null || position >= items.size()) {
                return null;
            }
            return items.get(position);
        } catch (Exception e) {
            Log.e("AddToFolderAdapter", "getItem", e);
            return null;
        }
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FolderViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.folderItem, parent, false));
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        try {
            TokenStore item = getItem(position);
            if (item != null) {
                // The click listener is set again on every bind, so a recycled row reports its
                // current item.
                holder.rootView.setOnClickListener(view -> onItemClick(item, view));
                holder.titleView.setText(item.getSummary());
            }
        } catch (Exception e) {
            Log.e("AddToFolderAdapter", "onBindViewHolder", e);
        }
    }

    private void onItemClick(TokenStore item, View view) {
        // With no listener registered, clicks are ignored.
        if (listener != null) {
            listener.onFolderSelected(item);
        }
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView titleView;

        public FolderViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = itemView.findViewById(ViewIds.folderTitle);
        }
    }
}
