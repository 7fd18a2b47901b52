/*
 * Shows chat search hits as rows with avatar, user name, time and a message preview, and reports
 * taps through OnItemClickListener. setSearchResults swaps in the result list and keyword together
 * and refreshes every row, and onBindViewHolder then reads that keyword to mark the match. Text
 * messages get their first case-insensitive occurrence coloured. Picture, video and audio messages
 * show a placeholder label, plus a note when their content contains the keyword.
 */
package com.callalix.app.ui.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callalix.app.R;
import com.callalix.app.ui.chat.model.ChatSearchResult;

import java.util.ArrayList;
import java.util.List;

public class ChatSearchAdapter extends RecyclerView.Adapter<ChatSearchAdapter.ViewHolder> {

    /**
     * Starts empty so getItemCount works before the first search.
     */
    private List<ChatSearchResult> searchResults = new ArrayList<>();
    private OnItemClickListener listener;
    private String keyword; // Search keyword
    private Context context;

    public interface OnItemClickListener {
        void onItemClick(ChatSearchResult result, int position);
    }

    public ChatSearchAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it show up here on
     * the next rebind.
     */
    public void setSearchResults(List<ChatSearchResult> results, String keyword) {
        this.searchResults = results;
        this.keyword = keyword;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_search_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChatSearchResult result = searchResults.get(position);

        // Set username and time
        holder.tvUsername.setText(result.getUsername());
        holder.tvTime.setText(result.getTimeStr());

        // Set avatar
        if (result.getAvatarUrl() != null && !result.getAvatarUrl().isEmpty()) {
            Glide.with(context)
                    .load(result.getAvatarUrl())
                    .error(R.drawable.default_avatar)
                    .circleCrop()
                    .into(holder.ivAvatar);
        } else {
            // Clears any pending Glide load so a recycled row cannot later receive the previous
            // result's avatar, then shows the default image.
            Glide.with(context).clear(holder.ivAvatar);
            holder.ivAvatar.setImageResource(R.drawable.default_avatar);
        }

        // Handle message content
        if(result.getMessageType().equals("text")) {
            String content = result.getContent();
            // Only the first match is coloured, and the span ends at the start plus the keyword
            // length. For content "Hello hello" with keyword "hello", characters 0 to 5 are
            // coloured.
            if (keyword != null && !keyword.isEmpty()) {
                SpannableString spannableString = new SpannableString(content);
                int startIndex = content.toLowerCase().indexOf(keyword.toLowerCase());
                if (startIndex >= 0) {
                    int color = Color.parseColor("#FF4081");
                    spannableString.setSpan(
                            new ForegroundColorSpan(color),
                            startIndex,
                            startIndex + keyword.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.tvMessage.setText(spannableString);
            } else {
                holder.tvMessage.setText(content);
            }
        }else {
            if (result.getMessageType().equals("pic")) {
                String content = "[图片]";
                // Unlike the text branch, this check is case-sensitive. An empty keyword always
                // counts as a match, since every string contains the empty string.
                if(keyword != null && result.getContent().contains(keyword)){
                    content += "(包含搜索内容)";
                }
                holder.tvMessage.setText(content);
            } else if (result.getMessageType().equals("video")) {
                String content = "[视频]";
                if(keyword != null && result.getContent().contains(keyword)){
                    content += "(包含搜索内容)";
                }
                holder.tvMessage.setText(content);
            } else if (result.getMessageType().equals("audio")) {
                String content = "[语音]";
                if(keyword != null && result.getContent().contains(keyword)){
                    content += "(包含搜索内容)";
                }
                holder.tvMessage.setText(content);
            } else {
                // Other types show the raw content without highlighting.
                holder.tvMessage.setText(result.getContent());
            }
        }

        // Set click event
        holder.itemView.setOnClickListener(v -> {
            // The listener is read when the row is tapped, so setting it after binding still
            // works; the position passed is the one captured at bind time.
            if (listener != null) {
                listener.onItemClick(result, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return searchResults.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvUsername;
        TextView tvTime;
        TextView tvMessage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvUsername = itemView.findViewById(R.id.tv_username);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvMessage = itemView.findViewById(R.id.tv_message);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
