package com.callalix.server;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

/** "notice" list: what others did to the user's posts (comments, likes), newest first. */
final class NoticeApi extends Api {

    NoticeApi(StubServer server) {
        super(server);
        on("notice", "list", this::list);
    }

    /** Each notice with its sender; listing them marks them read. */
    private Reply list(Call call) {
        JSONArray data = new JSONArray();
        for (JSONObject notice : store().readNotices(call.nid())) {
            JSONObject sender = store().user(notice.getString("sender_id"));
            JSONObject senderView = new JSONObject();
            senderView.put("nickname", sender == null ? "已注销" : sender.getString("nickname"));
            senderView.put("avatar", sender == null ? "" : sender.getString("avatar"));
            notice.put("sender", senderView);
            data.add(notice);
        }
        return Reply.ok(data);
    }
}
