package com.callalix.server;

import com.alibaba.fastjson2.JSONObject;

/** The inner reply of an action: success (1 = ok), msg and data. */
final class Reply extends RuntimeException {

    final int success;
    final Object data;

    private Reply(int success, String msg, Object data) {
        super(msg, null, false, false);
        this.success = success;
        this.data = data;
    }

    static Reply ok(String msg, Object data) {
        return new Reply(1, msg, data);
    }

    static Reply ok(Object data) {
        return ok("ok", data);
    }

    /** Thrown, it ends the action with this failure. */
    static Reply fail(String msg) {
        return new Reply(0, msg, "");
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("success", success);
        json.put("msg", getMessage());
        json.put("data", data == null ? "" : data);
        return json;
    }
}
