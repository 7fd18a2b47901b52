/*
 * Pages through a list of image URLs, one centre-cropped page per URL, loading each with Glide and
 * labelling it with its place in the list. Taps are reported to an optional OnImageClickListener
 * with the page index. The list is held as given, and its size sets the page count.
 */
package com.callalix.app.ui.callalix;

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

public class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.ViewHolder> {
    
    private List<String> imageUrls;
    
    /**
     * Receives the index of the tapped page within the URL list.
     */
    public interface OnImageClickListener {
        void onImageClick(int position);
    }
    
    private OnImageClickListener onImageClickListener;
    
    public ImagePagerAdapter(List<String> imageUrls) {
        this.imageUrls = imageUrls;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_image_pager, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // 加载图片
        Glide.with(holder.imageView.getContext())
                .load(imageUrls.get(position))
                .centerCrop()
                .into(holder.imageView);
        
        // 设置页面指示器
        if (imageUrls.size() > 1) {
            // The indicator is one-based, so the second of five pages reads "2/5". With a single
            // image it is hidden, and both branches reset recycled pages.
            holder.tvPageIndicator.setVisibility(View.VISIBLE);
            holder.tvPageIndicator.setText((position + 1) + "/" + imageUrls.size());
        } else {
            holder.tvPageIndicator.setVisibility(View.GONE);
        }
        
        // Passes the position this page was bound at. The listener field is read at tap time, so
        // setting it after binding still works.
        holder.imageView.setOnClickListener(v -> {
            if (onImageClickListener != null) {
                onImageClickListener.onImageClick(position);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return imageUrls.size();
    }
    
    public void setOnImageClickListener(OnImageClickListener listener) {
        this.onImageClickListener = listener;
    }
    
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView tvPageIndicator;
        
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            tvPageIndicator = itemView.findViewById(R.id.tvPageIndicator);
        }
    }
}
