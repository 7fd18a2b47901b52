/*
 * Sets up process-wide state when the app starts. It keeps the application context and
 * PushServiceManager in static fields, forces light mode and initialises UIUtils. A lifecycle
 * callback counts started activities and resets InternalPushService's login-redirect flag when the
 * last one stops. The third-party push SDK starts only when initGetui is called, which
 * MainActivity does for a logged-in user.
 */
package com.callalix.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.igexin.sdk.PushManager;
import com.callalix.app.service.InternalPushService;
import com.callalix.app.service.PushServiceManager;
import com.callalix.app.utils.UIUtils;

public class MyApplication extends MultiDexApplication {

    private static final String TAG = "MyApplication";
    /**
     * Static fields are set in onCreate, so the static getters return null before that runs.
     */
    private static Context appContext;
    private static PushServiceManager pushServiceManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // 保存应用上下文
        appContext = getApplicationContext();

        // 设置应用主题
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // 初始化UI工具
        UIUtils.init(this);

        // 初始化推送服务管理器
        pushServiceManager = PushServiceManager.getInstance(this);

        // 设置Activity生命周期回调
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // 记录Activity的数量
            private int activityCount = 0;

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

                activityCount++;
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                activityCount--;
                // 当所有Activity都停止时，重置登录跳转状态
                if (activityCount == 0) {
                    InternalPushService.resetLoginRedirected();
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });

    }

    /**
     * 初始化个推推送服务
     */
    public void initGetui() {
        // preInit must come before initialize on the SDK's PushManager.
        PushManager.getInstance().preInit(this);
        PushManager.getInstance().initialize(this);
    }
    
    /**
     * 通过推送服务管理器初始化推送服务
     */
    public void initPushServices() {
        // The check covers a call made before onCreate has assigned the field.
        if (pushServiceManager != null) {
            pushServiceManager.initPushServices();
        }
    }


    /**
     * 获取应用上下文
     */
    public static Context getAppContext() {
        return appContext;
    }
    
    /**
     * 获取推送服务管理器实例
     */
    public static PushServiceManager getPushServiceManager() {
        return pushServiceManager;
    }


}
