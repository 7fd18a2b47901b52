/*
 * Shows blocked users in a RecyclerView, one row per BlockedUser with avatar, nickname, a time
 * string and an unblock button. Pressing the button opens a confirmation dialog. Only the positive
 * button passes the user and the row's current adapter position to the OnUnblockClickListener. The
 * adapter never drops a row by itself: removal happens only through removeItem, which edits the
 * same list object the constructor received.
 */
package com.callalix.app.ui.profile.adapter;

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
import com.callalix.app.ui.profile.model.BlockedUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class BlockListAdapter extends RecyclerView.Adapter<BlockListAdapter.BlockViewHolder> {

    private Context context;
    /**
     * Held by reference, so removeItem also shrinks the caller's list.
     */
    private List<BlockedUser> blockedUsers;
    private OnUnblockClickListener unblockClickListener;

    public interface OnUnblockClickListener {
        void onUnblockClick(BlockedUser user, int position);
    }

    public BlockListAdapter(Context context, List<BlockedUser> blockedUsers, OnUnblockClickListener listener) {
        this.context = context;
        this.blockedUsers = blockedUsers;
        this.unblockClickListener = listener;
    }
    
    /**
     * 移除指定位置的项
     */
    public void removeItem(int position) {
        // Out-of-range positions are ignored, including -1, which getAdapterPosition returns for a
        // row no longer in the adapter.
        if (position >= 0 && position < blockedUsers.size()) {
            blockedUsers.remove(position);
            notifyItemRemoved(position);
            // Rebinds the rows from the removed index onward; removing index 1 from four items
            // leaves three and passes (1, 3).
            notifyItemRangeChanged(position, blockedUsers.size());
        }
    }

    @NonNull
    @Override
    public BlockViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_blocked_user, parent, false);
        return new BlockViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BlockViewHolder holder, int position) {
        BlockedUser user = blockedUsers.get(position);

        // 设置用户昵称
        holder.tvNickname.setText(user.getNickname());
        
        // 设置时间
        holder.tvTime.setText(user.getInputTime());

        // 加载头像
        Glide.with(context).load(user.getAvatar()).into(holder.ivAvatar);

        // 设置取消拉黑按钮点击事件
        holder.btnUnblock.setOnClickListener(v -> {
            // 显示确认对话框
            new android.app.AlertDialog.Builder(context)
                .setTitle("移出黑名单")
                .setMessage("确定要将该用户移出黑名单吗？移出后你们可以互相发送消息和查看对方的动态")
                .setPositiveButton("确定", (dialog, which) -> {
                    if (unblockClickListener != null) {
                        // The position is read when the dialog is confirmed, not at bind time, so
                        // it reflects any rows removed while the dialog was open.
                        unblockClickListener.onUnblockClick(user, holder.getAdapterPosition());
                    }
                })
                .setNegativeButton("取消", null)
                .show();
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return blockedUsers == null ? 0 : blockedUsers.size();
    }

    static class BlockViewHolder extends RecyclerView.ViewHolder {
        CircleImageView ivAvatar;
        TextView tvNickname;
        TextView tvTime;
        Button btnUnblock;

        public BlockViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar_blocked);
            tvNickname = itemView.findViewById(R.id.tv_nickname_blocked);
            tvTime = itemView.findViewById(R.id.tv_time_blocked);
            btnUnblock = itemView.findViewById(R.id.btn_unblock);
        }
    }
}
