package com.callalix.app.ui.mediabrowser;

import android.content.Context;
import android.util.AttributeSet;

import com.boycy815.pinchimageview.PinchImageView;

/**
 * 自定义PinchImageView，双击在适配宽度的缩放与最大缩放之间切换
 */
public class CustomPinchImageView extends PinchImageView {
    
    public CustomPinchImageView(Context context) {
        super(context);
    }
    
    public CustomPinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CustomPinchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    /**
     * Double tap tests the current scale. If it is more than 0.05 above the fit-width scale,
     * it returns to fit width; otherwise it jumps to max scale.
     * Example: view 1080, image 540 gives initialScale 2.0; at current scale 2.0 (not > 2.05) it
     * returns max scale.
     */
    @Override
    protected float calculateNextScale(float currentScale, float scaleMultiplier) {
        // 获取初始缩放比例（图片宽度适配控件宽度）
        float viewWidth = getWidth();
        float drawableWidth = getDrawable() != null ? getDrawable().getIntrinsicWidth() : 0.0f;
        // When there is no drawable or the intrinsic width is not positive, the scale falls back
        // to 1.0 and avoids dividing by zero.
        float initialScale = drawableWidth > 0.0f ? viewWidth / drawableWidth : 1.0f;
        
        // 获取最大缩放比例
        float maxScale = getMaxScale();
        
        // 已放大超过初始缩放比例时回到初始缩放，否则放大到最大缩放比例
        if (currentScale > initialScale + 0.05f) {
            return initialScale;
        }
        
        return maxScale;
    }
}
