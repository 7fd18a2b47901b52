package com.callalix.app.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.callalix.app.R;
import com.callalix.app.ui.callalix.CommentsDialogFragment;
import com.callalix.app.ui.callalix.CallalixFragment;

/**
 * 导航处理器
 * <p>
 * 职责：
 * - 管理底部导航
 * - 处理Fragment切换
 * - 处理深度链接
 * - 处理Intent导航
 */
public class NavigationHandler {
    
    private static final String TAG = "NavigationHandler";
    
    /**
     * Process-wide singleton. Each initNavController call overwrites the stored views, so they
     * always refer to the most recent caller's layout.
     */
    private static NavigationHandler instance;
    
    private NavController navController;
    private FragmentContainerView navHostFragment;
    private BottomNavigationView bottomNav;
    private FragmentManager fragmentManager;
    
    private NavigationHandler() {
    }
    
    /**
     * 获取单例实例
     */
    public static synchronized NavigationHandler getInstance() {
        if (instance == null) {
            instance = new NavigationHandler();
        }
        return instance;
    }
    
    /**
     * 初始化NavController
     * 
     * @param navHostFragment 导航Fragment容器
     * @param bottomNav       底部导航
     * @param fragmentManager FragmentManager
     */
    public void initNavController(FragmentContainerView navHostFragment, 
                                 BottomNavigationView bottomNav,
                                 FragmentManager fragmentManager) {
        try {
            // The fields are stored before the null check, so a null container still replaces the
            // previously stored views.
            this.navHostFragment = navHostFragment;
            this.bottomNav = bottomNav;
            this.fragmentManager = fragmentManager;
            
            if (navHostFragment == null) {
                Log.e(TAG, "navHostFragment 为 null");
                return;
            }
            
            // 通过post延迟执行，确保Fragment视图已创建
            navHostFragment.post(() -> {
                try {
                    // 尝试获取NavController
                    NavController controller = null;
                    
                    // 第一种方式：直接从NavHostFragment的View获取
                    try {
                        // Walks up from the container view to find an attached controller. If none
                        // is attached yet it throws IllegalStateException, and the code moves on
                        // to the second lookup.
                        controller = Navigation.findNavController(navHostFragment);
                    } catch (IllegalStateException e) {
                        Log.w(TAG, "第一种方式获取NavController失败，尝试第二种方式");
                    }
                    
                    // 第二种方式：如果第一种方式失败，尝试从FragmentManager获取
                    if (controller == null) {
                        // The fallback finds the NavHostFragment by its id and reads the
                        // controller from its view. requireView throws if that view is not created
                        // yet, which lands in the outer catch and its 200 ms retry.
                        Fragment navHostFragmentInstance = 
                            fragmentManager.findFragmentById(R.id.nav_host_fragment);
                        if (navHostFragmentInstance != null) {
                            controller = Navigation.findNavController(navHostFragmentInstance.requireView());
                        }
                    }
                    
                    // The controller is stored before binding, because
                    // setupNavigationWithController reads it from the field.
                    if (controller != null) {
                        this.navController = controller;
                        setupNavigationWithController();
                    } else {
                        // Each retry re-enters initNavController, so the fields are reassigned and
                        // a new post is queued. There is no attempt count: retries repeat every
                        // 100 ms with no controller, or every 200 ms after an exception, until one
                        // succeeds or the container is replaced or detached.
                        Log.e(TAG, "无法获取NavController，将再次尝试");
                        // 再次尝试
                        new Handler(Looper.getMainLooper()).postDelayed(
                            () -> {
                                if (this.navHostFragment == navHostFragment && navHostFragment.isAttachedToWindow()) {
                                    initNavController(navHostFragment, bottomNav, fragmentManager);
                                }
                            },
                            100
                        );
                    }
                } catch (Exception e) {
                    Log.e(TAG, "NavController初始化失败", e);
                    // 再次尝试
                    new Handler(Looper.getMainLooper()).postDelayed(
                        () -> {
                            if (this.navHostFragment == navHostFragment && navHostFragment.isAttachedToWindow()) {
                                initNavController(navHostFragment, bottomNav, fragmentManager);
                            }
                        },
                        200
                    );
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "initNavController 失败", e);
        }
    }
    
    /**
     * 设置导航与控制器就绪
     */
    private void setupNavigationWithController() {
        try {
            // Both the controller and the bottom bar are required; otherwise it returns without
            // binding or logging success.
            if (navController == null || bottomNav == null) {
                return;
            }
            
            // BottomNavigationView与NavController绑定
            NavigationUI.setupWithNavController(bottomNav, navController);

            // 监听目的地变化（用于小红点等可见性控制）
            navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
                int destinationId = destination.getId();
                
                // When the callalix tab becomes the destination while its badge is visible, the
                // badge number is handed to the CallalixFragment. The badge itself is not cleared
                // here.
                if (destinationId == R.id.navigation_callalix) {
                    com.google.android.material.badge.BadgeDrawable badgeDrawable = bottomNav.getBadge(R.id.navigation_callalix);
                    if (badgeDrawable != null && badgeDrawable.isVisible()) {
                        int badgeNumber = badgeDrawable.getNumber();
                        bottomNav.post(() -> {
                            androidx.fragment.app.Fragment navHost = fragmentManager.findFragmentById(R.id.nav_host_fragment);
                            // The nav host's primary navigation fragment is taken as the current screen
                            // once the pending transaction has run; fragments of any other type are ignored.
                            androidx.fragment.app.Fragment fragment = (navHost == null || !navHost.isAdded())
                                    ? null : navHost.getChildFragmentManager().getPrimaryNavigationFragment();
                            if (fragment instanceof CallalixFragment) {
                                ((CallalixFragment) fragment).showMessageBadge(badgeNumber);
                            }
                        });
                    }
                }
            });
            
            Log.d(TAG, "NavController 初始化成功");
        } catch (Exception e) {
            Log.e(TAG, "setupNavigationWithController 失败", e);
        }
    }
    
    
    /**
     * 处理导航Intent
     * 
     * @param intent 包含导航参数的Intent
     */
    public void handleNavigationIntent(Intent intent) {
        // Does nothing until the controller is ready; the intent is not kept for a later attempt.
        if (intent == null || navController == null) {
            return;
        }
        
        try {
            // 检查是否需要导航到特定页面
            if (intent.hasExtra("navigate_to")) {
                String navigateTo = intent.getStringExtra("navigate_to");
                if (navigateTo != null) {
                    // Only these three values navigate; any other value is ignored. For example,
                    // navigate_to="message" opens navigation_message.
                    switch (navigateTo) {
                        case "message":
                            navController.navigate(R.id.navigation_message);
                            break;
                        case "xiangyuan":
                            navController.navigate(R.id.navigation_xiangyuan);
                            break;
                        case "callalix":
                            navController.navigate(R.id.navigation_callalix);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "处理导航Intent失败", e);
        }
    }
    
    /**
     * 处理深度链接
     * 
     * @param intent 包含深度链接的Intent
     */
    public void handleDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }
        
        try {
            String action = intent.getAction();
            String scheme = intent.getScheme();
            
            if (Intent.ACTION_VIEW.equals(action) && "callalix".equals(scheme)) {
                Log.d(TAG, "收到深度链接: " + intent.getData());
                
                android.net.Uri data = intent.getData();
                if (data != null) {
                    String host = data.getHost();
                    String path = data.getPath();
                    
                    Log.d(TAG, "深度链接 host: " + host + ", path: " + path);
                    
                    if ("aid".equals(host)) {
                        String aid = data.getQueryParameter("id");
                        if (aid != null && !aid.isEmpty()) {
                            Log.d(TAG, "打开帖子详情, aid: " + aid);
                            
                            // 弹出贴子详情
                            Activity currentActivity = getCurrentActivity();
                            // Showing the dialog needs a support FragmentManager, so only an
                            // AppCompatActivity can show it.
                            if (currentActivity != null && currentActivity instanceof AppCompatActivity) {
                                // 带BROWSABLE类别时重新启动主页并传入链接
                                if (intent.getCategories() != null && 
                                    intent.getCategories().contains(Intent.CATEGORY_BROWSABLE)) {
                                    // A BROWSABLE launch restarts MainActivity in a cleared task
                                    // carrying the same Uri and finishes the current activity. The
                                    // new intent adds no BROWSABLE category of its own.
                                    Intent mainIntent = new Intent(currentActivity, com.callalix.app.MainActivity.class);
                                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    mainIntent.setAction(Intent.ACTION_VIEW);
                                    mainIntent.setData(data);
                                    currentActivity.startActivity(mainIntent);
                                    currentActivity.finish();
                                } else {
                                    // Otherwise the dialog opens over the current activity under
                                    // the tag CommentsDialog.
                                    CommentsDialogFragment
                                        .newInstance(aid)
                                        .show(((AppCompatActivity) currentActivity).getSupportFragmentManager(), "CommentsDialog");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "处理深度链接失败", e);
        }
    }
    
    /**
     * 获取当前Activity（简化实现）
     */
    private Activity getCurrentActivity() {
        try {
            // 使用反射从ActivityThread中找到未暂停的Activity
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            java.lang.reflect.Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Object activities = activitiesField.get(activityThread);
            java.util.Map<?, ?> activityMap = (java.util.Map<?, ?>) activities;
            
            for (Object activityRecord : activityMap.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                java.lang.reflect.Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    java.lang.reflect.Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取当前Activity失败", e);
        }
        return null;
    }
    
    /**
     * 获取NavController（供外部使用）
     */
    public NavController getNavController() {
        // Null until initNavController has found a controller.
        return navController;
    }
}
