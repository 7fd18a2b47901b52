/*
 * Binds a list of NotificationItem objects to rows inflated from item_notification. Each row shows
 * the nickname, content, time, a circular avatar loaded with Glide and an unread marker. The list
 * and an optional click listener are supplied from outside, and each view holder forwards row taps
 * and avatar taps to that listener with the item at the holder's current position. Because the
 * holder is an inner class, it reads the adapter's current list and listener at tap time, so a
 * listener set after rows exist still takes effect.
 */
package com.callalix.app.ui.notification;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callalix.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    /**
     * Starts empty so getItemCount returns 0 before the first load. setNotifications stores the
     * caller's list reference instead of copying it, so the caller should not change that list
     * afterwards without calling setNotifications again.
     */
    private List<NotificationItem> notifications = new ArrayList<>();
    /**
     * This stays null until setOnItemClickListener is called, and taps are ignored while it is
     * null.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(NotificationItem notification);
        void onAvatarClick(NotificationItem notification);
    }

    public void setNotifications(List<NotificationItem> notifications) {
        this.notifications = notifications;
        // This is a full refresh: every visible row is rebound, with no per-item change
        // animations.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
        holder.bind(notifications.get(position));
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    class NotificationViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView ivAvatar;
        private TextView tvNickname;
        private TextView tvContent;
        private TextView tvTime;
        private View readIndicator;

        public NotificationViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvNickname = itemView.findViewById(R.id.tv_nickname);
            tvContent = itemView.findViewById(R.id.tv_content);
            tvTime = itemView.findViewById(R.id.tv_time);
            readIndicator = itemView.findViewById(R.id.read_indicator);

            // The position is looked up at click time rather than captured at bind time, so it
            // stays correct after the holder is recycled. NO_POSITION appears while a row is being
            // removed or not yet laid out, and the check keeps the list from being indexed with
            // -1.
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onItemClick(notifications.get(position));
                }
            });

            // The avatar has its own listener, so a tap on it goes to onAvatarClick instead of the
            // row's onItemClick.
            ivAvatar.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onAvatarClick(notifications.get(position));
                }
            });
        }

        /**
         * Every view is set on every bind, and the read marker is set in both states, because
         * holders are reused for other rows and would otherwise keep the previous row's values. A
         * failed avatar load falls back to default_avatar.
         */
        public void bind(NotificationItem notification) {
            tvNickname.setText(notification.getSenderNickname());
            tvContent.setText(notification.getContent());
            tvTime.setText(notification.getInputTime());

            // 加载头像
            Glide.with(ivAvatar.getContext())
                    .load(notification.getSenderAvatar())
                    .error(R.drawable.default_avatar)
                    .into(ivAvatar);

            // 如果未读，显示未读标记
            readIndicator.setVisibility(notification.isRead() ? View.GONE : View.VISIBLE);
        }
    }
}
