/*
 * Singleton that samples heap use every 5 seconds on the main thread. Above 90% it calls
 * onCriticalMemory and then asks MemoryManager for garbage collection; above 80% it calls
 * onMemoryWarning. startMonitoring posts a runnable that reschedules itself while isMonitoring is
 * true, and stopMonitoring ends that chain. getMemoryInfo formats the same heap figures as a
 * string.
 */
package com.callalix.app.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MemoryMonitor {
    private static final String TAG = "MemoryMonitor";
    private static final long MONITOR_INTERVAL = 5000; // 5秒检查一次
    private static final double CRITICAL_MEMORY_THRESHOLD = 0.9; // 90%内存使用率阈值
    
    private static MemoryMonitor instance;
    private Handler handler;
    private Runnable monitorRunnable;
    private boolean isMonitoring = false;
    /**
     * Holds one listener at most; setting a new one replaces the old one, and null disables the
     * callbacks.
     */
    private MemoryWarningListener listener;
    
    public interface MemoryWarningListener {
        void onMemoryWarning(double usageRatio);
        void onCriticalMemory(double usageRatio);
    }
    
    private MemoryMonitor() {
        // The handler is tied to the main looper, so the checks and the listener calls run on the
        // main thread.
        handler = new Handler(Looper.getMainLooper());
        monitorRunnable = new Runnable() {
            @Override
            public void run() {
                checkMemoryUsage();
                // After stopMonitoring clears the flag, a run already in progress does not
                // schedule another one.
                if (isMonitoring) {
                    handler.postDelayed(this, MONITOR_INTERVAL);
                }
            }
        };
    }
    
    public static synchronized MemoryMonitor getInstance() {
        if (instance == null) {
            instance = new MemoryMonitor();
        }
        return instance;
    }
    
    public void startMonitoring() {
        // The guard stops a second start from posting a second, parallel chain of checks.
        if (!isMonitoring) {
            isMonitoring = true;
            handler.post(monitorRunnable);
            Log.d(TAG, "内存监控已启动");
        }
    }
    
    public void stopMonitoring() {
        isMonitoring = false;
        // Has no effect beyond the flag if monitoring never started, because nothing is pending.
        handler.removeCallbacks(monitorRunnable);
        Log.d(TAG, "内存监控已停止");
    }
    
    private void checkMemoryUsage() {
        try {
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            long totalMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();
            long usedMemory = totalMemory - freeMemory;
            
            // Example with a 512 MB limit: 460 MB used gives 0.898, a warning; 470 MB gives 0.918,
            // critical.
            double usageRatio = (double) usedMemory / maxMemory;
            
            if (usageRatio > CRITICAL_MEMORY_THRESHOLD) {
                Log.w(TAG, String.format("内存使用率过高: %.1f%% (%dMB/%dMB)", 
                    usageRatio * 100, usedMemory/1024/1024, maxMemory/1024/1024));
                
                // The listener receives the ratio measured before garbage collection is requested.
                if (listener != null) {
                    listener.onCriticalMemory(usageRatio);
                }
                
                // 尝试请求垃圾回收
                MemoryManager.requestGarbageCollection();
            } else if (usageRatio > 0.8) {
                if (listener != null) {
                    listener.onMemoryWarning(usageRatio);
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "内存检查失败", e);
        }
    }
    
    public static String getMemoryInfo() {
        try {
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            long totalMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();
            long usedMemory = totalMemory - freeMemory;
            
            // The percentage is the same used/max ratio that checkMemoryUsage uses, multiplied by
            // 100.
            return String.format("内存使用: %dMB/%dMB (%.1f%%)", 
                usedMemory/1024/1024, maxMemory/1024/1024, 
                (double) usedMemory * 100 / maxMemory);
        } catch (Exception e) {
            return "内存信息获取失败";
        }
    }
    
    public void setMemoryWarningListener(MemoryWarningListener listener) {
        this.listener = listener;
    }
}
