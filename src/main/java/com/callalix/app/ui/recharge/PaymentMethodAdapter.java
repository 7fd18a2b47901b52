/*
 * Shows a fixed array of PaymentMethod entries as a single-choice list and keeps the chosen index
 * in selectedPosition. A tap moves the selection, rebinds only the old and new rows, and then
 * reports the choice to an optional listener. setSelectedPosition lets the caller preselect or
 * clear a row.
 */
package com.callalix.app.ui.recharge;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;

public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.ViewHolder> {

    private PaymentMethod[] paymentMethods;
    /**
     * -1 means nothing is selected; any other value is an index into paymentMethods.
     */
    private int selectedPosition = -1;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position, PaymentMethod paymentMethod);
    }

    public PaymentMethodAdapter(PaymentMethod[] paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    /**
     * Rebinds every row; passing -1 clears the selection, and an index outside the array matches
     * no row.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_payment_method, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PaymentMethod paymentMethod = paymentMethods[position];
        
        // 设置支付方式图标
        holder.ivIcon.setImageResource(paymentMethod.getIconResId());
        
        // 设置支付方式名称
        holder.tvName.setText(paymentMethod.getName());
        
        // 设置选中状态
        holder.radioButton.setChecked(position == selectedPosition);
        
        // 设置背景状态
        if (position == selectedPosition) {
            holder.itemContainer.setBackgroundResource(R.drawable.bg_payment_method_selected);
        } else {
            holder.itemContainer.setBackgroundResource(R.drawable.bg_payment_method_normal);
        }
        
        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            // Example: with row 1 selected, tapping row 3 stores 3, rebinds row 1 unchecked and
            // row 3 checked, then calls the listener with (3, that method). On the first tap
            // previousSelected is -1, so only the tapped row is rebound; tapping the selected row
            // again rebinds it twice and still fires the listener.
            int previousSelected = selectedPosition;
            selectedPosition = position;
            
            // 更新UI
            if (previousSelected != -1) {
                notifyItemChanged(previousSelected);
            }
            notifyItemChanged(selectedPosition);
            
            // 回调
            if (listener != null) {
                listener.onItemClick(position, paymentMethod);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The array's length is the row count; no method replaces the array, so the count stays
        // fixed.
        return paymentMethods.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName;
        RadioButton radioButton;
        ViewGroup itemContainer;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvName = itemView.findViewById(R.id.tv_name);
            radioButton = itemView.findViewById(R.id.radio_button);
            itemContainer = itemView.findViewById(R.id.item_container);
        }
    }
}
