/*
 * Shows a fixed set of emoji names as a grid of images and reports the tapped name through an
 * optional listener. Each name is resolved to a drawable resource of the same name when its row is
 * bound. When no such drawable exists, a generic emoji icon is shown instead. The list and its
 * order never change after construction.
 */
package com.callalix.app.ui.callalix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;

import java.util.Arrays;
import java.util.List;

public class EmojiGridAdapter extends RecyclerView.Adapter<EmojiGridAdapter.ViewHolder> {

    /**
     * 80 names, each used directly as a drawable resource name; their order sets the grid order,
     * and each name is also the string sent to the listener.
     */
    private static final String[] EMOJI_LIST = {
        "emoji_smile", "emoji_laugh", "emoji_blush", "emoji_heart_eyes", "emoji_kissing",
        "emoji_wink", "emoji_thinking", "emoji_confused", "emoji_neutral", "emoji_expressionless",
        "emoji_unamused", "emoji_sweat", "emoji_pensive", "emoji_disappointed", "emoji_confounded",
        "emoji_fearful", "emoji_cold_sweat", "emoji_persevere", "emoji_cry", "emoji_sob",
        "emoji_joy", "emoji_astonished", "emoji_scream", "emoji_tired", "emoji_angry",
        "emoji_rage", "emoji_triumph", "emoji_sleepy", "emoji_yum", "emoji_mask",
        "emoji_sunglasses", "emoji_dizzy", "emoji_imp", "emoji_smiling_imp", "emoji_innocent",
        "emoji_alien", "emoji_yellow_heart", "emoji_blue_heart", "emoji_purple_heart", "emoji_green_heart",
        "emoji_broken_heart", "emoji_heartbeat", "emoji_heartpulse", "emoji_two_hearts", "emoji_revolving_hearts",
        "emoji_cupid", "emoji_sparkling_heart", "emoji_sparkles", "emoji_star", "emoji_star2",
        "emoji_thumbsup", "emoji_thumbsdown", "emoji_ok_hand", "emoji_punch", "emoji_fist",
        "emoji_v", "emoji_wave", "emoji_hand", "emoji_raised_hand", "emoji_open_hands",
        "emoji_point_up", "emoji_point_down", "emoji_point_left", "emoji_point_right", "emoji_raised_hands",
        "emoji_pray", "emoji_clap", "emoji_muscle", "emoji_metal", "emoji_fu",
        "emoji_runner", "emoji_couple", "emoji_family", "emoji_two_men_holding_hands", "emoji_two_women_holding_hands",
        "emoji_dancer", "emoji_dancers", "emoji_ok_woman", "emoji_no_good", "emoji_information_desk_person"
    };

    private final Context context;
    /**
     * A fixed-size list view over EMOJI_LIST built in the constructor; getItemCount returns its
     * size, 80.
     */
    private final List<String> emojis;
    private OnEmojiClickListener onEmojiClickListener;

    /**
     * Emoji点击回调接口
     */
    public interface OnEmojiClickListener {
        void onEmojiClick(String emoji);
    }

    public EmojiGridAdapter(Context context) {
        this.context = context;
        // Arrays.asList wraps the array without copying it, so the adapter has no way to add or
        // remove entries.
        this.emojis = Arrays.asList(EMOJI_LIST);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_emoji, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String emoji = emojis.get(position);
        
        // getIdentifier looks up the drawable by its name at bind time and returns 0 when this
        // package has no drawable with that name.
        int resourceId = context.getResources().getIdentifier(emoji, "drawable", context.getPackageName());
        if (resourceId != 0) {
            holder.ivEmoji.setImageResource(resourceId);
        } else {
            holder.ivEmoji.setImageResource(R.drawable.ic_emoji);
        }

        // The listener is read on each tap, so it can be set after binding; the tap sends the name
        // string, such as "emoji_smile" for position 0.
        holder.itemView.setOnClickListener(v -> {
            if (onEmojiClickListener != null) {
                onEmojiClickListener.onEmojiClick(emoji);
            }
        });
    }

    @Override
    public int getItemCount() {
        return emojis.size();
    }

    public void setOnEmojiClickListener(OnEmojiClickListener listener) {
        this.onEmojiClickListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivEmoji;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivEmoji = itemView.findViewById(R.id.iv_emoji);
        }
    }
}
