/*
 * Builds an ExoPlayer tuned for low bandwidth, plus a separate MediaSource for a URL. createPlayer
 * caps track selection at 854x480 and 800000 bit/s, forces the lowest bitrate and turns off
 * extension decoders. Its buffer holds between 0.5 and 2 s of media and lets playback start after
 * 250 ms, or 500 ms after a rebuffer. createMediaSource wraps a URL in a MediaItem using its own
 * fresh data source factory, independent of the one inside the player.
 */
package com.callalix.app.utils;

import android.content.Context;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

/**
 * 视频解码器工厂类
 * 用于创建ExoPlayer实例
 */
public class VideoDecoderFactory {
    private static final String TAG = "VideoDecoderFactory";
    private static final int MAX_VIDEO_WIDTH = 854;  // 480p宽度
    private static final int MAX_VIDEO_HEIGHT = 480;  // 480p高度
    private static final int MAX_VIDEO_BITRATE = 800000;  // 最大码率800Kbps
    
    /**
     * 创建ExoPlayer实例
     * @param context 上下文
     * @return ExoPlayer实例
     */
    public static ExoPlayer createPlayer(Context context) {
        // 创建带宽计量器
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(context)
                .build();
        
        // 创建自适应轨道选择工厂
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        
        // 创建轨道选择器
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, trackSelectionFactory);
        
        // 设置轨道选择器参数
        DefaultTrackSelector.Parameters parameters = trackSelector.buildUponParameters()
                .setMaxVideoSize(MAX_VIDEO_WIDTH, MAX_VIDEO_HEIGHT)
                .setMaxVideoBitrate(MAX_VIDEO_BITRATE)
                .setForceLowestBitrate(true)
                .build();
        // These limits only choose among the tracks a stream offers; setForceLowestBitrate makes
        // the selector take the lowest-bitrate qualifying track instead of adapting upward as
        // bandwidth grows.
        trackSelector.setParameters(parameters);
        
        // 创建渲染器工厂
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        
        // 创建加载控制器
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(500, 2000, 250, 500) // 极简缓冲
                .setPrioritizeTimeOverSizeThresholds(true)
                .setTargetBufferBytes(0)
                .build();
        
        // 创建数据源工厂
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context);
        
        // 创建媒体源工厂
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        
        // 构建ExoPlayer
        ExoPlayer player = new ExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .setRenderersFactory(renderersFactory)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(mediaSourceFactory)
                .setBandwidthMeter(bandwidthMeter)
                .build();
        
        // The caller owns the returned player and is responsible for releasing it when done.
        return player;
    }
    
    /**
     * 创建媒体源
     * @param context 上下文
     * @param videoUrl 视频URL
     * @return 媒体源
     */
    public static MediaSource createMediaSource(Context context, String videoUrl) {
        // The returned source is not attached to any player; it has to be set on one, such as a
        // player from createPlayer, before it is prepared.
        MediaItem mediaItem = MediaItem.fromUri(videoUrl);
        // A new factory per call means sources share no state with each other or with the player's
        // own data source factory.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        return mediaSourceFactory.createMediaSource(mediaItem);
    }
}
