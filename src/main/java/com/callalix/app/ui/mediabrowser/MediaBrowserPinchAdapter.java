/*
 * Pages through a list of media entries and shows each one either as a zoomable image or as a
 * looping video player. It also turns the pager's swipe on or off depending on zoom and drag
 * state. onBindViewHolder passes each position to the holder's bind. bind releases any previous
 * player, then either loads the image with Glide or builds an ExoPlayer through a factory. It
 * falls back to the image view when memory is low or when player creation or playback fails. Each
 * player lives in its holder and also in a position-keyed map shared by all holders, so
 * releaseAllPlayers can stop them together. Swipe gating and the current-page autoplay check need
 * setViewPager; without a pager, swiping is never toggled and each video plays on its first ready
 * state.
 */
package com.callalix.app.ui.mediabrowser;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.boycy815.pinchimageview.PinchImageView;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.callalix.app.R;
import com.callalix.app.utils.MemoryManager;
import com.callalix.app.utils.VideoDecoderFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaBrowserPinchAdapter extends RecyclerView.Adapter<MediaBrowserPinchAdapter.MediaViewHolder> {
    
    /**
     * The list is kept by reference and indexed by adapter position; holders read it again through
     * boundPosition when they fall back to an image.
     */
    private List<MediaItem> mediaItems;
    /**
     * Captured from the parent in onCreateViewHolder, so it stays null until the first holder is
     * created; memory checks, toasts and player creation all read it.
     */
    private Context context;
    /**
     * Players keyed by the position they were bound at; setupVideoPlayer adds entries, a holder's
     * releasePlayer removes its own by value, and releaseAllPlayers clears all of them.
     */
    private Map<Integer, ExoPlayer> playerMap = new HashMap<>();
    /**
     * -1 marks no position; releaseAllPlayers restores it.
     */
    private int currentPlayingPosition = -1;
    private OnItemClickListener onItemClickListener;
    /**
     * May be null; every use checks for null first, so without a pager the gesture logic only
     * observes touches.
     */
    private ViewPager2 viewPager;
    private BackButtonClickListener backButtonClickListener;
    
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
    
    // 返回按钮回调接口
    public interface BackButtonClickListener {
        void onBackButtonClick();
    }
    
    /**
     * The list is not copied, so changes made to it afterwards need the matching notify calls.
     */
    public MediaBrowserPinchAdapter(List<MediaItem> mediaItems) {
        this.mediaItems = mediaItems;
    }
    
    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Taken from the parent so that views, toasts and players use the hosting context.
        context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_media_browser_pinch, parent, false);
        return new MediaViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        // Throws if position is outside the list, so the list and the reported item count must
        // stay in step.
        MediaItem item = mediaItems.get(position);
        holder.bind(item, position);  // 传入实际的 position
    }
    
    @Override
    public int getItemCount() {
        return mediaItems.size();
    }
    
    @Override
    public void onViewRecycled(@NonNull MediaViewHolder holder) {
        // A holder scrolled off screen gives up its decoder here; the next bind builds a new
        // player if the item is a video.
        super.onViewRecycled(holder);
        // 回收时释放播放器，释放更多内存
        // 释放该 holder 自己的播放器
        holder.releasePlayer();
        // 请求垃圾回收
        MemoryManager.requestGarbageCollection();
    }
    
    /**
     * Stops, clears and releases the player stored for one position, and removes it from the map;
     * does nothing when none is stored.
     */
    private void releasePlayer(int position) {
        ExoPlayer oldPlayer = playerMap.remove(position);
        if (oldPlayer != null) {
            oldPlayer.stop();
            oldPlayer.clearMediaItems();
            oldPlayer.release();
        }
    }
    
    /**
     * Every mapped player is stopped, cleared and released before the map is emptied, so no
     * decoder stays attached to a map entry.
     */
    public void releaseAllPlayers() {
        for (Map.Entry<Integer, ExoPlayer> entry : playerMap.entrySet()) {
            entry.getValue().stop();
            entry.getValue().clearMediaItems();
            entry.getValue().release();
        }
        playerMap.clear();
        currentPlayingPosition = -1;
        
        // 请求垃圾回收
        MemoryManager.requestGarbageCollection();
    }
    
    public void setBackButtonClickListener(BackButtonClickListener listener) {
        this.backButtonClickListener = listener;
    }
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }
    
    public void setViewPager(ViewPager2 viewPager) {
        this.viewPager = viewPager;
    }
    
    /**
     * Holds one page: only one of the pinch view and the player view is visible at a time, and
     * player is null whenever no video is set up.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder {
        PinchImageView pinchImageView;
        StyledPlayerView playerView;
        ExoPlayer player;
        /**
         * Keys the player map, picks the item for image fallbacks, and is compared with the
         * pager's current item before autoplay.
         */
        int boundPosition = RecyclerView.NO_POSITION;  // 记录绑定的位置
        /**
         * Set by the matrix listener; the delayed re-enable on finger lift reads it at run time.
         */
        private boolean isImageScaling = false;  // 是否正在缩放图片
        /**
         * Limits autoplay to the first ready state after a player is created; reset with every new
         * player.
         */
        private boolean autoPlayed = false;  // 是否已自动开始播放
        /**
         * Created during onCreateViewHolder, so it posts to the thread that created the holder; it
         * carries the delayed swipe re-enable.
         */
        private Handler handler = new Handler();
        
        public MediaViewHolder(@NonNull View itemView) {
            super(itemView);
            pinchImageView = itemView.findViewById(R.id.pinchImageView);
            playerView = itemView.findViewById(R.id.playerView);
            
            // Both listeners are wired once per holder here; setupPlayerView runs again each time
            // a player is created.
            setupPinchImageView();
            setupPlayerView();
        }
        
        private void setupPinchImageView() {
            pinchImageView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    // getAdapterPosition can be NO_POSITION (-1) while the layout changes, so the
                    // listener must handle -1.
                    onItemClickListener.onItemClick(getAdapterPosition());
                }
            });
            
            // 添加缩放监听器
            pinchImageView.addOuterMatrixChangedListener(new PinchImageView.OuterMatrixChangedListener() {
                @Override
                public void onOuterMatrixChanged(PinchImageView view) {
                    // Reads the user zoom matrix; for example, pinching to 1.5 sets isImageScaling
                    // and disables the pager, and returning to 1.0 enables it again.
                    Matrix matrix = view.getOuterMatrix(null);
                    float[] values = new float[9];
                    matrix.getValues(values);
                    
                    // 获取当前缩放比例
                    float scaleX = values[Matrix.MSCALE_X];
                    float scaleY = values[Matrix.MSCALE_Y];
                    // The larger axis is used, so a scale on either axis counts as zoom.
                    float currentScale = Math.max(scaleX, scaleY);
                    
                    // 判断是否正在缩放
                    boolean wasScaling = isImageScaling;
                    // Scales up to 1.1 count as not zoomed, so 1.05 leaves swiping enabled while
                    // 1.2 blocks it.
                    isImageScaling = currentScale > 1.1f;  // 缩放超过 1.1 倍认为在缩放
                    
                    // 如果缩放状态改变，禁用/启用 ViewPager2 滑动
                    if (wasScaling != isImageScaling && viewPager != null) {
                        viewPager.setUserInputEnabled(!isImageScaling);
                    }
                }
            });
            
            // 添加触摸监听器，检测边缘滑动
            pinchImageView.setOnTouchListener(new View.OnTouchListener() {
                // Per-gesture state; ACTION_DOWN resets it, and a gesture decides its swipe mode
                // at most once.
                private float startX;
                private float startY;
                private boolean isFirstTouch = true;
                private int pointerCount = 0;
                private boolean edgeTriggered = false;
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Masking removes the pointer index, so a second or later finger still matches
                    // POINTER_DOWN and POINTER_UP.
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getX();
                            startY = event.getY();
                            isFirstTouch = true;
                            pointerCount = 1;
                            edgeTriggered = false;
                            break;
                            
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // During POINTER_DOWN the count already includes the new finger, so
                            // two fingers give 2 and block pager swipes at once.
                            pointerCount = event.getPointerCount();
                            if (pointerCount >= 2) {
                                // 两指操作，立即禁用 ViewPager2 滑动
                                if (viewPager != null) {
                                    viewPager.setUserInputEnabled(false);
                                }
                                isFirstTouch = false;
                            }
                            break;
                            
                        case MotionEvent.ACTION_MOVE:
                            // 单指移动，检查是否需要禁用 ViewPager2
                            if (pointerCount < 2 && isFirstTouch && pointerCount == 1) {
                                float deltaX = Math.abs(event.getX() - startX);
                                float deltaY = Math.abs(event.getY() - startY);
                                
                                // 如果水平滑动距离大于垂直滑动，且达到滑动阈值
                                if (deltaX > deltaY && deltaX > 50) {
                                    // 检查图片是否到达边缘
                                    RectF bounds = pinchImageView.getImageBound(null);
                                    // When the bounds are null the pager is left as it was, but
                                    // isFirstTouch still becomes false, so the gesture makes no
                                    // later decision.
                                    if (bounds != null) {
                                        float imageViewWidth = pinchImageView.getWidth();
                                        // True when the image sticks out past the view's left
                                        // side, meaning there is hidden content to pan toward.
                                        boolean atLeftEdge = bounds.left < 0;
                                        // True when the image sticks out past the view's right
                                        // side.
                                        boolean atRightEdge = bounds.right > imageViewWidth;
                                        
                                        // 向右滑动且图片左侧已无可滚动部分，或向左滑动且右侧已无可滚动部分
                                        boolean isSwipingToNext = (event.getX() - startX) > 0 && !atLeftEdge;
                                        boolean isSwipingToPrev = (event.getX() - startX) < 0 && !atRightEdge;
                                        
                                        // The drag direction has no hidden image left, so the
                                        // pager may change pages; edgeTriggered stops the delayed
                                        // re-enable from running redundantly.
                                        if (isSwipingToNext || isSwipingToPrev) {
                                            // 允许 ViewPager2 滑动切换媒体
                                            if (viewPager != null) {
                                                viewPager.setUserInputEnabled(true);
                                            }
                                            edgeTriggered = true;
                                        } else {
                                            // 禁用 ViewPager2，让图片处理滑动
                                            if (viewPager != null) {
                                                viewPager.setUserInputEnabled(false);
                                            }
                                            edgeTriggered = false;
                                        }
                                    }
                                    isFirstTouch = false;
                                }
                            }
                            break;
                            
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_UP:
                            // On an UP event the count still includes the finger being lifted,
                            // hence the -1; with two fingers down, lifting one gives 1 and
                            // schedules the re-enable.
                            pointerCount = event.getPointerCount() - 1;
                            if (pointerCount <= 1) {
                                // 延迟恢复 ViewPager2 滑动
                                handler.postDelayed(() -> {
                                    if (viewPager != null && !isImageScaling && !edgeTriggered) {
                                        viewPager.setUserInputEnabled(true);
                                    }
                                }, 100);
                            }
                            break;
                    }
                    
                    // 返回 false，让事件继续传递给 PinchImageView 处理
                    return false;
                }
            });
        }
        
        /**
         * A tap on the video toggles play and pause and sets the play button's visibility to
         * match. The lambdas read player at click time, so taps do nothing while player is null.
         */
        private void setupPlayerView() {
            playerView.setOnClickListener(v -> {
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                        playerView.findViewById(R.id.exo_play).setVisibility(View.VISIBLE);
                    } else {
                        player.play();
                        playerView.findViewById(R.id.exo_play).setVisibility(View.GONE);
                    }
                }
            });
            
            View playButton = playerView.findViewById(R.id.exo_play);
            if (playButton != null) {
                playButton.setOnClickListener(v -> {
                    if (player != null) {
                        player.play();
                        playButton.setVisibility(View.GONE);
                    }
                });
            }
        }
        
        /**
         * Runs on every ready state and sets the same listener again; if the controller has no
         * back button by then, no listener is set.
         */
        private void setupBackButton() {
            // 延迟设置，确保控制器已经加载
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                ImageButton btnBackInController = playerView.findViewById(R.id.btnBackInController);
                if (btnBackInController != null) {
                    btnBackInController.setOnClickListener(v -> {
                        if (backButtonClickListener != null) {
                            backButtonClickListener.onBackButtonClick();
                        }
                    });
                }
            }, 300);
        }
        
        /**
         * Releasing first means a recycled holder never keeps playing the item it showed before.
         */
        public void bind(MediaItem item, int position) {
            // 先释放旧播放器
            releasePlayer();
            
            // Set before setupVideoPlayer, which uses it as the map key and for fallback lookups.
            boundPosition = position;
            
            if (item.isVideo()) {
                // 内存预检查（在创建播放器前进行）
                if (MemoryManager.isLowMemory(context)) {
                    android.widget.Toast.makeText(context, "内存不足，请关闭其他应用后重试", android.widget.Toast.LENGTH_SHORT).show();
                    // 请求垃圾回收
                    MemoryManager.requestGarbageCollection();
                    showImagePreview(item);
                    return;
                }
                pinchImageView.setVisibility(View.GONE);
                playerView.setVisibility(View.VISIBLE);
                setupVideoPlayer(item.getUrl());
            } else {
                showImagePreview(item);
            }
        }
        
        /**
         * Also reached from the failure paths, so it releases the player again, clears zoom left
         * from earlier use, and re-enables swipes that a zoomed image may have disabled.
         */
        private void showImagePreview(MediaItem item) {
            pinchImageView.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.GONE);
            releasePlayer();
            // 重置 PinchImageView 的状态
            pinchImageView.reset();
            isImageScaling = false;
            // 恢复 ViewPager2 滑动
            if (viewPager != null) {
                viewPager.setUserInputEnabled(true);
            }
            // 加载图片
            Glide.with(itemView.getContext())
                    .load(item.getUrl())
                    .into(pinchImageView);
        }
        
        /**
         * Checks memory a second time because the check is also the gate for the fallback inside
         * the player path. A player is created only when none exists, and bind always nulls it, so
         * each bind gets a fresh player.
         */
        private void setupVideoPlayer(String videoUrl) {
            // 再次检查内存（双重保险）
            if (MemoryManager.isLowMemory(context)) {
                android.util.Log.w("MediaBrowserPinchAdapter", "内存不足，跳过视频播放器创建");
                showImagePreview(mediaItems.get(boundPosition));
                return;
            }
            // 如果播放器不存在则创建
            if (player == null) {
                try {
                    // 使用工厂创建播放器
                    player = VideoDecoderFactory.createPlayer(context);
                    autoPlayed = false;
                    playerView.setPlayer(player);
                    
                    // 设置控制器
                    playerView.setUseController(true);
                    playerView.setControllerHideOnTouch(false);
                    playerView.setControllerAutoShow(true);  // 默认自动显示控制器
                    playerView.setControllerShowTimeoutMs(0);  // 设置超时时间为0，防止自动隐藏
                    
                    // 隐藏不需要的按钮
                    playerView.setShowNextButton(false);
                    playerView.setShowPreviousButton(false);
                    playerView.setShowFastForwardButton(false);
                    playerView.setShowRewindButton(false);
                    
                    // 隐藏控制器，背景设为透明
                    playerView.hideController();
                    playerView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                    
                    // Loops the single item, so the video restarts instead of stopping at the end.
                    player.setRepeatMode(Player.REPEAT_MODE_ONE);
                    
                    // 保存到 Map 中
                    playerMap.put(boundPosition, player);
                    
                    // Rewires the tap and play-button listeners now that a player exists.
                    setupPlayerView();
                    
                    // 设置播放器监听器
                    player.addListener(new Player.Listener() {
                        @Override
                        public void onPlayerError(@NonNull PlaybackException error) {
                            // 显示错误提示
                            android.widget.Toast.makeText(context, "视频播放出错，请稍后重试", android.widget.Toast.LENGTH_SHORT).show();
                            android.util.Log.e("MediaBrowserPinchAdapter", "播放错误: " + error.getMessage(), error);
                            // 释放播放器资源
                            releasePlayer();
                            MemoryManager.requestGarbageCollection();
                            // 降级到图片预览
                            showImagePreview(mediaItems.get(boundPosition));
                            // 显示播放按钮
                            View playButton = playerView.findViewById(R.id.exo_play);
                            if (playButton != null) {
                                playButton.setVisibility(View.VISIBLE);
                            }
                        }
                        
                        @Override
                        public void onPlaybackStateChanged(int playbackState) {
                            if (playbackState == Player.STATE_READY) {
                                // 设置返回按钮点击事件
                                setupBackButton();
                                // 视频首次准备好且为当前页时开始播放
                                if (!autoPlayed && (viewPager == null || viewPager.getCurrentItem() == boundPosition)) {
                                    autoPlayed = true;
                                    player.play();
                                    // 隐藏播放按钮
                                    View playButton = playerView.findViewById(R.id.exo_play);
                                    if (playButton != null) {
                                        playButton.setVisibility(View.GONE);
                                    }
                                }
                            } else if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
                                View playButton = playerView.findViewById(R.id.exo_play);
                                if (playButton != null) {
                                    playButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        
                        @Override
                        public void onIsPlayingChanged(boolean isPlaying) {
                            View playButton = playerView.findViewById(R.id.exo_play);
                            if (isPlaying) {
                                if (playButton != null) {
                                    playButton.setVisibility(View.GONE);
                                }
                                playerView.hideController();
                            } else {
                                if (playButton != null) {
                                    playButton.setVisibility(View.VISIBLE);
                                }
                                playerView.showController();
                            }
                        }
                    });
                    
                    // Fully qualified because this package's own MediaItem class uses the same
                    // simple name.
                    com.google.android.exoplayer2.MediaItem mediaItem =
                            com.google.android.exoplayer2.MediaItem.fromUri(videoUrl);
                    player.setMediaItem(mediaItem);
                    // Loading runs asynchronously; the STATE_READY callback handles autoplay.
                    player.prepare();
                    
                } catch (Exception e) {
                    android.util.Log.e("MediaBrowserPinchAdapter", "创建播放器失败: " + e.getMessage(), e);
                    // 创建失败，降级到图片预览
                    showImagePreview(mediaItems.get(boundPosition));
                }
            }
        }
        
        /**
         * Removes the player from the shared map by value before releasing it, so
         * releaseAllPlayers never touches it again. Nulling the field lets setupVideoPlayer create
         * a new one.
         */
        private void releasePlayer() {
            if (player != null) {
                playerMap.values().remove(player);
                player.stop();
                player.clearMediaItems();
                player.release();
                player = null;
            }
        }
    }
    
}
