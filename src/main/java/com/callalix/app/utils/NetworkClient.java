/*
 * Sends HTTP calls through HttpClient.RequestBuilder and adapts a pair of optional listeners to
 * the network layer's callback type. For a GET with a params map, request() first moves the URL
 * under an optional baseUrl, then adds each map entry as a query parameter. Every other case,
 * including a GET with null params, passes params to the builder as the body. The four-argument
 * overload forwards a null baseUrl, and createMapBuilder only hands out ApiConfig.MapBuilder for
 * building the params map.
 */
package com.callalix.app.utils;

import com.callalix.app.network.HttpClient;

import java.util.Map;

/**
 * 网络请求工具类
 */
public class NetworkClient {
    
    /**
     * HTTP请求回调接口
     */
    public static class HttpCallback<T> extends com.callalix.app.network.HttpCallback<T> {
        /**
         * Either listener may be null; the matching event is then dropped silently by the
         * overrides below.
         */
        private final OnSuccessListener<T> successListener;
        private final OnErrorListener errorListener;
        
        public interface OnSuccessListener<T> {
            void onSuccess(T result);
        }
        
        public interface OnErrorListener {
            void onError(String errorMessage, Throwable throwable);
        }
        
        public HttpCallback(OnSuccessListener<T> successListener, OnErrorListener errorListener) {
            this.successListener = successListener;
            this.errorListener = errorListener;
        }
        
        @Override
        public void onSuccess(T result) {
            if (successListener != null) {
                successListener.onSuccess(result);
            }
        }
        
        @Override
        public void onError(String errorMessage, Throwable throwable) {
            if (errorListener != null) {
                errorListener.onError(errorMessage, throwable);
            }
        }
    }
    
    /**
     * 发送HTTP请求
     * @param url 请求URL
     * @param method 请求方法
     * @param params 请求参数
     * @param baseUrl 基础URL（可为空）
     * @param callback 回调接口
     */
    public static void request(String url, String method, Map<String, Object> params,String baseUrl, HttpCallback<?> callback) {
        // 如果是GET请求，将参数拼接到URL中
        if ("GET".equalsIgnoreCase(method) && params != null) {
            if (baseUrl != null) {
                // An absolute URL keeps only its path and query, placed under baseUrl: with
                // baseUrl ending in "/api/", path "/x/y" and query "q=1", the first slash is cut
                // and the result is baseUrl + "x/y?q=1", so baseUrl is expected to end with a
                // slash.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    okhttp3.HttpUrl httpUrl = okhttp3.HttpUrl.parse(url);
                    // If the absolute URL cannot be parsed, url is left as given.
                    if (httpUrl != null) {
                        url = baseUrl + httpUrl.encodedPath().substring(1);
                        if (httpUrl.encodedQuery() != null && !httpUrl.encodedQuery().isEmpty()) {
                            url = url + "?" + httpUrl.encodedQuery();
                        }
                    }
                } else {
                    // A relative url loses at most one leading slash, so "user" and "/user" both
                    // become baseUrl + "user".
                    url = baseUrl + (url.startsWith("/") ? url.substring(1) : url);
                }
            }
            // url must by now parse as an absolute http or https URL, because the parse result is
            // used directly.
            okhttp3.HttpUrl.Builder httpUrlBuilder = okhttp3.HttpUrl.parse(url).newBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Values pass through String.valueOf, so a null value is sent as the text "null";
                // the builder percent-encodes each key and value.
                httpUrlBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
            url = httpUrlBuilder.build().toString();
            HttpClient.RequestBuilder.create(url)
                .withBaseUrl(baseUrl)
                .method(method)
                .execute(callback);
        } else {
            // POST等其他请求方式，参数作为body
            HttpClient.RequestBuilder builder = HttpClient.RequestBuilder.create(url);
            // The base URL is set only when one was given; otherwise the builder works from url
            // alone.
            if (baseUrl != null) {
                builder.withBaseUrl(baseUrl);
            }
            builder
                .method(method)
                .data(params)
                .execute(callback);
        }
    }
    
    /**
     * 发送HTTP请求
     * @param url 请求URL
     * @param method 请求方法
     * @param params 请求参数
     * @param callback 回调接口
     */
    public static void request(String url, String method, Map<String, Object> params, HttpCallback<?> callback) {
        request(url,method, params, null,callback);
    }
    
    /**
     * 构建Map参数
     * @return MapBuilder实例
     */
    public static com.callalix.app.network.ApiConfig.MapBuilder createMapBuilder() {
        return com.callalix.app.network.ApiConfig.MapBuilder.create();
    }
}
