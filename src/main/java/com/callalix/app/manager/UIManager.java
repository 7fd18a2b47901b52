package com.callalix.app.manager;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.callalix.app.R;

/**
 * UI管理器
 * <p>
 * 职责：
 * - 状态栏设置（透明效果）
 * - 底部导航初始化和管理
 * - 未读消息标记管理
 * - UI交互处理
 */
public class UIManager {
    
    private static final String TAG = "UIManager";
    
    /**
     * Holds no state; the singleton only shares these helper methods.
     */
    private static UIManager instance;
    
    private UIManager() {
    }
    
    /**
     * 获取单例实例
     */
    public static synchronized UIManager getInstance() {
        if (instance == null) {
            instance = new UIManager();
        }
        return instance;
    }
    
    /**
     * 设置状态栏透明
     *
     * @param lightStatusBar true时使用浅色状态栏（深色文字）
     */
    public void setupStatusBar(Activity activity, boolean lightStatusBar) {
        if (activity == null) {
            return;
        }
        
        try {
            Window window = activity.getWindow();
            if (window == null) {
                return;
            }
            
            // 设置透明状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            
            // 状态栏文字颜色
            View decorView = window.getDecorView();
            // Read-modify-write keeps the other system UI flags and toggles only the
            // light-status-bar bit.
            int flags = decorView.getSystemUiVisibility();
            if (lightStatusBar) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
            
            Log.d(TAG, "状态栏设置完成");
        } catch (Exception e) {
            Log.e(TAG, "设置状态栏失败", e);
        }
    }
    
    /**
     * 初始化底部导航栏
     */
    public void setupBottomNavigation(BottomNavigationView bottomNav) {
        if (bottomNav == null) {
            return;
        }
        
        try {
            // 设置导航图标颜色
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{}
            };
            // States are matched in order and the first match wins, so the empty fallback state
            // must stay last. Checked items use colorAccent; all others are black.
            int[] colors = new int[]{
                    ContextCompat.getColor(bottomNav.getContext(), R.color.colorAccent),
                    Color.BLACK
            };
            ColorStateList colorStateList = new ColorStateList(states, colors);
            
            bottomNav.setItemIconTintList(colorStateList);
            bottomNav.setItemTextColor(colorStateList);
            
            // 设置导航项点击监听
            bottomNav.setOnItemSelectedListener(item -> {
                // setOnItemSelectedListener keeps a single listener, so this call and
                // NavigationUI.setupWithNavController replace each other, and whichever runs last
                // handles taps. Returning true always shows the tapped item as selected.
                int id = item.getItemId();
                if (id == R.id.navigation_message) {
                    clearBadge(bottomNav, R.id.navigation_message);
                    return true;
                } else if (id == R.id.navigation_xiangyuan) {
                    clearBadge(bottomNav, R.id.navigation_xiangyuan);
                    return true;
                } else if (id == R.id.navigation_callalix) {
                    clearBadge(bottomNav, R.id.navigation_callalix);
                    return true;
                }
                return true;
            });
            
            Log.d(TAG, "底部导航栏设置完成");
        } catch (Exception e) {
            Log.e(TAG, "设置底部导航栏失败", e);
        }
    }
    
    /**
     * 设置未读消息标记
     * 
     * @param bottomNav      底部导航栏
     * @param messageCount   navigation_message 未读数
     * @param callalixCount    navigation_callalix 未读数
     * @param xiangyuanCount navigation_xiangyuan 未读数
     */
    public void setupMessageBadge(BottomNavigationView bottomNav, 
                                 int messageCount, 
                                 int callalixCount, 
                                 int xiangyuanCount) {
        if (bottomNav == null) {
            return;
        }
        
        // A count of zero or less hides the badge rather than removing it.
        try {
            // 消息图标
            if (messageCount > 0) {
                // getOrCreateBadge attaches a badge the first time and reuses it afterwards, so
                // color, text color and number are set on every call.
                BadgeDrawable badge = bottomNav.getOrCreateBadge(R.id.navigation_message);
                badge.setBackgroundColor(ContextCompat.getColor(bottomNav.getContext(), R.color.colorRed));
                badge.setBadgeTextColor(ContextCompat.getColor(bottomNav.getContext(), android.R.color.white));
                badge.setNumber(messageCount);
                badge.setVisible(true);
            } else {
                clearBadge(bottomNav, R.id.navigation_message);
            }
            
            // xianlv图标
            if (callalixCount > 0) {
                BadgeDrawable badge = bottomNav.getOrCreateBadge(R.id.navigation_callalix);
                badge.setBackgroundColor(ContextCompat.getColor(bottomNav.getContext(), R.color.colorRed));
                badge.setBadgeTextColor(ContextCompat.getColor(bottomNav.getContext(), android.R.color.white));
                badge.setNumber(callalixCount);
                badge.setVisible(true);
            } else {
                clearBadge(bottomNav, R.id.navigation_callalix);
            }
            
            // xiangyuan图标
            if (xiangyuanCount > 0) {
                BadgeDrawable badge = bottomNav.getOrCreateBadge(R.id.navigation_xiangyuan);
                badge.setBackgroundColor(ContextCompat.getColor(bottomNav.getContext(), R.color.colorRed));
                badge.setBadgeTextColor(ContextCompat.getColor(bottomNav.getContext(), android.R.color.white));
                badge.setNumber(xiangyuanCount);
                badge.setVisible(true);
            } else {
                clearBadge(bottomNav, R.id.navigation_xiangyuan);
            }
            
            Log.d(TAG, "未读消息标记设置完成");
        } catch (Exception e) {
            Log.e(TAG, "设置未读消息标记失败", e);
        }
    }
    
    /**
     * 清除未读消息标记
     */
    private void clearBadge(BottomNavigationView bottomNav, int itemId) {
        if (bottomNav == null) {
            return;
        }
        try {
            // getBadge returns null for an item that never had a badge, so clearing is a no-op
            // there. A cleared badge stays attached and is reused by getOrCreateBadge.
            BadgeDrawable badge = bottomNav.getBadge(itemId);
            if (badge != null) {
                badge.setVisible(false);
                badge.clearNumber();
            }
        } catch (Exception e) {
            Log.e(TAG, "清除未读消息标记失败", e);
        }
    }
    
    /**
     * 更新未读消息数量
     */
    public void updateMessageBadge(BottomNavigationView bottomNav, 
                                  int itemId, 
                                  int count) {
        if (bottomNav == null) {
            return;
        }
        try {
            // Same rule as setupMessageBadge, for any item id: a positive count shows the red
            // badge with that number, and zero or less hides it.
            if (count > 0) {
                BadgeDrawable badge = bottomNav.getOrCreateBadge(itemId);
                badge.setBackgroundColor(ContextCompat.getColor(bottomNav.getContext(), R.color.colorRed));
                badge.setBadgeTextColor(ContextCompat.getColor(bottomNav.getContext(), android.R.color.white));
                badge.setNumber(count);
                badge.setVisible(true);
            } else {
                clearBadge(bottomNav, itemId);
            }
        } catch (Exception e) {
            Log.e(TAG, "更新未读消息数量失败", e);
        }
    }
}
