package com.callalix.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.dtflys.forest.Forest;

import java.util.Map;

/**
 * 网络工具类
 * 提供数据缓存和网络状态检测功能
 */
public class NetworkUtils {
    private static final String CACHE_PREFIX = "network_cache_";
    
    /**
     * 缓存回调接口
     */
    public interface CacheCallback {
        void onSuccess(Object data);
        void onError(String errorMessage);
    }
    
    /**
     * 带缓存的数据加载方法
     * @param context 上下文
     * @param url 请求URL
     * @param params 请求参数
     * @param dataClass 数据类型
     * @param callback 回调接口
     */
    public static void loadDataWithCache(Context context, String url, Map<String, Object> params, Class<?> dataClass, CacheCallback callback) {
        // When online, only the network is tried; a failed request reports an error and does not
        // fall back to the cache. The cache is read only when offline.
        if (isNetworkConnected(context)) {
            // 有网络，先尝试网络请求
            loadFromNetwork(context, url, params, callback);
        } else {
            // 无网络，加载缓存数据
            if (hasCachedData(context, url, params)) {
                loadFromCache(context, url, params, dataClass, callback);
            } else {
                callback.onError("无缓存数据且无网络连接");
            }
        }
    }

    /**
     * 从网络加载数据，成功后写入缓存
     * @param context 上下文
     * @param url 请求URL
     * @param params 请求参数
     * @param callback 回调接口
     */
    private static void loadFromNetwork(Context context, String url, Map<String, Object> params, CacheCallback callback) {
        // Params always go in a POST body, whatever the url. Connect timeout is 5000 ms, with at
        // most one retry.
        Forest.post(url)
            .addBody(params)       // 添加 POST 请求体
            .connectTimeout(5000)  // 连接超时，单位为毫秒
            .maxRetryCount(1)      // 最大重试次数
            .maxRetryInterval(1000)// 最大重试间隔时间
            .async()               // 异步调用
            .onSuccess((data, req, res) -> {
                // The response is cached as data.toString() before the caller is notified.
                saveToCache(context, url, params, data);
                callback.onSuccess(data);
            }
            )
            .onError((ex, req, res) -> callback.onError("网络请求失败，请检查网络"))
            .execute();
    }
    
    /**
     * 检查网络连接状态
     * @param context 上下文
     * @return 是否有网络连接
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context, a missing service or any exception all count as offline.
        try {
            if (context != null) {
                ConnectivityManager connectivityManager = 
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * 生成缓存key
     * @param context 上下文
     * @param url 请求URL
     * @param params 请求参数
     * @return 缓存key
     */
    private static String getCacheKey(Context context, String url, Map<String, Object> params) {
        // Only url, to_nid and act enter the key, so requests that differ only in other params
        // share one entry. Example: url "u" with act "list" gives "u_act_list".
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(url);
        
        // 如果有to_nid参数，将其包含在缓存key中
        if (params != null && params.containsKey("to_nid")) {
            keyBuilder.append("_to_nid_").append(params.get("to_nid"));
        }
        
        // 如果有act参数，将其包含在缓存key中
        if (params != null && params.containsKey("act")) {
            keyBuilder.append("_act_").append(params.get("act"));
        }
        
        // The key holds the string's int hash, which may be negative (e.g. "network_cache_-1234").
        // Two different strings with the same hash share one entry.
        return CACHE_PREFIX + keyBuilder.toString().hashCode();
    }
    
    /**
     * 从缓存加载数据
     * @param context 上下文
     * @param url 请求URL
     * @param params 请求参数
     * @param dataClass 数据类型
     * @param callback 回调接口
     */
    private static void loadFromCache(Context context, String url, Map<String, Object> params, Class<?> dataClass, CacheCallback callback) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = getCacheKey(context, url, params);
        String cachedData = prefs.getString(key, null);
        
        // The stored string is returned as it is, not converted to dataClass. Nothing is parsed,
        // so the catch only sees exceptions thrown by the callback itself.
        if (cachedData != null) {
            try {
                // 直接返回缓存的字符串
                callback.onSuccess(cachedData);
            } catch (Exception e) {
                callback.onError("缓存数据解析失败");
            }
        } else {
            callback.onError("无缓存数据");
        }
    }
    
    /**
     * 保存数据到缓存
     * @param context 上下文
     * @param url 请求URL
     * @param params 请求参数
     * @param data 要缓存的数据
     */
    private static void saveToCache(Context context, String url, Map<String, Object> params, Object data) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = getCacheKey(context, url, params);
        String jsonData = data.toString();
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after sees the new value.
        prefs.edit().putString(key, jsonData).apply();
    }
    
    /**
     * 清除指定URL的缓存
     * @param context 上下文
     * @param url 请求URL
     * @param params 请求参数
     */
    public static void clearCache(Context context, String url, Map<String, Object> params) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = getCacheKey(context, url, params);
        prefs.edit().remove(key).apply();
    }
    
    /**
     * 清除所有缓存
     * @param context 上下文
     */
    public static void clearAllCache(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Clears every key in the default shared preferences, not only those starting with
        // CACHE_PREFIX.
        prefs.edit().clear().apply();
    }
    
    /**
     * 检查是否有缓存数据
     * @param context 上下文
     * @param url 请求URL
     * @param params 请求参数
     * @return 是否有缓存
     */
    public static boolean hasCachedData(Context context, String url, Map<String, Object> params) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = getCacheKey(context, url, params);
        return prefs.contains(key);
    }

}
