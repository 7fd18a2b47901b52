/*
 * Binds PurchaseRecord objects to rows inflated from item_purchase_record, one row per list
 * element. It keeps a reference to the list it is given rather than a copy. A caller that edits
 * that list, as PurchaseRecordActivity does, must call notifyDataSetChanged itself, while
 * updateRecords swaps in a new list and notifies.
 */
package com.callalix.app.ui.recharge;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;

import java.util.List;

public class PurchaseRecordAdapter extends RecyclerView.Adapter<PurchaseRecordAdapter.ViewHolder> {

    private List<PurchaseRecord> records;

    public PurchaseRecordAdapter(List<PurchaseRecord> records) {
        this.records = records;
    }

    public void updateRecords(List<PurchaseRecord> records) {
        this.records = records;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_purchase_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Order number and platform get text labels and the price gets a ¥ sign, while product,
        // status and time are shown as received.
        PurchaseRecord record = records.get(position);


        holder.tvOrderNo.setText("订单号: " + record.getOrderNo());
        holder.tvProduct.setText(record.getPname());
        holder.tvPrice.setText("¥" + record.getPrice());
        holder.tvStatus.setText(record.getStatus());
        holder.tvTime.setText(record.getCreateTime());
        holder.tvPlatform.setText("平台: " + record.getFrom());
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Looks up the six text views once per inflated row, so rebinding on scroll skips
     * findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvOrderNo, tvProduct, tvPrice, tvStatus, tvTime, tvPlatform;

        ViewHolder(View itemView) {
            super(itemView);
            tvOrderNo = itemView.findViewById(R.id.tv_order_no);
            tvProduct = itemView.findViewById(R.id.tv_product);
            tvPrice = itemView.findViewById(R.id.tv_price);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvPlatform = itemView.findViewById(R.id.tv_platform);
        }
    }
}
