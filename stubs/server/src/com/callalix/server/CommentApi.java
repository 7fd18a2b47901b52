package com.callalix.server;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * "dynamic_pl": a post's comments with their replies, writing one (its author gets a notice),
 * liking one; "comment" like and unlike set the like as asked.
 */
final class CommentApi extends Api {

    /** cid -> users who like the comment. */
    private final Map<String, Set<String>> likes = new HashMap<>();

    CommentApi(StubServer server) {
        super(server);
        on("dynamic_pl", "list", this::list);
        on("dynamic_pl", "save", this::save);
        on("dynamic_pl", "like", this::like);
        on("comment", "like", call -> setLike(call, true));
        on("comment", "unlike", call -> setLike(call, false));
    }

    /** Top-level comments, newest first, each with its replies (oldest first) in "replys". */
    private Reply list(Call call) {
        String aid = call.param("aid");
        JSONObject post = store().post(aid);
        if (post == null) {
            return Reply.fail("动态不存在或已删除");
        }
        String viewer = call.user == null ? "" : call.user.getString("nid");
        List<JSONObject> all;
        synchronized (store()) {
            all = new ArrayList<>(store().comments);
        }
        JSONArray data = new JSONArray();
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject comment = all.get(i);
            if (!aid.equals(comment.getString("aid")) || !comment.getString("parent").isEmpty()) {
                continue;
            }
            JSONObject view = view(comment, post, viewer);
            JSONArray replies = new JSONArray();
            for (JSONObject reply : all) {
                if (comment.getString("cid").equals(reply.getString("parent"))) {
                    replies.add(view(reply, post, viewer));
                }
            }
            view.put("replys", replies);
            data.add(view);
        }
        return Reply.ok(data);
    }

    private JSONObject view(JSONObject comment, JSONObject post, String viewer) {
        JSONObject author = store().user(comment.getString("nid"));
        String cid = comment.getString("cid");
        JSONObject view = new JSONObject();
        view.put("cid", cid);
        view.put("content", comment.getString("content"));
        view.put("pic", "");
        view.put("likes", String.valueOf(likes.getOrDefault(cid, Set.of()).size()));
        view.put("is_like", likes.getOrDefault(cid, Set.of()).contains(viewer) ? "1" : "0");
        view.put("nid", comment.getString("nid"));
        view.put("avatar", author == null ? "" : author.getString("avatar"));
        view.put("nickname", author == null ? "已注销" : author.getString("nickname"));
        view.put("area", author == null || author.getString("city") == null ? "" : author.getString("city"));
        view.put("inputtime", comment.getString("inputtime"));
        view.put("is_author", comment.getString("nid").equals(post.getString("nid")) ? "1" : "0");
        JSONObject to = store().user(comment.getString("to_nid"));
        if (to != null) {
            JSONObject toView = new JSONObject();
            toView.put("nid", to.getString("nid"));
            toView.put("nickname", to.getString("nickname"));
            toView.put("is_author", to.getString("nid").equals(post.getString("nid")) ? "1" : "0");
            view.put("to", toView);
        }
        return view;
    }

    /** A comment on the post, or with cid a reply in that comment's thread. */
    private Reply save(Call call) {
        String nid = call.nid();
        JSONObject post = store().post(call.param("aid"));
        if (post == null) {
            return Reply.fail("动态不存在或已删除");
        }
        String content = call.required("content", "评论内容不能为空");
        String parent = "";
        String toNid = "";
        if (!call.param("cid").isEmpty()) {
            JSONObject answered = comment(call.param("cid"));
            if (answered == null) {
                return Reply.fail("评论不存在");
            }
            parent = answered.getString("parent").isEmpty() ? answered.getString("cid") : answered.getString("parent");
            toNid = call.param("to_nid").isEmpty() ? answered.getString("nid") : call.param("to_nid");
        }
        JSONObject comment = store().addComment(post.getString("aid"), nid, content, parent, toNid);
        store().addNotice(post.getString("nid"), nid, "tiezi", post.getString("aid"), "评论了你的动态：" + content);
        JSONObject data = new JSONObject();
        data.put("cid", comment.getString("cid"));
        return Reply.ok("评论成功", data);
    }

    private Reply like(Call call) {
        String nid = call.nid();
        JSONObject comment = comment(call.param("cid"));
        if (comment == null) {
            return Reply.fail("评论不存在");
        }
        String cid = comment.getString("cid");
        boolean liked;
        int count;
        synchronized (likes) {
            Set<String> set = likes.computeIfAbsent(cid, k -> new HashSet<>());
            liked = set.add(nid);
            if (!liked) {
                set.remove(nid);
            }
            count = set.size();
        }
        JSONObject data = new JSONObject();
        data.put("likes", count);
        data.put("is_like", liked ? "1" : "0");
        return Reply.ok(liked ? "点赞成功" : "已取消点赞", data);
    }

    private Reply setLike(Call call, boolean like) {
        String nid = call.nid();
        JSONObject comment = comment(call.param("cid"));
        if (comment == null) {
            return Reply.fail("评论不存在");
        }
        int count;
        synchronized (likes) {
            Set<String> set = likes.computeIfAbsent(comment.getString("cid"), k -> new HashSet<>());
            if (like) {
                set.add(nid);
            } else {
                set.remove(nid);
            }
            count = set.size();
        }
        JSONObject data = new JSONObject();
        data.put("likes", count);
        data.put("is_like", like ? "1" : "0");
        return Reply.ok(like ? "点赞成功" : "已取消点赞", data);
    }

    private JSONObject comment(String cid) {
        synchronized (store()) {
            for (JSONObject comment : store().comments) {
                if (comment.getString("cid").equals(cid)) {
                    return comment;
                }
            }
        }
        return null;
    }
}
