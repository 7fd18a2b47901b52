package com.callalix.app.utils;

import android.util.Log;

/**
 * 日志工具类
 * 用于统一管理应用中的日志输出
 */
public class Logger {
    /**
     * Tags are prefixed: d("Feed", "x") logs under "CallalixApp-Feed".
     */
    private static final String TAG = "CallalixApp";
    // 调试模式开关
    private static final boolean DEBUG = true;
    
    /**
     * 输出调试日志
     * @param tag 日志标签
     * @param message 日志消息
     */
    public static void d(String tag, String message) {
        if (DEBUG) {
            // DEBUG is a compile-time constant. While it is false, every method, errors included,
            // logs nothing.
            Log.d(TAG + "-" + tag, message);
        }
    }
    
    /**
     * 输出信息日志
     * @param tag 日志标签
     * @param message 日志消息
     */
    public static void i(String tag, String message) {
        if (DEBUG) {
            Log.i(TAG + "-" + tag, message);
        }
    }
    
    /**
     * 输出警告日志
     * @param tag 日志标签
     * @param message 日志消息
     */
    public static void w(String tag, String message) {
        if (DEBUG) {
            Log.w(TAG + "-" + tag, message);
        }
    }
    
    /**
     * 输出错误日志
     * @param tag 日志标签
     * @param message 日志消息
     */
    public static void e(String tag, String message) {
        if (DEBUG) {
            Log.e(TAG + "-" + tag, message);
        }
    }
    
    /**
     * 输出错误日志，包含异常堆栈
     * @param tag 日志标签
     * @param message 日志消息
     * @param throwable 异常对象
     */
    public static void e(String tag, String message, Throwable throwable) {
        if (DEBUG) {
            Log.e(TAG + "-" + tag, message, throwable);
        }
    }
}
