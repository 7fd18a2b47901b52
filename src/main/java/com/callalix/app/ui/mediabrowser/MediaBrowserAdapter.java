/*
 * Binds a list of media items into rows that show either a Glide-loaded image or an inline
 * ExoPlayer video, and keeps track of which row is playing. The adapter holds playerMap, keyed by
 * bound position, and currentPlayingPosition. Each holder owns one player field and adds or
 * removes its own map entry when it creates or releases that player. Callers drive playback
 * through playVideoAtPosition and stopVideoAtPosition, which look up holders through the
 * RecyclerView captured on attach, so those calls need the adapter to be attached. Recycling,
 * detaching and the bulk stop or release methods tear players down and null the holders'
 * references, and video rows probe their width and height off the main thread to decide whether to
 * offer a fullscreen button.
 */
package com.callalix.app.ui.mediabrowser;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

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

public class MediaBrowserAdapter extends RecyclerView.Adapter<MediaBrowserAdapter.MediaViewHolder> {
    /**
     * Held by reference, not copied here; every position, boundPosition and playerMap key indexes
     * into this list, so changing it without notifying the adapter leaves those indexes pointing
     * at other items.
     */
    private List<MediaItem> mediaItems;
    /**
     * Captured from the parent in onCreateViewHolder; holder code uses it for the low-memory
     * check, toasts and player creation, so those depend on at least one holder having been
     * created.
     */
    private Context context;
    /**
     * Maps an adapter position to the player a holder created while bound there; holders add
     * entries in setupVideoPlayer and remove them in releasePlayer, and the bulk methods walk it
     * to stop every live player.
     */
    private Map<Integer, ExoPlayer> playerMap = new HashMap<>();
    /**
     * -1 means no row is playing; playVideoAtPosition sets it and stopVideoAtPosition or the bulk
     * methods reset it.
     */
    private int currentPlayingPosition = -1;
    private OnItemClickListener onItemClickListener;
    /**
     * Non-null only between attach and detach; playVideoAtPosition and stopVideoAtPosition
     * dereference it directly, so they must only be called while attached.
     */
    private RecyclerView recyclerView;
    private BackButtonClickListener backButtonClickListener;
    private OnVideoPreparedListener onVideoPreparedListener;

    public MediaBrowserAdapter(List<MediaItem> mediaItems) {
        this.mediaItems = mediaItems;
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_media_browser, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        MediaItem item = mediaItems.get(position);
        holder.bind(item, position);
        
        // Replaces the item click listener set in the holder constructor; this one reports the
        // position captured at bind time rather than getAdapterPosition().
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mediaItems.size();
    }

    @Override
    public void onViewRecycled(@NonNull MediaViewHolder holder) {
        super.onViewRecycled(holder);
        // The holder releases its own player, tracked by the position it was bound to.
        holder.releasePlayer();
        // 在视图回收时请求垃圾回收
        MemoryManager.requestGarbageCollection();
    }

    private void releasePlayer(int position) {
        ExoPlayer player = playerMap.remove(position);
        if (player != null) {
            player.stop();
            player.clearMediaItems();
            player.release();
        }
    }

    /**
     * Besides releasing every mapped player, it nulls the player field of attached holders;
     * otherwise a later startVideo would see a non-null player and call play() on a released
     * instance.
     */
    public void releaseAllPlayers() {
        for (Map.Entry<Integer, ExoPlayer> entry : playerMap.entrySet()) {
            ExoPlayer player = entry.getValue();
            player.stop();
            player.clearMediaItems();
            player.release();
        }
        playerMap.clear();
        clearVisibleHolderPlayers();
        currentPlayingPosition = -1;
        // 在释放所有播放器后请求垃圾回收
        MemoryManager.requestGarbageCollection();
    }


    /**
     * Example: with row 3 playing, a call for row 5 first stops row 3 (pause, rewind, reset to
     * -1), then records 5 only if item 5 is a video; for an image item currentPlayingPosition
     * stays -1.
     */
    public void playVideoAtPosition(int position) {
        // Repeating the same position is a no-op, so a playing video is not restarted.
        if (currentPlayingPosition == position) {
            return;
        }
        if (currentPlayingPosition != -1) {
            stopVideoAtPosition(currentPlayingPosition);
        }
        if (position >= 0 && position < mediaItems.size()) {
            MediaItem item = mediaItems.get(position);
            if (item.isVideo()) {
                currentPlayingPosition = position;
                // Returns null when the row is not laid out; the position is still recorded as
                // playing even though nothing starts.
                MediaViewHolder holder = (MediaViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    holder.startVideo();
                }
            }
        }
    }

    /**
     * Pauses and rewinds rather than releasing, so the holder keeps its player and a later start
     * plays from zero; an out-of-range or non-video position skips the holder but still clears
     * currentPlayingPosition when it matches.
     */
    public void stopVideoAtPosition(int position) {
        if (position >= 0 && position < mediaItems.size()) {
            MediaItem item = mediaItems.get(position);
            if (item.isVideo()) {
                MediaViewHolder holder = (MediaViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    holder.stopVideo();
                }
            }
        }
        if (currentPlayingPosition == position) {
            currentPlayingPosition = -1;
        }
    }

    /**
     * Same teardown as releaseAllPlayers except that media items are not cleared and no garbage
     * collection is requested.
     */
    public void stopAllVideos() {
        // 释放所有播放器
        for (Map.Entry<Integer, ExoPlayer> entry : playerMap.entrySet()) {
            ExoPlayer player = entry.getValue();
            player.stop();
            player.release();
        }
        playerMap.clear();
        clearVisibleHolderPlayers();
        currentPlayingPosition = -1;
    }

    /**
     * Reaches only holders whose views are currently attached as children; holders sitting in the
     * recycled pool keep their references. Returns early when detached.
     */
    private void clearVisibleHolderPlayers() {
        if (recyclerView == null) {
            return;
        }
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            // Assumes every child view belongs to a MediaViewHolder, which holds as long as this
            // adapter is the one attached.
            MediaViewHolder holder = (MediaViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            holder.player = null;
        }
    }

    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so positions can be mapped back to holders in the playback methods.
        this.recyclerView = recyclerView;
    }

    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Players are released before the reference is dropped so clearVisibleHolderPlayers can
        // still walk the children.
        releaseAllPlayers();
        this.recyclerView = null; // 清除引用
    }

    /**
     * Inner (non-static) class so it can read the adapter's list, context, listeners and playerMap
     * directly; each holder owns at most one player at a time.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        StyledPlayerView playerView;
        ExoPlayer player;
        private View fullscreenButton;
        /**
         * Serves both as the index into mediaItems for later callbacks and as the playerMap key;
         * it keeps the last bound value until the next bind.
         */
        int boundPosition = RecyclerView.NO_POSITION; // 记录当前绑定的位置
        /**
         * When false, bind shows the preview image for video items instead of creating a player.
         */
        private boolean shouldPlayVideo = true; // 控制是否播放视频

        // 缓存视频的宽高比
        private final Map<String, Float> aspectRatioCache = new HashMap<>();
        /**
         * Created with the no-arg constructor, so it posts to the looper of the thread that builds
         * the holder; releasePlayer empties its queue.
         */
        private Handler handler = new Handler();

        public MediaViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            playerView = itemView.findViewById(R.id.playerView);
            fullscreenButton = itemView.findViewById(R.id.btnFullscreen);

            // 设置全屏按钮点击监听
            fullscreenButton.setOnClickListener(v -> {
                enterFullscreen();
            });

            // 设置整个 Item 的点击事件
            itemView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(getAdapterPosition());
                }
            });

            // 中心播放按钮：点击后开始播放并隐藏自身
            View playButton = playerView.findViewById(com.callalix.app.R.id.exo_play);
            // Ignored while no player exists, so the button stays visible.
            playButton.setOnClickListener(v -> {
                if (player != null) {
                    player.play();
                    playButton.setVisibility(View.GONE);
                }
            });

            // 设置返回按钮的点击监听
            ImageButton backButton = playerView.findViewById(R.id.btnBackInController);
            // The controller layout may lack this button; when no back listener is set, a tap
            // falls back to the item click callback.
            if (backButton != null) {
                backButton.setOnClickListener(v -> {
                    // 如果有设置返回按钮的监听器，则调用它
                    if (backButtonClickListener != null) {
                        backButtonClickListener.onBackButtonClick();
                    } else {
                        // 否则使用默认行为，调用onItemClick
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(getAdapterPosition());
                        }
                    }
                });
            }

            // Tapping the video surface toggles playback and keeps the center play button visible
            // exactly while paused.
            playerView.setOnClickListener(v -> {
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                        //播放按钮显示
                        playerView.findViewById(com.callalix.app.R.id.exo_play).setVisibility(View.VISIBLE);
                    } else {
                        player.play();
                        //播放按钮隐藏
                        playerView.findViewById(com.callalix.app.R.id.exo_play).setVisibility(View.GONE);
                    }
                }
            });
        }

        // 检查视频宽高比并决定是否显示全屏按钮
        private void checkAspectRatioAndShowFullscreenButton(String videoUrl) {
            // A cached ratio sets the button synchronously; a cache miss starts a new background
            // thread whose result is applied later on the UI thread.
            Log.d("mm", "检查视频 URL: " + videoUrl);

            // 如果缓存中有宽高比，直接显示按钮
            if (aspectRatioCache.containsKey(videoUrl)) {
                float aspectRatio = aspectRatioCache.get(videoUrl);
                Log.d("mm", "从缓存获取宽高比: " + aspectRatio);
                // Example: 1920x1080 gives about 1.78, so the button shows; a square 1080x1080
                // gives 1.0 and it stays hidden.
                boolean isLandscape = aspectRatio > 1;
                fullscreenButton.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
            } else {
                Log.d("mm", "未找到缓存，开始获取视频元数据");
                // 如果缓存中没有，则异步获取宽高比
                new Thread(() -> {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        // Reads metadata straight from the URL string; network or format failures
                        // throw and end in the catch below.
                        retriever.setDataSource(videoUrl);

                        // 获取视频的宽度和高度
                        String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        if (widthStr != null && heightStr != null) {
                            int width = Integer.parseInt(widthStr);
                            int height = Integer.parseInt(heightStr);
                            // Float division does not throw on a zero height: 1920/0 gives
                            // Infinity (button shown) and 0/0 gives NaN, which fails the
                            // comparison (button hidden). Non-numeric strings throw
                            // NumberFormatException and are caught below.
                            float aspectRatio = (float) width / height;
                            Log.d("mm", "获取到视频宽度: " + width + ", 高度: " + height + ", 宽高比: " + aspectRatio);

                            // Posting back to the view keeps every read and write of the HashMap
                            // cache, and every visibility change, on the UI thread.
                            itemView.post(() -> {
                                // 缓存宽高比
                                aspectRatioCache.put(videoUrl, aspectRatio);
                                // The holder may have been rebound while the thread ran, so the
                                // button changes only if the currently bound item still has this
                                // URL; the ratio is cached either way.
                                if (boundPosition >= 0 && boundPosition < mediaItems.size()
                                        && videoUrl.equals(mediaItems.get(boundPosition).getUrl())) {
                                    Log.d("mm", "更新 UI - 宽高比: " + aspectRatio);
                                    // 如果宽高比大于1，显示全屏按钮
                                    boolean isLandscape = aspectRatio > 1;
                                    fullscreenButton.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
                                }
                            });
                        } else {
                            Log.e("mm", "无法获取视频宽或高，widthStr: " + widthStr + ", heightStr: " + heightStr);
                        }
                    } catch (Exception e) {
                        Log.e("mm", "获取视频元数据失败: ", e);
                    } finally {
                        // release() can itself throw, and the inner try keeps that from escaping
                        // the finally block and killing the thread.
                        try {
                            retriever.release();
                        } catch (Exception e) {
                            Log.e("mm", "释放 MediaMetadataRetriever 失败: ", e);
                        }
                    }
                }).start();
            }
        }

        /**
         * Does nothing for image items, and only logs when no live Activity can be found or
         * boundPosition is out of range.
         */
        private void enterFullscreen() {
            // 获取当前 Activity 上下文以安全启动全屏 Activity
            Context context = itemView.getContext();
            Activity activity = getActivityFromContext(context);

            if (activity != null && !activity.isFinishing() && boundPosition >= 0 && boundPosition < mediaItems.size()) {
                // 获取当前项的数据
                MediaItem item = mediaItems.get(boundPosition);
                if (item.isVideo()) {
                    // 使用安全的上下文启动全屏播放
                    FullscreenVideoActivity.start(activity, item.getUrl());
                }
            } else {
                Log.e("mm", "无法启动全屏模式，无法获取有效的 Activity 上下文");
            }
        }

        // 通过 Context 获取 Activity
        private Activity getActivityFromContext(Context context) {
            // Activity is itself a ContextWrapper, so the check sits inside the loop; an
            // application context unwraps to a non-wrapper base and yields null.
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }

        public void bind(MediaItem item, int position) {
            // Must run before boundPosition changes, because releasePlayer removes the playerMap
            // entry under the old position; it also keeps a reused holder from carrying the
            // previous row's player.
            releasePlayer();
            boundPosition = position;

            // 隐藏全屏按钮，确认为横屏视频后再显示
            fullscreenButton.setVisibility(View.GONE);

            if (item.isVideo()) {
                // 检查内存状态，如果内存不足，就只显示预览图
                if (MemoryManager.isLowMemory(context)) {
                    Toast.makeText(context, "内存不足，请关闭其他应用后重试", Toast.LENGTH_SHORT).show();
                    MemoryManager.requestGarbageCollection();
                    showImagePreview(item);
                    return;
                }

                if (shouldPlayVideo) {
                    imageView.setVisibility(View.GONE);
                    playerView.setVisibility(View.VISIBLE);
                    setupVideoPlayer(item.getUrl());
                    // 检查宽高比并决定是否显示全屏按钮
                    checkAspectRatioAndShowFullscreenButton(item.getUrl());
                } else {
                    showImagePreview(item);
                }
            } else {
                showImagePreview(item);
            }
        }

        private void showImagePreview(MediaItem item) {
            imageView.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.GONE);
            // Safe to repeat, because releasePlayer does nothing once player is null.
            releasePlayer(); // 确保释放播放器资源

            // 显示预览图
            Glide.with(itemView.getContext())
                    .load(item.getUrl())
                    .into(imageView);
        }

        /**
         * Reuses an existing player and only swaps the media item; otherwise it builds and
         * configures a new one. Every failure path ends by showing the preview for the bound item,
         * which assumes boundPosition is still in range.
         */
        private void setupVideoPlayer(String videoUrl) {
            // 检查内存状态
            if (MemoryManager.isLowMemory(context)) {
                Log.w("MediaBrowserAdapter", "内存不足，跳过视频播放器创建");
                showImagePreview(mediaItems.get(boundPosition));
                return;
            }

            if (player == null) {
                try {
                    // 使用VideoDecoderFactory创建播放器
                    player = VideoDecoderFactory.createPlayer(context);
                    // Separate from the handler field, so releasePlayer does not clear it; the
                    // loop ends on its own once player becomes null or reaches STATE_IDLE. Its
                    // first run comes after this method has already called prepare(), so the state
                    // is no longer idle then.
                    final Handler durationHandler = new Handler();
                    durationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (player != null && player.getPlaybackState() != Player.STATE_IDLE) {
                                updateDurationText();
                                durationHandler.postDelayed(this, 1000); // 每秒更新一次
                            }
                        }
                    });

                    playerView.setPlayer(player);

                    playerView.setUseController(true);
                    playerView.setControllerHideOnTouch(false); // 禁止触摸时自动隐藏控制器
                    //设置控制器自动显示
                    playerView.setControllerAutoShow(true);
                    //设置永远显示
                    playerView.setControllerShowTimeoutMs(0);
                    //完全隐藏不需要的控制器元素
                    playerView.setShowNextButton(false);      //不显示下一个按钮
                    playerView.setShowPreviousButton(false);  //不显示上一个按钮
                    playerView.setShowFastForwardButton(false); //不显示快进按钮
                    playerView.setShowRewindButton(false);    //不显示后退按钮
                    // The controller starts hidden; onIsPlayingChanged shows it whenever playback
                    // pauses.
                    playerView.hideController();

                    playerView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                    // Looping one item means STATE_ENDED is normally not reached during playback.
                    player.setRepeatMode(Player.REPEAT_MODE_ONE);
                    // Registered under the bound position so the adapter's bulk methods can find
                    // and release it.
                    playerMap.put(boundPosition, player);

                    //设置播放器监听器
                    player.addListener(new Player.Listener() {
                        @Override
                        public void onPlayerError(PlaybackException error) {
                            Toast.makeText(context, "视频播放出错，请稍后重试", Toast.LENGTH_SHORT).show();
                            Log.e("MediaBrowserAdapter", "播放错误: " + error.getMessage(), error);

                            // 释放播放器资源
                            releasePlayer();

                            // 显示播放按钮
                            playerView.findViewById(com.callalix.app.R.id.exo_play).setVisibility(View.VISIBLE);

                            // 请求垃圾回收
                            MemoryManager.requestGarbageCollection();

                            // 显示图片预览
                            showImagePreview(mediaItems.get(boundPosition));
                        }

                        // 播放位置变化时更新时长
                        @Override
                        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                            updateDurationText();
                        }

                        // 播放状态变化
                        @Override
                        public void onPlaybackStateChanged(int state) {
                            // Every transition to READY, including the first one after prepare(),
                            // calls play(), so a bound video starts automatically once buffered.
                            if (state == Player.STATE_READY) {
                                player.play();
                                //播放按钮隐藏
                                playerView.findViewById(com.callalix.app.R.id.exo_play).setVisibility(View.GONE);
                                updateDurationText();
                            } else if (state == Player.STATE_ENDED || state == Player.STATE_IDLE) {
                                // 视频播放结束或处于空闲状态时显示播放按钮
                                playerView.findViewById(com.callalix.app.R.id.exo_play).setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onIsPlayingChanged(boolean isPlaying) {
                            // Keeps the duration text, back button and controller visible only
                            // while paused.
                            View centerPlayButton = playerView.findViewById(com.callalix.app.R.id.exo_play);

                            // 查找视频时长显示控件
                            TextView videoDuration = playerView.findViewById(R.id.video_duration);
                            // 查找返回按钮
                            ImageButton backButton = playerView.findViewById(R.id.btnBackInController);

                            if (isPlaying) {
                                centerPlayButton.setVisibility(View.GONE);
                                // 隐藏时长显示和返回按钮
                                if (videoDuration != null) videoDuration.setVisibility(View.GONE);
                                if (backButton != null) backButton.setVisibility(View.GONE);
                                playerView.hideController();
                            } else {
                                centerPlayButton.setVisibility(View.VISIBLE);
                                // 显示时长显示和返回按钮
                                if (videoDuration != null) videoDuration.setVisibility(View.VISIBLE);
                                if (backButton != null) backButton.setVisibility(View.VISIBLE);
                                playerView.showController();
                            }
                        }

                    });
                } catch (Exception e) {
                    // Falls back to the preview and returns before any media is set.
                    Log.e("MediaBrowserAdapter", "创建播放器失败: " + e.getMessage(), e);
                    Toast.makeText(context, "视频播放器初始化失败", Toast.LENGTH_SHORT).show();
                    showImagePreview(mediaItems.get(boundPosition));
                    return;
                }
            }

            try {
                com.google.android.exoplayer2.MediaItem mediaItem = com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse(videoUrl));
                // Replaces whatever item the reused player held, then prepares at half volume.
                player.setMediaItem(mediaItem);
                player.setVolume(0.5f);
                player.prepare();
            } catch (Exception e) {
                Log.e("MediaBrowserAdapter", "设置视频源失败: " + e.getMessage(), e);
                Toast.makeText(context, "视频加载失败", Toast.LENGTH_SHORT).show();
                releasePlayer();
                showImagePreview(mediaItems.get(boundPosition));
            }
        }

        // 更新时长文本（当前位置/总时长）
        private void updateDurationText() {
            // ExoPlayer reports an unknown duration as a negative value, so nothing is written
            // until the length is known.
            if (player != null && player.getDuration() > 0) {
                TextView videoDuration = playerView.findViewById(R.id.video_duration);
                if (videoDuration != null) {
                    long durationMs = player.getDuration();
                    long currentPositionMs = player.getCurrentPosition();
                    String durationStr = formatDuration(currentPositionMs) + "/" + formatDuration(durationMs);
                    videoDuration.setText(durationStr);
                }
            }
        }

        // 格式化时长 (毫秒转为 00:00 格式)
        private String formatDuration(long ms) {
            // Example: 125500 ms becomes 125 s, formatted "02:05"; minutes are not capped, so
            // 3725000 ms becomes "62:05".
            long totalSeconds = ms / 1000;
            long minutes = totalSeconds / 60;
            long seconds = totalSeconds % 60;
            return String.format("%02d:%02d", minutes, seconds);
        }

        public void startVideo() {
            // Rebuilds the player only if it was released while the video view stayed visible, for
            // example after releaseAllPlayers nulled it.
            if (player == null && playerView.getVisibility() == View.VISIBLE
                    && boundPosition >= 0 && boundPosition < mediaItems.size()
                    && mediaItems.get(boundPosition).isVideo()) {
                setupVideoPlayer(mediaItems.get(boundPosition).getUrl());
            }
            if (player != null) {
                player.play();
            }
        }

        public void stopVideo() {
            if (player != null) {
                player.pause();
                // Rewinds so the next start begins from zero while the player stays allocated.
                player.seekTo(0);
            }
        }

        private void releasePlayer() {
            if (player != null) {
                // The finally block clears the field and the playerMap entry even if stop or
                // release throws.
                try {
                    player.stop();
                    player.clearMediaItems();
                    player.release();
                    Log.d("MediaBrowserAdapter", "播放器已释放，位置: " + boundPosition);
                } catch (Exception e) {
                    Log.e("MediaBrowserAdapter", "释放播放器时出错", e);
                } finally {
                    player = null;
                    // Removes whatever player is registered under the current position.
                    playerMap.remove(boundPosition);
                    // 移除可能的延迟任务
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    // 在释放播放器后请求垃圾回收
                    MemoryManager.requestGarbageCollection();
                }
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface BackButtonClickListener {
        void onBackButtonClick();
    }

    public interface OnVideoPreparedListener {
        /**
         * Reports a position together with a width and a height.
         */
        void onVideoPrepared(int position, int width, int height);
    }

    public void setBackButtonClickListener(BackButtonClickListener listener) {
        this.backButtonClickListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnVideoPreparedListener(OnVideoPreparedListener listener) {
        this.onVideoPreparedListener = listener;
    }
}
