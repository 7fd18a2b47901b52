/*
 * Puts the host activity's window into an immersive mode while this fragment is started and
 * restores it when it stops. onStart and onStop call setFullScreen with true and false, so any
 * subclass gets this pairing as long as its overrides call super.
 */
package com.callalix.app.ui.base;

import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

public abstract class FullScreenFragment extends Fragment {
    
    @Override
    public void onStart() {
        super.onStart();
        // 设置全屏显示
        setFullScreen(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // 恢复正常显示
        setFullScreen(false);
    }

    /**
     * Does nothing when the fragment is detached, because every change goes through getActivity().
     * Both branches clear FLAG_FULLSCREEN. The on state shows a black status bar and hides the
     * navigation bar with immersive flags. The off state makes the status bar transparent and sets
     * only LAYOUT_STABLE, which replaces the earlier hide-navigation and immersive flags.
     */
    protected void setFullScreen(boolean fullscreen) {
        if (getActivity() != null) {
            if (fullscreen) {
                // 清除原有的全屏设置
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // 允许绘制系统栏背景
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // 设置状态栏背景为黑色
                getActivity().getWindow().setStatusBarColor(Color.BLACK);
                // 沉浸模式下隐藏导航栏
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                );
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // 恢复状态栏颜色
                getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }
}
