/*
 * Binds a list of DynamicItem posts into item_dynamic rows, showing text, counts, up to two
 * pictures or a video cover, and owner-only edit and delete buttons, with a review-status suffix
 * on the time. Each ViewHolder wires its click handlers once, when it is created. At click time it
 * looks up the row's item through getAdapterPosition, so handlers read the adapter's current list
 * and listener fields rather than values captured at bind. The isCurrentUser flag is set from
 * outside and decides button visibility on each bind. removeItem is the only method here that
 * changes the list.
 */
package com.callalix.app.ui.member;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callalix.app.R;

import java.util.List;

public class DynamicAdapter extends RecyclerView.Adapter<DynamicAdapter.ViewHolder> {

    /**
     * Only onCommentClick must be implemented. With nothing else overridden, long presses and
     * delete taps do nothing, and image taps go to the comment handler.
     */
    public interface OnItemClickListener {

        void onCommentClick(DynamicItem item);

        default void onItemLongClick(DynamicItem item, int position) {
        }

        /**
         * The position argument here is the tapped image's index, 0 or 1, not the adapter
         * position.
         */
        default void onImageClick(DynamicItem item, int position) {
            // 默认按评论点击处理
            onCommentClick(item);
        }

    }

    /**
     * Kept by the same reference passed to the constructor, so outside changes to this list need a
     * notify call or rows go stale.
     */
    private List<DynamicItem> dynamicItems;
    private OnItemClickListener onItemClickListener;
    /**
     * Read on every bind, but setCurrentUser does not notify, so rows already on screen keep their
     * old buttons until they are rebound.
     */
    private boolean isCurrentUser = false;

    public void removeItem(int position) {
        // The bounds check turns an out-of-range index, or any index on an empty list, into a
        // no-op instead of an exception.
        if (position >= 0 && position < dynamicItems.size()) {
            dynamicItems.remove(position);
            notifyItemRemoved(position);
            // Rebinds the rows from the removed index onward so their content matches the shifted
            // list.
            notifyItemRangeChanged(position, dynamicItems.size());
        }
    }

    public DynamicAdapter(List<DynamicItem> dynamicItems) {
        this.dynamicItems = dynamicItems;
    }

    public interface OnEditClickListener {
        void onEditClick(String aid);
    }

    /**
     * Edit taps reach this listener with the item's aid only when onItemClickListener is also set.
     */
    private OnEditClickListener editClickListener;

    public void setOnEditClickListener(OnEditClickListener listener) {
        this.editClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dynamic, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DynamicItem item = dynamicItems.get(position);
        holder.tvContent.setText(item.getContent());
        holder.tvTime.setText(item.getInputtime());
        holder.tvLikes.setText(item.getLikes());
        holder.tvComments.setText(item.getCommentTotal());
        holder.tvFavs.setText(item.getFavs());

        // 处理媒体内容：优先显示图片，如果没有图片则显示视频
        if (item.getPics() != null && !item.getPics().isEmpty()) {
            // 显示图片
            holder.mediaContainer.setVisibility(View.VISIBLE);
            // Each media branch sets both containers, because holders are recycled and would
            // otherwise keep a previous item's visibility.
            holder.videoContainer.setVisibility(View.GONE);

            Glide.with(holder.itemView.getContext())
                    .load(item.getPics().get(0))
                    .placeholder(R.drawable.default_image)
                    .error(R.drawable.default_image)
                    .into(holder.ivMedia1);
            // Only the first two pictures are ever shown: a list of five loads indexes 0 and 1,
            // and a list of one hides the second slot.
            if (item.getPics().size() > 1) {
                holder.ivMedia2.setVisibility(View.VISIBLE);
                Glide.with(holder.itemView.getContext())
                        .load(item.getPics().get(1))
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .into(holder.ivMedia2);
            } else {
                holder.ivMedia2.setVisibility(View.GONE);
            }
        } else if (item.getVideos() != null && !item.getVideos().isEmpty()) {
            // 显示视频
            holder.mediaContainer.setVisibility(View.GONE);
            holder.videoContainer.setVisibility(View.VISIBLE);

            String videoCover = item.getVideoPic();
            // A null or empty cover falls back to the default drawable, so a recycled view does
            // not keep a previous row's bitmap.
            if (videoCover != null && !videoCover.isEmpty()) {
                Glide.with(holder.itemView.getContext())
                        .load(videoCover)
                        .placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .into(holder.ivVideoCover);
            } else {
                holder.ivVideoCover.setImageResource(R.drawable.default_image);
            }
        } else {
            // 没有媒体内容
            holder.mediaContainer.setVisibility(View.GONE);
            holder.videoContainer.setVisibility(View.GONE);
        }

        // These views are looked up on every bind rather than stored in the holder.
        View operationButtons = holder.itemView.findViewById(R.id.operation_buttons);


        Button btnEdit = holder.itemView.findViewById(R.id.btn_edit);
        Button btnDelete = holder.itemView.findViewById(R.id.btn_delete);

        // For the owner, mcheck "1" gives false, which hides edit. Null, "0" or "2" gives true.
        boolean showButtons = isCurrentUser && !"1".equals(item.getMcheck());
        operationButtons.setVisibility(showButtons ? View.VISIBLE : View.GONE);
        btnEdit.setVisibility(showButtons ? View.VISIBLE : View.GONE);
        // Delete depends only on isCurrentUser, unlike edit, which also depends on the review
        // status.
        btnDelete.setVisibility(isCurrentUser ? View.VISIBLE : View.GONE);


        // mcheck "0" yields a pending-review label, and "2" a failure label followed by
        // getReason(); a null reason prints as "null". Any other value leaves the suffix empty.
        String reason = "";
        if ("0".equals(item.getMcheck())) {
            reason = "待审核";
        }
        if ("2".equals(item.getMcheck())) {
            reason = "发布失败," + item.getReason();
        }

        // Overwrites the plain time set above. For time "10:00" and mcheck "0" the text becomes
        // "10:00 " plus the pending label; other values leave "10:00 " with a trailing space.
        if (showButtons) {
            String time = item.getInputtime();
            holder.tvTime.setText(time + " " + reason);

        }
    }

    @Override
    public int getItemCount() {
        return dynamicItems.size();
    }

    public void setCurrentUser(boolean isCurrentUser) {
        this.isCurrentUser = isCurrentUser;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Inner, not static, so its lambdas read dynamicItems and both listener fields from the
     * adapter when a click happens.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvContent, tvTime, tvLikes, tvComments, tvFavs;
        ImageView ivMedia1, ivMedia2, ivVideoCover, ivPlayButton;
        View mediaContainer, videoContainer;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvContent = itemView.findViewById(R.id.tv_content);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvLikes = itemView.findViewById(R.id.tv_likes);
            tvComments = itemView.findViewById(R.id.tv_comments);
            tvFavs = itemView.findViewById(R.id.tv_favs);

            mediaContainer = itemView.findViewById(R.id.media_container);
            videoContainer = itemView.findViewById(R.id.video_container);

            ivMedia1 = itemView.findViewById(R.id.iv_media_1);
            ivMedia2 = itemView.findViewById(R.id.iv_media_2);
            ivVideoCover = itemView.findViewById(R.id.iv_video_cover);
            ivPlayButton = itemView.findViewById(R.id.iv_play_button);

            // A delete tap reports through onItemLongClick, the same callback as a long press on
            // the row, so the listener cannot tell the two apart.
            Button btnDelete = itemView.findViewById(R.id.btn_delete);
            btnDelete.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    // NO_POSITION comes back while the row is being removed or before the
                    // adapter's changes are laid out, and a tap then is ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemLongClick(dynamicItems.get(position), position);
                    }
                }
            });
            Button btnEdit = itemView.findViewById(R.id.btn_edit);
            btnEdit.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        DynamicItem item = dynamicItems.get(position);
                        // 触发编辑回调
                        if (editClickListener != null) {
                            editClickListener.onEditClick(item.getAid());
                        }
                    }
                }
            });

            // 设置点击监听器
            itemView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onCommentClick(dynamicItems.get(position));
                    }
                }
            });

            // 设置长按监听器
            itemView.setOnLongClickListener(v -> {
                // Returns true only when a listener handled the press, consuming it; otherwise
                // false lets default long-click handling run.
                if (onItemClickListener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemLongClick(dynamicItems.get(position), position);
                        return true;
                    }
                }
                return false;
            });

            // 设置图片和视频的点击监听器
            ivMedia1.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onImageClick(dynamicItems.get(position), 0);
                    }
                }
            });

            ivMedia2.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onImageClick(dynamicItems.get(position), 1);
                    }
                }
            });

            // Tapping the video area calls the same handler as tapping the row; there is no
            // separate play callback.
            videoContainer.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onCommentClick(dynamicItems.get(position));
                    }
                }
            });
        }

    }
}
