/*
 * Shows a list of UserProfile members, binding avatar, name and subtitle into each
 * RoomMemberViewHolder. setMembers swaps the list and rebinds all rows. A listener set through
 * setListener reaches only holders created afterwards, because it is handed over in
 * onCreateViewHolder.
 */
package adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.UserProfile;

import app.ui.LayoutRes;

import java.util.List;

public class RoomMemberAdapter extends RecyclerView.Adapter<RoomMemberViewHolder> {

    public List<UserProfile> members;
    public RoomMemberViewHolder.RoomMemberClickListener listener;
    public Context context;

    public RoomMemberAdapter(Context context) {
        this.context = context;
        // Each row's id is the hash of the member's user id, so rows follow members when the list
        // changes.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return members == null ? 0 : members.size();
    }

    @Override
    public long getItemId(int position) {
        if (members != null && position < members.size() && position >= 0) {
            return members.get(position).readUserId().hashCode();
        }
        // Positions outside the list get id 0.
        return 0;
    }

    @Override
    public void onBindViewHolder(RoomMemberViewHolder holder, int position) {
        // Out-of-range positions leave the holder as it was.
        if (members != null && position < members.size() && position >= 0) {
            try {
                UserProfile user = members.get(position);
                holder.member = user;
                holder.bindAvatar(user);
                holder.bindName(user);
                holder.bindSubtitle(user);
            } catch (Exception e) {
                Log.e("RoomMemberAdapter", "onBindViewHolder", e);
            }
        }
    }

    @Override
    public RoomMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's constructor context rather than the parent's.
        View view = LayoutInflater.from(context).inflate(LayoutRes.item_room_member, parent, false);
        RoomMemberViewHolder viewHolder = new RoomMemberViewHolder(view);
        viewHolder.setListener(listener);
        return viewHolder;
    }

    public void setMembers(List<UserProfile> members) {
        // Stores the list reference itself.
        this.members = members;
        notifyDataSetChanged();
    }

    public void setListener(RoomMemberViewHolder.RoomMemberClickListener listener) {
        this.listener = listener;
    }
}
