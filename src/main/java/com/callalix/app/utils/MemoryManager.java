/*
 * Gives static checks on memory pressure. isLowMemory compares the app heap's use with its limit
 * and reads the system figures from ActivityManager. It reports low when any one of three
 * conditions holds. requestGarbageCollection asks the runtime to collect and finalize, and
 * MemoryMonitor calls it when usage is critical.
 */
package com.callalix.app.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public class MemoryManager {
    private static final String TAG = "MemoryManager";
    
    // 检查是否处于低内存状态
    public static boolean isLowMemory(Context context) {
        // A null context counts as not low, but a missing service or any exception counts as low.
        if (context == null) return false;
        
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) return true;
            
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            
            // 获取JVM内存信息
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            long usedMemory = runtime.totalMemory() - runtime.freeMemory();
            // Heap in use is total minus free. Example: 180 MB used of a 200 MB limit gives 0.9,
            // above 0.85, so the heap counts as low.
            double usedPercentage = (double) usedMemory / maxMemory;
            
            // 检查系统内存
            boolean isSystemMemoryLow = memoryInfo.availMem < memoryInfo.totalMem * 0.15; // 系统可用内存低于15%
            boolean isJvmMemoryLow = usedPercentage > 0.85; // JVM内存使用超过85%
            
            // 任一条件满足即视为内存不足
            boolean isLowMemory = isJvmMemoryLow || isSystemMemoryLow || memoryInfo.lowMemory;
            
            // 记录内存状态
            if (isLowMemory) {
                Log.w(TAG, String.format("内存不足 - 应用: %dMB/%dMB (%.1f%%), 系统: %dMB/%dMB (%.1f%%), 低内存标志: %b",
                    usedMemory/1024/1024, maxMemory/1024/1024, usedPercentage * 100,
                    memoryInfo.availMem/1024/1024, memoryInfo.totalMem/1024/1024,
                    memoryInfo.availMem * 100.0 / memoryInfo.totalMem,
                    memoryInfo.lowMemory));
            }
            
            return isLowMemory;
        } catch (Exception e) {
            Log.e(TAG, "检查内存状态失败", e);
            // 发生异常时默认为内存不足
            return true;
        }
    }
    
    // 请求垃圾回收
    public static void requestGarbageCollection() {
        try {
            Log.d(TAG, "请求垃圾回收");
            // Both calls are only requests; the runtime decides whether and when to act.
            System.gc();
            System.runFinalization();
        } catch (Exception e) {
            Log.e(TAG, "垃圾回收请求失败", e);
        }
    }
}
