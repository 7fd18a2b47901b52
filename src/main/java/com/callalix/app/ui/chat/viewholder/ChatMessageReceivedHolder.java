/*
 * Binds one incoming chat message to its row views: bind hides the text, image, audio and video
 * views, then shows the one matching the message type and wires its tap action. Audio taps drive a
 * lazily created MediaPlayer and an animated speaker icon, with mediaPlayer, isPlaying and
 * audioAnimation shared across every bind of the same holder. Image taps open an ImageDialog, and
 * video taps hand the message content as a single item to a MediaBrowserDialogFragment. The avatar
 * is requested through Glide only when its URL changes, and the time row appears only when the
 * caller asks for it.
 */
package com.callalix.app.ui.chat.viewholder;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.callalix.app.R;
import com.callalix.app.ui.chat.dialog.ImageDialog;
import com.callalix.app.ui.chat.model.ChatMessage;
import com.callalix.app.ui.mediabrowser.MediaBrowserDialogFragment;
import com.callalix.app.ui.mediabrowser.MediaItem;
import com.callalix.app.ui.profile.EditProfileActivity;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.ui.callalix.widget.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageReceivedHolder extends BaseChatMessageHolder {
    private EmojiTextView tvMessage;
    private TextView tvTime;
    private ImageView iv_avatar;
    private ImageView ivImage;
    private TextView tvAudio;

    // 视频相关控件
    private FrameLayout flVideo;
    private ImageView ivVideoThumb;
    private TextView tvVideoDuration;

    /**
     * Set on bind to the avatar URL last loaded, so the avatar is requested again only when a
     * later bind carries a different URL.
     */
    private String cachedAvatarUrl;
    private AnimationDrawable audioAnimation;
    /**
     * Shared by bind, playAudio and the player callbacks. mediaPlayer stays null until the first
     * tap and goes back to null on release. isPlaying turns true only once the player reports it
     * is prepared, or when a paused player is resumed.
     */
    private MediaPlayer mediaPlayer;
    private boolean isPlaying = false;

    public ChatMessageReceivedHolder(View root, FragmentManager fragmentManager) {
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

    }

    public void bind(ChatMessage data, boolean showTime) {
        bindDynamicMessage(data);
        // 绑定动态卡片消息
        bindUserCardMessage(data);
        String messageType = data.getMessage_type();
        String content = data.getContent();

        // Every bind starts with all content views hidden, because a holder bound again may still
        // show the view of its previous message. A message type that is not recognised leaves all
        // four hidden.
        tvMessage.setVisibility(View.GONE);
        ivImage.setVisibility(View.GONE);
        tvAudio.setVisibility(View.GONE);
        // 重置视频控件
        flVideo.setVisibility(View.GONE);

        setErrorIconVisibility(data.hasError());

        if ("text".equals(messageType)) {
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setEmojiText(content);
            // A non-empty link turns the text into a styled link, but only the value "avatar" does
            // anything on tap, opening EditProfileActivity. Any other link value gets the styling
            // and a listener that does nothing.
            if(!TextUtils.isEmpty(data.getLink())) {
                tvMessage.setOnClickListener(v -> {
                    if("avatar".equals(data.getLink())){
                        Intent intent = new Intent(itemView.getContext(), EditProfileActivity.class);
                        itemView.getContext().startActivity(intent);
                    }
                });
                tvMessage.setTextColor(Color.parseColor("#C454E4"));
                tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                tvMessage.setPaintFlags(tvMessage.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }else{
                // This branch undoes the link color, size, underline and listener, since the same
                // view may still carry them from an earlier linked message.
                tvMessage.setTextColor(Color.parseColor("#000000"));
                tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tvMessage.setPaintFlags(tvMessage.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                tvMessage.setOnClickListener(null);
            }

        } else if ("pic".equals(messageType)) {
            ivImage.setVisibility(View.VISIBLE);
            Glide.with(itemView.getContext()).load(content).into(ivImage);
            ivImage.setOnClickListener(v -> new ImageDialog(itemView.getContext(), content).show());
        } else if ("audio".equals(messageType)) {
            tvAudio.setVisibility(View.VISIBLE);
            // The time length is shown with two apostrophes appended, so "5" becomes 5''.
            tvAudio.setText(data.getTime_length() + "''");
            // Stops any animation left from a previous bind and restores the static icon, so a
            // reused row does not look as if it is playing.
            if (audioAnimation != null && audioAnimation.isRunning()) {
                audioAnimation.stop();
            }
            tvAudio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.audio_icon_size_left, 0, 0, 0);

            tvAudio.setOnClickListener(v -> {
                // A tap toggles on isPlaying: while it is true, the player is paused and the icon
                // reset. Otherwise the animation starts before playAudio creates or resumes the
                // player.
                if (isPlaying) {
                    pauseAudio();
                    stopAudioAnimation();
                } else {
                    startAudioAnimation();
                    playAudio(content);
                }
            });
        } else if ("video".equals(messageType)) {
            flVideo.setVisibility(View.VISIBLE);

            // 检查视频预览图的URL或本地路径
            String previewImageUrl = data.getVideo_pic();


            // Without a preview URL, the thumbnail is cleared and painted black so no earlier
            // image remains. The duration text below is shown exactly as stored.
            if (previewImageUrl != null && !previewImageUrl.isEmpty()) {
                // 使用Glide加载预览图
                Glide.with(itemView.getContext())
                        .load(previewImageUrl)
                        .into(ivVideoThumb);
            } else {
                ivVideoThumb.setImageDrawable(null);
                ivVideoThumb.setBackgroundColor(Color.BLACK);
            }
            // 设置视频时长
            String duration = data.getTime_length();
            tvVideoDuration.setText(duration);
            // 添加点击事件
            flVideo.setOnClickListener(v -> openMediaBrowser(data));
        }

        // 加载头像（带缓存优化）
        if (cachedAvatarUrl == null || !TextUtils.equals(cachedAvatarUrl, data.getAvatarUrl())) {
            cachedAvatarUrl = data.getAvatarUrl();
            Glide.with(itemView.getContext())
                    .load(cachedAvatarUrl)
                    .into(iv_avatar);
        }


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
            // The first play builds the player, sets the content as its source and prepares it
            // asynchronously. Playback and isPlaying=true happen in the prepared callback. A later
            // call with a paused player resumes it directly.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(audioUrl);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(mp -> {
                    mp.start();
                    isPlaying = true;
                });
                // On completion the player is released and nulled, so the next tap prepares a
                // fresh one from the start.
                mediaPlayer.setOnCompletionListener(mp -> {
                    releaseMediaPlayer();
                    isPlaying = false;
                    tvAudio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.audio_icon_size_left, 0, 0, 0);
                });
            } else {
                mediaPlayer.start();
                isPlaying = true;
            }
        } catch (Exception e) {
            // A failure while setting up or resuming releases the player, so the next tap builds a
            // new one.
            e.printStackTrace();
            releaseMediaPlayer();
        }
    }

    // 暂停音频
    private void pauseAudio() {
        // Only a player that is actually playing is paused. The player is kept, so playAudio can
        // resume it from the same point.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPlaying = false;
        }
    }

    // 释放MediaPlayer资源
    private void releaseMediaPlayer() {
        // Nulling the field is what lets playAudio tell a fresh start from a resume. The animation
        // is stopped here as well, so the icon returns to its static form.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        stopAudioAnimation();
    }

    // 启动音频播放动画
    private void startAudioAnimation() {
        // 设置动画图片
        tvAudio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.left_audio_animation_sized, 0, 0, 0);
        // Index 0 is the left compound drawable that was just set. It is started only if the
        // resource is an AnimationDrawable; otherwise audioAnimation keeps its earlier value.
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
        tvAudio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.audio_icon_size_left, 0, 0, 0);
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
        // Builds a one-item list from the message content, typed "image" for pic and "video" for
        // video. It returns early for any other type or for a missing fragment manager. The dialog
        // receives the list under mediaItems with initialPosition 0.
        if (fragmentManager == null || message == null) return;

        List<MediaItem> mediaItemList = new ArrayList<>();
        String messageType = message.getMessage_type();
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
}
