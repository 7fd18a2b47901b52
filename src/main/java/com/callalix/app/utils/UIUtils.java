package com.callalix.app.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * UI 工具类
 * 提供通用的 UI 操作方法
 */
public class UIUtils {
    /**
     * Only the application context is kept, so no activity is held after it is destroyed. Toasts
     * are dropped silently until init has run.
     */
    private static Context appContext;

    /**
     * 初始化工具类
     * @param context 应用上下文
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * 显示 Toast 消息
     * @param message 要显示的消息
     */
    public static void showToast(String message) {
        if (appContext == null) {
            return;
        }
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 重置状态栏颜色为透明
     * @param activity AppCompatActivity 实例
     */
    public static void resetStatusBarColor(AppCompatActivity activity) {
        if (activity != null && activity.getWindow() != null) {
            // Only the colour changes here; window flags stay as they are, unlike in
            // setStatusBarColor.
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * 重置状态栏颜色为透明（Fragment 版本）
     * @param fragment Fragment 实例
     */
    public static void resetStatusBarColor(Fragment fragment) {
        // requireActivity() throws if the fragment is not attached, and the cast fails if the host
        // is not an AppCompatActivity. The same holds for every Fragment overload here.
        resetStatusBarColor((AppCompatActivity) fragment.requireActivity());
    }

    /**
     * 设置导航栏颜色
     * @param activity AppCompatActivity 实例
     * @param color 颜色值
     */
    public static void setNavBarColor(AppCompatActivity activity, int color) {
        Window window = activity.getWindow();
        // Both flag changes come before the colour. A bar colour is drawn only when the window
        // draws system bar backgrounds and is not fullscreen.
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(color);
    }

    /**
     * 设置导航栏颜色（Fragment 版本）
     * @param fragment Fragment 实例
     * @param color 颜色值
     */
    public static void setNavBarColor(Fragment fragment, int color) {
        setNavBarColor((AppCompatActivity) fragment.requireActivity(), color);
    }

    /**
     * 设置状态栏颜色
     * @param activity AppCompatActivity 实例
     * @param color 颜色值
     */
    public static void setStatusBarColor(AppCompatActivity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * 设置状态栏颜色（Fragment 版本）
     * @param fragment Fragment 实例
     * @param color 颜色值
     */
    public static void setStatusBarColor(Fragment fragment, int color) {
        setStatusBarColor((AppCompatActivity) fragment.requireActivity(), color);
    }

    /**
     * 设置深色外观
     * @param activity AppCompatActivity 实例
     * @param isDark 是否深色模式
     */
    public static void setDark(AppCompatActivity activity, boolean isDark) {
        // Both bars get the same colour: black when dark, white otherwise.
        int barColor = isDark ? Color.BLACK : Color.WHITE;
        setStatusBarColor(activity, barColor);
        setNavBarColor(activity, barColor);
        // isDark is passed as isDarkText, so the dark look gives light status-bar icons on the
        // black bar.
        setStatusBarTextColor(activity, isDark);
    }

    /**
     * 设置深色外观（Fragment 版本）
     * @param fragment Fragment 实例
     * @param isDark 是否深色模式
     */
    public static void setDark(Fragment fragment, boolean isDark) {
        setDark((AppCompatActivity) fragment.requireActivity(), isDark);
    }

    /**
     * 设置状态栏文本颜色
     * @param activity AppCompatActivity 实例
     * @param isDarkText 是否深色文本
     */
    public static void setStatusBarTextColor(AppCompatActivity activity, boolean isDarkText) {
        View decorView = activity.getWindow().getDecorView();
        // Reading the current flags first keeps every other visibility flag intact.
        int flags = decorView.getSystemUiVisibility();
        // True clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, giving light icons; false sets it, giving
        // dark icons.
        if (isDarkText) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * 设置状态栏文本颜色（Fragment 版本）
     * @param fragment Fragment 实例
     * @param isDarkText 是否深色文本
     */
    public static void setStatusBarTextColor(Fragment fragment, boolean isDarkText) {
        setStatusBarTextColor((AppCompatActivity) fragment.requireActivity(), isDarkText);
    }

    /**
     * 设置Dialog状态栏颜色
     * @param dialog Dialog实例
     * @param color 颜色值
     */
    public static void setDialogStatusBarColor(Dialog dialog, int color) {
        if (dialog != null && dialog.getWindow() != null) {
            // Unlike setDialogUI, these dialog setters change only the colour and leave window
            // flags untouched.
            dialog.getWindow().setStatusBarColor(color);
        }
    }
    
    /**
     * 设置Dialog导航栏颜色
     * @param dialog Dialog实例
     * @param color 颜色值
     */
    public static void setDialogNavBarColor(Dialog dialog, int color) {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setNavigationBarColor(color);
        }
    }
    
    /**
     * 设置Dialog界面状态栏和导航栏
     * @param dialog Dialog实例
     * @param statusBarColor 状态栏颜色
     * @param navBarColor 导航栏颜色
     */
    public static void setDialogUI(Dialog dialog, int statusBarColor, int navBarColor) {
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
            window.setNavigationBarColor(navBarColor);
        }
    }
    
    /**
     * 设置Dialog深色外观
     * @param dialog Dialog实例
     * @param isDark 是否深色模式
     */
    public static void setDialogDark(Dialog dialog, boolean isDark) {
        if (dialog != null && dialog.getWindow() != null) {
            // 设置状态栏文本颜色
            View decorView = dialog.getWindow().getDecorView();
            int flags = decorView.getSystemUiVisibility();
            // Same mapping as setStatusBarTextColor: true gives light icons.
            if (isDark) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }
}
