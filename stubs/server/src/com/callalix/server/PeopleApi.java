package com.callalix.server;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finding and meeting people: recommended members ("member" tuijian), reporting a user (jubao),
 * a remark on a user (bz), not seeing a user's content (no_look), search ("dynamic" so) and the
 * follow lists ("dynamic" guanzhu_user, myfans). Blocks are BlockApi's.
 */
final class PeopleApi extends Api {

    static final int PAGE_SIZE = 10;

    /** Reports in the order they came: nid, to_nid, content, inputtime. Only jubao uses them. */
    private final List<JSONObject> reports = new ArrayList<>();

    PeopleApi(StubServer server) {
        super(server);
        on("member", "tuijian", this::recommend);
        on("member", "jubao", this::report);
        on("member", "bz", this::remark);
        on("member", "no_look", this::hide);
        on("dynamic", "so", this::search);
        on("dynamic", "guanzhu_user", call -> userList(store().followingOf(call.nid())));
        on("dynamic", "myfans", call -> userList(store().fansOf(call.nid())));
    }

    /**
     * The other users, newest first, a page at a time; users blocked either way and users whose
     * content the viewer hid are left out.
     */
    private Reply recommend(Call call) {
        String nid = call.nid();
        int page = Math.max(1, call.intParam("page", 1));
        List<JSONObject> users;
        synchronized (store()) {
            users = new ArrayList<>(store().users.values());
        }
        List<JSONObject> shown = new ArrayList<>();
        for (int i = users.size() - 1; i >= 0; i--) {
            String other = users.get(i).getString("nid");
            if (!other.equals(nid) && !store().blocks(nid, other) && !store().blocks(other, nid)
                    && !store().hides(nid, other)) {
                shown.add(users.get(i));
            }
        }
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(shown.size(), page * PAGE_SIZE); i++) {
            data.add(card(shown.get(i), nid));
        }
        return Reply.ok(data);
    }

    /** A member card: the profile, verify mark and whether the viewer follows the user (isGz 1). */
    private JSONObject card(JSONObject user, String viewer) {
        JSONObject card = new JSONObject();
        String nid = user.getString("nid");
        card.put("nid", nid);
        for (String field : XqApi.PROFILE) {
            card.put(field, user.getString(field) == null ? "" : user.getString(field));
        }
        card.put("avatar", user.getString("avatar"));
        card.put("verify", user.getString("verify"));
        card.put("isGz", store().follows(viewer, nid) ? 1 : 0);
        return card;
    }

    /** The other user named by the field; unknown users and oneself are refused. */
    private String other(Call call, String field) {
        String nid = call.nid();
        String target = call.required(field, "缺少用户");
        if (store().user(target) == null) {
            throw Reply.fail("用户不存在");
        }
        if (target.equals(nid)) {
            throw Reply.fail("不能对自己操作");
        }
        return target;
    }

    /** Keeps the report for review; the review team reads it in the server's log. */
    private Reply report(Call call) {
        String target = other(call, "to_nid");
        String reason = call.required("content", "请选择举报类型");
        JSONObject report = new JSONObject();
        report.put("nid", call.nid());
        report.put("to_nid", target);
        report.put("content", reason);
        report.put("inputtime", Store.now());
        synchronized (reports) {
            reports.add(report);
        }
        server.log("Report from " + call.nid() + " on " + target + ": " + reason);
        return Reply.ok("举报成功，等待官方审核", "");
    }

    private Reply remark(Call call) {
        String target = other(call, "to_nid");
        store().setRemark(call.nid(), target, call.required("to_bz", "请输入备注名称"));
        return Reply.ok("备注成功", "");
    }

    private Reply hide(Call call) {
        store().hide(call.nid(), other(call, "to_nid"));
        return Reply.ok("已设置不看该用户内容", "");
    }

    /** Users whose nickname holds the keyword, and posts whose text does, newest first. */
    private Reply search(Call call) {
        String viewer = call.nid();
        String keyword = call.required("kw", "请输入关键词").toLowerCase(Locale.ROOT);
        List<JSONObject> users;
        List<JSONObject> posts;
        synchronized (store()) {
            users = new ArrayList<>(store().users.values());
            posts = new ArrayList<>(store().posts.values());
        }
        JSONArray foundUsers = new JSONArray();
        for (int i = users.size() - 1; i >= 0; i--) {
            JSONObject user = users.get(i);
            if (user.getString("nickname").toLowerCase(Locale.ROOT).contains(keyword)) {
                JSONObject row = new JSONObject();
                for (String field : new String[] {"nid", "nickname", "sex", "avatar"}) {
                    row.put(field, user.getString(field));
                }
                foundUsers.add(row);
            }
        }
        JSONArray foundPosts = new JSONArray();
        for (int i = posts.size() - 1; i >= 0; i--) {
            String content = posts.get(i).getString("content");
            if (content != null && content.toLowerCase(Locale.ROOT).contains(keyword)) {
                foundPosts.add(store().postView(posts.get(i), viewer));
            }
        }
        if (foundUsers.isEmpty() && foundPosts.isEmpty()) {
            return Reply.fail("未搜索到相关信息");
        }
        JSONObject data = new JSONObject();
        data.put("users", foundUsers);
        data.put("dynamic", foundPosts);
        return Reply.ok(data);
    }

    /** nid, nickname and avatar of each user that still exists. */
    private Reply userList(List<String> nids) {
        JSONArray data = new JSONArray();
        for (String nid : nids) {
            JSONObject user = store().user(nid);
            if (user != null) {
                JSONObject row = new JSONObject();
                for (String field : new String[] {"nid", "nickname", "avatar"}) {
                    row.put(field, user.getString(field));
                }
                data.add(row);
            }
        }
        return Reply.ok(data);
    }
}
