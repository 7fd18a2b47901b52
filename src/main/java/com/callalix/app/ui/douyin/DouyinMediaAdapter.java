/*
 * Shows one DouyinItem's media as a RecyclerView list: when the item has a video, position 0 is
 * the video and the remaining positions are its image URLs. MediaViewHolder loads images and the
 * video cover with Glide, prepares the video the first time it is started, and toggles between
 * play and pause on taps. While playing, a main-thread Handler re-posts a Runnable every 16 ms to
 * push the playback position into a SeekBar on a 0–10000 scale. Dragging the SeekBar turns that
 * scale back into milliseconds for seeking and for a time hint. The holder's isPlaying and
 * isPrepared flags gate progress updates, seeking and resuming, and isPrepared only becomes true
 * once the prepared callback has run.
 */
package com.callalix.app.ui.douyin;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.callalix.app.R;

public class DouyinMediaAdapter extends RecyclerView.Adapter<DouyinMediaAdapter.MediaViewHolder> {

    /**
     * The single item whose video and images fill every position; the inner holder class reads
     * this field directly as well.
     */
    private DouyinItem item;

    public DouyinMediaAdapter(DouyinItem item) {
        this.item = item;
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_douyin_media, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        // Only position 0 can be the video. With a video and 3 image URLs, position 2 gives
        // imageIndex 1.
        if (item.hasVideo() && position == 0) {
            // 视频项
            holder.bindVideo(item);
        } else {
            // 图片项
            int imageIndex = item.hasVideo() ? position - 1 : position;
            // The bounds check leaves the holder's previous content in place rather than throwing
            // if the URL list has shrunk.
            if (imageIndex < item.getImageUrls().size()) {
                holder.bindImage(item.getImageUrls().get(imageIndex));
            }
        }
    }

    @Override
    public int getItemCount() {
        int count = item.getImageUrls().size();
        // One extra slot for the video, so 3 images plus a video give 4 items, and an item with
        // neither gives 0.
        return item.hasVideo() ? count + 1 : count;
    }

    /**
     * Non-static inner class, so the video methods use the adapter's item rather than a per-bind
     * copy.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder {
        private ImageView mediaImage;
        private AspectRatioVideoView videoView;
        private ImageView playButton;
        private TextView videoDuration;
        private TextView timeHint;  // 时间提示
        private SeekBar progressSeekBar;
        private SmoothSeekBarHelper seekBarHelper;  // 平滑进度条处理器
        /**
         * Set only by the prepared callback and cleared by releaseVideo. Seeking, resuming and
         * progress reads all wait on it.
         */
        private boolean isPrepared = false;
        /**
         * Tracked separately from videoView.isPlaying(). It drives the progress loop and decides
         * whether a tap pauses or resumes.
         */
        private boolean isPlaying = false;
        /**
         * Runs on the main looper, so the progress and hide-hint tasks may touch views directly.
         */
        private Handler progressHandler = new Handler(Looper.getMainLooper());
        private Runnable progressRunnable;
        private Runnable hideTimeHintRunnable;  // 隐藏时间提示的任务

        public MediaViewHolder(@NonNull View itemView) {
            super(itemView);
            mediaImage = itemView.findViewById(R.id.mediaImage);
            videoView = itemView.findViewById(R.id.videoView);
            playButton = itemView.findViewById(R.id.playButton);
            videoDuration = itemView.findViewById(R.id.videoDuration);
            timeHint = itemView.findViewById(R.id.timeHint);  // 初始化时间提示
            progressSeekBar = itemView.findViewById(R.id.progressSeekBar);
            // 初始化平滑进度条处理器
            seekBarHelper = new SmoothSeekBarHelper(progressSeekBar);
            // 初始化进度更新Runnable
            setupProgressRunnable();
            // 设置SeekBar监听
            setupSeekBarListener();
            // 设置视频点击事件
            setupVideoClickListener();
        }

        private void setupProgressRunnable() {
            // Self-rescheduling loop that stops on its own once isPlaying turns false, because it
            // then skips the re-post.
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isPlaying && videoView != null) {
                        updateProgress();
                        progressHandler.postDelayed(this, 16);  // 60fps更新
                    }
                }
            };

            // Posted with a 1000 ms delay after touches and drags. It is removed before a new drag
            // so the hint stays visible while dragging.
            hideTimeHintRunnable = new Runnable() {
                @Override
                public void run() {
                    timeHint.setVisibility(View.GONE);
                }
            };
        }

        private void setupSeekBarListener() {
            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && videoView != null && isPrepared) {
                        int duration = videoView.getDuration();
                        // Maps the 0–10000 scale to milliseconds. For example, progress 2500 with
                        // a duration of 80000 ms gives 20000 ms, shown as "00:20 / 01:20".
                        int currentPosition = (int) ((double) progress / 10000 * duration);
                        updateTimeHint(currentPosition, duration);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    timeHint.setVisibility(View.VISIBLE);
                    progressHandler.removeCallbacks(hideTimeHintRunnable);
                    // Stops the loop so automatic updates do not move the thumb under the user's
                    // finger.
                    stopProgressUpdate(); // 暂停自动更新
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // 先将 SeekBar 宽度撑满
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) progressSeekBar.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                    params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                    params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    progressSeekBar.setLayoutParams(params);

                    if (videoView != null && isPrepared) {
                        int duration = videoView.getDuration();
                        // Same conversion as during the drag. The helper is then set directly so a
                        // smoothed update does not animate the thumb back from its old value.
                        int newPosition = (int) ((double) seekBar.getProgress() / 10000 * duration);
                        videoView.seekTo(newPosition);
                        seekBarHelper.setProgressImmediately(seekBar.getProgress()); // 立即同步
                    }

                    progressHandler.postDelayed(hideTimeHintRunnable, 1000);
                    // Restarts the loop that onStartTrackingTouch stopped, but only if playback
                    // was running.
                    if (isPlaying) {
                        startProgressUpdate();
                    }
                }
            });

            // 添加按下事件监听，当用户手指按下 SeekBar 时恢复宽度
            progressSeekBar.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 将 SeekBar 宽度设置为 MATCH_PARENT
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) progressSeekBar.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                    params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                    params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    progressSeekBar.setLayoutParams(params);

                    // 更新时间提示
                    if (videoView != null && isPrepared) {
                        int duration = videoView.getDuration();
                        // Shows the real playback position rather than the thumb's value, because
                        // the drag has not yet changed anything.
                        int currentPosition = videoView.getCurrentPosition();
                        updateTimeHint(currentPosition, duration);
                        timeHint.setVisibility(View.VISIBLE);
                        progressHandler.removeCallbacks(hideTimeHintRunnable);
                        progressHandler.postDelayed(hideTimeHintRunnable, 1000); // 1秒后隐藏提示
                    }
                }
                // Returning false leaves the touch unconsumed, so the SeekBar still receives the
                // event and the drag callbacks above still fire.
                return false;
            });

        }

        private void setupVideoClickListener() {
            videoView.setOnClickListener(v -> {
                // Branches on the isPlaying flag. resumeVideo does nothing until isPrepared is
                // true, so a tap before preparation finishes has no effect.
                if (isPlaying) {
                    pauseVideo();
                } else {
                    resumeVideo();
                }
            });
        }

        /**
         * Same play and pause paths as pauseVideo and resumeVideo, but both branches require
         * isPrepared.
         */
        private void togglePlayPause() {
            if (videoView != null && isPrepared) {
                if (isPlaying) {
                    videoView.pause();
                    playButton.setVisibility(View.VISIBLE);
                    handlePlayStateChanged(false);
                } else {
                    videoView.start();
                    playButton.setVisibility(View.GONE);
                    handlePlayStateChanged(true);
                }
            }
        }

        public void bindImage(String imageUrl) {
            mediaImage.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            videoDuration.setVisibility(View.GONE);
            // Images fill and crop, while bindVideo switches to FIT_CENTER. The scale type is set
            // on every bind because holders are reused.
            mediaImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Glide.with(itemView.getContext())
                    .load(imageUrl)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .into(mediaImage);
        }

        public void bindVideo(DouyinItem item) {
            // 显示视频封面
            mediaImage.setVisibility(View.VISIBLE);
            // Until startVideo runs, only the cover and play button show, so the video surface
            // stays hidden.
            videoView.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            timeHint.setVisibility(View.GONE); // 初始隐藏时间提示
            mediaImage.setScaleType(ImageView.ScaleType.FIT_CENTER); // 视频始终完整显示

            // 加载视频封面
            if (!item.getVideoPic().isEmpty()) {
                Glide.with(itemView.getContext())
                        .load(item.getVideoPic())
                        .placeholder(android.R.drawable.ic_menu_gallery)
                        .error(android.R.drawable.ic_menu_gallery)
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) // 加载原图
                        .into(mediaImage);
            }

            // 设置视频时长
            if (item.getVideoTime() > 0) {
                // Here the video time is in seconds: 75 gives "01:15". formatTime later replaces
                // this text with a value computed from milliseconds.
                int minutes = item.getVideoTime() / 60;
                int seconds = item.getVideoTime() % 60;
                videoDuration.setText(String.format("%02d:%02d", minutes, seconds));
                videoDuration.setVisibility(View.VISIBLE);
            } else {
                videoDuration.setVisibility(View.GONE);
            }

            // 设置播放按钮点击事件
            playButton.setOnClickListener(v -> startVideo());
        }

        public void prepareVideo() {
            // Guards against preparing twice. A holder must go through releaseVideo before it
            // prepares again.
            if (!item.hasVideo() || isPrepared) return;

            try {
                videoView.setVideoURI(Uri.parse(item.getVideoUrl()));

                videoView.setOnPreparedListener(mp -> {
                    // 获取视频原始尺寸
                    int videoWidth = mp.getVideoWidth();
                    int videoHeight = mp.getVideoHeight();

                    // 设置视频显示尺寸
                    if (videoWidth > 0 && videoHeight > 0) {
                        // Passes the decoded frame size only when both sides are positive, which
                        // avoids a zero or negative aspect.
                        videoView.setVideoSize(videoWidth, videoHeight);
                    }

                    // Looping means no completion callback is needed. isPlaying stays true across
                    // restarts and the progress loop keeps running.
                    mp.setLooping(true);
                    isPrepared = true;
                    int duration = videoView.getDuration();
                    // The duration comes from the player in milliseconds. For example, 125400
                    // becomes "02:05".
                    videoDuration.setText(formatTime(duration));
                });

                videoView.setOnErrorListener((mp, what, extra) -> {
                    // Returning true marks the error as handled. The cover and play button come
                    // back, and the progress loop stops.
                    playButton.setVisibility(View.VISIBLE);
                    mediaImage.setVisibility(View.VISIBLE);
                    videoView.setVisibility(View.GONE);
                    handlePlayStateChanged(false);
                    return true;
                });

                videoView.requestFocus();
                videoView.prepare();
            } catch (Exception e) {
                // Failures while setting up are only logged. isPrepared stays false, so a later
                // startVideo tries again.
                e.printStackTrace();
            }
        }

        public void startVideo() {
            if (!item.hasVideo()) return;

            mediaImage.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            videoDuration.setVisibility(View.GONE);

            // Preparation is requested here, but start is called right after, before the prepared
            // callback has run. Until that callback runs, updateProgress returns early even though
            // isPlaying is true.
            if (!isPrepared) {
                prepareVideo();
            }

            try {
                videoView.start();
                handlePlayStateChanged(true); // 重要：设置播放状态
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void pauseVideo() {
            if (!item.hasVideo()) return;

            // Checks the player's real state, so calling pause while already paused leaves the UI
            // and flags untouched.
            if (videoView.isPlaying()) {
                videoView.pause();
                playButton.setVisibility(View.VISIBLE);
                handlePlayStateChanged(false); // 重要：更新播放状态
            }
        }

        public void resumeVideo() {
            if (!item.hasVideo()) return;

            // Needs both a finished preparation and an idle player. This stops a double start from
            // posting a second progress chain.
            if (isPrepared && !videoView.isPlaying()) {
                videoView.start();
                playButton.setVisibility(View.GONE);
                handlePlayStateChanged(true); // 重要：更新播放状态
            }
        }

        public void stopVideo() {
            if (!item.hasVideo()) return;

            // Pauses rather than stops, and isPrepared stays true, so resumeVideo can continue
            // from the same position.
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            playButton.setVisibility(View.VISIBLE);
            videoDuration.setVisibility(View.VISIBLE);
            timeHint.setVisibility(View.GONE);
            handlePlayStateChanged(false); // 重要：更新播放状态
        }

        public void releaseVideo() {
            if (!item.hasVideo()) return;

            // Clearing isPrepared makes the next startVideo run the full prepareVideo path again.
            videoView.stopPlayback();
            isPrepared = false;
        }

        private void startProgressUpdate() {
            // Removing first means at most one copy of the runnable is ever queued, even when
            // start is called repeatedly.
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler.post(progressRunnable);
        }

        private void stopProgressUpdate() {
            progressHandler.removeCallbacks(progressRunnable);
        }

        private void handlePlayStateChanged(boolean playing) {
            this.isPlaying = playing;
            if (playing) {
                startProgressUpdate();
            } else {
                // When paused, a single update runs so the bar shows the exact position where
                // playback halted.
                stopProgressUpdate();
                // 暂停时立即更新进度
                if (videoView != null && isPrepared) {
                    updateProgress();
                }
            }
        }

        private void updateProgress() {
            if (videoView == null || !isPrepared) return;

            try {
                int currentPosition = videoView.getCurrentPosition();
                int duration = videoView.getDuration();

                // A zero or unknown duration skips the division, leaving the bar where it was.
                if (duration > 0) {
                    // 将时间转换为0-10000范围的进度
                    int progress = Math.round(((float) currentPosition / duration) * 10000);
                    seekBarHelper.smoothSetProgress(progress);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void updateTimeHint(int currentPosition, int duration) {
            String current = formatTime(currentPosition);
            String total = formatTime(duration);
            timeHint.setText(String.format("%s / %s", current, total));
        }

        private String formatTime(int milliseconds) {
            // Integer division drops partial seconds, so 59999 ms shows as "00:59". Minutes are
            // not capped at 59.
            int seconds = milliseconds / 1000;
            int minutes = seconds / 60;
            seconds = seconds % 60;
            return String.format("%02d:%02d", minutes, seconds);
        }
    }
}
