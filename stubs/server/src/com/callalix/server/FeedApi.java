package com.callalix.server;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * The feed ("dynamic" list, list_gz), deleting one's own post ("dynamic" del) and counting a
 * post's shares ("dynamic" share).
 */
final class FeedApi extends Api {

    static final int PAGE_SIZE = 10;

    FeedApi(StubServer server) {
        super(server);
        on("dynamic", "list", this::list);
        on("dynamic", "list_gz", this::listFollowed);
        on("dynamic", "del", this::delete);
        on("dynamic", "share", this::share);
    }

    /** Everyone's posts; with local=1, those whose author lives in the viewer's city. */
    private Reply list(Call call) {
        String viewer = call.user == null ? "" : call.user.getString("nid");
        if (!"1".equals(call.param("local"))) {
            return page(call, viewer, post -> true);
        }
        String city = call.user == null ? null : call.user.getString("city");
        if (city == null || city.isEmpty()) {
            return page(call, viewer, post -> false);
        }
        return page(call, viewer, post -> {
            JSONObject author = store().user(post.getString("nid"));
            return author != null && city.equals(author.getString("city"));
        });
    }

    /** Posts of the users the viewer follows. */
    private Reply listFollowed(Call call) {
        String viewer = call.nid();
        List<String> followed = store().followingOf(viewer);
        return page(call, viewer, post -> followed.contains(post.getString("nid")));
    }

    /** One page of the matching posts, newest first, as the viewer sees them. */
    private Reply page(Call call, String viewer, Predicate<JSONObject> shown) {
        List<JSONObject> posts;
        synchronized (store()) {
            posts = new ArrayList<>(store().posts.values());
        }
        Collections.reverse(posts);
        posts.removeIf(shown.negate());
        int from = (Math.max(call.intParam("page", 1), 1) - 1) * PAGE_SIZE;
        JSONArray data = new JSONArray();
        for (int i = from; i < Math.min(from + PAGE_SIZE, posts.size()); i++) {
            data.add(store().postView(posts.get(i), viewer));
        }
        return Reply.ok(data);
    }

    private Reply delete(Call call) {
        String nid = call.nid();
        JSONObject post = store().post(call.param("aid"));
        if (post == null) {
            return Reply.fail("动态不存在或已删除");
        }
        if (!nid.equals(post.getString("nid"))) {
            return Reply.fail("只能删除自己的动态");
        }
        store().deletePost(post.getString("aid"));
        return Reply.ok("删除成功", "");
    }

    private Reply share(Call call) {
        JSONObject post = store().post(call.param("aid"));
        if (post == null) {
            return Reply.fail("动态不存在或已删除");
        }
        JSONObject data = new JSONObject();
        synchronized (store()) {
            post.put("shares", post.getIntValue("shares") + 1);
            data.put("shares", post.getIntValue("shares"));
        }
        return Reply.ok("分享成功", data);
    }
}
