package com.callalix.app.ui.callalix;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入布局管理器 - 管理底部输入栏的展开/收起状态
 */
public class InputLayoutManager {
    
    private boolean isInputExpanded = false;
    private View overlay;
    private View inputExpandedLayout;
    private List<View> exemptViews = new ArrayList<>(); // 免疫的 View 列表

    /**
     * 构造函数（遮罩层在 init 时创建）
     * @param inputExpandedLayout 输入框展开布局
     */
    public InputLayoutManager(View inputExpandedLayout) {
        this.inputExpandedLayout = inputExpandedLayout;
    }
    
    /**
     * 构造函数（使用已存在的 overlay）
     * @param inputExpandedLayout 输入框展开布局
     * @param overlay 遮罩层
     */
    public InputLayoutManager(View inputExpandedLayout, View overlay) {
        this.inputExpandedLayout = inputExpandedLayout;
        this.overlay = overlay;
    }

    
    /**
     * 初始化管理器（设置遮罩层点击事件）
     * @param activityRoot Activity 的根布局（如果 overlay 已提供，可以传 null）
     */
    public void init(ViewGroup activityRoot) {
        // 如果 overlay 还没有创建，创建它
        if (overlay == null) {
            // Only reached when no overlay was supplied; activityRoot must then be non-null.
            Context context = activityRoot.getContext();
            overlay = new View(context);
            // Full-size overlay, added as the root's last child so it draws over earlier children
            // and catches outside taps.
            ViewGroup.LayoutParams overlayParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            overlay.setLayoutParams(overlayParams);
            overlay.setBackgroundColor(Color.TRANSPARENT); // 完全透明，不影响背景
            overlay.setVisibility(View.GONE);
            
            // 将遮罩层添加到根布局
            activityRoot.addView(overlay);
        }
        
        // 设置遮罩层点击事件
        overlay.setOnTouchListener((v, event) -> {
            // Only ACTION_DOWN is acted on; later events of the gesture are left unconsumed.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 获取触摸点的屏幕坐标
                float touchX = event.getRawX();
                float touchY = event.getRawY();
                
                // 检查触摸点是否在任何免疫的 View 内
                for (View exemptView : exemptViews) {
                    // Hidden or null exempt views are skipped, so they never block a collapse.
                    if (exemptView != null && exemptView.getVisibility() == View.VISIBLE) {
                        if (isTouchInsideView(exemptView, touchX, touchY)) {
                            // 触摸点在免疫 View 内，不处理遮罩层的点击事件
                            return false;
                        }
                    }
                }
                
                // 触摸点不在免疫 View 内，收起输入框
                collapseInput();
                // Consuming the down event keeps the tap that collapses the input from also
                // reaching views underneath.
                return true;
            }
            return false;
        });
    }

    
    /**
     * 检查触摸点是否在 View 的范围内
     * @param view 要检查的 View
     * @param touchX 触摸点 X 坐标（屏幕坐标）
     * @param touchY 触摸点 Y 坐标（屏幕坐标）
     * @return 是否在 View 内
     */
    private boolean isTouchInsideView(View view, float touchX, float touchY) {
        int[] location = new int[2];
        // Both this location and the touch point are screen coordinates (getRawX/getRawY), so
        // offsets from nested parents cancel out.
        view.getLocationOnScreen(location);
        
        int viewX = location[0];
        int viewY = location[1];
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        
        Rect rect = new Rect(viewX, viewY, viewX + viewWidth, viewY + viewHeight);
        // The right and bottom edges are exclusive, and the float touch point is truncated to
        // whole pixels.
        return rect.contains((int) touchX, (int) touchY);
    }
    
    /**
     * 展开输入框
     */
    public void expandInput() {
        if (isInputExpanded) {
            return; // 已经展开
        }
        
        isInputExpanded = true;
        
        // 显示遮罩层并提升到顶层
        if (overlay != null) {
            overlay.setVisibility(View.VISIBLE);
            // The overlay is raised first, then the expanded layout, so the layout ends above the
            // overlay when both share a parent. Reversing the order would cover the input.
            overlay.bringToFront();
        }
        
        // 提升展开布局到顶层
        inputExpandedLayout.bringToFront();
        
        if (listener != null) {
            listener.onExpand();
        }
    }
    
    /**
     * 收起输入框（只收起展开的输入框，不影响其他内容）
     */
    public void collapseInput() {
        if (!isInputExpanded) {
            return; // 已经收起
        }
        
        isInputExpanded = false;
        
        // 隐藏遮罩层
        if (overlay != null) {
            // Z-order is left as it is; only visibility changes.
            overlay.setVisibility(View.GONE);
        }
        
        if (listener != null) {
            listener.onCollapse();
        }
    }
    
    /**
     * 检查输入框是否展开
     * @return 是否展开
     */
    public boolean isInputExpanded() {
        return isInputExpanded;
    }
    
    /**
     * 设置输入框展开状态（不触发回调）
     * @param expanded 是否展开
     */
    public void setInputExpanded(boolean expanded) {
        // Changes only the flag. Overlay visibility and the listener are untouched, so the next
        // expand or collapse may return early.
        this.isInputExpanded = expanded;
    }
    
    /**
     * 获取遮罩层 View
     * @return 遮罩层 View
     */
    public View getOverlay() {
        return overlay;
    }
    
    /**
     * 添加免疫的 View
     * @param view 要添加的免疫 View
     */
    public void addExemptView(View view) {
        // Null and duplicate views are ignored, so each view is checked once.
        if (view != null && !exemptViews.contains(view)) {
            exemptViews.add(view);
        }
    }
    
    /**
     * 移除免疫的 View
     * @param view 要移除的免疫 View
     */
    public void removeExemptView(View view) {
        exemptViews.remove(view);
    }
    
    /**
     * 清空所有免疫的 View
     */
    public void clearExemptViews() {
        exemptViews.clear();
    }

    
    /**
     * 输入框状态监听器接口
     */
    public interface OnInputStateChangeListener {
        void onExpand();   // 展开时回调
        void onCollapse(); // 收起时回调
    }
    
    private OnInputStateChangeListener listener;
    
    /**
     * 设置状态监听器
     * @param listener 监听器
     */
    public void setOnInputStateChangeListener(OnInputStateChangeListener listener) {
        this.listener = listener;
    }
}
