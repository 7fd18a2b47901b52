/*
 * Holds the single date-header text view of a chat list row, and bind puts the given string into
 * it exactly as passed, with no formatting.
 */
package com.callalix.app.ui.chat.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;

public class DateHeaderViewHolder extends RecyclerView.ViewHolder {
    private TextView tvDateHeader;

    public DateHeaderViewHolder(@NonNull View itemView) {
        super(itemView);
        tvDateHeader = itemView.findViewById(R.id.tv_date_header);
    }

    public void bind(String dateHeader) {
        tvDateHeader.setText(dateHeader);
    }
}
