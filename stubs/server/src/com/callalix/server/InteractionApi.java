package com.callalix.server;

import com.alibaba.fastjson2.JSONObject;

/**
 * Likes, favourites and follows ("dynamic" like, fav, guanzhu); each one toggles per user. A like
 * gives the post's author a notice.
 */
final class InteractionApi extends Api {

    InteractionApi(StubServer server) {
        super(server);
        on("dynamic", "like", this::like);
        on("dynamic", "fav", this::fav);
        on("dynamic", "guanzhu", this::follow);
    }

    private JSONObject post(Call call) {
        JSONObject post = store().post(call.param("aid"));
        if (post == null) {
            throw Reply.fail("动态不存在或已删除");
        }
        return post;
    }

    private Reply like(Call call) {
        String nid = call.nid();
        JSONObject post = post(call);
        boolean liked = store().toggleLike(post.getString("aid"), nid);
        if (liked) {
            store().addNotice(post.getString("nid"), nid, "tiezi", post.getString("aid"), "赞了你的动态");
        }
        return Reply.ok(liked ? "点赞成功" : "已取消点赞", "");
    }

    private Reply fav(Call call) {
        String nid = call.nid();
        boolean kept = store().toggleFav(post(call).getString("aid"), nid);
        return Reply.ok(kept ? "收藏成功" : "已取消收藏", "");
    }

    private Reply follow(Call call) {
        String nid = call.nid();
        String target = call.required("to_nid", "缺少用户");
        if (store().user(target) == null) {
            return Reply.fail("用户不存在");
        }
        if (target.equals(nid)) {
            return Reply.fail("不能关注自己");
        }
        return Reply.ok(store().toggleFollow(nid, target) ? "关注成功" : "已取消关注", "");
    }
}
