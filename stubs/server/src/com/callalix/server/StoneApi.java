package com.callalix.server;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Stones (the user field "point"): "member" purchase_android, the app's report of a paid order,
 * which credits the order's stones once; "jifen_ls" give (heat a post or a user's card with
 * stones), log_use (one's heat records) and log_buy (one's orders).
 */
final class StoneApi extends Api {

    /** Views bought with one stone. */
    static final int VIEWS_PER_STONE = 50;

    private final Billing billing;
    /** Heat records, oldest first: nid (payer), to_nid, to_aid ("0" = the user's card), hot_type, to_num, heat_value, check_status, is_done, reason, start_heat. */
    private final List<JSONObject> heats = new ArrayList<>();

    StoneApi(StubServer server, Billing billing) {
        super(server);
        this.billing = billing;
        on("member", "purchase_android", this::purchase);
        on("jifen_ls", "give", this::give);
        on("jifen_ls", "log_use", this::heatRecords);
        on("jifen_ls", "log_buy", this::orders);
    }

    /** The signature the app puts on its report: MD5 of orderNo;nid;_____ in hex. */
    static String sign(String orderNo, String nid) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((orderNo + ";" + nid + ";_____").getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The order becomes the user's; its stones (one a yuan) are credited once billing says it is paid. */
    private Reply purchase(Call call) {
        String nid = call.nid();
        String orderNo = call.required("orderNo", "缺少订单号");
        if (!sign(orderNo, nid).equals(call.param("sign"))) {
            return Reply.fail("签名错误");
        }
        JSONObject order = billing.order(orderNo);
        JSONObject user = call.user();
        synchronized (billing) {
            if (order == null || !(order.getString("nid").isEmpty() || order.getString("nid").equals(nid))) {
                return Reply.fail("订单不存在");
            }
            order.put("nid", nid);
            if (!order.getBooleanValue("paid")) {
                return Reply.fail("订单未支付");
            }
            if (order.getBooleanValue("credited")) {
                return Reply.fail("订单已入账");
            }
            order.put("credited", true);
        }
        int stones = new BigDecimal(order.getString("price")).intValue();
        synchronized (store()) {
            user.put("point", user.getIntValue("point") + stones);
        }
        return Reply.ok("充值成功", pointData(user));
    }

    /** Heats a post (to_aid) or, with to_aid "0", the card of user to_nid, for to_num stones. */
    private Reply give(Call call) {
        JSONObject user = call.user();
        int stones = call.intParam("to_num", 0);
        if (stones <= 0) {
            return Reply.fail("请选择加热数量");
        }
        String aid = call.param("to_aid").isEmpty() ? "0" : call.param("to_aid");
        String toNid;
        if (aid.equals("0")) {
            toNid = call.param("to_nid");
            if (store().user(toNid) == null) {
                return Reply.fail("用户不存在");
            }
        } else {
            JSONObject post = store().post(aid);
            if (post == null) {
                return Reply.fail("动态不存在或已删除");
            }
            toNid = post.getString("nid");
        }
        JSONObject heat = new JSONObject();
        heat.put("nid", user.getString("nid"));
        heat.put("to_nid", toNid);
        heat.put("to_aid", aid);
        heat.put("hot_type", call.required("hot_type", "请选择加热类型"));
        heat.put("to_num", stones);
        heat.put("heat_value", stones * VIEWS_PER_STONE);
        heat.put("check_status", "0");
        heat.put("is_done", 0);
        heat.put("reason", "");
        heat.put("start_heat", Store.now());
        synchronized (store()) {
            int point = user.getIntValue("point");
            if (point < stones) {
                return Reply.fail("灵石不足");
            }
            user.put("point", point - stones);
            heats.add(heat);
        }
        return Reply.ok("加热成功", pointData(user));
    }

    /** One's heat records, newest first; check_status "" gives all, else those in that state. */
    private Reply heatRecords(Call call) {
        String nid = call.nid();
        String status = call.param("check_status");
        JSONArray list = new JSONArray();
        synchronized (store()) {
            for (JSONObject heat : heats) {
                if (nid.equals(heat.getString("nid")) && (status.isEmpty() || status.equals(heat.getString("check_status")))) {
                    list.add(0, heatView(heat, nid));
                }
            }
        }
        return Reply.ok(list);
    }

    private JSONObject heatView(JSONObject heat, String viewer) {
        JSONObject view = new JSONObject();
        for (String field : new String[] {"hot_type", "check_status", "reason", "start_heat"}) {
            view.put(field, heat.getString(field));
        }
        int done = heat.getIntValue("is_done");
        view.put("heat_value", heat.getString("heat_value"));
        view.put("is_done", done);
        view.put("heat_remain", done == 1 ? "0" : heat.getString("heat_value"));
        JSONObject target = store().user(heat.getString("to_nid"));
        JSONObject toUser = new JSONObject();
        toUser.put("nickname", target == null ? "" : target.getString("nickname"));
        view.put("to_user", toUser);

        String aid = heat.getString("to_aid");
        JSONObject tz = new JSONObject();
        tz.put("aid", aid);
        tz.put("nid", heat.getString("to_nid"));
        JSONObject post = aid.equals("0") ? null : store().post(aid);
        if (post != null) {
            JSONObject shown = store().postView(post, viewer);
            JSONArray pics = shown.getJSONArray("pics");
            tz.put("title", shown.getString("content"));
            tz.put("thumb", pics != null && !pics.isEmpty() ? pics.getString(0) : shown.getString("video_pic"));
            for (String field : new String[] {"views", "shares", "favs", "likes"}) {
                tz.put(field, shown.getString(field));
            }
        } else {
            tz.put("title", toUser.getString("nickname"));
            tz.put("thumb", target == null ? "" : target.getString("avatar"));
            tz.put("views", String.valueOf(store().visitorCount(heat.getString("to_nid"))));
            tz.put("shares", "0");
            tz.put("favs", "0");
            tz.put("likes", "0");
        }
        int heatOfTarget = 0;
        for (JSONObject other : heats) {
            if (aid.equals(other.getString("to_aid")) && heat.getString("to_nid").equals(other.getString("to_nid"))) {
                heatOfTarget += other.getIntValue("heat_value");
            }
        }
        tz.put("heat", String.valueOf(heatOfTarget));
        view.put("tz", tz);
        return view;
    }

    /** One's orders, newest first, with whether billing has them paid. */
    private Reply orders(Call call) {
        JSONArray list = new JSONArray();
        for (JSONObject order : billing.ordersOf(call.nid())) {
            JSONObject row = new JSONObject();
            for (String field : new String[] {"order_no", "pname", "price", "from", "create_time"}) {
                row.put(field, order.getString(field));
            }
            row.put("status", order.getBooleanValue("paid") ? "已支付" : "未支付");
            list.add(row);
        }
        return Reply.ok(list);
    }

    private static JSONObject pointData(JSONObject user) {
        JSONObject data = new JSONObject();
        data.put("point", String.valueOf(user.getIntValue("point")));
        return data;
    }
}
