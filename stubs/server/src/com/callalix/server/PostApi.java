package com.callalix.server;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

/** "dynamic" save and show: writing a post (or editing one's own) and reading one. */
final class PostApi extends Api {

    PostApi(StubServer server) {
        super(server);
        on("dynamic", "save", this::save);
        on("dynamic", "show", this::show);
    }

    /** aid "0" makes a new post; another aid saves over that post, if it is the user's own. */
    private Reply save(Call call) {
        String nid = call.nid();
        String content = call.param("content");
        String photos = call.param("photos");
        String video = call.param("mp4");
        if (content.isEmpty() && photos.isEmpty() && video.isEmpty()) {
            return Reply.fail("内容不能为空");
        }
        String aid = call.param("aid");
        JSONObject post;
        if (aid.isEmpty() || aid.equals("0")) {
            post = store().createPost(nid);
        } else {
            post = store().post(aid);
            if (post == null || !nid.equals(post.getString("nid"))) {
                return Reply.fail("只能编辑自己的动态");
            }
        }
        JSONArray pics = new JSONArray();
        for (String url : photos.split("\\|")) {
            if (!url.isEmpty()) {
                pics.add(url);
            }
        }
        post.put("content", content);
        post.put("pics", pics);
        post.put("pics_big", pics);
        post.put("videos", video);
        post.put("video_pic", call.param("mp4_pic"));
        post.put("video_time", call.param("video_time").isEmpty() ? "0" : call.param("video_time"));
        JSONObject data = new JSONObject();
        data.put("aid", post.getString("aid"));
        return Reply.ok("发布成功", data);
    }

    /** One post, counted as viewed, in data.info. */
    private Reply show(Call call) {
        JSONObject post = store().post(call.param("aid"));
        if (post == null) {
            return Reply.fail("动态不存在或已删除");
        }
        post.put("views", post.getIntValue("views") + 1);
        String viewer = call.user == null ? "" : call.user.getString("nid");
        JSONObject data = new JSONObject();
        data.put("info", store().postView(post, viewer));
        return Reply.ok(data);
    }
}
