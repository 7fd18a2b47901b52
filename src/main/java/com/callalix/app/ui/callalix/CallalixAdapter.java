/*
 * Drives a RecyclerView feed of FeedItem posts: setFeedItems swaps in the list and rebinds
 * everything, onCreateViewHolder inflates a row and hands the holder the current
 * ItemClickListener, and onBindViewHolder fills the row through FeedViewHolder.bind. The like,
 * comment and favourite buttons are wired here and look up their post by the holder's adapter
 * position at click time. Avatar, nickname, delete, image and whole-row clicks are wired inside
 * the holder with the listener it was built with, so the listener should be set before rows are
 * created. A rebind carrying a "like_update" or "favorite_update" payload refreshes only that
 * count and icon.
 */
package com.callalix.app.ui.callalix;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callalix.app.R;

import java.util.ArrayList;
import java.util.List;

public class CallalixAdapter extends RecyclerView.Adapter<CallalixAdapter.FeedViewHolder> {
    
    /**
     * Backing list for the adapter. getItemCount and every bind read it by position, and
     * setFeedItems replaces the reference rather than filling this list.
     */
    private List<FeedItem> feedItems = new ArrayList<>();
    /**
     * The three button listeners read this field at click time, but holders only receive it once,
     * when they are created.
     */
    private ItemClickListener itemClickListener;
    
    public static final String PAYLOAD_LIKE = "payload_like";
    
    /**
     * Keeps the given list itself, so later outside edits to it reach the screen only after a
     * notify call. notifyDataSetChanged rebinds every visible row without item animations.
     */
    public void setFeedItems(List<FeedItem> items) {
        this.feedItems = items;
        notifyDataSetChanged();
    }
    
    @NonNull
    @Override
    public FeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_feed, parent, false);
        // The holder copies the listener now, so a listener set later through setItemClickListener
        // does not reach holders that already exist.
        return new FeedViewHolder(view, itemClickListener);
    }
    
    @Override
    public void onBindViewHolder(@NonNull FeedViewHolder holder, int position) {
        FeedItem feedItem = feedItems.get(position);
        // bind fills the content and the holder's own listeners. The three button listeners below
        // are reassigned on every full bind, and they find their post when clicked rather than
        // capturing feedItem.
        holder.bind(feedItem);
        // The listeners read the holder's adapter position when clicked and look up feedItems there.
        holder.likeButton.setOnClickListener(v -> {
            // Returns NO_POSITION while the row is being removed or right after the data set is
            // invalidated, and such clicks are dropped. Otherwise the value follows insertions and
            // removals that happened without a rebind.
            int pos = holder.getAdapterPosition();
            if (itemClickListener != null && pos != RecyclerView.NO_POSITION) {
                itemClickListener.onLikeClick(feedItems.get(pos), pos);
            }
        });
        holder.commentButton.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (itemClickListener != null && pos != RecyclerView.NO_POSITION) {
                itemClickListener.onCommentClick(feedItems.get(pos));
            }
        });
        holder.favoriteButton.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (itemClickListener != null && pos != RecyclerView.NO_POSITION) {
                itemClickListener.onFavoriteClick(feedItems.get(pos), pos);
            }
        });
    }

    /**
     * Partial-rebind path. RecyclerView passes the payloads given to notifyItemChanged(position,
     * payload), and several may arrive merged for one row.
     */
    @Override
    public void onBindViewHolder(@NonNull FeedViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            // An empty payload list means a full rebind. The base implementation forwards to the
            // two-argument onBindViewHolder, which runs bind and the button wiring again.
            super.onBindViewHolder(holder, position, payloads);
        } else {
            // 有载荷的部分刷新
            FeedItem feedItem = feedItems.get(position);
            for (Object payload : payloads) {
                // Only the strings "like_update" and "favorite_update" are acted on, and any other
                // payload leaves the row as it was. Callers change likeCount/isLike or favs/isFav
                // on the item in the list before notifying with one of these.
                if ("like_update".equals(payload)) {
                    // 更新点赞相关状态
                    holder.likeCountText.setText(String.valueOf(feedItem.getLikeCount()));
                    // The icon follows isLiked, which is true only when isLike is exactly "1".
                    if (feedItem.isLiked()) {
                        holder.likeButton.setImageResource(R.drawable.ic_like_on);
                    } else {
                        holder.likeButton.setImageResource(R.drawable.ic_like);
                    }
                } else if ("favorite_update".equals(payload)) {
                    // 更新收藏相关状态
                    holder.favoriteCountText.setText(String.valueOf(feedItem.getFavoriteCount()));
                    // The count is parsed from the favs string, and a missing or non-numeric value
                    // shows as 0.
                    if (feedItem.isFavorited()) {
                        holder.favoriteButton.setImageResource(R.drawable.ic_fav_on);
                    } else {
                        holder.favoriteButton.setImageResource(R.drawable.ic_fav);
                    }
                }
            }
        }
    }
    
    @Override
    public int getItemCount() {
        return feedItems.size();
    }
    
    /**
     * Returns the list the adapter reads, not a copy, so a caller can change an item in place and
     * then notify a single position.
     */
    public List<FeedItem> getFeedItems() {
        return feedItems;
    }
    
    /**
     * Takes effect at once for the like, comment and favourite buttons, but not for the listeners
     * already wired inside existing holders.
     */
    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }
    
    /**
     * Looks up the row's child views once per inflated layout and fills them for whichever post it
     * is bound to. Because RecyclerView reuses holders, each bind must set or hide every view that
     * a previous post may have changed.
     */
    static class FeedViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarImage;
        TextView usernameText;
        TextView timeText;
        TextView contentText;
        View imagesContainer;
        View videoContainer;
        ImageView videoThumbnail;
        ImageView contentImage1;
        ImageView contentImage2;
        ImageButton playButton;
        TextView videoDuration;
        ImageButton likeButton;
        ImageButton commentButton;
        ImageButton favoriteButton;
        TextView likeCountText;
        TextView commentCountText;
        TextView favoriteCountText;
        /**
         * Listener captured at construction. When it is null, avatar, nickname, image and
         * whole-row taps are not wired, and delete taps are ignored.
         */
        ItemClickListener clickListener;
        ImageButton deleteButton;
        private String currentUserId;
        /**
         * Post from the latest full bind. The whole-row click reads it instead of indexing the
         * adapter's list, and payload updates leave it unchanged.
         */
        private FeedItem currentFeedItem;
        TextView imageCountText;  
        public FeedViewHolder(@NonNull View itemView, ItemClickListener listener) {
            super(itemView);
            this.clickListener = listener;
            
            avatarImage = itemView.findViewById(R.id.avatarImage);
            usernameText = itemView.findViewById(R.id.usernameText);
            timeText = itemView.findViewById(R.id.timeText);
            contentText = itemView.findViewById(R.id.contentText);
            imagesContainer = itemView.findViewById(R.id.imagesContainer);
            videoContainer = itemView.findViewById(R.id.videoContainer);
            videoThumbnail = itemView.findViewById(R.id.videoThumbnail);
            contentImage1 = itemView.findViewById(R.id.contentImage1);
            contentImage2 = itemView.findViewById(R.id.contentImage2);
            playButton = itemView.findViewById(R.id.playButton);
            videoDuration = itemView.findViewById(R.id.videoDuration);
            likeButton = itemView.findViewById(R.id.likeButton);
            commentButton = itemView.findViewById(R.id.commentButton);
            favoriteButton = itemView.findViewById(R.id.favoriteButton);
            likeCountText = itemView.findViewById(R.id.likeCountText);
            commentCountText = itemView.findViewById(R.id.commentCountText);
            favoriteCountText = itemView.findViewById(R.id.favoriteCountText);
            deleteButton = itemView.findViewById(R.id.deleteButton);
            imageCountText = itemView.findViewById(R.id.imageCountText);
            
            // 获取当前用户ID
            SharedPreferences prefs = itemView.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            // Read once per holder from the "user_info" preferences under "nid". A holder created
            // before that value changes keeps comparing posts against the old id.
            currentUserId = prefs.getString("nid", "");
            
            // 设置整个item点击事件 - 跳转到评论详情
            itemView.setOnClickListener(v -> {
                // The position is only checked, not used. The post comes from the item saved by
                // bind and is sent to onCommentClick, the same callback as the comment button.
                if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // 获取当前数据项
                    FeedItem item = getCurrentFeedItem();
                    if (item != null) {
                        clickListener.onCommentClick(item);
                    }
                }
            });
        }
        
        /**
         * Formats whole seconds as minutes and seconds, each padded to two digits: 125 gives
         * "02:05". Minutes are not folded into hours, so 3725 gives "62:05".
         */
        private String formatDuration(int seconds) {
            int minutes = seconds / 60;
            int remainingSeconds = seconds % 60;
            return String.format("%02d:%02d", minutes, remainingSeconds);
        }
        
        /**
         * Fills every view from the post and rewires the holder-level listeners. Runs on each full
         * rebind, not for payload-only updates.
         */
        public void bind(FeedItem feedItem) {
            // 保存当前绑定的 FeedItem
            this.currentFeedItem = feedItem;
            usernameText.setText(feedItem.getUsername());
            timeText.setText(feedItem.getTime());

            // 设置文本内容
            String content = feedItem.getContent();
            // Whitespace-only text counts as empty, so the view is hidden instead of showing a
            // blank line.
            if (content != null && !content.trim().isEmpty()) {
                contentText.setText(content);
                contentText.setVisibility(View.VISIBLE);
            } else {
                contentText.setVisibility(View.GONE);
            }

            // 设置点赞和评论数量
            likeCountText.setText(String.valueOf(feedItem.getLikeCount()));
            commentCountText.setText(String.valueOf(feedItem.getCommentCount()));

            // 设置收藏数量
            favoriteCountText.setText(String.valueOf(feedItem.getFavoriteCount()));
            if (feedItem.isLiked()) {
                likeButton.setImageResource(R.drawable.ic_like_on);
            } else {
                likeButton.setImageResource(R.drawable.ic_like);
            }
            if (feedItem.isFavorited()) {
                favoriteButton.setImageResource(R.drawable.ic_fav_on);
            } else {
                favoriteButton.setImageResource(R.drawable.ic_fav);
            }
            // The else branch clears the view, which cancels any pending load and removes the
            // previous post's avatar from this recycled view.
            if (!TextUtils.isEmpty(feedItem.getAvatarUrl())){
                Glide.with(itemView.getContext())
                        .load(feedItem.getAvatarUrl())
                        .into(avatarImage);
            } else {
                Glide.with(itemView.getContext()).clear(avatarImage);
            }

            // 添加头像点击事件
            if (clickListener != null) {
                // The lambda captures this bind's feedItem, so it is replaced on every bind
                // whenever a listener exists.
                avatarImage.setOnClickListener(v -> clickListener.onAvatarClick(feedItem));
            }


            // 检查是否是当前用户的内容，显示删除按钮
            if (currentUserId != null && currentUserId.equals(feedItem.getNid())) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(v -> {
                    if (clickListener != null) {
                        // The position is read at click time, not captured, so it reflects the
                        // row's place after earlier insertions or removals.
                        clickListener.onDeleteClick(feedItem, getAdapterPosition());
                    }
                });
            } else {
                deleteButton.setVisibility(View.GONE);
            }

            // 添加昵称点击事件
            if (clickListener != null) {
                usernameText.setOnClickListener(v -> clickListener.onNicknameClick(feedItem));
            }

            // 处理内容展示
            if (feedItem.hasVideo()) {
                // 显示视频
                videoContainer.setVisibility(View.VISIBLE);
                // A video post shows only the video block, and the image block is hidden even if
                // image URLs exist.
                imagesContainer.setVisibility(View.GONE);

                // 设置视频时长
                videoDuration.setText(formatDuration(feedItem.getVideoTime()));

                // 加载视频缩略图
                Glide.with(itemView.getContext())
                        .load(feedItem.getVideoPic())
                        .into(videoThumbnail);

                // 设置点击事件
                if (clickListener != null) {
                    // The thumbnail and the play button both report onImageClick with the row's
                    // adapter position. The picture taps below pass the picture index 0 or 1
                    // instead.
                    videoThumbnail.setOnClickListener(v -> clickListener.onImageClick(feedItem, getAdapterPosition()));
                    playButton.setOnClickListener(v -> clickListener.onImageClick(feedItem, getAdapterPosition()));
                }
            } else {
                // 显示图片
                videoContainer.setVisibility(View.GONE);
                // The count comes from bigImageUrls, while the two pictures shown come from
                // imageUrls. A post built without large images therefore shows no picture block.
                int imageCount = feedItem.getImageCount();

                if (imageCount > 0) {
                    imagesContainer.setVisibility(View.VISIBLE);

                    String firstImageUrl = feedItem.getFirstImageUrl();
                    String secondImageUrl = feedItem.getSecondImageUrl();
                    // Whether a second URL exists decides the layout of both picture views and
                    // whether the extra-count badge can appear.
                    boolean hasSecondImage = !TextUtils.isEmpty(secondImageUrl);

                    // 加载第一张图片
                    if (!TextUtils.isEmpty(firstImageUrl)) {
                        contentImage1.setVisibility(View.VISIBLE);
                        // 如果只有一张图片，设置宽度为100%
                        ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) contentImage1.getLayoutParams();
                        // Width percentages are set again on every bind because a recycled view
                        // may carry the other layout. One picture spans 1.0 of the width, and two
                        // share 0.5 each.
                        if (!hasSecondImage) {
                            params1.matchConstraintPercentWidth = 1.0f;
                        } else {
                            params1.matchConstraintPercentWidth = 0.5f;
                        }
                        contentImage1.setLayoutParams(params1);

                        Glide.with(itemView.getContext())
                                .load(firstImageUrl)
                                .into(contentImage1);
                        // 添加点击事件
                        if (clickListener != null) {
                            contentImage1.setOnClickListener(v -> clickListener.onImageClick(feedItem, 0));
                        }
                    } else {
                        contentImage1.setVisibility(View.GONE);
                    }

                    // 加载第二张图片
                    if (hasSecondImage) {
                        contentImage2.setVisibility(View.VISIBLE);

                        // 如果图片超过2张，显示剩余数量
                        if (imageCount > 2) {
                            imageCountText.setVisibility(View.VISIBLE);
                            imageCountText.setText("+" + (imageCount - 2));
                        } else {
                            imageCountText.setVisibility(View.GONE);
                        }
                        ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) contentImage2.getLayoutParams();
                        params2.matchConstraintPercentWidth = 0.5f;
                        contentImage2.setLayoutParams(params2);
                        Glide.with(itemView.getContext())
                                .load(secondImageUrl)
                                .into(contentImage2);
                        // 添加点击事件
                        if (clickListener != null) {
                            contentImage2.setOnClickListener(v -> clickListener.onImageClick(feedItem, 1));
                        }
                    } else {
                        contentImage2.setVisibility(View.GONE);
                        // Hiding the badge here too stops a recycled row from showing a stale
                        // count for a single-picture post.
                        imageCountText.setVisibility(View.GONE);
                    }
                } else {
                    // 没有图片也没有视频时隐藏图片容器
                    imagesContainer.setVisibility(View.GONE);
                }
            }
        }
        
        // 获取当前绑定的 FeedItem
        private FeedItem getCurrentFeedItem() {
            return currentFeedItem;
        }


    }
}
