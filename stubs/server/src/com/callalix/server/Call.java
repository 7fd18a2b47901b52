package com.callalix.server;

import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One request to an action: its fields, uploaded files and, when the token is known, its user. */
final class Call {

    /** A file part of a multipart request. */
    static final class Upload {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    final Map<String, List<String>> fields = new LinkedHashMap<>();
    final Map<String, Upload> files = new LinkedHashMap<>();
    JSONObject user;

    void add(String name, String value) {
        fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    String act() {
        return param("act");
    }

    /** The field's value, or "" when the request has none. */
    String param(String name) {
        List<String> values = fields.get(name);
        return values == null || values.isEmpty() || values.get(0) == null ? "" : values.get(0).trim();
    }

    boolean has(String name) {
        return fields.containsKey(name);
    }

    List<String> all(String name) {
        return fields.getOrDefault(name, new ArrayList<>());
    }

    String required(String name, String failure) {
        String value = param(name);
        if (value.isEmpty()) {
            throw Reply.fail(failure);
        }
        return value;
    }

    int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(param(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The signed-in user; an unknown or missing token ends the action with the login message. */
    JSONObject user() {
        if (user == null) {
            throw Reply.fail("请先登录");
        }
        return user;
    }

    String nid() {
        return user().getString("nid");
    }
}
