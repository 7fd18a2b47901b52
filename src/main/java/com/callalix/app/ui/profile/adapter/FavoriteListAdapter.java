/*
 * Lists favorited feed posts using the shared feed row layout, with every favorite icon forced to
 * the on state. Pressing that icon hands the item and its current adapter position to
 * OnUnfavoriteClickListener. The row disappears only when removeItem is called, which edits the
 * list passed to the constructor. FavoriteViewHolder.bind fills text, counts, like icon and
 * avatar, then shows either the video cover with its duration or up to two images. It forwards
 * avatar, nickname, content and media taps to ItemClickListener, while like and comment taps are
 * wired in onBindViewHolder after bind runs.
 */
package com.callalix.app.ui.profile.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callalix.app.R;
import com.callalix.app.ui.callalix.FeedItem;
import com.callalix.app.ui.callalix.ItemClickListener;

import java.util.List;

public class FavoriteListAdapter extends RecyclerView.Adapter<FavoriteListAdapter.FavoriteViewHolder> {

    /**
     * The same list object the caller passed in; removeItem edits it in place.
     */
    private List<FeedItem> favoriteItems;
    private Context context;
    private OnUnfavoriteClickListener unfavoriteClickListener;
    /**
     * Optional; every use checks it for null, so with no listener the like, comment, avatar,
     * nickname, content and media taps do nothing.
     */
    private ItemClickListener itemClickListener;

    public interface OnUnfavoriteClickListener {
        void onUnfavoriteClick(FeedItem item, int position);
    }

    public FavoriteListAdapter(Context context, List<FeedItem> favoriteItems, OnUnfavoriteClickListener unfavoriteListener, ItemClickListener clickListener) {
        this.context = context;
        this.favoriteItems = favoriteItems;
        this.unfavoriteClickListener = unfavoriteListener;
        this.itemClickListener = clickListener;
    }
    
    /**
     * 移除指定位置的项
     */
    public void removeItem(int position) {
        // Ignores positions outside the list, such as -1 from getAdapterPosition on a detached
        // row, and leaves the list unchanged.
        if (position >= 0 && position < favoriteItems.size()) {
            favoriteItems.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, favoriteItems.size());
        }
    }

    @NonNull
    @Override
    public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_feed, parent, false);
        return new FavoriteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteViewHolder holder, int position) {
        FeedItem item = favoriteItems.get(position);
        // bind never sets favoriteButton's image, so it is set here after bind; every row on this
        // list is drawn as favorited whatever the item holds.
        holder.bind(item);

        // 设置为已收藏状态
        holder.favoriteButton.setImageResource(R.drawable.ic_fav_on);

        // 设置收藏按钮点击事件（取消收藏）
        holder.favoriteButton.setOnClickListener(v -> {
            if (unfavoriteClickListener != null) {
                // Uses the current adapter position, not the bind-time one, so the index still
                // matches the list after earlier removals.
                unfavoriteClickListener.onUnfavoriteClick(item, holder.getAdapterPosition());
            }
        });

        holder.likeButton.setOnClickListener(v -> {
            if (itemClickListener != null) {
                // The like icon is not flipped here; it changes only when the row is rebound and
                // bind reads isLiked again.
                itemClickListener.onLikeClick(item, holder.getAdapterPosition());
            }
        });

        holder.commentButton.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onCommentClick(item);
            }
        });

    }

    @Override
    public int getItemCount() {
        return favoriteItems == null ? 0 : favoriteItems.size();
    }

    /**
     * Not static, so the listeners set in bind read the adapter's itemClickListener at tap time.
     */
    class FavoriteViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarImage;
        TextView usernameText;
        TextView timeText;
        TextView contentText;
        View imagesContainer;
        View videoContainer;

        // 视频与图片相关
        ImageView videoThumbnail;
        ImageView contentImage1;
        ImageView contentImage2;
        ImageButton playButton;
        TextView videoDuration;

        // 交互按钮
        ImageButton likeButton;
        ImageButton commentButton;
        ImageButton favoriteButton;
        TextView likeCountText;
        TextView commentCountText;
        TextView favoriteCountText;

        public FavoriteViewHolder(@NonNull View itemView) {
            super(itemView);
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
        }

        // 格式化时长（秒转 mm:ss）
        private String formatDuration(int seconds) {
            // Example: 125 seconds gives 2 and 5, printed as "02:05"; minutes are not capped, so
            // 3725 gives "62:05".
            int minutes = seconds / 60;
            int remainingSeconds = seconds % 60;
            return String.format("%02d:%02d", minutes, remainingSeconds);
        }

        public void bind(FeedItem item) {
            // 绑定基本信息
            usernameText.setText(item.getUsername());
            timeText.setText(item.getTime());

            // 绑定内容
            String content = item.getContent();
            // Content made only of whitespace is hidden like null content; visible content opens
            // comments when tapped.
            if (content != null && !content.trim().isEmpty()) {
                contentText.setText(content);
                contentText.setVisibility(View.VISIBLE);
                // 内容点击与评论按钮相同
                contentText.setOnClickListener(v -> {
                    if (itemClickListener != null) {
                        itemClickListener.onCommentClick(item);
                    }
                });
            } else {
                // 内容为空则隐藏
                contentText.setVisibility(View.GONE);
            }

            // 绑定点赞、收藏、评论数量
            likeCountText.setText(String.valueOf(item.getLikeCount()));
            commentCountText.setText(String.valueOf(item.getCommentCount()));
            favoriteCountText.setText(String.valueOf(item.getFavoriteCount()));

            // 绑定点赞状态
            if (item.isLiked()) {
                likeButton.setImageResource(R.drawable.ic_like_on);
            } else {
                likeButton.setImageResource(R.drawable.ic_like);
            }

            // 加载头像
            if (!TextUtils.isEmpty(item.getAvatarUrl())) {
                // TextUtils.isEmpty treats null and empty URLs alike; in that case the else branch
                // cancels any load and clears the view, so a recycled row does not keep the
                // previous post's avatar.
                Glide.with(itemView.getContext())
                        .load(item.getAvatarUrl())
                        .into(avatarImage);
            } else {
                Glide.with(itemView.getContext()).clear(avatarImage);
            }

            // 头像点击事件
            avatarImage.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onAvatarClick(item);
                }
            });

            // 昵称点击事件
            usernameText.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onNicknameClick(item);
                }
            });

            // 判断是视频还是图片
            if (item.hasVideo()) {
                // 显示视频
                videoContainer.setVisibility(View.VISIBLE);
                // Video and images are exclusive: each bind shows one container and hides the
                // other, because a recycled row may last have shown the other kind; getVideoTime
                // is then formatted as whole seconds.
                imagesContainer.setVisibility(View.GONE);

                // 显示视频时长
                videoDuration.setText(formatDuration(item.getVideoTime()));

                // 绑定视频封面
                Glide.with(itemView.getContext())
                        .load(item.getVideoPic())
                        .into(videoThumbnail);

                // 点击视频封面或播放按钮
                videoThumbnail.setOnClickListener(v -> {
                    if (itemClickListener != null) {
                        // On the video path the second argument to onImageClick is the row's
                        // adapter position, while the image path below passes the image index 0 or
                        // 1.
                        itemClickListener.onImageClick(item, getAdapterPosition());
                    }
                });

                playButton.setOnClickListener(v -> {
                    if (itemClickListener != null) {
                        itemClickListener.onImageClick(item, getAdapterPosition());
                    }
                });
            } else {
                // 显示图片
                videoContainer.setVisibility(View.GONE);

                List<String> imageUrls = item.getImageUrls();
                // Debug logging only; it does not change what is shown.
                Log.d("FavoriteListAdapter", "Image URLs: " + item.getImageUrls());
                Log.d("FavoriteListAdapter", "First image URL: " + (imageUrls != null && !imageUrls.isEmpty() ? imageUrls.get(0) : "null"));
                // A null or empty URL list hides the whole image container.
                if (imageUrls != null && !imageUrls.isEmpty()) {
                    imagesContainer.setVisibility(View.VISIBLE);

                    // 第一张图片
                    if (imageUrls.size() > 0) {
                        contentImage1.setVisibility(View.VISIBLE);
                        Glide.with(itemView.getContext()).load(imageUrls.get(0)).into(contentImage1);
                        contentImage1.setOnClickListener(v -> {
                            if (itemClickListener != null) {
                                // Index 0 names the first image, not the row position.
                                itemClickListener.onImageClick(item, 0);
                            }
                        });
                    }

                    // 第二张图片（如果有）
                    if (imageUrls.size() > 1) {
                        // Only the first two URLs are displayed; a list of three shows indexes 0
                        // and 1 and ignores the third.
                        contentImage2.setVisibility(View.VISIBLE);
                        Glide.with(itemView.getContext()).load(imageUrls.get(1)).into(contentImage2);
                        contentImage2.setOnClickListener(v -> {
                            if (itemClickListener != null) {
                                itemClickListener.onImageClick(item, 1);
                            }
                        });
                    } else {
                        // With a single URL the second slot is hidden, so a recycled row does not
                        // show an older second image.
                        contentImage2.setVisibility(View.GONE);
                    }
                } else {
                    imagesContainer.setVisibility(View.GONE);
                }
            }
        }
    }
}
