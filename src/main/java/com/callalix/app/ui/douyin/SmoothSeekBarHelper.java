/*
 * Animates a SeekBar toward each new target with a single reused ValueAnimator whose update
 * listener writes every frame into the bar. lastProgress records the last requested target and is
 * the starting point of the next animation. Jumps smaller than 100 animate for 50 ms with a linear
 * curve, while larger ones take 150 ms and ease in and out. setProgressImmediately cancels any
 * animation and sets the value directly.
 */
package com.callalix.app.ui.douyin;

import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.SeekBar;

public class SmoothSeekBarHelper {
    private static final int DEFAULT_ANIMATION_DURATION = 150; // 默认动画时长(毫秒)
    private static final int SMALL_CHANGE_THRESHOLD = 100; // 小变化阈值
    private static final int SMALL_CHANGE_DURATION = 50; // 小变化动画时长(毫秒)

    private SeekBar seekBar;
    private ValueAnimator progressAnimator;
    /**
     * The starting point for the next animation, which is normally the previous target rather than
     * the bar's live value.
     */
    private int lastProgress = 0;

    public SmoothSeekBarHelper(SeekBar seekBar) {
        this.seekBar = seekBar;
        setupAnimator();
    }

    private void setupAnimator() {
        // These start and end values are replaced through setIntValues on every smoothSetProgress
        // call.
        progressAnimator = ValueAnimator.ofInt(0, 0);
        progressAnimator.setDuration(DEFAULT_ANIMATION_DURATION);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.addUpdateListener(animation -> {
            int animatedValue = (int) animation.getAnimatedValue();
            seekBar.setProgress(animatedValue);
        });
    }

    /**
     * 平滑设置进度
     * @param progress 目标进度
     */
    public void smoothSetProgress(int progress) {
        // 如果动画正在运行，取消它
        if (progressAnimator.isRunning()) {
            progressAnimator.cancel();
            // An interrupted animation restarts from the value the bar actually shows, so it does
            // not jump. For example, if a run from 0 to 300 is cancelled at 120 and the new target
            // is 500, the next run goes from 120 to 500 over 150 ms.
            lastProgress = seekBar.getProgress();
        }

        // 根据变化幅度设置不同的动画时长
        if (Math.abs(progress - lastProgress) < SMALL_CHANGE_THRESHOLD) {
            // 小变化使用更短的动画时长
            progressAnimator.setDuration(SMALL_CHANGE_DURATION);
            progressAnimator.setInterpolator(new LinearInterpolator());
        } else {
            // 大变化使用正常的动画时长
            progressAnimator.setDuration(DEFAULT_ANIMATION_DURATION);
            progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }

        // 设置动画值范围并启动
        progressAnimator.setIntValues(lastProgress, progress);
        // The target is recorded before the animation starts, because a cancel path reads the
        // bar's shown value instead of this field.
        lastProgress = progress;
        progressAnimator.start();
    }

    /**
     * 立即设置进度(无动画)
     * @param progress 目标进度
     */
    public void setProgressImmediately(int progress) {
        if (progressAnimator.isRunning()) {
            // Cancelling first stops pending animation frames from overwriting the value set
            // below.
            progressAnimator.cancel();
        }
        lastProgress = progress;
        seekBar.setProgress(progress);
    }
}
