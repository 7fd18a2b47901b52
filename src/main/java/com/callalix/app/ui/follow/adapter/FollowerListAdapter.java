/*
 * Binds FollowerUser rows, each with an avatar, a nickname and a follow button, and passes taps to
 * the screen through two listener interfaces. It works on the caller's list reference, has no
 * method that removes rows, and relies on the owner's notify calls after the list changes. Each
 * bind attaches new click handlers that capture that row's user.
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
import com.callalix.app.ui.follow.model.FollowerUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class FollowerListAdapter extends RecyclerView.Adapter<FollowerListAdapter.FollowerViewHolder> {

    private Context context;
    /**
     * The caller's list by reference; getItemCount counts null as zero rows.
     */
    private List<FollowerUser> followerUsers;
    private OnFollowClickListener followClickListener;
    /**
     * Set through setOnAvatarClickListener; until then, avatar and nickname taps do nothing.
     */
    private OnAvatarClickListener avatarClickListener;

    public interface OnFollowClickListener {
        void onFollowClick(FollowerUser user, int position);
    }

    public interface OnAvatarClickListener {
        void onAvatarClick(FollowerUser user);
    }

    public FollowerListAdapter(Context context, List<FollowerUser> followerUsers, OnFollowClickListener listener) {
        this.context = context;
        this.followerUsers = followerUsers;
        this.followClickListener = listener;
    }

    /**
     * Replaces the reference and redraws every row, after which the caller's original list is no
     * longer tied to this adapter.
     */
    public void setFollowerUsers(List<FollowerUser> followerUsers) {
        this.followerUsers = followerUsers;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FollowerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_follower_user, parent, false);
        return new FollowerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FollowerViewHolder holder, int position) {
        FollowerUser user = followerUsers.get(position);
        holder.tvNickname.setText(user.getNickname());
        // Each bind reloads the avatar, replacing the image a recycled holder showed.
        Glide.with(context).load(user.getAvatar()).into(holder.ivAvatar);

        holder.btnFollow.setOnClickListener(v -> {
            if (followClickListener != null) {
                // The position is read at click time, so it matches the current layout. It can be
                // NO_POSITION if the row is leaving.
                followClickListener.onFollowClick(user, holder.getAdapterPosition());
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
        return followerUsers == null ? 0 : followerUsers.size();
    }

    public void setOnAvatarClickListener(OnAvatarClickListener listener) {
        this.avatarClickListener = listener;
    }

    /**
     * Caches the row's views once for each inflated item.
     */
    static class FollowerViewHolder extends RecyclerView.ViewHolder {
        CircleImageView ivAvatar;
        TextView tvNickname;
        Button btnFollow;

        public FollowerViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar_follower);
            tvNickname = itemView.findViewById(R.id.tv_nickname_follower);
            btnFollow = itemView.findViewById(R.id.btn_follow);
        }
    }
}
