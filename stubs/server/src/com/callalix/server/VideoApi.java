package com.callalix.server;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** "dynamic" list_video: the posts that carry a video, newest first, a page at a time. */
final class VideoApi extends Api {

    static final int PAGE_SIZE = 10;

    VideoApi(StubServer server) {
        super(server);
        on("dynamic", "list_video", this::listVideo);
    }

    /** page counts from 1 (the default); a page past the end is an empty list. */
    private Reply listVideo(Call call) {
        String viewer = call.user == null ? "" : call.user.getString("nid");
        int page = Math.max(1, call.intParam("page", 1));
        List<JSONObject> videos = new ArrayList<>();
        synchronized (store()) {
            for (JSONObject post : store().posts.values()) {
                String video = post.getString("videos");
                if (video != null && !video.isEmpty()) {
                    videos.add(0, store().postView(post, viewer));
                }
            }
        }
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(videos.size(), page * PAGE_SIZE); i++) {
            data.add(videos.get(i));
        }
        return Reply.ok(data);
    }
}
