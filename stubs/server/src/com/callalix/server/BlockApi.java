package com.callalix.server;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.Map;

/** "friend": a user's block list (block, unblock, list_block). */
final class BlockApi extends Api {

    BlockApi(StubServer server) {
        super(server);
        on("friend", "blocked", this::block);
        on("friend", "unblock", this::unblock);
        on("friend", "list_block", this::list);
    }

    private Reply block(Call call) {
        String nid = call.nid();
        String target = call.required("rece_id", "缺少用户");
        if (target.equals(nid)) {
            return Reply.fail("不能拉黑自己");
        }
        if (store().user(target) == null) {
            return Reply.fail("用户不存在");
        }
        store().block(nid, target);
        return Reply.ok("已加入黑名单", "");
    }

    private Reply unblock(Call call) {
        if (!store().unblock(call.nid(), call.param("rece_id"))) {
            return Reply.fail("该用户不在黑名单中");
        }
        return Reply.ok("已移出黑名单", "");
    }

    /** Newest first: blocked_id, nickname, avatar, inputtime (when blocked). */
    private Reply list(Call call) {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> block : store().blockedBy(call.nid()).entrySet()) {
            JSONObject user = store().user(block.getKey());
            if (user == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("blocked_id", block.getKey());
            item.put("nickname", user.getString("nickname"));
            item.put("avatar", user.getString("avatar"));
            item.put("inputtime", block.getValue());
            list.add(0, item);
        }
        return Reply.ok(list);
    }
}
