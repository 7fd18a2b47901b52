/*
 * Shows a chat conversation in a RecyclerView with one of two row layouts per message. The message
 * list is the adapter's only data source: it is replaced by setChatMessages or grown by
 * addMessage, and each change notifies the RecyclerView. getItemViewType passes the message's type
 * to onCreateViewHolder, which picks the sent or received holder. onBindViewHolder then calls that
 * holder's bind. Image taps reach the optional listener only if it was registered before the row
 * was bound.
 */
package com.callalix.app.ui.message.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callalix.app.R;
import com.callalix.app.ui.message.model.ChatMessage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts empty so getItemCount returns 0 before any data is set.
     */
    private List<ChatMessage> chatMessages = new ArrayList<>();
    /**
     * Stays null until setOnChatItemClickListener is called; while it is null, bind attaches no
     * image click handler.
     */
    private OnChatItemClickListener listener;

    /**
     * Keeps a reference to the caller's list rather than a copy, so addMessage later appends to
     * that same list. The list must not be null, because getItemCount calls size on it.
     */
    public void setChatMessages(List<ChatMessage> messages) {
        this.chatMessages = messages;
        notifyDataSetChanged();
    }

    public void addMessage(ChatMessage message) {
        chatMessages.add(message);
        // The new item's index is the size after the add minus one; for example, 3 messages become
        // 4 and row 3 is announced as inserted.
        notifyItemInserted(chatMessages.size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // The returned type becomes the viewType argument of onCreateViewHolder for this row.
        return chatMessages.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only TYPE_SENT gets the sent layout; every other type value falls through to the
        // received layout.
        if (viewType == ChatMessage.TYPE_SENT) { // 发送的消息
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_message_sent, parent, false);
            return new SentMessageViewHolder(view);
        } else { // 接收的消息
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_message_received, parent, false);
            return new ReceivedMessageViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = chatMessages.get(position);
        // The holder's class, chosen from the view type, decides which bind runs; a holder of any
        // other class is left unbound.
        if (holder instanceof SentMessageViewHolder) {
            ((SentMessageViewHolder) holder).bind(message);
        } else if (holder instanceof ReceivedMessageViewHolder) {
            ((ReceivedMessageViewHolder) holder).bind(message);
        }
    }

    @Override
    public int getItemCount() {
        return chatMessages.size();
    }

    /**
     * Caches the sent row's views once, so each rebind skips the findViewById lookups.
     */
    class SentMessageViewHolder extends RecyclerView.ViewHolder {
        CircleImageView ivAvatar;
        TextView tvMessage;
        ImageView ivImage;
        TextView tvTime;

        SentMessageViewHolder(View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvMessage = itemView.findViewById(R.id.tv_message);
            ivImage = itemView.findViewById(R.id.iv_image);
            tvTime = itemView.findViewById(R.id.tv_time);
        }

        /**
         * Each view's visibility is set on both branches because holders are recycled, and a
         * reused row would otherwise keep the text, time or image of the message it showed before.
         */
        void bind(ChatMessage message) {
            // 文本内容处理
            if (!TextUtils.isEmpty(message.getContent())) {
                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.setText(message.getContent());
            } else {
                tvMessage.setVisibility(View.GONE);
            }

            // 时间处理
            if (tvTime != null && !TextUtils.isEmpty(message.getTime())) {
                tvTime.setVisibility(View.VISIBLE);
                tvTime.setText(message.getTime());
            } else if (tvTime != null) {
                tvTime.setVisibility(View.GONE);
            }

            // 图片处理
            if (message.hasImage()) {
                ivImage.setVisibility(View.VISIBLE);
                Glide.with(itemView.getContext())
                        .load(message.getImageUrl())
                        .into(ivImage);

                // 图片点击事件
                if (listener != null) {
                    // getAdapterPosition is read when the tap happens, not at bind time, so the
                    // listener gets the row's current position.
                    ivImage.setOnClickListener(v -> listener.onImageClick(message, getAdapterPosition()));
                }
            } else {
                ivImage.setVisibility(View.GONE);
            }

            // 加载头像
            if (!TextUtils.isEmpty(message.getAvatarUrl())) {
                Glide.with(itemView.getContext()).load(message.getAvatarUrl()).into(ivAvatar);
            } else {
                // Cancels any Glide load still pending for this view from a previous message, so
                // it cannot replace the default avatar after it is set.
                Glide.with(itemView.getContext()).clear(ivAvatar);
                ivAvatar.setImageResource(R.drawable.default_avatar);
            }
        }
    }

    class ReceivedMessageViewHolder extends RecyclerView.ViewHolder {
        CircleImageView ivAvatar;
        TextView tvMessage;
        ImageView ivImage;
        TextView tvTime;

        ReceivedMessageViewHolder(View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvMessage = itemView.findViewById(R.id.tv_message);
            ivImage = itemView.findViewById(R.id.iv_image);
            tvTime = itemView.findViewById(R.id.tv_time);
        }

        /**
         * Same steps as the sent holder, run on the received layout's views.
         */
        void bind(ChatMessage message) {
            // 文本内容处理
            if (!TextUtils.isEmpty(message.getContent())) {
                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.setText(message.getContent());
            } else {
                tvMessage.setVisibility(View.GONE);
            }

            // 时间处理
            if (tvTime != null && !TextUtils.isEmpty(message.getTime())) {
                tvTime.setVisibility(View.VISIBLE);
                tvTime.setText(message.getTime());
            } else if (tvTime != null) {
                tvTime.setVisibility(View.GONE);
            }

            // 图片处理
            if (message.hasImage()) {
                ivImage.setVisibility(View.VISIBLE);
                Glide.with(itemView.getContext())
                        .load(message.getImageUrl())
                        .into(ivImage);

                // 图片点击事件
                if (listener != null) {
                    // The position is read at tap time, so it stays correct after rows above have
                    // moved.
                    ivImage.setOnClickListener(v -> listener.onImageClick(message, getAdapterPosition()));
                }
            } else {
                ivImage.setVisibility(View.GONE);
            }

            // 加载头像
            if (!TextUtils.isEmpty(message.getAvatarUrl())) {
                Glide.with(itemView.getContext()).load(message.getAvatarUrl()).into(ivAvatar);
            } else {
                ivAvatar.setImageResource(R.drawable.default_avatar);
            }
        }
    }

    /**
     * Receives the tapped message and its adapter position at the time of the tap.
     */
    public interface OnChatItemClickListener {
        void onImageClick(ChatMessage message, int position);
    }

    public void setOnChatItemClickListener(OnChatItemClickListener listener) {
        this.listener = listener;
    }
}
