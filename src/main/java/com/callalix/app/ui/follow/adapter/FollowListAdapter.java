/*
 * Binds FollowedUser rows, each with an avatar, a nickname and an unfollow button, to a
 * RecyclerView and passes taps to two listener interfaces. The adapter keeps the caller's list by
 * reference, so changes made by the owner or by removeItem are seen on both sides. When the owner
 * changes the list itself, it must call a notify method. Each bind sets new click handlers that
 * capture that row's user.
 */
package com.callalix.app.ui.follow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callalix.app.R;
import com.callalix.app.ui.follow.model.FollowedUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class FollowListAdapter extends RecyclerView.Adapter<FollowListAdapter.FollowViewHolder> {

    private Context context;
    /**
     * Holds the caller's list itself. It can become null only through setFollowedUsers, and
     * getItemCount allows for that.
     */
    private List<FollowedUser> followedUsers;
    /**
     * Set in the constructor. avatarClickListener comes from the setter and is null until set, so
     * avatar taps are ignored until then.
     */
    private OnUnfollowClickListener unfollowClickListener;
    private OnAvatarClickListener avatarClickListener;

    public interface OnUnfollowClickListener {
        void onUnfollowClick(FollowedUser user, int position);
    }

    public interface OnAvatarClickListener {
        void onAvatarClick(FollowedUser user);
    }

    public FollowListAdapter(Context context, List<FollowedUser> followedUsers, OnUnfollowClickListener listener) {
        this.context = context;
        this.followedUsers = followedUsers;
        this.unfollowClickListener = listener;
    }

    /**
     * Swaps the reference, so afterwards the adapter no longer shares the list it was built with.
     */
    public void setFollowedUsers(List<FollowedUser> followedUsers) {
        this.followedUsers = followedUsers;
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions, -1 included, are ignored. After a removal, the rows from that
     * position onward are rebound. Example: removing index 1 of 4 items leaves 3 and calls
     * notifyItemRangeChanged(1, 3).
     */
    public void removeItem(int position) {
        if (position >= 0 && position < followedUsers.size()) {
            followedUsers.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, followedUsers.size());
        }
    }

    @NonNull
    @Override
    public FollowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_followed_user, parent, false);
        return new FollowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FollowViewHolder holder, int position) {
        FollowedUser user = followedUsers.get(position);
        holder.tvNickname.setText(user.getNickname());
        // Glide loads whatever getAvatar returns into the circular view, replacing the image a
        // recycled holder showed.
        Glide.with(context).load(user.getAvatar()).into(holder.ivAvatar);

        holder.btnUnfollow.setOnClickListener(v -> {
            if (unfollowClickListener != null) {
                // getAdapterPosition is read when the button is clicked, not taken from the bind,
                // so it reflects later inserts or removals. It can be RecyclerView.NO_POSITION for
                // a row that is being removed.
                unfollowClickListener.onUnfollowClick(user, holder.getAdapterPosition());
            }
        });

        holder.ivAvatar.setOnClickListener(v -> {
            if (avatarClickListener != null) {
                avatarClickListener.onAvatarClick(user);
            }
        });

        // Nickname taps use the avatar listener, so both open the same target.
        holder.tvNickname.setOnClickListener(v -> {
            if (avatarClickListener != null) {
                avatarClickListener.onAvatarClick(user);
            }
        });

    }

    @Override
    public int getItemCount() {
        return followedUsers == null ? 0 : followedUsers.size();
    }

    public void setOnAvatarClickListener(OnAvatarClickListener listener) {
        this.avatarClickListener = listener;
    }

    /**
     * Looks up the three row views once per inflated item, so binding does not repeat
     * findViewById.
     */
    static class FollowViewHolder extends RecyclerView.ViewHolder {
        CircleImageView ivAvatar;
        TextView tvNickname;
        Button btnUnfollow;

        public FollowViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar_followed);
            tvNickname = itemView.findViewById(R.id.tv_nickname_followed);
            btnUnfollow = itemView.findViewById(R.id.btn_unfollow);
        }
    }
}
