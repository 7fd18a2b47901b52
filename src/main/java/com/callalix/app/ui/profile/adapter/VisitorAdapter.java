/*
 * Binds a list of Visitor records to item_visitor rows and passes a tapped row's Visitor to an
 * optional click listener. Each bind reads the list entry at that position, fills the three texts,
 * sets or hides the sex icon and starts an avatar load. The adapter never changes the list itself,
 * so the caller must notify it after changing the list.
 */
package com.callalix.app.ui.profile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callalix.app.R;
import com.callalix.app.ui.profile.model.Visitor;

import java.util.List;

/**
 * Rows of a visitor list: avatar, nickname with a sex mark, the latest visit's time and how many
 * visits there were. The list is the caller's and is read as it is at bind time.
 */
public class VisitorAdapter extends RecyclerView.Adapter<VisitorAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Visitor visitor);
    }

    private final List<Visitor> visitors;
    /**
     * May be null, or set after rows are bound, because the click handler looks it up only at tap
     * time.
     */
    private OnItemClickListener listener;

    public VisitorAdapter(List<Visitor> visitors) {
        this.visitors = visitors;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_visitor, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Visitor visitor = visitors.get(position);
        holder.tvNickname.setText(visitor.getNickname());
        holder.tvTime.setText(visitor.getVisitTime());
        // A visit count of 3 reads as "访问3次".
        holder.tvContent.setText("访问" + visitor.getHome_visit() + "次");
        // Only the exact values "男" and "女" get an icon; any other value, null included, hides it.
        // Hiding matters because a recycled row still shows the icon of the visitor it held
        // before.
        if ("男".equals(visitor.getSex()) || "女".equals(visitor.getSex())) {
            holder.ivGender.setImageResource("男".equals(visitor.getSex()) ? R.drawable.ic_male : R.drawable.ic_female);
            holder.ivGender.setVisibility(View.VISIBLE);
        } else {
            holder.ivGender.setVisibility(View.GONE);
        }
        // A failed or missing avatar load shows default_avatar instead.
        Glide.with(holder.itemView.getContext())
                .load(visitor.getAvatar())
                .error(R.drawable.default_avatar)
                .into(holder.ivAvatar);
        // The listener gets the Visitor captured at this bind, so the row must be rebound after
        // the list changes for a tap to report the new entry.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(visitor);
            }
        });
    }

    @Override
    public int getItemCount() {
        return visitors.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivAvatar;
        final ImageView ivGender;
        final TextView tvNickname;
        final TextView tvTime;
        final TextView tvContent;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            ivGender = itemView.findViewById(R.id.iv_gender);
            tvNickname = itemView.findViewById(R.id.tv_nickname);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvContent = itemView.findViewById(R.id.tv_content);
        }
    }
}
