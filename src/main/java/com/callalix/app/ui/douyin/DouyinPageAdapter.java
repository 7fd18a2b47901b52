/*
 * Backs a vertically paged feed: each page shows a post's username, caption, counts and avatar,
 * plus a horizontal ViewPager2 whose items come from a DouyinMediaAdapter built from that post.
 * Above that pager, the page shows a counter and dot indicator that are kept in step with it.
 * Playback is driven from outside through playVideoAtPosition and prepareVideoAtPosition. These
 * look up a page's holder through the RecyclerView saved in onAttachedToRecyclerView, so they need
 * the adapter to be attached first. The holder then reaches the holder of the media item currently
 * shown in its inner pager. Click listeners live in adapter fields and are read only when a click
 * happens, and recycling a page unregisters the page-change callback its bind registered.
 */
package com.callalix.app.ui.douyin;

import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.callalix.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class DouyinPageAdapter extends RecyclerView.Adapter<DouyinPageAdapter.DouyinPageViewHolder> {

    private List<DouyinItem> items;
    private RecyclerView recyclerView;
    /**
     * Holds -1 whenever no page is known to be playing, including after a play request whose page
     * had no laid-out holder.
     */
    private int currentPlayingPosition = -1; // 当前正在播放的位置
    private OnAvatarClickListener avatarClickListener; // 头像点击监听器
    private OnFavoriteClickListener favoriteClickListener; // 收藏点击监听器
    private OnLikeClickListener likeClickListener; // 点赞点击监听器
    private OnCommentClickListener onCommentClickListener;
    private OnShareClickListener shareClickListener; // 分享点击监听器
    /**
     * Besides receiving follow clicks, bind asks this listener isFollowed() for every page, and
     * that one answer decides whether the follow button is shown.
     */
    private DouyinFragment.OnFollowClickListener followClickListener; // 关注点击监听器

    // 收藏监听器接口
    public interface OnFavoriteClickListener {
        void onFavoriteClick();
    }

    // 点赞监听器接口
    public interface OnLikeClickListener {
        void onLikeClick();
    }
    
    // 评论监听器接口
    public interface OnCommentClickListener {
        void onCommentClick();
    }
    
    public interface OnShareClickListener {
        void onShareClick();
    }

    // 头像点击监听器接口
    public interface OnAvatarClickListener {
        /**
         * Receives the nid of the post whose avatar was tapped.
         */
        void onAvatarClick(String nid);
    }

    /**
     * The list is kept as given, not copied, and is read again on every bind and count, so callers
     * must notify the adapter after changing it.
     */
    public DouyinPageAdapter(List<DouyinItem> items, DouyinFragment.OnFollowClickListener listener) {
        this.items = items;
        this.followClickListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Saved so that position-based play, stop and prepare calls can find holders; those
        // methods cannot work before this runs.
        this.recyclerView = recyclerView;
    }

    @NonNull
    @Override
    public DouyinPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_douyin_page, parent, false);
        return new DouyinPageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DouyinPageViewHolder holder, int position) {
        DouyinItem item = items.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // 播放指定位置的视频
    public void playVideoAtPosition(int position) {
        // Repeating the current position does nothing, so a repeated page-selected event does not
        // restart playback. The new position is kept only when its holder is laid out, so a later
        // call with that same position tries again.
        if (currentPlayingPosition != position) {
            // 停止之前的视频
            if (currentPlayingPosition != -1) {
                // The lookup returns null when the previous page is no longer laid out, and in
                // that case nothing is stopped here.
                DouyinPageViewHolder prevHolder = (DouyinPageViewHolder) recyclerView.findViewHolderForAdapterPosition(currentPlayingPosition);
                if (prevHolder != null) {
                    prevHolder.stopVideo();
                }
            }
            
            // 播放当前视频
            currentPlayingPosition = position;
            DouyinPageViewHolder currentHolder = (DouyinPageViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (currentHolder != null) {
                currentHolder.playVideo();
            } else {
                currentPlayingPosition = -1;
            }
        }
    }

    // 准备指定位置的视频（不自动播放）
    public void prepareVideoAtPosition(int position) {
        // Only the media item currently shown in that page's inner pager is prepared, and a page
        // with no laid-out holder is silently skipped.
        DouyinPageViewHolder holder = (DouyinPageViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.prepareVideo();
        }
    }

    @Override
    public void onViewRecycled(@NonNull DouyinPageViewHolder holder) {
        super.onViewRecycled(holder);
        // Drops the page-change callback so a reused holder does not keep one built around the
        // previous post's media count.
        holder.releaseResources();
    }

    /**
     * Declared as an inner class rather than a static one, so its click handlers can read the
     * adapter's listener fields at the moment of each click.
     */
    class DouyinPageViewHolder extends RecyclerView.ViewHolder {
        private DouyinMediaAdapter mediaAdapter;
        private TextView expandText;

        private ViewPager2 viewPagerHorizontal;
        private TextView usernameText;
        private TextView contentText;
        private CircleImageView avatarImage;
        private ImageView likeButton;
        private ImageView commentButton; // 评论按钮引用
        private ImageView shareButton; // 分享按钮引用
        private TextView likeCountText;
        private TextView commentCountText;
        private TextView favoriteCountText; 
        private TextView imageCounterText;
        private ImageView followButton;
        private LinearLayout dotsIndicator; // 指示器容器
        /**
         * Kept so it can be unregistered before the next bind registers a new one; otherwise
         * callbacks would pile up on the reused ViewPager2.
         */
        private ViewPager2.OnPageChangeCallback pageChangeCallback; // 当前注册的媒体切换回调

        public DouyinPageViewHolder(@NonNull View itemView) {
            super(itemView);
            
            expandText = itemView.findViewById(R.id.expandText);
            viewPagerHorizontal = itemView.findViewById(R.id.viewPagerHorizontal);
            usernameText = itemView.findViewById(R.id.usernameText);
            contentText = itemView.findViewById(R.id.contentText);
            avatarImage = itemView.findViewById(R.id.avatarImage);
            likeButton = itemView.findViewById(R.id.likeButton);
            commentButton = itemView.findViewById(R.id.commentButton); // 绑定评论按钮
            shareButton = itemView.findViewById(R.id.shareButton); // 绑定分享按钮
            likeCountText = itemView.findViewById(R.id.likeCountText);
            commentCountText = itemView.findViewById(R.id.commentCountText);
            favoriteCountText = itemView.findViewById(R.id.favoriteCountText);
            imageCounterText = itemView.findViewById(R.id.imageCounterText);
            followButton = itemView.findViewById(R.id.followButton); // 绑定关注按钮
            dotsIndicator = itemView.findViewById(R.id.dotsIndicator); // 绑定指示器容器
        }

        public void bind(DouyinItem item) {
            // 设置用户名
            usernameText.setText("@" + item.getUsername());

            // 设置内容
            contentText.setText(item.getContent());

            // 1. 初始状态：设置为最多显示1行
            contentText.setMaxLines(1);

            // 2. 在布局完成后，检查文本是否溢出以决定是否显示"展开"按钮
            contentText.post(() -> {
                // This runs in a post because getLayout only reflects the one-line limit after a
                // layout pass. A nonzero ellipsis count on the last laid-out line means the
                // caption was cut short, so the expand label is shown.
                Layout layout = contentText.getLayout();
                if (layout != null && layout.getLineCount() > 0) {
                    if (layout.getEllipsisCount(layout.getLineCount() - 1) > 0) {
                        expandText.setVisibility(View.VISIBLE);
                        expandText.setText("展开");
                    } else {
                        expandText.setVisibility(View.GONE);
                    }
                } else {
                    // 布局尚未生成或文本为空时，隐藏"展开"按钮
                    expandText.setVisibility(View.GONE);
                }
            });

            // 3. 设置"展开/收缩"按钮的点击事件
            expandText.setOnClickListener(v -> {
                // The expanded or collapsed state is read back from maxLines rather than stored
                // separately; expanding allows up to 6 lines, and every rebind starts collapsed
                // again.
                if (contentText.getMaxLines() == 1) {
                    // 如果当前是收起状态，则展开
                    contentText.setMaxLines(6);
                    expandText.setText("收缩");
                } else {
                    // 如果当前是展开状态，则收起
                    contentText.setMaxLines(1);
                    expandText.setText("展开");
                }
            });

            // 设置点赞数
            likeCountText.setText(String.valueOf(item.getLikeCount()));

            // 设置评论数
            commentCountText.setText(String.valueOf(item.getCommentCount()));

            // 设置收藏数
            favoriteCountText.setText(String.valueOf(item.getFavoriteCount()));

            // 设置分享数
            TextView shareCountText = itemView.findViewById(R.id.shareCountText);
            if (shareCountText != null) {
                shareCountText.setText(String.valueOf(item.getShareCount()));
            }

            // 加载头像
            Glide.with(itemView.getContext())
                    .load(item.getAvatarUrl())
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .into(avatarImage);

            // 设置媒体内容（视频和图片都使用DouyinMediaAdapter）
            if (item.isVideo()) {
                // For both videos and images, the media adapter is built from the whole item and
                // replaces the adapter from any earlier bind.
                mediaAdapter = new DouyinMediaAdapter(item);
            } else {
                mediaAdapter = new DouyinMediaAdapter(item);
            }

            // 设置ViewPager2
            viewPagerHorizontal.setAdapter(mediaAdapter);

            // 设置图片计数器
            final int totalImages = mediaAdapter.getItemCount();
            if (totalImages > 1) {
                imageCounterText.setVisibility(View.VISIBLE);
                imageCounterText.setText("1/" + totalImages);

                // 设置底部指示器
                setupDotsIndicator(totalImages);
                dotsIndicator.setVisibility(View.VISIBLE);
            } else {
                imageCounterText.setVisibility(View.GONE);
                dotsIndicator.setVisibility(View.GONE);
            }

            // 监听媒体切换
            releaseResources();
            pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // For example, swiping to index 2 of 4 sets the counter to "3/4" and
                    // highlights the third dot.
                    if (totalImages > 1) {
                        // 更新计数器
                        imageCounterText.setText((position + 1) + "/" + totalImages);
                        // 更新指示器
                        updateDotsIndicator(position);
                    }
                }
            };
            viewPagerHorizontal.registerOnPageChangeCallback(pageChangeCallback);

            // 设置点赞按钮点击事件
            likeButton.setOnClickListener(v -> {
                if (likeClickListener != null) {
                    likeClickListener.onLikeClick();
                }
            });

// 设置收藏按钮点击事件
            ImageView favoriteButton = itemView.findViewById(R.id.favoriteButton);
            if (favoriteButton != null) {
                favoriteButton.setOnClickListener(v -> {
                    if (favoriteClickListener != null) {
                        favoriteClickListener.onFavoriteClick();
                    }
                });
            }

            // 设置评论按钮点击事件
            commentButton.setOnClickListener(v -> {
                if (onCommentClickListener != null) {
                    onCommentClickListener.onCommentClick();
                }
            });

            // 设置分享按钮点击事件
            shareButton.setOnClickListener(v -> {
                if (shareClickListener != null) {
                    shareClickListener.onShareClick();
                }
            });

            // 设置头像点击事件
            avatarImage.setOnClickListener(v -> {
                // The current page's media is stopped before the avatar listener gets the post's
                // nid.
                stopVideo();
                if (avatarClickListener != null) {
                    avatarClickListener.onAvatarClick(item.getNid());
                }
            });

            // 更新关注按钮显示状态
            if (followClickListener.isFollowed()) {
                followButton.setVisibility(View.GONE);
            } else {
                followButton.setVisibility(View.VISIBLE);
            }

            // 设置关注按钮点击事件
            followButton.setOnClickListener(v -> {
                // Stops the media, shows a toast, and then passes the username to the fragment's
                // follow listener.
                stopVideo();
                // 显示关注提示
                Toast.makeText(itemView.getContext(), "关注了 " + item.getUsername(), Toast.LENGTH_SHORT).show();

                // 回调关注事件
                if (followClickListener != null) {
                    followClickListener.onFollowClick(item.getUsername());
                }

            });
        }


        // 停止视频播放
        public void stopVideo() {
            if (mediaAdapter != null) {
                // ViewPager2 keeps its pages in an internal RecyclerView as its first child, which
                // is why the holder for the shown item can be found there. If that holder is
                // missing or is not a MediaViewHolder, nothing happens.
                int currentIndex = viewPagerHorizontal.getCurrentItem();
                RecyclerView recyclerView = (RecyclerView) viewPagerHorizontal.getChildAt(0);
                if (recyclerView != null) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(currentIndex);
                    if (holder instanceof DouyinMediaAdapter.MediaViewHolder) {
                        ((DouyinMediaAdapter.MediaViewHolder) holder).stopVideo();
                    }
                }
            }
        }

        // 播放视频
        public void playVideo() {
            if (mediaAdapter != null) {
                // Follows the same lookup as stopVideo, but starts playback of the media item the
                // inner pager currently shows.
                int currentIndex = viewPagerHorizontal.getCurrentItem();
                RecyclerView recyclerView = (RecyclerView) viewPagerHorizontal.getChildAt(0);
                if (recyclerView != null) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(currentIndex);
                    if (holder instanceof DouyinMediaAdapter.MediaViewHolder) {
                        ((DouyinMediaAdapter.MediaViewHolder) holder).startVideo();
                    }
                }
            }
        }

        // 准备视频（不自动播放）
        public void prepareVideo() {
            if (mediaAdapter != null) {
                // Uses the same lookup again, but only prepares the shown item without starting
                // it.
                int currentIndex = viewPagerHorizontal.getCurrentItem();
                RecyclerView recyclerView = (RecyclerView) viewPagerHorizontal.getChildAt(0);
                if (recyclerView != null) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(currentIndex);
                    if (holder instanceof DouyinMediaAdapter.MediaViewHolder) {
                        ((DouyinMediaAdapter.MediaViewHolder) holder).prepareVideo();
                    }
                }
            }
        }

        // 设置底部指示器
        private void setupDotsIndicator(int count) {
            // Old dots are cleared first because the container belongs to a reused holder and may
            // still hold dots from another post.
            dotsIndicator.removeAllViews();
            ImageView[] dots = new ImageView[count];

            for (int i = 0; i < count; i++) {
                dots[i] = new ImageView(itemView.getContext());
                dots[i].setImageResource(R.drawable.dot_indicator_unselected);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // The values are raw pixels, so the gap between dots does not scale with screen
                // density.
                params.setMargins(8, 0, 8, 0);
                dots[i].setLayoutParams(params);
                dotsIndicator.addView(dots[i]);
            }

            // 设置第一个为选中状态
            if (count > 0) {
                // Checked so the loop also tolerates a count of 0, although bind only calls this
                // method when there is more than one item.
                dots[0].setImageResource(R.drawable.dot_indicator_selected);
            }
        }

        private void updateDotsIndicator(int position) {
            // Walks the dots actually present, so a position past the last dot leaves all of them
            // unselected.
            for (int i = 0; i < dotsIndicator.getChildCount(); i++) {
                ImageView dot = (ImageView) dotsIndicator.getChildAt(i);
                if (i == position) {
                    dot.setImageResource(R.drawable.dot_indicator_selected);
                } else {
                    dot.setImageResource(R.drawable.dot_indicator_unselected);
                }
            }
        }

        // 释放资源
        public void releaseResources() {
            // Acts only when a callback is registered, and nulls it afterward so a repeated call
            // does nothing.
            if (mediaAdapter != null && pageChangeCallback != null) {
                // 注销绑定时注册的媒体切换回调
                viewPagerHorizontal.unregisterOnPageChangeCallback(pageChangeCallback);
                pageChangeCallback = null;
            }
        }
    }

    // 设置头像点击监听器
    public void setAvatarClickListener(OnAvatarClickListener listener) {
        // May be called after pages are bound, because each click handler reads this field at
        // click time.
        this.avatarClickListener = listener;
    }
    
    // 设置收藏点击监听器
    public void setFavoriteClickListener(OnFavoriteClickListener listener) {
        this.favoriteClickListener = listener;
    }

    // 设置点赞点击监听器
    public void setLikeClickListener(OnLikeClickListener listener) {
        this.likeClickListener = listener;
    }
    
    // 设置评论点击监听器
    public void setOnCommentClickListener(OnCommentClickListener listener) {
        this.onCommentClickListener = listener;
    }

    public void setShareClickListener(OnShareClickListener listener) {
        this.shareClickListener = listener;
    }
}
