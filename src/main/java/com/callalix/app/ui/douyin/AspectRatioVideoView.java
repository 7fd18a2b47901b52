/*
 * Video view that derives its measured height from its measured width and a stored video aspect
 * ratio. It falls back to 16:9 until setVideoSize supplies positive dimensions. It also remembers
 * the last URI passed to setVideoURI so callers can read it back.
 */
package com.callalix.app.ui.douyin;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

/**
 * 保持视频比例的 VideoView
 */
public class AspectRatioVideoView extends VideoView {
    
    /**
     * Zero means unknown; onMeasure uses the stored ratio only when both width and height are
     * positive.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private Uri mVideoUri;
    
    public AspectRatioVideoView(Context context) {
        super(context);
    }
    
    public AspectRatioVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public AspectRatioVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    /**
     * 设置视频尺寸以保持正确比例
     */
    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // Starts a new measure pass so the height is recomputed from the new ratio.
        requestLayout();
    }
    
    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        // Stored after the superclass call, so getVideoURI returns the latest URI set through this
        // method, or null before any call.
        mVideoUri = uri;
    }
    
    public Uri getVideoURI() {
        return mVideoUri;
    }
    
    public void prepareAsync() {
    }
    
    public void prepare() {
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken from the spec's size whatever its mode; the height the parent offered is
        // ignored and replaced below.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height;
        
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // 根据视频实际比例计算高度
            float videoAspectRatio = (float) mVideoWidth / mVideoHeight;
            // Example: a 1280x720 video at width 1080 gives a ratio of about 1.778 and a height of
            // 607 after truncation, while a 720x1280 video gives 0.5625 and 1920.
            height = (int) (width / videoAspectRatio);
        } else {
            // 默认 16:9 比例
            height = (int) (width / (16f / 9f));
        }
        
        // The original width spec is passed on unchanged, paired with an exact height spec built
        // from the computed value.
        super.onMeasure(
            widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        );
    }
}
