package com.callalix.server;

import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The account settings: moving the account to another phone ("member" edit_phone), whether the
 * profile is public ("member" setting_info / setting, field no_see) and the users' feedback
 * ("feedback", which has no act).
 */
final class AccountApi extends Api {

    /** Feedback as received: nid, content, file (the URLs of its uploaded images), inputtime. */
    private final List<JSONObject> feedback = new ArrayList<>();

    AccountApi(StubServer server) {
        super(server);
        on("member", "edit_phone", this::editPhone);
        on("member", "setting_info", this::settingInfo);
        on("member", "setting", this::setting);
        on("feedback", null, this::feedback);
    }

    /** The new phone must be free and confirmed by the code the server sent to it. */
    private Reply editPhone(Call call) {
        JSONObject user = call.user();
        String phone = call.param("phone");
        if (!phone.matches("1[3-9]\\d{9}")) {
            return Reply.fail("手机号格式不正确");
        }
        if (phone.equals(user.getString("phone"))) {
            return Reply.fail("新手机号与当前手机号相同");
        }
        if (store().userByPhone(phone) != null) {
            return Reply.fail("该手机号已被使用");
        }
        if (!store().useSmsCode(phone, call.param("code"))) {
            return Reply.fail("验证码错误");
        }
        user.put("phone", phone);
        return Reply.ok("手机号已修改", "");
    }

    private Reply settingInfo(Call call) {
        JSONObject user = call.user();
        JSONObject data = new JSONObject();
        data.put("no_see", user.getString("no_see") == null ? "0" : user.getString("no_see"));
        return Reply.ok(data);
    }

    /** no_see "1" hides the profile, "0" shows it. */
    private Reply setting(Call call) {
        JSONObject user = call.user();
        String noSee = call.param("no_see");
        if (!noSee.equals("0") && !noSee.equals("1")) {
            return Reply.fail("参数错误");
        }
        user.put("no_see", noSee);
        return Reply.ok("设置成功", "");
    }

    private Reply feedback(Call call) {
        String nid = call.nid();
        String content = call.required("content", "请输入反馈内容");
        JSONObject entry = new JSONObject();
        entry.put("nid", nid);
        entry.put("content", content);
        entry.put("file", call.all("file[]"));
        entry.put("inputtime", Store.now());
        synchronized (feedback) {
            feedback.add(entry);
        }
        server.log("feedback from " + nid + ": " + content + " " + call.all("file[]"));
        return Reply.ok("反馈提交成功", "");
    }
}
