/*
 * Feeds a RecyclerView grid with one cell per PNG file found in the emoji assets folder. The file
 * names are read once in the constructor and kept in a list whose index is the adapter position.
 * Each bind decodes that asset into the cell's image. A click reports the file name without its
 * extension to whatever listener is set at the moment of the click.
 */
package com.callalix.app.ui.callalix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 表情网格适配器
 */
public class EmojiGridAdapter extends RecyclerView.Adapter<EmojiGridAdapter.EmojiViewHolder> {
    
    /**
     * Kept for asset access both while loading the name list and on every bind.
     */
    private Context context;
    /**
     * Filled only by loadEmojiFiles during construction and never changed afterwards, so
     * getItemCount stays fixed for the adapter's lifetime.
     */
    private List<String> emojiFiles; // 表情文件列表
    private OnEmojiClickListener listener;
    
    public interface OnEmojiClickListener {
        void onEmojiClick(String emojiName);
    }
    
    public EmojiGridAdapter(Context context) {
        this.context = context;
        this.emojiFiles = new ArrayList<>();
        loadEmojiFiles();
    }
    
    /**
     * 从assets/emoji目录加载表情文件列表
     */
    private void loadEmojiFiles() {
        try {
            // AssetManager.list returns bare names relative to the folder, which is why binding
            // prefixes them with "emoji/" again; names not ending in .png, such as subfolders or
            // other formats, are skipped.
            String[] files = context.getAssets().list("emoji");
            if (files != null) {
                for (String file : files) {
                    if (file.endsWith(".png")) {
                        emojiFiles.add(file);
                    }
                }
            }
            android.util.Log.d("EmojiGridAdapter", "加载了 " + emojiFiles.size() + " 个表情文件");
        } catch (IOException e) {
            android.util.Log.e("EmojiGridAdapter", "加载表情文件失败", e);
        }
    }
    
    @Override
    public EmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_emoji, parent, false);
        return new EmojiViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(EmojiViewHolder holder, int position) {
        String fileName = emojiFiles.get(position);
        
        // 加载表情图片
        try {
            // The image is decoded again on every bind, so a recycled holder reloads its picture
            // each time it scrolls into view.
            InputStream inputStream = context.getAssets().open("emoji/" + fileName);
            Drawable drawable = Drawable.createFromStream(inputStream, null);
            holder.ivEmoji.setImageDrawable(drawable);
            inputStream.close();
        } catch (IOException e) {
            android.util.Log.e("EmojiGridAdapter", "加载表情图片失败: " + fileName, e);
        }
        
        // 设置点击监听
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // 移除.png后缀
                String emojiName = fileName.replace(".png", "");
                listener.onEmojiClick(emojiName);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return emojiFiles.size();
    }
    
    /**
     * Replaces any earlier listener; passing null stops click reports.
     */
    public void setOnEmojiClickListener(OnEmojiClickListener listener) {
        this.listener = listener;
    }
    
    static class EmojiViewHolder extends RecyclerView.ViewHolder {
        ImageView ivEmoji;
        
        public EmojiViewHolder(View itemView) {
            super(itemView);
            // The item_emoji layout must contain a view with id iv_emoji for the image to be set.
            ivEmoji = itemView.findViewById(R.id.iv_emoji);
        }
    }
}
