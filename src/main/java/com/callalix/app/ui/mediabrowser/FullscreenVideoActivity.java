/*
 * Plays one video URL full screen in landscape with ExoPlayer. start() puts the URL into the
 * launching Intent under "video_url"; onCreate hides the system bars, locks the orientation, reads
 * the URL and, if it is present, builds the views and then the player. The player is created
 * through VideoDecoderFactory and prepared with a single MediaItem. It starts playing once it
 * reaches READY, pauses in onPause and is released in onDestroy. A creation failure or playback
 * error shows a toast and closes the activity.
 */
package com.callalix.app.ui.mediabrowser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.callalix.app.R;
import com.callalix.app.utils.VideoDecoderFactory;

public class FullscreenVideoActivity extends AppCompatActivity {

    private StyledPlayerView playerView;
    private ExoPlayer player;
    private String videoUrl;

    public static void start(Activity activity, String videoUrl) {
        Intent intent = new Intent(activity, FullscreenVideoActivity.class);
        intent.putExtra("video_url", videoUrl);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        
        // 设置横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        setContentView(R.layout.activity_fullscreen_video);
        
        videoUrl = getIntent().getStringExtra("video_url");
        // A missing extra closes the activity before initViews and setupVideoPlayer run, so player
        // stays null and onPause and onDestroy skip it.
        if (videoUrl == null) {
            Toast.makeText(this, "视频地址无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // initViews has to run first because setupVideoPlayer attaches the player to playerView.
        initViews();
        setupVideoPlayer();
    }

    private void initViews() {
        playerView = findViewById(R.id.fullscreen_player_view);
        
        // 设置关闭按钮
        ImageButton btnClose = findViewById(R.id.btn_back_fullscreen);
        btnClose.setOnClickListener(v -> finish());
        
        // 设置点击事件：控制播放/暂停
        playerView.setOnClickListener(v -> {
            // Tapping the video toggles playback; player is null before setup and after onDestroy,
            // hence the check.
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
            }
        });
    }

    private void setupVideoPlayer() {
        try {
            player = VideoDecoderFactory.createPlayer(this);
            playerView.setPlayer(player);
            
            // 设置播放器控制器
            playerView.setUseController(true);
            // The controller appears on its own, hides on touch, and otherwise hides after 3000
            // ms.
            playerView.setControllerAutoShow(true);
            playerView.setControllerHideOnTouch(true);
            playerView.setControllerShowTimeoutMs(3000);
            
            // 添加监听器
            player.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException error) {
                    Log.e("FullscreenVideo", "播放错误: " + error.getMessage(), error);
                    Toast.makeText(FullscreenVideoActivity.this, "视频播放出错", Toast.LENGTH_SHORT).show();
                    // finish() ends the activity, and onDestroy then releases the player.
                    finish();
                }
                
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // This runs on every move into READY, including after a rebuffer, so playback
                    // resumes each time the player becomes ready, not only at first load.
                    if (playbackState == Player.STATE_READY) {
                        player.play();
                    }
                }
            });
            
            // 准备播放
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoUrl));
            player.setMediaItem(mediaItem);
            // prepare() only starts loading; playback itself begins from the READY callback above.
            player.prepare();
            
        } catch (Exception e) {
            // Any exception from player creation or setup closes the screen instead of leaving an
            // empty player view.
            Log.e("FullscreenVideo", "创建播放器失败: " + e.getMessage(), e);
            Toast.makeText(this, "视频播放器初始化失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops, empties and releases the player, then nulls the field so the tap handler finds no
        // player.
        if (player != null) {
            player.stop();
            player.clearMediaItems();
            player.release();
            player = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
