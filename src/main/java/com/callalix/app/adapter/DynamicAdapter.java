/*
 * Binds a list of DynamicItem posts into RecyclerView rows inflated from item_dynamic. Each row
 * shows text, time, three interaction counts and at most one media block. onCreateViewHolder
 * inflates a row, and its holder looks up the child views once. onBindViewHolder then fills those
 * views for each position from the list given to the constructor. Pictures take precedence over
 * videos, and when an item has neither, both media containers are hidden.
 */
package com.callalix.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callalix.app.R;
import com.callalix.app.ui.member.DynamicItem;

import java.util.List;

public class DynamicAdapter extends RecyclerView.Adapter<DynamicAdapter.DynamicViewHolder> {

    /**
     * Stored as the caller's list, not a copy, so the caller's later changes show here. It must
     * not be null, because getItemCount and onBindViewHolder both read it directly.
     */
    private List<DynamicItem> dynamicItems;

    public DynamicAdapter(List<DynamicItem> dynamicItems) {
        this.dynamicItems = dynamicItems;
    }

    @NonNull
    @Override
    public DynamicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing the parent
        // still lets the row's root layout parameters apply.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dynamic, parent, false);
        return new DynamicViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull DynamicViewHolder holder, int position) {
        // RecyclerView only asks for positions from 0 to getItemCount() - 1, so this get stays in
        // range.
        DynamicItem item = dynamicItems.get(position);

        // 设置文本内容
        holder.tvContent.setText(item.getContent());
        holder.tvTime.setText(item.getInputtime());

        // 设置互动数据
        holder.tvLikes.setText(item.getLikes());
        holder.tvFavs.setText(item.getFavs());
        holder.tvComments.setText(item.getCommentTotal());

        // 处理媒体内容：优先图片，其次视频
        if (item.getPics() != null && !item.getPics().isEmpty()) {
            // 显示图片
            holder.mediaContainer.setVisibility(View.VISIBLE);
            // Both containers are set in every branch because holders are reused. A row that last
            // showed a video would otherwise keep its video container visible next to new
            // pictures.
            holder.videoContainer.setVisibility(View.GONE);

            // 加载第一张图片
            Glide.with(holder.itemView.getContext())
                    .load(item.getPics().get(0))
                    .into(holder.ivMedia1);

            // 如果有第二张图片，显示它
            if (item.getPics().size() > 1) {
                // Only the first two pictures are shown. For example, three pictures load into
                // ivMedia1 and ivMedia2 and the third is ignored, while a single picture hides
                // ivMedia2, so a reused row drops its old second image.
                holder.ivMedia2.setVisibility(View.VISIBLE);
                Glide.with(holder.itemView.getContext())
                        .load(item.getPics().get(1))
                        .into(holder.ivMedia2);
            } else {
                holder.ivMedia2.setVisibility(View.GONE);
            }

        } else if (item.getVideos() != null && !item.getVideos().isEmpty()) {
            // 显示视频预览
            holder.videoContainer.setVisibility(View.VISIBLE);
            holder.mediaContainer.setVisibility(View.GONE);

            // 加载视频封面
            if (item.getVideoPic() != null && !item.getVideoPic().isEmpty()) {
                Glide.with(holder.itemView.getContext())
                        .load(item.getVideoPic())
                        .into(holder.ivVideoCover);
            } else {
                // Clearing cancels any load still pending into this reused view, so a cover
                // requested for an earlier item cannot arrive later. Nulling the drawable then
                // removes the picture already on screen.
                Glide.with(holder.itemView.getContext()).clear(holder.ivVideoCover);
                holder.ivVideoCover.setImageDrawable(null);
            }

        } else {
            // 没有媒体内容
            holder.mediaContainer.setVisibility(View.GONE);
            holder.videoContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return dynamicItems.size();
    }

    /**
     * Holds the views found once per inflated row, so each bind only sets their content and
     * visibility.
     */
    static class DynamicViewHolder extends RecyclerView.ViewHolder {
        TextView tvContent, tvTime, tvLikes, tvFavs, tvComments;
        View mediaContainer, videoContainer;
        ImageView ivMedia1, ivMedia2, ivVideoCover, ivPlayButton;

        public DynamicViewHolder(@NonNull View itemView) {
            super(itemView);
            tvContent = itemView.findViewById(R.id.tv_content);
            tvTime = itemView.findViewById(R.id.tv_time);

            // 互动按钮数据
            tvLikes = itemView.findViewById(R.id.tv_likes);
            tvFavs = itemView.findViewById(R.id.tv_favs);
            tvComments = itemView.findViewById(R.id.tv_comments);

            // 媒体容器
            mediaContainer = itemView.findViewById(R.id.media_container);
            videoContainer = itemView.findViewById(R.id.video_container);

            // 图片元素
            ivMedia1 = itemView.findViewById(R.id.iv_media_1);
            ivMedia2 = itemView.findViewById(R.id.iv_media_2);

            // 视频元素
            ivVideoCover = itemView.findViewById(R.id.iv_video_cover);
            ivPlayButton = itemView.findViewById(R.id.iv_play_button);
        }
    }
}
