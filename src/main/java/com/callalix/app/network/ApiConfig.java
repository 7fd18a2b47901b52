/*
 * Keeps one shared ApiConfig with a single OkHttpClient (15 s connect, 30 s read timeouts) and
 * reports the server URL from the utils ApiConfig, plus a small builder for ordered request
 * parameters.
 */
package com.callalix.app.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** HttpClient's settings: the server it resolves relative paths against and the one OkHttpClient. */
public class ApiConfig {

    private static final ApiConfig INSTANCE = new ApiConfig();

    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static ApiConfig getInstance() {
        return INSTANCE;
    }

    public String getBaseUrl() {
        // Looked up on each call rather than stored, so a changed server URL is seen at once.
        return com.callalix.app.utils.ApiConfig.getServerUrl();
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /** Request parameters, in the order they are put. */
    public static class MapBuilder {

        private final Map<String, Object> map = new LinkedHashMap<>();

        public static MapBuilder create() {
            return new MapBuilder();
        }

        public MapBuilder put(String key, Object value) {
            map.put(key, value);
            return this;
        }

        public Map<String, Object> build() {
            // Returns the builder's own map, so a later put on the same builder shows up in it.
            return map;
        }
    }
}
