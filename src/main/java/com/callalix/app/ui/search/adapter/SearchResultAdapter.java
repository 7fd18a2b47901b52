/*
 * Shows search results as one flat list with up to two sections: a title row followed by matching
 * users, and a title row followed by matching posts. setSearchResults rebuilds a mixed list of
 * title strings, UserItem and FeedItem objects. getItemViewType maps each entry's runtime class to
 * a view type, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the
 * entry back and binds it. Taps on user rows report the user's nid to OnUserItemClickListener, and
 * taps on parts of post rows go to an ItemClickListener, both read when the click happens.
 */
package com.callalix.app.ui.search.adapter;

import android.content.Context;
import android.text.TextUtils;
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
import com.callalix.app.ui.search.model.UserItem;
import com.callalix.app.ui.callalix.FeedItem;
import com.callalix.app.ui.callalix.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes for user and post rows; section titles use -1, which getItemViewType,
     * onCreateViewHolder and onBindViewHolder compare against directly.
     */
    private static final int VIEW_TYPE_USER = 0;
    private static final int VIEW_TYPE_DYNAMIC = 1;
    
    /**
     * Backing list for every row in display order; each entry is a String title, a UserItem or a
     * FeedItem, and its class alone decides the row type.
     */
    private List<Object> searchResults = new ArrayList<>();
    private List<UserItem> users = new ArrayList<>();
    private List<FeedItem> dynamics = new ArrayList<>();
    private OnUserItemClickListener userItemClickListener;
    private ItemClickListener dynamicItemClickListener;
    
    private Context context;

    public SearchResultAdapter(Context context) {
        this.context = context;
    }

    /**
     * Receives the nid of the tapped user row.
     */
    public interface OnUserItemClickListener {
        void onUserItemClick(String nid);
    }

    /**
     * Binds one user row from the item_search_user layout, with the same fields and formatting as
     * SearchViewHolder.bind.
     */
    static class UserViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private TextView nickname;
        private TextView location;
        private TextView age;

        public UserViewHolder(@NonNull View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            nickname = view.findViewById(R.id.nickname);
            location = view.findViewById(R.id.location);
            age = view.findViewById(R.id.age);
        }

        public void bind(UserItem user) {
            nickname.setText(user.getNickname());
            // Location is province and city joined by one space; age gets the 岁 suffix, so an age
            // of 25 reads 25岁.
            location.setText(user.getProvince() + " " + user.getCity());
            age.setText(user.getAge() + "岁");
            Glide.with(itemView.getContext())
                .load(user.getAvatar())
                .into(avatar);
        }
    }

    /**
     * Binds a title row from item_search_section_title to one of the title strings stored in
     * searchResults.
     */
    static class SectionTitleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;

        public SectionTitleViewHolder(@NonNull View view) {
            super(view);
            titleText = view.findViewById(R.id.section_title);
        }

        public void bind(String title) {
            titleText.setText(title);
        }
    }

    /**
     * Holds the views of the item_feed layout for one post; the same holder is rebound to
     * different posts, so bind sets each visibility, icon and image in both branches.
     */
    static class DynamicViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarImage;
        TextView usernameText;
        TextView timeText;
        TextView contentText;
        
        // 图片相关
        View imagesContainer;
        
        // 视频相关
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
        
        
        public DynamicViewHolder(@NonNull View itemView) {
            super(itemView);
            
            avatarImage = itemView.findViewById(R.id.avatarImage);
            usernameText = itemView.findViewById(R.id.usernameText);
            timeText = itemView.findViewById(R.id.timeText);
            contentText = itemView.findViewById(R.id.contentText);
            
            // 图片相关
            imagesContainer = itemView.findViewById(R.id.imagesContainer);
            
            // 视频相关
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
            // 删除按钮设为不可见（搜索结果中不显示删除按钮）
            ImageButton deleteButton = itemView.findViewById(R.id.deleteButton);
            // The lookup can return null when the layout has no such view, hence the check; hiding
            // it once per holder is enough because bind never shows it again.
            if (deleteButton != null) {
                deleteButton.setVisibility(View.GONE);
            }
        }
        
        /**
         * 格式化时长字符串（秒转 mm:ss）
         */
        private String formatDuration(int seconds) {
            // Whole minutes and remaining seconds, each padded to two digits: 125 seconds gives 2
            // and 5, formatted as 02:05; from 100 minutes on the minute part grows wider, so 6000
            // seconds gives 100:00.
            int minutes = seconds / 60;
            int secs = seconds % 60;
            return String.format("%02d:%02d", minutes, secs);
        }
        
        public void bind(FeedItem feedItem) {
            usernameText.setText(feedItem.getUsername());
            timeText.setText(feedItem.getTime());
            
            // 设置内容文本
            String content = feedItem.getContent();
            // Trimming makes content of only whitespace count as empty, so its text view is
            // hidden.
            if (content != null && !content.trim().isEmpty()) {
                contentText.setText(content);
                contentText.setVisibility(View.VISIBLE);
            } else {
                contentText.setVisibility(View.GONE);
            }
            
            // 设置点赞、评论、收藏数量
            likeCountText.setText(String.valueOf(feedItem.getLikeCount()));
            commentCountText.setText(String.valueOf(feedItem.getCommentCount()));
            favoriteCountText.setText(String.valueOf(feedItem.getFavoriteCount()));
            
            // 设置点赞按钮状态
            if (feedItem.isLiked()) {
                likeButton.setImageResource(R.drawable.ic_like_on);
            } else {
                likeButton.setImageResource(R.drawable.ic_like);
            }
            
            // 加载头像
            if (!TextUtils.isEmpty(feedItem.getAvatarUrl())) {
                Glide.with(itemView.getContext())
                    .load(feedItem.getAvatarUrl())
                    .into(avatarImage);
            } else {
                // Clearing drops any pending load and the avatar left on this recycled view by an
                // earlier post.
                Glide.with(itemView.getContext()).clear(avatarImage);
            }
            
            // 根据内容类型设置显示
            if (feedItem.hasVideo()) {
                // 视频模式
                videoContainer.setVisibility(View.VISIBLE);
                // Video and image areas are exclusive: a post with video hides the image area
                // whatever its image count.
                imagesContainer.setVisibility(View.GONE);
                
                // 显示视频时长
                videoDuration.setText(formatDuration(feedItem.getVideoTime()));
                
                // 加载视频缩略图
                // 注意：不在bind方法中设置onClickListener，在Adapter的onBindViewHolder中设置
                Glide.with(itemView.getContext())
                    .load(feedItem.getVideoPic())
                    .into(videoThumbnail);
                
            } else {
                // 图片模式（或无媒体模式）
                videoContainer.setVisibility(View.GONE);
                
                // At most two image URLs are shown; imageCount picks the layout, and each URL is
                // checked on its own so an empty one hides its slot.
                int imageCount = feedItem.getImageCount();
                if (imageCount > 0) {
                    imagesContainer.setVisibility(View.VISIBLE);
                    
                    
                    // 第一张图片
                    String imageUrl1 = feedItem.getFirstImageUrl();
                    if (!TextUtils.isEmpty(imageUrl1)) {
                        contentImage1.setVisibility(View.VISIBLE);
                        // One image: the width becomes half the screen width in pixels, so a
                        // 1080-pixel-wide screen gives 540, and the image is scaled to fit and
                        // aligned to the start instead of cropped.
                        if (imageCount == 1) {
                            ViewGroup.LayoutParams params = contentImage1.getLayoutParams();
                            int maxWidth = itemView.getContext().getResources().getDisplayMetrics().widthPixels / 2;
                            params.width = maxWidth;
                            contentImage1.setLayoutParams(params);
                            contentImage1.setScaleType(ImageView.ScaleType.FIT_START);
                        } else {
                            // Two or more images: width set to 0 with centre cropping; this also
                            // undoes a half-screen width left by an earlier single-image bind on
                            // this recycled view.
                            ViewGroup.LayoutParams params = contentImage1.getLayoutParams();
                            params.width = 0;
                            contentImage1.setLayoutParams(params);
                            contentImage1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        // 注意：不在bind方法中设置onClickListener，在Adapter的onBindViewHolder中设置
                        Glide.with(itemView.getContext())
                            .load(imageUrl1)
                            .into(contentImage1);
                    } else {
                        contentImage1.setVisibility(View.GONE);
                    }
                    
                    // 第二张图片
                    String imageUrl2 = feedItem.getSecondImageUrl();
                    if (!TextUtils.isEmpty(imageUrl2)) {
                        contentImage2.setVisibility(View.VISIBLE);
                        // 注意：不在bind方法中设置onClickListener，在Adapter的onBindViewHolder中设置
                        Glide.with(itemView.getContext())
                            .load(imageUrl2)
                            .into(contentImage2);
                    } else {
                        contentImage2.setVisibility(View.GONE);
                    }
                    
                } else {
                    // Neither video nor images, so both media areas are hidden and only text
                    // shows.
                    imagesContainer.setVisibility(View.GONE);
                }
            }
            
        }
    }


    /**
     * 设置搜索结果数据
     * @param users 用户列表
     * @param dynamics 动态列表
     */
    public void setSearchResults(List<UserItem> users, List<FeedItem> dynamics) {
        // Stores both lists, then rebuilds searchResults from scratch; a section and its title are
        // added only when its list is non-null and non-empty. Example: 2 users and 3 posts give 7
        // rows, a title at 0, users at 1 and 2, a title at 3 and posts at 4 to 6; with no users
        // only the post title and posts remain, and with both empty or null the list is empty.
        this.users = users;
        this.dynamics = dynamics;
        this.searchResults.clear();
        
        // 添加用户列表
        if (users != null && !users.isEmpty()) {
            this.searchResults.add("用户");
            this.searchResults.addAll(users);
        }
        
        // 添加动态列表
        if (dynamics != null && !dynamics.isEmpty()) {
            this.searchResults.add("动态");
            this.searchResults.addAll(dynamics);
        }
        
        // A full refresh, since any position may now hold a different row type.
        notifyDataSetChanged();
    }
    
    @Override
    public int getItemViewType(int position) {
        // Checks run in order String, UserItem, FeedItem; any other class falls through to -1.
        Object item = searchResults.get(position);
        if (item instanceof String) {
            // 这是一个标题项
            return -1; // 使用负值表示标题类型
        } else if (item instanceof UserItem) {
            return VIEW_TYPE_USER;
        } else if (item instanceof FeedItem) {
            return VIEW_TYPE_DYNAMIC;
        }
        return -1; // 默认情况
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every type other than -1 and VIEW_TYPE_USER gets the post layout and holder.
        if (viewType == -1) { // 标题项
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_search_section_title, parent, false);
            return new SectionTitleViewHolder(view);
        } else if (viewType == VIEW_TYPE_USER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_search_user, parent, false);
            return new UserViewHolder(view);
        } else { // VIEW_TYPE_DYNAMIC
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_feed, parent, false);
            return new DynamicViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the position so each cast below matches the holder that
        // onCreateViewHolder built for that type.
        int viewType = getItemViewType(position);
        
        if (viewType == -1) { // 标题项
            SectionTitleViewHolder titleHolder = (SectionTitleViewHolder) holder;
            String title = (String) searchResults.get(position);
            titleHolder.bind(title);
        } else if (viewType == VIEW_TYPE_USER) {
            UserViewHolder userHolder = (UserViewHolder) holder;
            UserItem user = (UserItem) searchResults.get(position);
            userHolder.bind(user);
            
            // The lambda captures the user of this bind, and the listener is replaced on every
            // bind, so a recycled row reports the user it currently shows.
            userHolder.itemView.setOnClickListener(v -> {
                if (userItemClickListener != null) {
                    userItemClickListener.onUserItemClick(user.getNid());
                }
            });
        } else if (viewType == VIEW_TYPE_DYNAMIC) {
            DynamicViewHolder dynamicHolder = (DynamicViewHolder) holder;
            FeedItem feedItem = (FeedItem) searchResults.get(position);
            // After bind fills the views, each clickable part gets a new listener capturing this
            // feedItem, so a recycled holder does not report the post it showed before.
            dynamicHolder.bind(feedItem);
            
            // 设置动态内容的点击事件监听器
            
            // 点赞按钮
            dynamicHolder.likeButton.setOnClickListener(v -> {
                if (dynamicItemClickListener != null) {
                    // getAdapterPosition is read at click time, so it reflects moves since
                    // binding; RecyclerView returns NO_POSITION, which is -1, when the holder's
                    // position is unknown.
                    dynamicItemClickListener.onLikeClick(feedItem, holder.getAdapterPosition());
                }
            });
            
            // 评论按钮
            dynamicHolder.commentButton.setOnClickListener(v -> {
                if (dynamicItemClickListener != null) {
                    dynamicItemClickListener.onCommentClick(feedItem);
                }
            });
            
            // 收藏按钮
            dynamicHolder.favoriteButton.setOnClickListener(v -> {
                if (dynamicItemClickListener != null) {
                    dynamicItemClickListener.onFavoriteClick(feedItem, holder.getAdapterPosition());
                }
            });
            
            // 头像点击
            dynamicHolder.avatarImage.setOnClickListener(v -> {
                if (dynamicItemClickListener != null) {
                    dynamicItemClickListener.onAvatarClick(feedItem);
                }
            });
            
            // 用户名点击
            dynamicHolder.usernameText.setOnClickListener(v -> {
                if (dynamicItemClickListener != null) {
                    dynamicItemClickListener.onNicknameClick(feedItem);
                }
            });
            
            // 内容点击
            dynamicHolder.contentText.setOnClickListener(v -> {
                if (dynamicItemClickListener != null) {
                    dynamicItemClickListener.onCommentClick(feedItem);
                }
            });
            
            // 整个item点击
            dynamicHolder.itemView.setOnClickListener(v -> {
                if (dynamicItemClickListener != null) {
                    dynamicItemClickListener.onCommentClick(feedItem);
                }
            });
            
            // 图片/视频点击事件
            if (feedItem.hasVideo()) {
                // 视频点击
                dynamicHolder.videoThumbnail.setOnClickListener(v -> {
                    if (dynamicItemClickListener != null) {
                        dynamicItemClickListener.onImageClick(feedItem, holder.getAdapterPosition());
                    }
                });
                
                // Thumbnail and play button make the same call, passing the holder's adapter
                // position at click time as the second argument.
                dynamicHolder.playButton.setOnClickListener(v -> {
                    if (dynamicItemClickListener != null) {
                        dynamicItemClickListener.onImageClick(feedItem, holder.getAdapterPosition());
                    }
                });
            } else {
                // 图片点击
                int imageCount = feedItem.getImageCount();
                if (imageCount > 0) {
                    // For images the second argument is the image index, 0 for the first and 1 for
                    // the second, not the adapter position.
                    dynamicHolder.contentImage1.setOnClickListener(v -> {
                        if (dynamicItemClickListener != null) {
                            dynamicItemClickListener.onImageClick(feedItem, 0);
                        }
                    });
                    
                    // 如果有第二张图片，也设置点击事件
                    if (imageCount > 1) {
                        dynamicHolder.contentImage2.setOnClickListener(v -> {
                            if (dynamicItemClickListener != null) {
                                dynamicItemClickListener.onImageClick(feedItem, 1);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Includes title rows, so the count is the number of users plus posts plus one for each
        // non-empty section.
        return searchResults.size();
    }

    /**
     * Read at click time, so setting or replacing it takes effect on rows already bound without
     * rebinding.
     */
    public void setOnUserItemClickListener(OnUserItemClickListener listener) {
        this.userItemClickListener = listener;
    }
    
    /**
     * Likewise read at click time by every post row listener; while it is null, taps on post rows
     * do nothing.
     */
    public void setOnDynamicItemClickListener(ItemClickListener listener) {
        this.dynamicItemClickListener = listener;
    }
}
