/*
 * Renders profile menu rows from ProfileMenuItem objects: a title, a divider shown or hidden per
 * item, and an optional completion label. Taps go to a listener supplied through
 * setOnItemClickListener rather than the constructor. That listener receives only the row index,
 * not the item.
 */
package com.callalix.app.ui.profile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;
import com.callalix.app.ui.profile.model.ProfileMenuItem;

import java.util.List;

/**
 * 菜单列表适配器
 */
public class ProfileMenuAdapter extends RecyclerView.Adapter<ProfileMenuAdapter.MenuViewHolder> {
    
    private List<ProfileMenuItem> menuItems;
    /**
     * Null until setOnItemClickListener is called; taps before that are ignored.
     */
    private OnItemClickListener listener;
    
    // 点击事件接口
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
    
    public ProfileMenuAdapter(List<ProfileMenuItem> menuItems) {
        this.menuItems = menuItems;
    }
    
    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_profile_menu, parent, false);
        return new MenuViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
        ProfileMenuItem item = menuItems.get(position);
        
        // 设置标题
        holder.tvTitle.setText(item.getTitle());
        
        // 设置分割线
        if (item.isShowDivider()) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
        
        // 设置完善度文字
        if (item.isShowCompletion() && holder.tvCompletion != null) {
            // tvCompletion is checked for null in both branches because findViewById returns null
            // when the inflated layout lacks that id.
            holder.tvCompletion.setVisibility(View.VISIBLE);
            holder.tvCompletion.setText(item.getCompletionText());
        } else if (holder.tvCompletion != null) {
            holder.tvCompletion.setVisibility(View.GONE);
        }
        
        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            // The listener field is read at tap time, so one set after binding still receives
            // clicks.
            if (listener != null) {
                // Reports the position captured when this row was bound, not the adapter's current
                // position.
                listener.onItemClick(position);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return menuItems == null ? 0 : menuItems.size();
    }
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        // May be called before or after the rows are bound, since the click handlers read this
        // field only when tapped.
        this.listener = listener;
    }
    
    // ViewHolder
    static class MenuViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvCompletion;
        View divider;
        
        public MenuViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_menu_title);
            tvCompletion = itemView.findViewById(R.id.tv_completion);
            divider = itemView.findViewById(R.id.divider);
        }
    }
}
