package com.callalix.app.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.callalix.app.ui.dialog.PrivacyPolicyDialog;

/**
 * 权限管理器
 * <p>
 * 职责：
 * - 隐私政策处理
 * - 通知权限申请
 * - 权限状态管理
 */
public class PermissionManager {
    
    private static final String TAG = "PermissionManager";
    
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1001;
    private static final String NOTIFICATION_PERMISSION_REQUESTED = "notification_permission_requested";
    
    private final Context context;
    private static PermissionManager instance;
    /**
     * Static, so it lasts for the whole process across activities. Once it is true and the
     * policy is agreed, checkAndShowPrivacyPolicyDialog returns false.
     */
    private static boolean privacyDialogShown = false;
    private static WeakReference<Activity> privacyDialogActivity;
    
    private PermissionManager(Context context) {
        // Keeps the application context so the singleton never holds an Activity. Only the first
        // caller's context is used.
        this.context = context.getApplicationContext();
    }
    
    /**
     * 获取单例实例
     */
    public static synchronized PermissionManager getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionManager(context);
        }
        return instance;
    }
    
    /**
     * 检查隐私政策状态
     * 
     * @param activity 当前Activity
     * @return true表示需要显示对话框，false表示无需显示
     */
    public boolean checkAndShowPrivacyPolicyDialog(Activity activity) {
        // A true result means the dialog is showing and the caller should hold back further setup.
        // Errors return false, so startup continues.
        try {
            if (privacyDialogShown) {
                if (isPrivacyAgreed()) {
                    return false;
                }
                if (privacyDialogActivity != null && privacyDialogActivity.get() == activity) {
                    return true;
                }
            }
            
            SharedPreferences sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
            boolean isPrivacyAgreed = sharedPreferences.getBoolean("privacy_agreed", false);
            
            if (!isPrivacyAgreed) {
                Log.d(TAG, "用户未同意隐私政策，显示隐私政策弹窗");
                showPrivacyPolicyDialog(activity);
                return true; // 需要显示对话框
            } else {
                privacyDialogShown = true;
                return false; // 已同意，不需要显示
            }
        } catch (Exception e) {
            Log.e(TAG, "检查隐私政策状态失败", e);
            return false;
        }
    }
    
    /**
     * 显示隐私政策弹窗
     * 
     * @param activity 当前Activity
     */
    private void showPrivacyPolicyDialog(Activity activity) {
        try {
            // Set before showing, so the recreate after agreeing, or any repeated call, does not
            // show the dialog again.
            privacyDialogShown = true;
            privacyDialogActivity = new WeakReference<>(activity);
            
            PrivacyPolicyDialog.OnPrivacyResponseListener listener = new PrivacyPolicyDialog.OnPrivacyResponseListener() {
                @Override
                public void onAgree() {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // apply updates the in-memory value at once, so the recreated activity already
                    // reads privacy_agreed as true.
                    editor.putBoolean("privacy_agreed", true);
                    editor.apply();
                    
                    // 重建Activity以执行剩余初始化
                    activity.recreate();
                }

                @Override
                public void onDisagree() {
                    // Nothing is stored on refusal, and the flag is cleared, so the dialog
                    // appears again on the next launch, even in the same process.
                    privacyDialogShown = false;
                    Toast.makeText(activity, "您需要同意隐私政策才能使用本应用", Toast.LENGTH_LONG).show();
                    activity.finish();
                }
            };
            
            new PrivacyPolicyDialog(activity, listener).show();
        } catch (Exception e) {
            Log.e(TAG, "显示隐私政策弹窗失败", e);
        }
    }
    
    /**
     * 检查隐私政策是否已同意
     */
    public boolean isPrivacyAgreed() {
        return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getBoolean("privacy_agreed", false);
    }
    
    /**
     * 请求通知权限
     * 
     * @param activity 当前Activity
     */
    public void requestNotificationPermission(Activity activity) {
        try {
            // 检查是否已经请求过通知权限
            SharedPreferences sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
            // The flag is never reset here, so the prompt is attempted at most once while the
            // app's data is kept.
            boolean hasRequestedNotificationPermission = sharedPreferences.getBoolean(NOTIFICATION_PERMISSION_REQUESTED, false);
            
            if (hasRequestedNotificationPermission) {
                Log.d(TAG, "通知权限已经请求过，跳过");
                return;
            }
            
            // 检查通知权限
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
            
            // If notifications are already enabled, the flag is not written, so a later call
            // checks again.
            if (!areNotificationsEnabled) {
                Log.d(TAG, "通知权限未开启，请求通知权限");
                // 标记已经请求过通知权限
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Written before the request, so a dismissed or denied prompt still counts as
                // asked. Below Android 13 the flag is set, but no runtime request is made.
                editor.putBoolean(NOTIFICATION_PERMISSION_REQUESTED, true);
                editor.apply();
                
                // 请求通知权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13+ 需要动态申请权限
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) 
                            != PackageManager.PERMISSION_GRANTED) {
                        // The result arrives in the activity's onRequestPermissionsResult with
                        // code 1001, and it must be forwarded to this class to be seen.
                        ActivityCompat.requestPermissions(activity, 
                                new String[]{Manifest.permission.POST_NOTIFICATIONS}, 
                                NOTIFICATION_PERMISSION_REQUEST_CODE);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "请求通知权限失败", e);
        }
    }
    
    /**
     * 处理权限请求结果
     * 
     * @param requestCode 请求码
     * @param permissions 权限列表
     * @param grantResults 授权结果
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, 
                                          int[] grantResults) {
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // grantResults can be empty when the request is interrupted, hence the length check.
            // Only the first entry is read because a single permission is requested. The outcome
            // is only logged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "通知权限已授予");
            } else {
                Log.d(TAG, "通知权限被拒绝");
            }
        }
    }
}
