/*
 * Shows a list of emoji strings, one per row, and hands the tapped string to an
 * OnEmojiClickListener.
 */
package com.callalix.app.ui.chat.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;

import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder> {

    /**
     * Held by reference; a null list gives zero rows.
     */
    private List<String> emojis;
    private OnEmojiClickListener listener;

    public EmojiAdapter(List<String> emojis) {
        this.emojis = emojis;
    }

    @NonNull
    @Override
    public EmojiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_text_emoji, parent, false);
        return new EmojiViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EmojiViewHolder holder, int position) {
        String emoji = emojis.get(position);
        holder.tvEmoji.setText(emoji);

        // The listener is read at tap time, so it may be set after the rows are bound; with no
        // listener a tap does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onEmojiClick(emoji);
            }
        });
    }

    @Override
    public int getItemCount() {
        return emojis != null ? emojis.size() : 0;
    }

    public void setOnEmojiClickListener(OnEmojiClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the emoji string exactly as stored in the list, not its index.
     */
    public interface OnEmojiClickListener {
        void onEmojiClick(String emoji);
    }

    static class EmojiViewHolder extends RecyclerView.ViewHolder {
        TextView tvEmoji;

        /**
         * Caches the text view so binding needs no lookup.
         */
        public EmojiViewHolder(@NonNull View itemView) {
            super(itemView);
            tvEmoji = itemView.findViewById(R.id.tv_emoji);
        }
    }
}
