/*
 * Lists a fixed array of strings in a RecyclerView, one row per entry. Tapping a row passes its
 * index and text to an optional listener.
 */
package com.callalix.app.ui.xiangyuan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;

public class SelectionAdapter extends RecyclerView.Adapter<SelectionAdapter.ViewHolder> {

    /**
     * Never copied or replaced, so a change made to the caller's array shows up on the next bind
     * without any notify call.
     */
    private String[] options;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position, String option);
    }

    public SelectionAdapter(String[] options) {
        this.options = options;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_selection, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvOption.setText(options[position]);
        // A new click handler is attached on each bind so the captured position matches the row
        // this holder now shows. The listener is read when the row is tapped, so one set after
        // binding still takes effect.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(position, options[position]);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null array would throw here, so callers must pass a non-null array.
        return options.length;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvOption;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // tvOption is looked up once per holder, and every bind then reuses it.
            tvOption = itemView.findViewById(R.id.tv_option);
        }
    }
}
