/*
 * Runs push-to-talk voice recording for one button. Pressing starts a MediaRecorder that writes
 * AAC audio to a timestamped file in the app's external music directory; dragging upward past 100
 * px switches the overlay to cancel mode, and releasing either finishes or discards the file. A
 * normal release schedules the stop 500 ms later and then hands the path and whole-second duration
 * to the RecordingCompletionListener; a cancelled release stops at once and deletes the file. The
 * touch handler, both Handlers and the delayed stop all run on the main thread and share the
 * recorder, path, flags and pendingStop.
 */
package com.callalix.app.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.callalix.app.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 语音输入助手类 - 处理语音录制和UI交互
 */
public class VoiceHelper {
    private static final String TAG = "mm";
    // 取消录音的Y轴移动阈值（单位：px）
    private static final float CANCEL_THRESHOLD = 100f;

    private Context context;
    /**
     * Created in startRecording and set back to null by releaseMediaRecorder, so null means no
     * recorder is held.
     */
    private MediaRecorder mediaRecorder;
    /**
     * The delayed stop reports a completion only while this is non-null, which is how clearing it
     * in cancelRecording and cleanup keeps a discarded recording silent.
     */
    private String audioFilePath;
    /**
     * Once set, this stays true until setCancelled(false) or the next startRecording. While it is true, stopRecording
     * discards the recording instead of delivering it.
     */
    private boolean isCancelled = false;
    private boolean isRecording = false; // 是否正在录音
    private View recordingView; // 录音界面视图
    /**
     * Y of the press, relative to the button, used as the origin for the cancel drag.
     */
    private float startY = 0f;

    // 用于接收录音完成回调的接口
    public interface RecordingCompletionListener {
        void onRecordingCompleted(String audioFilePath, String duration);
    }

    private RecordingCompletionListener recordingCompletionListener;
    
    // 录音时间统计
    private long recordingStartTime = 0;
    /**
     * Milliseconds, set only when the delayed stop succeeds; it stays 0 after a cancel or a failed
     * stop.
     */
    private long recordingDuration = 0;

    // 音量UI更新Handler
    private Handler amplitudeHandler = new Handler(Looper.getMainLooper());
    private Runnable amplitudeRunnable;

    // 延迟停止录音的Handler及待执行任务
    private final Handler stopHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared only by the task itself when it runs; the cancel branch of stopRecording leaves it
     * posted.
     */
    private Runnable pendingStop;

    // 语音振幅Drawable资源ID数组
    private int[] voiceAmplitudeDrawables = {
            R.drawable.ic_recording_level1,
            R.drawable.ic_recording_level2,
            R.drawable.ic_recording_level3,
            R.drawable.ic_recording_level4,
            R.drawable.ic_recording_level5
    };

    public VoiceHelper(Context context) {
        this.context = context;
    }

    /**
     * 设置语音输入功能
     * @param voiceButton 语音按钮
     */
    public void setupVoiceInput(View voiceButton) {
        voiceButton.setOnTouchListener((v, event) -> {
            // Without microphone permission the DOWN event is not consumed, so the later MOVE and
            // UP events of that gesture are not delivered here.
            if (!checkAudioPermission()) return false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startY = event.getY();
                    startRecording();
                    showRecordingView(false);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Positive when the finger moved up: a press at y=300 now at y=150 gives 150,
                    // above 100, so the overlay shows cancel mode.
                    float moveY = startY - event.getY();
                    showRecordingView(moveY > CANCEL_THRESHOLD);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    float upMoveY = startY - event.getY();
                    // Stop runs before the cancel decision, so in the cancel case it first
                    // schedules the delayed stop; cancelRecording then stops the recorder at once,
                    // and the delayed task later finds no recorder and, with the path cleared,
                    // reports nothing.
                    hideRecordingView();
                    stopRecording();
                    // Exactly 100 px still counts as a send.
                    if (upMoveY <= CANCEL_THRESHOLD) {
                        Log.d(TAG, "录音完成，文件路径: " + audioFilePath);
                        // 在这里不触发回调，让stopRecording()中的异步处理来处理
                    } else {
                        cancelRecording();
                        Log.d(TAG, "录音已取消");
                    }
                    return true;
            }
            return false;
        });
    }

    /**
     * 显示录音界面
     * @param isCancelMode 是否为取消发送模式
     */
    public void showRecordingView(boolean isCancelMode) {
        // Does nothing until setRecordingView supplies the overlay, which must contain
        // iv_voice_indicator and tv_voice_hint.
        if (recordingView == null) return;

        recordingView.setVisibility(View.VISIBLE);
        ImageView ivIndicator = recordingView.findViewById(R.id.iv_voice_indicator);
        TextView tvHint = recordingView.findViewById(R.id.tv_voice_hint);
        if (isCancelMode) {
            ivIndicator.setImageResource(R.drawable.ic_cancel);
            tvHint.setText("松开手指，取消发送");
        } else {
            ivIndicator.setImageResource(R.drawable.ic_recording);
            tvHint.setText("松手发送，上滑取消");
        }
    }

    /**
     * 隐藏录音界面
     */
    public void hideRecordingView() {
        if (recordingView != null) {
            recordingView.setVisibility(View.GONE);
        }
    }

    /**
     * 开始录音
     */
    public void startRecording() {
        if (!checkAudioPermission()) {
            return;
        }

        // A stop still waiting from the previous release is finished now, so it cannot act on
        // the new recorder.
        if (pendingStop != null) {
            stopHandler.removeCallbacks(pendingStop);
            pendingStop.run();
        }
        isCancelled = false;

        // 创建录音文件
        File audioFile = createAudioFile();
        // A null file aborts before any recorder exists, leaving isRecording false, so the
        // following release stops nothing.
        if (audioFile == null) {
            Toast.makeText(context, "无法创建录音文件", Toast.LENGTH_SHORT).show();
            return;
        }

        // 保存文件路径，供录音完成后使用
        audioFilePath = audioFile.getAbsolutePath();
        
        // 记录录音开始时间
        recordingStartTime = System.currentTimeMillis();
        // Reset so that a recording whose stop fails reports "0" rather than the previous length.
        recordingDuration = 0;

        try {
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, then output format, then encoder and its
            // settings, then output file, prepare and start; reordering them throws
            // IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // 192kbps比特率，48kHz采样率，立体声
            mediaRecorder.setAudioEncodingBitRate(192000);
            mediaRecorder.setAudioSamplingRate(48000);
            mediaRecorder.setAudioChannels(2); // 设置为立体声

            mediaRecorder.setOutputFile(audioFilePath);

            mediaRecorder.prepare();
            mediaRecorder.start();
            // Set only after start succeeds; stopRecording and the amplitude loop both require it.
            isRecording = true;
            
            // 开始音量更新
            startAmplitudeUpdates();

            Log.d(TAG, "开始录音: " + audioFilePath);

        } catch (Exception e) {
            Log.e(TAG, "录音失败: " + e.getMessage());
            Toast.makeText(context, "录音失败", Toast.LENGTH_SHORT).show();
            // Any failure in setup or start releases the recorder and leaves isRecording false.
            releaseMediaRecorder();
        }
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        // 停止音量更新
        stopAmplitudeUpdates();
        
        // Without a started recorder there is nothing to stop, and the overlay is not hidden here.
        if (mediaRecorder != null && isRecording) {
            if (!isCancelled()) {
                // 使用Handler延迟停止录音，避免"stop failed"错误
                // Runs on the main thread 500 ms later. Audio keeps recording until then, so a
                // release at 3.2 s stops at 3.7 s and reports "3".
                stopHandler.postDelayed(pendingStop = () -> {
                    try {
                        if (mediaRecorder != null && isRecording) {
                            mediaRecorder.stop();
                            
                            // 计算录音时长
                            if (recordingStartTime > 0) {
                                recordingDuration = System.currentTimeMillis() - recordingStartTime;
                            }
                        }
                    } catch (RuntimeException e) {
                        Log.e(TAG, "延迟停止录音失败: " + e.getMessage());
                    } finally {
                        // The finally block runs even when stop throws, so the recorder is
                        // released and the listener is still called, then with duration "0".
                        releaseMediaRecorder();
                        isRecording = false;
                        pendingStop = null;
                        hideRecordingView();
                        
                        // 录音完成后触发回调
                        if (audioFilePath != null && recordingCompletionListener != null) {
                            recordingCompletionListener.onRecordingCompleted(audioFilePath, getRecordingDuration());
                        }
                    }
                }, 500); // 延迟500ms停止录音
            } else {
                // 如果取消录音，立即尝试停止
                try {
                    // Stopping right after start can throw a RuntimeException; it is logged and
                    // the recorder is released regardless.
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    Log.e(TAG, "立即停止录音失败(取消时): " + e.getMessage());
                } finally {
                    releaseMediaRecorder();
                    isRecording = false;
                    hideRecordingView();
                }
            }
        }
    }

    /**
     * 取消录音
     */
    public void cancelRecording() {
        // Setting the flag before stopRecording sends it down the immediate-stop branch; if the
        // recorder was already stopped, only the file deletion below takes effect.
        isCancelled = true;
        stopRecording();
        if (audioFilePath != null) {
            File audioFile = new File(audioFilePath);
            if (audioFile.exists()) {
                audioFile.delete();
            }
            audioFilePath = null;
        }
    }

    private File createAudioFile() {
        // Names have millisecond resolution, so recordings started in the same second get
        // distinct paths.
        String fileName = "RECORD_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS",
                Locale.getDefault()).format(new Date()) + ".mp3";
        // getExternalFilesDir can return null; the exists() call then throws, and the catch turns
        // that into a null file.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        try {
            File audioFile = new File(storageDir, fileName);
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
            return audioFile;
        } catch (Exception e) {
            Log.e(TAG, "创建录音文件失败: " + e.getMessage());
            return null;
        }
    }

    private boolean checkAudioPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            // reset before release returns the recorder to its idle state, and nulling the field
            // makes repeat calls do nothing.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * 开始定期轮询录音音量
     */
    private void startAmplitudeUpdates() {
        // Removes any earlier loop first so that two never run at once.
        stopAmplitudeUpdates();
        
        amplitudeRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends by itself once the recorder is released or isRecording clears, or
                // after an exception, since it reposts only on success.
                if (mediaRecorder != null && isRecording) {
                    try {
                        // 获取振幅
                        mediaRecorder.getMaxAmplitude();
                        
                        // 每100ms更新一次
                        amplitudeHandler.postDelayed(this, 100);
                    } catch (Exception e) {
                        Log.e(TAG, "获取音量失败", e);
                    }
                }
            }
        };
        
        amplitudeHandler.post(amplitudeRunnable);
    }
    
    /**
     * 更新语音音量UI（空实现，不更新UI）
     */
    private void updateVoiceAmplitudeUI(int level) {
    }
    
    /**
     * 停止音量UI更新
     */
    private void stopAmplitudeUpdates() {
        // Checks for null because cleanup sets amplitudeHandler to null.
        if (amplitudeHandler != null && amplitudeRunnable != null) {
            amplitudeHandler.removeCallbacks(amplitudeRunnable);
        }
    }

    /**
     * 获取录音时长（秒）
     */
    public String getRecordingDuration() {
        if (recordingDuration > 0) {
            // Integer division truncates: 1999 ms gives "1" and 999 ms gives "0".
            return String.valueOf(recordingDuration / 1000);
        }
        return "0";
    }

    /**
     * 获取录音文件路径
     */
    public String getAudioFilePath() {
        return audioFilePath;
    }

    /**
     * 检查录音是否被取消
     */
    public boolean isCancelled() {
        return isCancelled;
    }
    
    /**
     * 检查是否正在录音
     */
    public boolean isRecording() {
        return isRecording;
    }

    /**
     * 设置取消标志
     */
    public void setCancelled(boolean cancelled) {
        this.isCancelled = cancelled;
    }
    
    /**
     * 设置录音完成监听器
     */
    public void setRecordingCompletionListener(RecordingCompletionListener listener) {
        this.recordingCompletionListener = listener;
    }

    /**
     * 清理资源
     */
    public void cleanup() {
        Log.d(TAG, "开始清理VoiceHelper资源");
        
        // 停止录音（如果正在录音）
        if (isRecording) {
            // When not cancelled this only schedules the delayed stop, so the release below is
            // what actually ends the recorder; the delayed task later finds it null and, with the
            // path cleared, calls no listener.
            stopRecording();
        }
        
        // 释放录音器资源
        releaseMediaRecorder();
        
        // 清理音量更新相关资源
        stopAmplitudeUpdates();
        
        // 清理Handler
        if (amplitudeHandler != null) {
            // Drops every pending amplitude poll; stopHandler is left untouched, so a pending stop
            // still runs later.
            amplitudeHandler.removeCallbacksAndMessages(null);
            amplitudeHandler = null;
        }
        
        // 清理引用
        amplitudeRunnable = null;
        // After this, show and hide calls do nothing until setRecordingView is called again.
        recordingView = null;
        audioFilePath = null;
        
        Log.d(TAG, "VoiceHelper资源清理完成");
    }

    /**
     * 设置录音界面引用
     */
    public void setRecordingView(View view) {
        this.recordingView = view;
    }
}
