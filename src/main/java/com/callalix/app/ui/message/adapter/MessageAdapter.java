package com.callalix.app.ui.message.adapter;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.callalix.app.R;
import com.callalix.app.ui.message.model.MessageItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    private List<MessageItem> messageItems = new ArrayList<>();
    private OnItemClickListener listener;
    private OnDeleteClickListener deleteListener;
    private OnPinClickListener pinListener;
    private SwipeLayout currentSwipeLayout; // 保存当前滑开的布局
    private boolean isSwiping = false;

    // 使用DiffUtil更新数据
    public void setMessageItems(List<MessageItem> newMessageItems) {
        // A null list is treated as empty, which removes every row.
        if (newMessageItems == null) {
            newMessageItems = new ArrayList<>();
        }
        
        // The diff must be computed before the list is cleared, because it reads the old contents
        // from messageItems.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MessageDiffCallback(messageItems, newMessageItems));
        messageItems.clear();
        // The items are copied into the adapter's own list, so later changes to the caller's list
        // don't reach the adapter.
        messageItems.addAll(newMessageItems);
        // Updates are dispatched only after the new items are in place, so rebinds triggered here
        // read the new data.
        diffResult.dispatchUpdatesTo(this);
        android.util.Log.d("MessageAdapter", "数据更新完成，当前列表大小: " + messageItems.size());
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position, @NonNull List<Object> payloads) {
        // No payload means a full bind; super routes it to the two-argument onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            // 处理局部更新
            Bundle bundle = (Bundle) payloads.get(0);
            MessageItem item = messageItems.get(position);

            // 更新有变化的字段
            for (String key : bundle.keySet()) {
                switch (key) {
                    case MessageDiffCallback.KEY_MESSAGE:
                        holder.tvMessage.setText(bundle.getString(key));
                        break;
                    case MessageDiffCallback.KEY_TIME:
                        holder.tvTime.setText(bundle.getString(key));
                        break;
                    case MessageDiffCallback.KEY_IS_TOP:
                        holder.tvPin.setText(bundle.getBoolean(key) ? "取消置顶" : "置顶");
                        break;
                    case MessageDiffCallback.KEY_UNREAD_COUNT:
                    case MessageDiffCallback.KEY_IS_READ:
                        // Either key may be missing from the bundle, so the missing value falls
                        // back to the item already in the list. Both keys share this case, so the
                        // badge is always rebuilt from both values.
                        boolean isRead = bundle.containsKey(MessageDiffCallback.KEY_IS_READ) ? 
                                bundle.getBoolean(MessageDiffCallback.KEY_IS_READ) : item.isRead();
                        int unreadCount = bundle.containsKey(MessageDiffCallback.KEY_UNREAD_COUNT) ? 
                                bundle.getInt(MessageDiffCallback.KEY_UNREAD_COUNT) : item.getUnreadCount();
                        
                        if (!isRead && unreadCount > 0) {
                            holder.tvUnreadCount.setVisibility(View.VISIBLE);
                            // For example, 150 unread shows "99+" and 5 shows "5".
                            if (unreadCount > 99) {
                                holder.tvUnreadCount.setText("99+");
                            } else {
                                holder.tvUnreadCount.setText(String.valueOf(unreadCount));
                            }
                        } else {
                            holder.tvUnreadCount.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        }
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        MessageItem item = messageItems.get(position);
        holder.bind(item);

        // System rows can't be swiped. The early return means the delete and pin listeners below
        // are not set up for them.
        if (item.isSystem()) {
            // 系统消息不显示侧滑按钮，直接禁用SwipeLayout
            holder.swipeLayout.setSwipeEnabled(false);
            
            // 单独设置点击监听器
            holder.itemView.findViewById(R.id.constraint_layout).setOnClickListener(v -> {
                if (listener != null) {
                    int currentPosition = holder.getAdapterPosition();
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        MessageItem currentItem = messageItems.get(currentPosition);
                        listener.onItemClick(currentItem);
                    }
                }
            });
            return;
        } else {
            // 配置普通消息的SwipeLayout
            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            // Only the right edge is a drag edge, so a row opens by pulling out the bottom_wrapper
            // view.
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper));

            // 设置SwipeLayout的监听器
            holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    isSwiping = true;
                    // 禁止向左滑动
                    layout.setLeftSwipeEnabled(false);
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                    // Closing the previously open row keeps at most one row open at a time.
                    if (currentSwipeLayout != null && currentSwipeLayout != layout) {
                        currentSwipeLayout.close();
                    }
                    currentSwipeLayout = layout;
                    // 打开后允许关闭操作
                    layout.setLeftSwipeEnabled(true);
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                    // 允许向左滑动以关闭
                    layout.setLeftSwipeEnabled(true);
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    isSwiping = false;
                    // The field is cleared only if it still points at this layout, because another
                    // row may already have been recorded as the open one.
                    if (currentSwipeLayout == layout){
                        currentSwipeLayout = null;
                    }
                    // 完全关闭后禁止向左滑动
                    layout.setLeftSwipeEnabled(false);
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {}

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {}
            });

            // 初始化时禁止向左滑动
            holder.swipeLayout.setLeftSwipeEnabled(false);

            // 设置点击监听器
            holder.itemView.findViewById(R.id.constraint_layout).setOnClickListener(v -> {

                android.util.Log.d("message", "点击事件触发，isSwiping: " + isSwiping);
                // isSwiping is shared by the whole adapter, so a swipe in progress on any row
                // suppresses taps on every row.
                if (isSwiping) {
                    android.util.Log.d("message", "正在滑动，忽略点击");
                    return; // 如果正在滑动，不处理点击
                }

                // 如果SwipeLayout处于打开状态，关闭它而不是触发点击
                if (holder.swipeLayout.getOpenStatus() == SwipeLayout.Status.Open) {
                    android.util.Log.d("message", "SwipeLayout打开状态，关闭它");
                    holder.swipeLayout.close();
                    return;
                }

                if (listener != null) {
                    // The position is read at click time, so the item opened matches the row's
                    // current place after diff updates.
                    int currentPosition = holder.getAdapterPosition();
                    android.util.Log.d("message", "当前position: " + currentPosition + ", 列表大小: " + messageItems.size());
                    
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        MessageItem currentItem = messageItems.get(currentPosition);
                        android.util.Log.d("message", "准备触发 onItemClick, item nid: " + currentItem.getNid());
                        listener.onItemClick(currentItem);
                    } else {
                        android.util.Log.d("message", "position无效");
                    }
                }
            });
        }

        // 删除按钮点击事件
        holder.tvDelete.setOnClickListener(v -> {
            if (deleteListener != null) {
                new AlertDialog.Builder(holder.itemView.getContext())
                        .setTitle("删除会话")
                        .setMessage("删除会话将会失去与对方联系，确定要删除吗？")
                        .setPositiveButton("确定", (dialog, which) -> {
                            // The nid comes from the item captured at bind time, not from the
                            // row's current position.
                            deleteListener.onDeleteClick(item.getNid());
                            holder.swipeLayout.close();
                        })
                        .setNegativeButton("取消", (dialog, which) -> {
                            holder.swipeLayout.close();
                        })
                        .setCancelable(true)
                        .show();
            }
        });

        // 置顶按钮点击事件
        holder.tvPin.setText(item.isTop() ? "取消置顶" : "置顶");
        holder.tvPin.setOnClickListener(v -> {
            if (pinListener != null){
                // The row's current position, as rows move when the list is updated without a
                // rebind. The button label is then toggled locally, without waiting for new data.
                pinListener.onPinClick(holder.getAdapterPosition());
                // 更新按钮文本
                String currentText = holder.tvPin.getText().toString();
                holder.tvPin.setText(currentText.equals("置顶") ? "取消置顶" : "置顶");
            }
        });
    }

    @Override
    public int getItemCount() {
        int count = messageItems.size();
        android.util.Log.d("MessageAdapter", "getItemCount: " + count);
        return count;
    }

    @Override
    public void onViewRecycled(@NonNull MessageViewHolder holder) {
        super.onViewRecycled(holder);
        // A recycled view may be reused for another row, so it must no longer count as the open
        // row.
        if (currentSwipeLayout == holder.swipeLayout) {
            currentSwipeLayout = null;
        }
        holder.swipeLayout.removeSwipeListener(null);
    }

    /**
     * Only the one tracked row is closed; rows opened without reaching onOpen are not tracked.
     */
    public void closeAllSwipeLayouts() {
        if (currentSwipeLayout != null) {
            currentSwipeLayout.close();
            currentSwipeLayout = null;
        }
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        CircleImageView ivAvatar;
        TextView tvName, tvMessage, tvTime, tvUnreadCount, tvDelete, tvPin;
        View divider;

        public MessageViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvName = itemView.findViewById(R.id.tv_name);
            tvMessage = itemView.findViewById(R.id.tv_message);
            tvTime = itemView.findViewById(R.id.tv_time);
            divider = itemView.findViewById(R.id.divider);
            tvUnreadCount = itemView.findViewById(R.id.tv_unread_count);
            tvDelete = itemView.findViewById(R.id.tv_delete);
            tvPin = itemView.findViewById(R.id.tv_pin);
        }

        public void bind(MessageItem item) {
            tvName.setText(item.getName());
            tvMessage.setText(item.getLastMessage());
            tvTime.setText(item.getTime());

            // 加载头像
            if (!TextUtils.isEmpty(item.getAvatarUrl())) {
                Glide.with(itemView.getContext()).load(item.getAvatarUrl()).into(ivAvatar);
            } else {
                ivAvatar.setImageResource(R.drawable.default_avatar);
            }

            // 处理未读消息数
            if (item.getUnreadCount() > 0) {
                tvUnreadCount.setVisibility(View.VISIBLE);
                if (item.getUnreadCount() > 99) {
                    tvUnreadCount.setText("99+");
                } else {
                    tvUnreadCount.setText(String.valueOf(item.getUnreadCount()));
                }
            } else {
                tvUnreadCount.setVisibility(View.GONE);
            }

            // 置顶按钮文本
            tvPin.setText(item.isTop() ? "取消置顶" : "置顶");

            // 系统消息特殊处理
            if (item.isSystem()) {
                tvDelete.setVisibility(View.GONE);
                tvPin.setVisibility(View.GONE);
                swipeLayout.setSwipeEnabled(false);
            } else {
                tvDelete.setVisibility(View.VISIBLE);
                tvPin.setVisibility(View.VISIBLE);
                swipeLayout.setSwipeEnabled(true);
            }

            divider.setVisibility(View.VISIBLE);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(MessageItem item);
    }

    public interface OnDeleteClickListener {
        void onDeleteClick(String nid);
    }

    public interface OnPinClickListener {
        void onPinClick(int position);
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.deleteListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnPinClickListener(OnPinClickListener listener) {
        this.pinListener = listener;
    }
}
