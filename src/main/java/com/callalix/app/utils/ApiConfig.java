package com.callalix.app.utils;

/**
 * The server's addresses. One setting gives the server: the system property "callalix.server"
 * (an http address ending in "/"); without it, the stub server on this machine. Each API key is
 * an action group at "?op=key" on that server.
 */
public class ApiConfig {

    public static final String SERVER_PROPERTY = "callalix.server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8765/";

    public static String getServerUrl() {
        String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        return server.endsWith("/") ? server : server + "/";
    }

    public static String getApiUrl(String key) {
        return getServerUrl() + "?op=" + key;
    }
}
