/*
 * Binds one outgoing chat message to its row views, showing the text, image, audio or video view
 * for the trimmed message type and wiring its tap action. Audio uses a lazily created MediaPlayer
 * and an animated icon, with mediaPlayer, isPlaying and audioAnimation shared across binds. Video
 * rows also reflect upload state: while the message is uploading, a progress bar replaces the play
 * icon and taps are ignored, and finished videos open in a MediaBrowserDialogFragment. A
 * main-thread Handler can advance that progress bar in random steps until stopUploadProgress
 * clears its callbacks and hides the bar.
 */
package com.callalix.app.ui.chat.viewholder;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.callalix.app.R;
import com.callalix.app.ui.chat.dialog.ImageDialog;
import com.callalix.app.ui.chat.model.ChatMessage;
import com.callalix.app.ui.mediabrowser.MediaBrowserDialogFragment;
import com.callalix.app.ui.mediabrowser.MediaItem;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.ui.callalix.widget.EmojiTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatMessageSentHolder extends BaseChatMessageHolder{
    private EmojiTextView tvMessage;
    private TextView tvTime;
    private ImageView iv_avatar;
    private ImageView ivImage;
    private TextView tvAudio;
    private AnimationDrawable audioAnimation;

    // 视频相关控件
    private FrameLayout flVideo;
    private ImageView ivVideoThumb;
    private TextView tvVideoDuration;
    private MediaPlayer mediaPlayer;
    private boolean isPlaying = false;

    // 上传进度控件
    private ProgressBar pbUpload;
    /**
     * Bound to the main looper, so the delayed progress steps run on the UI thread and can update
     * pbUpload.
     */
    private Handler progressHandler;


    public ChatMessageSentHolder(View root, FragmentManager fragmentManager) {
        super(root, fragmentManager);
        tvMessage = root.findViewById(R.id.tv_message);
        tvTime = root.findViewById(R.id.tv_time);
        iv_avatar = root.findViewById(R.id.iv_avatar);
        ivImage = root.findViewById(R.id.iv_image);
        tvAudio = root.findViewById(R.id.tv_audio);
        // 初始化视频控件
        flVideo = root.findViewById(R.id.fl_video);
        ivVideoThumb = root.findViewById(R.id.iv_video_thumb);
        tvVideoDuration = root.findViewById(R.id.tv_video_duration);

        pbUpload = root.findViewById(R.id.pb_upload);
        progressHandler = new Handler(Looper.getMainLooper());
    }

    public void bind(ChatMessage data, boolean showTime) {
        bindDynamicMessage(data);
        // 绑定动态卡片消息
        bindUserCardMessage(data);
        // The type is trimmed, so a value such as "text " with a trailing space still matches.
        // openMediaBrowser applies the same trim.
        String messageType = data.getMessage_type().trim();
        String content = data.getContent();

        // 隐藏所有消息视图
        tvMessage.setVisibility(View.GONE);
        ivImage.setVisibility(View.GONE);
        tvAudio.setVisibility(View.GONE);
        // 重置视频控件
        flVideo.setVisibility(View.GONE);


        if ("text".equals(messageType)) {
            // Here text gets no link styling and no tap action; it only shows the content with
            // emoji.
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setEmojiText(content);
        } else if ("pic".equals(messageType)) {
            ivImage.setVisibility(View.VISIBLE);
            Glide.with(itemView.getContext()).load(content).into(ivImage);
            ivImage.setOnClickListener(v -> new ImageDialog(itemView.getContext(), content).show());
        } else if ("audio".equals(messageType)) {
            tvAudio.setVisibility(View.VISIBLE);
            tvAudio.setText(data.getTime_length() + "''"); // 显示音频时长，例如：5''
            if (audioAnimation != null && audioAnimation.isRunning()) {
                audioAnimation.stop();
            }
            tvAudio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.audio_icon_size, 0, 0, 0);

            tvAudio.setOnClickListener(v -> {
                if (isPlaying) {
                    pauseAudio();
                    stopAudioAnimation();
                } else {
                    // The animation starts only if playAudio left a player in place. When setup
                    // fails, the player is released to null and the icon stays static.
                    playAudio(content);
                    if (mediaPlayer != null) {
                        startAudioAnimation();
                    }
                }
            });
        } else if ("video".equals(messageType)) {
            flVideo.setVisibility(View.VISIBLE);

            // 检查视频预览图的URL或本地路径
            String previewImageUrl = data.getVideo_pic();


            if (previewImageUrl != null && !previewImageUrl.isEmpty()) {
                // 如果是本地文件路径，转换成合适的格式
                if (previewImageUrl.startsWith("file://") || previewImageUrl.startsWith("/")) {
                    // 本地文件转换为Uri加载
                    Uri fileUri = previewImageUrl.startsWith("file://") ?
                            Uri.parse(previewImageUrl) : Uri.fromFile(new File(previewImageUrl));

                    Glide.with(itemView.getContext())
                            .load(fileUri)
                            .into(ivVideoThumb);
                } else {
                    // 网络URL，常规加载
                    Glide.with(itemView.getContext())
                            .load(previewImageUrl)
                            .into(ivVideoThumb);
                }
            } else {
                // 如果预览图为空，但有本地文件路径
                if (data.isUploading()) {
                    // While the message is uploading and has no preview yet, the video content
                    // itself is given to Glide to draw the thumbnail.
                    Glide.with(itemView.getContext())
                            .load(content)
                            .into(ivVideoThumb);
                } else {
                    // 设置一个默认的黑色图片
                    ivVideoThumb.setImageDrawable(null);
                    ivVideoThumb.setBackgroundColor(Color.BLACK);
                }
            }

            // 格式化视频时长（例如：从秒数转换为00:05格式）
            String duration = formatVideoDuration(data.getTime_length());
            tvVideoDuration.setText(duration);

            // 显示上传进度
            View playIcon = flVideo.getChildAt(1);

            // The second child of the video frame is taken as the play icon, so this depends on
            // the child order in the row layout. A frame with fewer children gives null, which is
            // skipped.
            if (data.isUploading()) {
                // 正在上传，显示进度条，隐藏播放图标
                pbUpload.setVisibility(View.VISIBLE);
                if (playIcon != null) {
                    playIcon.setVisibility(View.GONE);
                }
            } else {
                // 上传完成，隐藏进度条，显示播放图标
                pbUpload.setVisibility(View.GONE);
                if (playIcon != null) {
                    playIcon.setVisibility(View.VISIBLE);
                }
            }

            // 添加点击事件 - 打开媒体浏览器
            flVideo.setOnClickListener(v -> {
                // isUploading is read when the tap happens rather than at bind time, so taps do
                // nothing until the message reports the upload is finished.
                if (!data.isUploading()) {
                    openMediaBrowser(data);
                }
            });
        }


        // 加载头像
        Glide.with(itemView.getContext())
                .load(data.getAvatarUrl())
                .into(iv_avatar);


        // 头像点击事件
        iv_avatar.setOnClickListener(v ->
                UserProfileFragment.newInstance(data.getId()).show(fragmentManager, "UserProfile")
        );

        // 时间显示
        if (showTime && !data.getTimeStr().equals("") && !"刚刚".equals(data.getTimeStr())) {
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(data.getTimeStr());
        } else {
            tvTime.setVisibility(View.GONE);
        }
    }

    // 播放音频
    private void playAudio(String audioUrl) {
        try {
            // The first play builds the player and prepares it asynchronously, and playback starts
            // in the prepared callback. Later calls resume a paused player directly.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(audioUrl);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(mp -> {
                    mp.start();
                    isPlaying = true;
                });
                mediaPlayer.setOnCompletionListener(mp -> {
                    releaseMediaPlayer();
                    isPlaying = false;
                    tvAudio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.audio_icon_size, 0, 0, 0);
                });
            } else {
                mediaPlayer.start();
                isPlaying = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            releaseMediaPlayer();
            // Clearing isPlaying on failure makes the next tap take the play path again.
            isPlaying = false;
        }
    }

    // 暂停音频
    private void pauseAudio() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPlaying = false;
        }
    }

    // 释放MediaPlayer资源
    private void releaseMediaPlayer() {
        // Nulling the field makes the next playAudio build a new player. The animation stop
        // restores the static icon.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        stopAudioAnimation();
    }

    // 启动音频播放动画
    private void startAudioAnimation() {
        // 设置动画图片
        tvAudio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.right_audio_animation_sized, 0, 0, 0);
        // Index 0 is the left compound drawable that was just set. It is started only if it really
        // is an AnimationDrawable.
        Drawable drawable = tvAudio.getCompoundDrawables()[0];

        if (drawable instanceof AnimationDrawable) {
            audioAnimation = (AnimationDrawable) drawable;
            audioAnimation.start();
        }
    }

    // 停止音频播放动画
    private void stopAudioAnimation() {
        if (audioAnimation != null && audioAnimation.isRunning()) {
            audioAnimation.stop();
        }
        // 恢复默认图标
        tvAudio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.audio_icon_size, 0, 0, 0);
    }

    // 格式化视频时长的辅助方法
    private String formatVideoDuration(String duration) {
        // Text with a colon is returned unchanged. Otherwise it is read as whole seconds: "65"
        // gives 65/60=1 and 65%60=5, shown as 01:05, and "3725" gives 62:05, since minutes are not
        // split into hours. Text that is not an integer, such as "5.5", comes back unchanged.
        try {
            // 如果已经是带冒号的格式，直接返回
            if (duration.contains(":")) {
                return duration;
            }

            // 假设duration是秒数
            int seconds = Integer.parseInt(duration);
            int mins = seconds / 60;
            int secs = seconds % 60;
            return String.format("%02d:%02d", mins, secs);
        } catch (NumberFormatException e) {
            // 如果解析失败，直接返回原始字符串
            return duration;
        }
    }

    // 释放资源
    public void releaseResources() {
        // releaseMediaPlayer already stops the animation, so the second call only sets the static
        // icon again.
        releaseMediaPlayer();
        stopAudioAnimation();
    }

    // 打开媒体浏览器
    private void openMediaBrowser(ChatMessage message) {
        // Builds a one-item list from the content, typed "image" or "video" by message type, and
        // returns for any other type or a missing fragment manager. The dialog opens at position
        // 0.
        if (fragmentManager == null || message == null) return;

        List<MediaItem> mediaItemList = new ArrayList<>();
        String messageType = message.getMessage_type().trim();
        String content = message.getContent();

        if ("pic".equals(messageType)) {
            mediaItemList.add(new MediaItem(content, "image"));
        } else if ("video".equals(messageType)) {
            mediaItemList.add(new MediaItem(content, "video"));
        } else {
            return; // 不是图片或视频，不打开媒体浏览器
        }

        if (mediaItemList.isEmpty()) return;

        MediaBrowserDialogFragment dialogFragment = new MediaBrowserDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("mediaItems", new ArrayList<>(mediaItemList));
        args.putInt("initialPosition", 0);
        dialogFragment.setArguments(args);
        dialogFragment.show(fragmentManager, "MediaBrowserDialog");
    }

    /**
     * 启动模拟上传进度动画，从0展示到95
     */
    private void startFakeProgress() {
        // Resets the bar to 0 and starts the chain of simulated steps. It does nothing when the
        // row has no upload bar.
        if (pbUpload == null) {
            return;
        }

        // 确保进度条初始状态为0
        pbUpload.setProgress(0);

        // 启动第一阶段进度模拟
        simulateProgress(0);
    }

    /**
     * 模拟进度推进
     *
     * @param currentProgress 当前进度
     */
    private void simulateProgress(int currentProgress) {
        // 最大模拟到95%，剩余部分等待实际上传完成

        if (currentProgress >= 100) {
            return;
        }

        // Each step waits 500 to just under 1000 ms, then adds 5 to 14 points, capped at 95; for
        // example, 90 plus 12 becomes 95. Because the cap stays below 100, the chain keeps
        // rescheduling at 95 until the bar is hidden or the callbacks are removed.
        progressHandler.postDelayed(() -> {
            // A missing or hidden bar ends the chain here, so hiding pbUpload by itself also stops
            // further steps.
            if (pbUpload == null || pbUpload.getVisibility() != View.VISIBLE) {
                return;
            }

            // 每次增加5-14%的进度
            int increment = (int)(Math.random() * 10) + 5;
            int newProgress = Math.min(95, currentProgress + increment);

            pbUpload.setProgress(newProgress);

            // 继续模拟
            simulateProgress(newProgress);

        }, (long)(500 + Math.random() * 500));
    }




    /**
     * 停止上传进度并清除回调。
     */
    public void stopUploadProgress() {
        if (progressHandler != null) {
            // A null token removes every pending runnable on this handler, ending any simulated
            // progress at once.
            progressHandler.removeCallbacksAndMessages(null);
        }
        if (pbUpload != null) {
            pbUpload.setVisibility(View.GONE);
        }
    }
}
