/*
 * Draws a horizontal slide check: a rounded track, a progress fill and a white slider knob whose x
 * comes from sliderPosition, a fraction from 0 to 1 of the free travel. Touch moves past the touch
 * slop move the knob, and on release checkVerification compares sliderPosition with targetPosition
 * within 0.05. Success locks the view and snaps the knob onto the target; failure animates it back
 * and posts resetRunnable, which picks a new random target. Both animations and drags recompute
 * the three rectangles through updateRects before each redraw.
 */
package com.callalix.app.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.content.ContextCompat;

import com.callalix.app.R;

/**
 * 滑动验证组件
 */
public class SlideVerificationView extends View {
    
    /**
     * Paints are made once in init and reused by onDraw; only textPaint's colour changes per
     * frame.
     */
    private Paint trackPaint;
    private Paint sliderPaint;
    private Paint progressPaint;
    private Paint textPaint;
    
    /**
     * Rectangles are in view pixels and are recomputed by updateRects from sliderPosition and the
     * current size.
     */
    private RectF trackRect;
    private RectF sliderRect;
    private RectF progressRect;
    
    // 滑块尺寸
    private static final int SLIDER_WIDTH = 50;
    private static final int SLIDER_HEIGHT = 50;
    
    // 滑块位置
    private float sliderPosition = 0f;
    /**
     * Target as a fraction of travel; a release within 0.05 of it counts as success, so with 0.75
     * any position from 0.70 to 0.80 passes.
     */
    private float targetPosition = 0.75f; // 目标位置 (0-1)
    
    // 状态
    private boolean isDragging = false;
    /**
     * While isCompleted is true the view swallows all touches; only reset clears it.
     */
    private boolean isCompleted = false;
    private boolean isSuccess = false;
    /** The one delayed reset after a failure, kept so that it can be taken back. */
    private final Runnable resetRunnable = this::reset;
    
    // 触摸相关
    private float startX;
    private float lastX;
    /**
     * Scaled distance in pixels that a finger must move from the down point before the gesture
     * counts as a drag.
     */
    private int touchSlop;
    
    // 文字
    private String hintText = "拖动滑块完成拼图";
    private String successText = "验证成功";
    private String errorText = "验证失败，请重试";
    
    // 成功阈值
    private static final float SUCCESS_THRESHOLD = 0.9f;
    
    // 监听器
    private OnVerificationListener verificationListener;
    
    /**
     * Success is reported 500 ms after release, failure at once, and reset each time reset runs.
     */
    public interface OnVerificationListener {
        void onVerificationSuccess();
        void onVerificationFailed();
        void onVerificationReset();
    }
    
    public SlideVerificationView(Context context) {
        this(context, null);
    }
    
    public SlideVerificationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * The two shorter constructors chain into this one, so init runs once for every way the view
     * is built.
     */
    public SlideVerificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        
        // 初始化画笔
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
        
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        
        sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sliderPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        // The slider's shadow needs software drawing, which is why init ends by setting a software
        // layer.
        sliderPaint.setShadowLayer(8f, 0f, 2f, 0x33000000);
        
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
        textPaint.setTextSize(sp2px(14));
        textPaint.setTextAlign(Paint.Align.CENTER);
        
        // 初始化矩形
        trackRect = new RectF();
        progressRect = new RectF();
        sliderRect = new RectF();
        
        // Shadow layers on shapes other than text are drawn only in software rendering on older
        // platform releases, so the whole view uses a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rectangles depend on width and height, so they are rebuilt whenever the size changes.
        updateRects();
    }
    
    private void updateRects() {
        int height = getHeight();
        int width = getWidth();
        // For example, 50 dp at density 2 is 100 px, so a 500 px wide view leaves 400 px of
        // travel.
        int sliderWidth = dp2px(SLIDER_WIDTH);
        
        // 轨道矩形
        trackRect.set(0, 0, width, height);
        
        // 进度矩形
        progressRect.set(0, 0, sliderPosition * (width - sliderWidth) + sliderWidth, height);
        
        // 滑块矩形
        float sliderX = sliderPosition * (width - sliderWidth);
        // With that 400 px travel and position 0.5, the slider spans 200–300 px and the progress
        // fill covers 0–300 px, ending at the slider's right edge.
        sliderRect.set(sliderX, 0, sliderX + sliderWidth, height);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // 绘制轨道
        canvas.drawRoundRect(trackRect, dp2px(8), dp2px(8), trackPaint);
        
        // 绘制进度
        if (sliderPosition > 0) {
            // At position 0 no fill is drawn; above 0 the fill always reaches the slider's right
            // edge.
            canvas.drawRoundRect(progressRect, dp2px(8), dp2px(8), progressPaint);
        }
        
        // 绘制提示文字
        String text = hintText;
        // The result text and colour are shown only after a completed attempt; otherwise the hint
        // is drawn in grey.
        if (isCompleted) {
            text = isSuccess ? successText : errorText;
            textPaint.setColor(isSuccess ? 
                    ContextCompat.getColor(getContext(), R.color.colorPrimary) : 
                    ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        } else {
            textPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
        }
        
        // Adding a third of the text size to the middle height lowers the baseline so the text
        // looks roughly centred vertically.
        float textY = getHeight() / 2f + textPaint.getTextSize() / 3;
        canvas.drawText(text, getWidth() / 2f, textY, textPaint);
        
        // 绘制滑块
        canvas.drawRoundRect(sliderRect, dp2px(8), dp2px(8), sliderPaint);
        
        // 绘制滑块图标
        drawSliderIcon(canvas);
    }
    
    /**
     * Two lines from the left meet at the slider centre to draw a right-pointing chevron.
     */
    private void drawSliderIcon(Canvas canvas) {
        float centerX = sliderRect.centerX();
        float centerY = sliderRect.centerY();
        
        Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
        iconPaint.setStrokeWidth(dp2px(2));
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        
        // spacing is half of 6 dp, so each arm reaches 3 dp above or below and left or right of
        // the centre.
        float iconSize = dp2px(6);
        float spacing = iconSize / 2;
        
        // 绘制向右的箭头
        canvas.drawLine(centerX - spacing, centerY - spacing, 
                       centerX + spacing, centerY, iconPaint);
        canvas.drawLine(centerX - spacing, centerY + spacing, 
                       centerX + spacing, centerY, iconPaint);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a result is shown, touches are consumed so the knob cannot move until reset.
        if (isCompleted) {
            return true;
        }
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // lastX starts at the down point so the first drag step measures from there.
                startX = event.getX();
                lastX = startX;
                
                // 检查是否点击在滑块上
                if (isInSlider(startX, event.getY())) {
                    // isDragging is false on every down; a drag starts only once the move exceeds
                    // touchSlop.
                    isDragging = false; // 等待移动确定是否为拖动
                }
                return true;
                
            case MotionEvent.ACTION_MOVE:
                float currentX = event.getX();
                
                if (!isDragging) {
                    // The move that crosses the slop only starts the drag; lastX is still updated
                    // below, so the slop distance does not shift the knob.
                    if (Math.abs(currentX - startX) > touchSlop) {
                        isDragging = true;
                        // Stops a scrolling parent from taking over the gesture while the knob is
                        // dragged.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                } else {
                    updateSliderPosition(currentX);
                }
                
                // Storing the latest x makes every move an increment from the previous event
                // rather than from the down point.
                lastX = currentX;
                return true;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a real drag is checked; a tap without movement never triggers success or
                // failure.
                if (isDragging) {
                    checkVerification();
                    isDragging = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
        }
        
        return true;
    }
    
    /**
     * Hit test against the current slider rectangle in view coordinates.
     */
    private boolean isInSlider(float x, float y) {
        return sliderRect.contains(x, y);
    }
    
    /**
     * The knob moves by the finger's change since the last event, starting from its current left
     * edge, then that left edge is clamped to 0..maxPosition and stored as a fraction.
     */
    private void updateSliderPosition(float currentX) {
        int width = getWidth();
        int sliderWidth = dp2px(SLIDER_WIDTH);
        float maxPosition = width - sliderWidth;
        
        float deltaX = currentX - lastX;
        float newX = sliderRect.left + deltaX;
        
        // 限制滑块位置
        newX = Math.max(0, Math.min(newX, maxPosition));
        // For example, a left edge of 300 px with 400 px of travel gives sliderPosition 0.75.
        sliderPosition = newX / maxPosition;
        
        updateRects();
        invalidate();
    }
    
    private void checkVerification() {
        // Distance is in fractions of travel, not pixels, so the tolerance scales with view width.
        float distance = Math.abs(sliderPosition - targetPosition);
        
        // Example: target 0.75 and release at 0.78 gives 0.03, a success; release at 0.60 gives
        // 0.15, a failure.
        if (distance <= 0.05f) {
            // 验证成功
            isSuccess = true;
            isCompleted = true;
            // A reset still pending from an earlier failure would undo this success.
            removeCallbacks(resetRunnable);
            
            // 滑块吸附到目标位置
            animateToPosition(targetPosition);
            
            if (verificationListener != null) {
                // The success callback is posted 500 ms later, after the 300 ms snap animation has
                // had time to finish.
                postDelayed(() -> verificationListener.onVerificationSuccess(), 500);
            }
        } else {
            // 验证失败
            isSuccess = false;
            
            if (verificationListener != null) {
                // Failure is reported at once, before the knob returns and before the delayed
                // reset.
                verificationListener.onVerificationFailed();
            }
            
            // 回到起始位置
            animateToPosition(0f);
            
            // 重置状态
            // One pending reset at a time.
            removeCallbacks(resetRunnable);
            // Removing first keeps at most one reset queued, so repeated failures do not stack
            // resets.
            postDelayed(resetRunnable, 1500);
        }
        
        // Redraws to show the new state right away, before any animation frame arrives.
        invalidate();
    }
    
    private void animateToPosition(float targetPos) {
        // Each animation starts from the current position and runs 300 ms.
        ValueAnimator animator = ValueAnimator.ofFloat(sliderPosition, targetPos);
        animator.setDuration(300);
        animator.addUpdateListener(animation -> {
            // Each frame writes sliderPosition and rebuilds the rectangles so the knob and fill
            // move together.
            sliderPosition = (float) animation.getAnimatedValue();
            updateRects();
            invalidate();
        });
        animator.start();
    }
    
    /**
     * 重置验证状态
     */
    public void reset() {
        // Clearing isCompleted lets touches through to onTouchEvent again.
        isCompleted = false;
        isSuccess = false;
        sliderPosition = 0f;
        // Each reset picks a new target from 0.7 up to 0.9, so repeated attempts do not share one
        // spot.
        targetPosition = 0.7f + (float) Math.random() * 0.2f; // 随机位置 0.7-0.9
        
        updateRects();
        invalidate();
        
        if (verificationListener != null) {
            verificationListener.onVerificationReset();
        }
    }
    
    /**
     * 设置目标位置
     */
    public void setTargetPosition(float position) {
        // Positions are clamped to 0.6–1.0; for example 0.3 becomes 0.6 and 1.2 becomes 1.0.
        this.targetPosition = Math.max(0.6f, Math.min(1.0f, position));
    }
    
    /**
     * dp转px
     */
    private int dp2px(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, for example 50 dp at density
        // 2.75 gives 137.5 + 0.5, cast to 138.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
    
    /**
     * sp转px
     */
    private int sp2px(float sp) {
        // Uses scaledDensity so the text size follows the user's font scale, with the same
        // rounding as dp2px.
        return (int) (sp * getContext().getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
    
    // Getters and Setters
    public boolean isVerificationSuccess() {
        // True only after a successful release and until the next reset.
        return isCompleted && isSuccess;
    }
    
    public void setOnVerificationListener(OnVerificationListener listener) {
        this.verificationListener = listener;
    }
}
