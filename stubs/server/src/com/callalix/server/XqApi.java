package com.callalix.server;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** "xq": the dating profile (editing one's own, one's own summary, looking at another's). */
final class XqApi extends Api {

    /** The profile fields a user may set; those from toage on describe the partner sought. */
    static final List<String> PROFILE = List.of("nickname", "sex", "birth", "age", "tall", "weight",
            "province", "city", "area", "province_jg", "city_jg", "area_jg", "zhiye", "ysr", "xueli",
            "hyzk", "zhufang", "gouche", "note", "toage", "toages", "tocm", "tocms", "toysr", "toxueli",
            "tohyzk", "toworkcity");

    XqApi(StubServer server) {
        super(server);
        on("xq", "save", this::save);
        on("xq", "myinfo", this::myInfo);
        on("xq", "show", this::show);
    }

    private Reply save(Call call) {
        JSONObject user = call.user();
        boolean changed = false;
        for (String field : PROFILE) {
            if (call.has(field)) {
                String value = call.param(field);
                if (field.equals("nickname") && value.isEmpty()) {
                    return Reply.fail("昵称不能为空");
                }
                user.put(field, value);
                changed = true;
            }
        }
        return changed ? Reply.ok("保存成功", "") : Reply.fail("没有要保存的内容");
    }

    private Reply myInfo(Call call) {
        JSONObject user = call.user();
        String nid = user.getString("nid");
        user.put("phone_com", call.param("phone_com"));
        JSONObject data = new JSONObject();
        data.put("nid", nid);
        data.put("nickname", user.getString("nickname"));
        data.put("avatar", user.getString("avatar"));
        data.put("avatar_sh", user.getString("avatar_sh"));
        data.put("verify", user.getString("verify"));
        data.put("verify_bz", user.getString("verify_bz") == null ? "" : user.getString("verify_bz"));
        data.put("point", String.valueOf(user.getIntValue("point")));
        putCounts(data, nid);
        int filled = (int) PROFILE.stream().filter(f -> user.getString(f) != null && !user.getString(f).isEmpty()).count();
        data.put("completion_rate", String.valueOf(filled * 100 / PROFILE.size()));
        return Reply.ok(data);
    }

    /**
     * Another user's page with their posts, newest first, in dynamic_list, and the viewer's remark
     * on them in bz; the look is recorded as a visit.
     */
    private Reply show(Call call) {
        JSONObject viewer = call.user();
        JSONObject user = store().user(call.required("nid", "缺少用户"));
        if (user == null) {
            return Reply.fail("用户不存在");
        }
        String nid = user.getString("nid");
        store().visit(viewer.getString("nid"), nid);
        JSONObject data = new JSONObject();
        data.put("nid", nid);
        for (String field : PROFILE) {
            data.put(field, user.getString(field) == null ? "" : user.getString(field));
        }
        data.put("live", live(user));
        data.put("avatar", user.getString("avatar"));
        data.put("verify", user.getString("verify"));
        data.put("isGz", store().follows(viewer.getString("nid"), nid) ? "1" : "0");
        data.put("bz", store().remark(viewer.getString("nid"), nid));
        putCounts(data, nid);
        List<JSONObject> posts;
        synchronized (store()) {
            posts = new ArrayList<>(store().posts.values());
        }
        JSONArray dynamicList = new JSONArray();
        for (int i = posts.size() - 1; i >= 0; i--) {
            if (nid.equals(posts.get(i).getString("nid"))) {
                dynamicList.add(store().postView(posts.get(i), viewer.getString("nid")));
            }
        }
        data.put("dynamic_list", dynamicList);
        return Reply.ok(data);
    }

    /**
     * The residence in one line from province, city and district as ProfileStep3Activity stores
     * them, leaving out the picker's "请选择" and a city named as its province (the municipalities).
     */
    private static String live(JSONObject user) {
        StringBuilder live = new StringBuilder();
        String last = "";
        for (String field : List.of("province", "city", "area")) {
            String part = user.getString(field);
            if (part != null && !part.equals("请选择") && !part.equals(last)) {
                live.append(part);
                last = part;
            }
        }
        return live.toString();
    }

    private void putCounts(JSONObject data, String nid) {
        data.put("gz_count", String.valueOf(store().followingOf(nid).size()));
        data.put("bgz_count", String.valueOf(store().fansOf(nid).size()));
        data.put("lookme_count", String.valueOf(store().visitorCount(nid)));
    }
}
