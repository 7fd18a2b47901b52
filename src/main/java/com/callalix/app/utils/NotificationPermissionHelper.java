/*
 * Handles the runtime notification permission, which is only needed from API 33 onward.
 * checkAndRequestPermission returns true when posting is already allowed; otherwise it starts the
 * system request with request code 1001 and returns false. The Activity's permission-result
 * callback should forward its arguments to handlePermissionResult, which recognises that code,
 * logs the outcome and reports whether it consumed the result.
 */
package com.callalix.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 通知权限管理工具类
 * 负责检查和请求Android 13+的通知权限
 */
public class NotificationPermissionHelper {
    
    private static final String TAG = "NotificationPermHelper";
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1001;
    
    /**
     * 检查并请求通知权限
     * @param activity Activity实例
     * @return 是否已有权限
     */
    public static boolean checkAndRequestPermission(Activity activity) {
        // Android 13 (API 33) 之前不需要运行时权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        
        // 检查权限状态
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) 
                != PackageManager.PERMISSION_GRANTED) {
            
            // 请求权限
            Log.i(TAG, "请求通知权限");
            ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                NOTIFICATION_PERMISSION_REQUEST_CODE
            );
            // False means a request is pending, not that the user refused; the answer arrives
            // later through the Activity's result callback.
            return false;
        }
        
        return true;
    }
    
    /**
     * 处理权限请求结果
     * @param requestCode 请求码
     * @param permissions 权限数组
     * @param grantResults 授权结果数组
     * @return 是否处理了通知权限请求
     */
    public static boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // Only the first grant result is read, since one permission was requested; an empty
            // array, as on a cancelled dialog, is logged as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "通知权限已授予");
            } else {
                Log.w(TAG, "通知权限被拒绝");
            }
            return true;
        }
        return false;
    }
}
