/*
 * Builds OkHttp requests from a relative or absolute URL plus a parameter map and runs them
 * through the OkHttpClient held by ApiConfig. Each public method resolves the URL with
 * buildFullUrl, encodes params as a query string, form body or JSON depending on the verb, then
 * either enqueues the call with an HttpCallback or executes it on the calling thread and returns
 * the body text. A single lazily created instance serves all callers; RequestBuilder adds custom
 * headers, a case-insensitive method name and an overriding base URL before reusing the same
 * private helpers.
 */
package com.callalix.app.network;

import com.alibaba.fastjson2.JSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {

    /**
     * Fetched once at construction; every request asks it for the base URL and the OkHttpClient.
     */
    private ApiConfig apiConfig;

    private HttpClient() {
        apiConfig = ApiConfig.getInstance();
    }

    public static HttpClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization makes that happen exactly once.
     */
    private static class SingletonHolder {
        private static final HttpClient INSTANCE = new HttpClient();
    }

    public void get(String url, HttpCallback<?> callback) {
        get(url, null, callback);
    }
    
    public String getSync(String url) throws IOException {
        return getSync(url, null);
    }
    
    /**
     * Blocks the calling thread until the response arrives, so it cannot run on the Android main
     * thread; params become query parameters as in the async get.
     */
    public String getSync(String url, Map<String, Object> params) throws IOException {
        String fullUrl = buildUrl(url, params);
        Request request = new Request.Builder()
                .url(fullUrl)
                .get()
                .build();
        return executeSync(request);
    }

    /**
     * Query-string GET: a null or empty map leaves the resolved URL untouched.
     */
    public void get(String url, Map<String, Object> params, HttpCallback<?> callback) {
        String fullUrl = buildUrl(url, params);
        Request request = new Request.Builder()
                .url(fullUrl)
                .get()
                .build();
        executeAsync(request, callback);
    }

    /**
     * Sends params as a form-encoded body; each value goes through String.valueOf, so a null value
     * is sent as the text null, and a null map sends an empty form.
     */
    public void post(String url, Map<String, Object> params, HttpCallback<?> callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                formBuilder.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }

        Request request = new Request.Builder()
                .url(buildFullUrl(url))
                .post(formBuilder.build())
                .build();
        executeAsync(request, callback);
    }

    /**
     * Serializes the whole map with fastjson2 as the request body instead of sending form fields.
     */
    public void postJson(String url, Map<String, Object> params, HttpCallback<?> callback) {
        String json = JSON.toJSONString(params);
        RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));

        Request request = new Request.Builder()
                .url(buildFullUrl(url))
                .post(body)
                .build();
        executeAsync(request, callback);
    }

    /**
     * Same JSON encoding as postJson, sent with the PUT verb.
     */
    public void put(String url, Map<String, Object> params, HttpCallback<?> callback) {
        String json = JSON.toJSONString(params);
        RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));

        Request request = new Request.Builder()
                .url(buildFullUrl(url))
                .put(body)
                .build();
        executeAsync(request, callback);
    }

    public void delete(String url, HttpCallback<?> callback) {
        Request request = new Request.Builder()
                .url(buildFullUrl(url))
                .delete()
                .build();
        executeAsync(request, callback);
    }

    /**
     * Blocking form POST; a non-2xx status throws IOException instead of returning the body.
     */
    public String postSync(String url, Map<String, Object> params) throws IOException {
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                formBuilder.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }

        Request request = new Request.Builder()
                .url(buildFullUrl(url))
                .post(formBuilder.build())
                .build();
        return executeSync(request);
    }

    /**
     * Absolute http or https URLs pass through unchanged; anything else is appended to the
     * configured base URL after one leading slash is dropped, e.g. /user/info becomes base plus
     * user/info, so a base ending in a slash yields a single separator.
     */
    private String buildFullUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }

        String baseUrl = apiConfig.getBaseUrl();
        if (url.startsWith("/")) {
            url = url.substring(1);
        }
        return baseUrl + url;
    }

    private String buildUrl(String url, Map<String, Object> params) {
        String fullUrl = buildFullUrl(url);
        
        if (params == null || params.isEmpty()) {
            return fullUrl;
        }
        
        // HttpUrl.Builder percent-encodes keys and values and appends them after any query the URL
        // already carries.
        okhttp3.HttpUrl.Builder urlBuilder = okhttp3.HttpUrl.parse(fullUrl).newBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return urlBuilder.build().toString();
    }
    
    private void executeAsync(Request request, HttpCallback<?> callback) {
        // Returns at once; OkHttp runs the call on its dispatcher threads and invokes the callback
        // there, not on the main thread.
        apiConfig.getOkHttpClient().newCall(request).enqueue(callback);
    }
    
    private String executeSync(Request request) throws IOException {
        // try-with-resources closes the response whether the body is read or an exception is
        // thrown.
        try (Response response = apiConfig.getOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + response.message());
            }
            return response.body().string();
        }
    }

    /**
     * Fluent one-off request: collect URL, method, data, headers and an optional base URL, then
     * call execute; each setter returns this so the calls chain.
     */
    public static class RequestBuilder {
        private String url;
        private String method = "GET";
        private Map<String, Object> data;
        private Map<String, String> headers;
        private String baseUrl;

        public RequestBuilder(String url) {
            this.url = url;
        }

        public static RequestBuilder create(String url) {
            return new RequestBuilder(url);
        }

        public RequestBuilder method(String method) {
            this.method = method;
            return this;
        }

        public RequestBuilder data(Map<String, Object> data) {
            this.data = data;
            return this;
        }

        public RequestBuilder header(String key, String value) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put(key, value);
            return this;
        }

        public void execute(HttpCallback<?> callback) {
            HttpClient client = HttpClient.getInstance();
            String requestUrl = url;

            // 设置了baseUrl时，相对路径拼接baseUrl，完整URL替换其主机部分
            if (baseUrl != null) {
                if (!requestUrl.startsWith("http://") && !requestUrl.startsWith("https://")) {
                    // 相对路径，拼接baseUrl
                    if (requestUrl.startsWith("/")) {
                        requestUrl = requestUrl.substring(1);
                    }
                    requestUrl = baseUrl + requestUrl;
                } else {
                    // 完整URL，替换baseUrl
                    okhttp3.HttpUrl parsedUrl = okhttp3.HttpUrl.parse(url);
                    // If the URL does not parse, requestUrl keeps the original absolute URL and
                    // the override is ignored.
                    if (parsedUrl != null) {
                        String newPath = parsedUrl.encodedPath();
                        String newQuery = parsedUrl.encodedQuery();
                        // substring(1) drops the path's leading slash before appending to the
                        // base; e.g. path /a/b with query x=1 and base B becomes B + a/b?x=1,
                        // keeping the encoded query but discarding scheme, host and port.
                        requestUrl = baseUrl + newPath.substring(1);
                        if (newQuery != null && !newQuery.isEmpty()) {
                            requestUrl += "?" + newQuery;
                        }
                    }
                }
            } else {
                // Without withBaseUrl the URL is resolved against ApiConfig exactly as the other
                // public methods do.
                requestUrl = client.buildFullUrl(requestUrl);
            }

            Request.Builder builder = new Request.Builder().url(requestUrl);

            // Headers can only be set through this builder; the plain get, post, put and delete
            // methods add none.
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }

            // Method names match regardless of case, so post and POST behave alike; POST sends
            // form fields while PUT sends JSON, mirroring post and put above.
            switch (method.toUpperCase()) {
                case "GET":
                    client.executeAsync(builder.get().build(), callback);
                    break;

                case "POST":
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    if (data != null) {
                        for (Map.Entry<String, Object> entry : data.entrySet()) {
                            formBuilder.add(entry.getKey(), String.valueOf(entry.getValue()));
                        }
                    }
                    client.executeAsync(builder.post(formBuilder.build()).build(), callback);
                    break;

                case "PUT":
                    String json = JSON.toJSONString(data);
                    RequestBody body = RequestBody.create(json,
                            MediaType.get("application/json; charset=utf-8"));
                    client.executeAsync(builder.put(body).build(), callback);
                    break;

                case "DELETE":
                    client.executeAsync(builder.delete().build(), callback);
                    break;

                default:
                    // An unknown method reports the error synchronously on the caller's thread and
                    // sends no request.
                    callback.onError("不支持的HTTP方法: " + method, new IllegalArgumentException());
            }
        }

        /**
         * Must be set before execute to take effect; the value is concatenated as-is with the
         * slash-stripped path, so it should end in a slash.
         */
        public RequestBuilder withBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }
    }
}
