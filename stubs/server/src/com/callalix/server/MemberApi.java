package com.callalix.server;

import com.alibaba.fastjson2.JSONObject;

/** "member": the account (sign-up by SMS code, password login and change, account data, deletion). */
final class MemberApi extends Api {

    MemberApi(StubServer server) {
        super(server);
        on("member", "reg", this::register);
        on("member", "login", this::login);
        on("member", "info", call -> info(call.user()));
        on("member", "save", this::save);
        on("member", "edit_psw", this::editPassword);
        on("member", "userinfo", this::userInfo);
        on("member", "push_id", this::pushId);
        on("member", "del", call -> {
            store().deleteUser(call.nid());
            return Reply.ok("账号已注销", "");
        });
    }

    /** Signs in with an SMS code; a phone seen for the first time makes a new user. */
    private Reply register(Call call) {
        String phone = call.required("phone", "请输入手机号");
        if (!store().useSmsCode(phone, call.param("code"))) {
            return Reply.fail("验证码错误");
        }
        JSONObject user = store().userByPhone(phone);
        if (user == null) {
            user = store().createUser(phone);
        }
        user.put("from", call.param("from"));
        return Reply.ok("登录成功", session(user));
    }

    private Reply login(Call call) {
        JSONObject user = store().userByPhone(call.param("phone"));
        String password = call.param("psw");
        if (user == null || password.isEmpty() || !Store.hash(password).equals(user.getString("psw"))) {
            return Reply.fail("手机号或密码错误");
        }
        return Reply.ok("登录成功", session(user));
    }

    /** Another user's public card. */
    private Reply userInfo(Call call) {
        call.user();
        JSONObject user = store().user(call.param("nid"));
        if (user == null) {
            return Reply.fail("用户不存在");
        }
        JSONObject data = new JSONObject();
        for (String field : new String[] {"nid", "nickname", "avatar", "sex"}) {
            data.put(field, user.getString(field));
        }
        return Reply.ok(data);
    }

    /** Keeps the device's push id for each push platform ("mixpush", "getui"). */
    private Reply pushId(Call call) {
        JSONObject user = call.user();
        String regId = call.required("reg_id", "缺少推送ID");
        JSONObject ids = user.getJSONObject("push_ids");
        if (ids == null) {
            ids = new JSONObject();
            user.put("push_ids", ids);
        }
        ids.put(call.param("platform"), regId);
        server.log("push id of " + user.getString("nid") + " (" + call.param("platform") + "): " + regId);
        return Reply.ok("ok", "");
    }

    /** Sets the password; once one is set, the old one must be given to change it. */
    private Reply editPassword(Call call) {
        JSONObject user = call.user();
        String current = user.getString("psw");
        if (!current.isEmpty() && !Store.hash(call.param("old_psw")).equals(current)) {
            return Reply.fail("原密码错误");
        }
        String password = call.param("psw");
        if (password.length() < 6) {
            return Reply.fail("密码至少6位");
        }
        user.put("psw", Store.hash(password));
        return Reply.ok("密码已修改", "");
    }

    private JSONObject session(JSONObject user) {
        JSONObject data = new JSONObject();
        data.put("nid", user.getString("nid"));
        data.put("access_token", store().newToken(user.getString("nid")));
        for (String field : new String[] {"sex", "avatar", "nickname", "province", "city"}) {
            data.put(field, user.getString(field) == null ? "" : user.getString(field));
        }
        data.put("point", String.valueOf(user.getIntValue("point")));
        return data;
    }

    private Reply info(JSONObject user) {
        JSONObject data = new JSONObject();
        for (String field : new String[] {"nid", "nickname", "sex", "birth", "avatar", "phone", "verify"}) {
            data.put(field, user.getString(field) == null ? "" : user.getString(field));
        }
        return Reply.ok(data);
    }

    /** A new avatar, given as the URL of an upload or as the file itself, waits for review. */
    private Reply save(Call call) {
        JSONObject user = call.user();
        String avatar = call.param("avatar");
        Call.Upload file = call.files.get("avatar_upfile");
        if (file != null) {
            avatar = server.uploadUrl(store().saveUpload(file.fileName, file.bytes));
        }
        if (avatar.isEmpty()) {
            return Reply.fail("没有要保存的内容");
        }
        user.put("avatar_sh", avatar);
        JSONObject data = new JSONObject();
        data.put("avatar", avatar);
        return Reply.ok("头像已提交审核", data);
    }
}
