/*
 * Binds HeatDeliveryRecord objects to item_heat_delivery_record rows. Each row gets a
 * delivery-status line derived from isDone and checkStatus, a label derived from nickname and aid,
 * and a thumbnail loaded with Glide. The adapter reads whatever list reference was last given to
 * the constructor or to updateData, and it forwards row taps to an optional listener.
 */
package com.callalix.app.ui.recharge;

import android.graphics.Color;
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

import java.util.List;

public class HeatDeliveryRecordAdapter extends RecyclerView.Adapter<HeatDeliveryRecordAdapter.ViewHolder> {
    
    /**
     * The caller's list is held by reference, so changing it without updateData or a notify call
     * leaves the RecyclerView out of sync.
     */
    private List<HeatDeliveryRecord> records;
    private OnItemClickListener clickListener;

    public interface OnItemClickListener {
        void onItemClick(HeatDeliveryRecord record);
    }

    public HeatDeliveryRecordAdapter(List<HeatDeliveryRecord> records) {
        this.records = records;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_heat_delivery_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HeatDeliveryRecord record = records.get(position);
        
        // 根据is_done和check_status设置状态
        int is_done = record.getIsDone();
        String check_status = record.getCheckStatus();
        String reason = record.getReason();
        String statusText = "";
        if(is_done == 1){
            statusText= "加热完成";
        }
         if(check_status.equals("-1")){
             statusText = "加热失败:"+reason;
        }

        if(check_status.equals("0")){
            statusText =  "审核中";
        }
        if(check_status.equals("1") && is_done == 0){
             statusText =  "加热中";
        }
        holder.tvDeliveryStatus.setText(statusText);
        
        // 设置状态样式
        if (record.getIsDone() == 1) {
            holder.ivStatusIcon.setVisibility(View.VISIBLE);
            holder.ivStatusIcon.setImageResource(R.drawable.ic_check_green);
            holder.tvDeliveryStatus.setTextColor(Color.BLACK);
        } else {
            holder.ivStatusIcon.setVisibility(View.GONE);
            holder.tvDeliveryStatus.setTextColor(Color.BLACK);
        }
        
        // 设置帖子标签
        if (!TextUtils.isEmpty(record.getNickname())) {
            // aid "0" gets the 的名片 suffix, matching the activity, which opens a user card for such
            // rows; other aids get 的帖子, and rows without a nickname get just 帖子.
            if("0".equals(record.getAid())){
                holder.tvPostLabel.setText(record.getNickname() + "的名片");
            }else{
                holder.tvPostLabel.setText(record.getNickname() + "的帖子");
            }

        } else {
            holder.tvPostLabel.setText("帖子");
        }
        
        // 设置投放信息
        holder.tvHeatRemain.setText(record.getHeatRemain());
        holder.tvHotType.setText(record.getHotType());
        holder.tvTitle.setText(record.getTitle());
        holder.tvStartHeat.setText(record.getStartHeat());
        
        // 设置状态
        holder.tvStatus.setText(record.getStatusText());
        holder.tvStatus.setTextColor(record.getStatusColor());
        
        // 设置数据
        holder.tvHeatValue.setText(record.getHeatValue());
        holder.tvViews.setText(record.getViews());
        holder.tvShares.setText(record.getShares());
        holder.tvFavs.setText(record.getFavs());
        
        // 设置缩略图
        String thumb = record.getThumb();
        // A null or empty thumb hides the image view, which also resets the visibility a recycled
        // holder may carry.
        if (!TextUtils.isEmpty(thumb)) {
            holder.ivThumb.setVisibility(View.VISIBLE);
            Glide.with(holder.itemView.getContext())
                  .load(thumb)
                  .centerCrop()
                  .into(holder.ivThumb);
        } else {
            holder.ivThumb.setVisibility(View.GONE);
        }
        
        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onItemClick(record);
            }
        });
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Replaces the held reference and rebinds every row; the activity passes its own shared list,
     * so in practice this is a full refresh.
     */
    public void updateData(List<HeatDeliveryRecord> newRecords) {
        this.records = newRecords;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Looks up each row's views once per inflated view, so binding does not repeat the
     * findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDeliveryStatus;
        ImageView ivStatusIcon;
        TextView tvHotType;
        TextView tvStartHeat;
        TextView tvPostLabel;
        TextView tvTitle;
        TextView tvHeatValue;
        TextView tvStatus;
        TextView tvViews;
        TextView tvShares;
        TextView tvFavs;
        ImageView ivThumb;
        TextView tvHeatRemain;
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDeliveryStatus = itemView.findViewById(R.id.tv_delivery_status);
            ivStatusIcon = itemView.findViewById(R.id.iv_status_icon);
            tvHotType = itemView.findViewById(R.id.tv_hot_type);
            tvStartHeat = itemView.findViewById(R.id.tv_start_heat);
            tvPostLabel = itemView.findViewById(R.id.tv_post_label);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvHeatValue = itemView.findViewById(R.id.tv_heat_value);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvViews = itemView.findViewById(R.id.tv_views);
            tvShares = itemView.findViewById(R.id.tv_shares);
            tvFavs = itemView.findViewById(R.id.tv_favs);
            ivThumb = itemView.findViewById(R.id.iv_thumb);
            tvHeatRemain = itemView.findViewById(R.id.tv_heat_remain);
        }
    }
}
