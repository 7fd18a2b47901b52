/*
 * Shows a most-recently-used row of emoji images in a RecyclerView, loading each picture from the
 * app assets under "emoji/" by its file name. addRecentEmoji keeps the list newest first, without
 * duplicates and capped at seven entries. setRecentEmojis replaces the whole list, and
 * getRecentEmojis hands out a copy, so a caller can store it without touching the adapter's list.
 * A tap goes to the registered listener with ".png" stripped from the file name.
 */
package com.callalix.app.ui.chat.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RecentEmojiAdapter extends RecyclerView.Adapter<RecentEmojiAdapter.EmojiViewHolder> {
    private static final String TAG = "RecentEmojiAdapter";
    private Context context;
    private List<String> recentEmojiFiles;
    private OnEmojiClickListener listener;

    public interface OnEmojiClickListener {
        void onEmojiClick(String emoji);
    }

    public RecentEmojiAdapter(Context context) {
        this.context = context;
        this.recentEmojiFiles = new ArrayList<>();
    }

    /**
     * 添加最近使用的表情
     */
    public void addRecentEmoji(String emojiFile) {
        // 如果表情已存在，先移除
        if (recentEmojiFiles.contains(emojiFile)) {
            // remove(Object) drops the first equal entry, so a reused emoji moves to the front
            // instead of appearing twice, e.g. [a, b, c] plus b gives [b, a, c].
            recentEmojiFiles.remove(emojiFile);
        }
        // 添加到列表头部
        recentEmojiFiles.add(0, emojiFile);
        // 保持最多7个表情
        if (recentEmojiFiles.size() > 7) {
            // Each call adds at most one entry, so trimming only the last one is enough: with
            // seven entries, adding a new eighth drops the oldest one at index 7.
            recentEmojiFiles.remove(recentEmojiFiles.size() - 1);
        }
        // A full refresh is used because an insert at the head can shift every other position.
        notifyDataSetChanged();
    }

    /**
     * 设置表情列表
     */
    public void setRecentEmojis(List<String> emojis) {
        recentEmojiFiles.clear();
        // The items are copied into the adapter's own list, so later changes to the caller's list
        // do not reach the adapter; a null list makes addAll throw.
        recentEmojiFiles.addAll(emojis);
        notifyDataSetChanged();
    }
    
    /**
     * 获取当前的最近表情列表
     */
    public List<String> getRecentEmojis() {
        // The copy keeps callers from changing the list that backs getItemCount and
        // onBindViewHolder.
        return new ArrayList<>(recentEmojiFiles);
    }

    @NonNull
    @Override
    public EmojiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_emoji, parent, false);
        return new EmojiViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EmojiViewHolder holder, int position) {
        String fileName = recentEmojiFiles.get(position);
        
        // 加载图片
        try {
            // A missing or unreadable asset throws IOException, which is logged below; the image
            // view then keeps whatever drawable it showed before, which may come from a recycled
            // row.
            InputStream inputStream = context.getAssets().open("emoji/" + fileName);
            Drawable drawable = Drawable.createFromStream(inputStream, null);
            holder.ivEmoji.setImageDrawable(drawable);
            inputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "加载表情图片失败: " + fileName, e);
        }

        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // replace removes every ".png" in the name, e.g. "smile.png" becomes "smile".
                String emoji = fileName.replace(".png", "");
                listener.onEmojiClick(emoji);
            }
        });
    }

    @Override
    public int getItemCount() {
        return recentEmojiFiles.size();
    }

    /**
     * The listener is read when a tap happens, so setting it after items are bound still takes
     * effect.
     */
    public void setOnEmojiClickListener(OnEmojiClickListener listener) {
        this.listener = listener;
    }

    static class EmojiViewHolder extends RecyclerView.ViewHolder {
        ImageView ivEmoji;

        public EmojiViewHolder(@NonNull View itemView) {
            super(itemView);
            ivEmoji = itemView.findViewById(R.id.iv_emoji);
        }
    }
}
