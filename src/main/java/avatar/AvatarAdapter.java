/*
 * Backs a RecyclerView of avatars with a list of drawable ids. setItems replaces the whole list
 * and redraws every row. Each row inflates avatar_item, and binding sets the row's image from the
 * id at that position.
 */
package avatar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garrivex.hitutor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The avatar grid: one image per drawable id.
 */
public final class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.AvatarHolder> {
    private final List<Integer> items = new ArrayList<>();

    /**
     * Copies the given ids into the adapter's own list, so later changes to the caller's list
     * don't reach it. A full refresh follows because rows may have been added, dropped or
     * reordered.
     */
    public void setItems(List<Integer> drawableIds) {
        items.clear();
        items.addAll(drawableIds);
        notifyDataSetChanged();
    }

    @Override
    public AvatarHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AvatarHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.avatar_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AvatarHolder holder, int position) {
        holder.image.setImageResource(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the row's ImageView, looked up once per inflated row so that each bind skips
     * findViewById.
     */
    static final class AvatarHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        AvatarHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.avatarImage);
        }
    }
}
