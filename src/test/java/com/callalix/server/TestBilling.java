package com.callalix.server;

import com.alibaba.fastjson2.JSONObject;
import com.callalix.app.testing.TestServer;

import java.util.List;
import java.util.Map;

/**
 * Test code alone: reads the billing stand-in's orders and sets one paid, as no start, setting or
 * app code can, to try the paid path.
 */
public final class TestBilling {

    private TestBilling() {
    }

    /** The newest order of user nid ("" for the orders no user has claimed yet), or null. */
    public static String lastOrder(String nid) {
        List<JSONObject> orders = TestServer.get().billing().ordersOf(nid);
        return orders.isEmpty() ? null : orders.get(0).getString("order_no");
    }

    public static void pay(String orderNo) {
        JSONObject order = TestServer.get().billing().order(orderNo);
        if (order == null) {
            throw new AssertionError("no order " + orderNo);
        }
        order.put("paid", true);
    }

    /** Gives the signed-in user stones as a paid Alipay order would: the order, paid, then the app's report. */
    public static void buyStones(org.json.JSONObject session, int stones) throws Exception {
        String price = stones + ".00";
        org.json.JSONObject order = TestServer.call("pay_recharge", Map.of("pname", "灵石" + stones + "个",
                "price", price, "from", "android", "site", "仙侣", "_d", "1")).getJSONObject("data");
        String no = order.getString("orderNo");
        pay(no);
        String nid = session.getString("nid");
        org.json.JSONObject reply = TestServer.call("member", Map.of("act", "purchase_android",
                "access_token", session.getString("access_token"), "pname", "灵石" + stones + "个", "price", price,
                "orderNo", no, "nid", nid, "sign", StoneApi.sign(no, nid)));
        if (reply.getInt("success") != 1) {
            throw new AssertionError(reply.toString());
        }
    }
}
