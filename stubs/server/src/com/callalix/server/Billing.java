/*
 * Stand-in for the billing services, which are not rebuilt: the shop's Alipay order address
 * (op=pay_recharge), WeChat Pay's prepay order (op=wxpay) and WeChat Pay's pay check
 * (pay/wxpay/wx_pay_check.php). It makes real order records, and every order stays unpaid: nothing
 * here or in the app marks an order paid; only test code may, to try the paid path.
 */
package com.callalix.server;

import com.alibaba.fastjson2.JSONObject;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import okhttp3.HttpUrl;

final class Billing extends Api {

    /** order_no -> order: order_no, pname, price, from, channel, nid ("" while unknown), paid, credited, create_time. */
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private int nextOrder = 1;

    Billing(StubServer server) {
        super(server);
        on("pay_recharge", null, this::alipayOrder);
        on("wxpay", null, this::wechatOrder);
        server.page("/pay/wxpay/wx_pay_check.php", this::payCheck);
    }

    synchronized JSONObject order(String orderNo) {
        return orders.get(orderNo);
    }

    synchronized List<JSONObject> ordersOf(String nid) {
        List<JSONObject> list = new ArrayList<>();
        orders.values().forEach(order -> {
            if (nid.equals(order.getString("nid"))) {
                list.add(0, order);
            }
        });
        return list;
    }

    /** The shop's order for Alipay: fields pname, price (yuan), from; no user is given. */
    private Reply alipayOrder(Call call) {
        JSONObject order = newOrder("alipay", call.required("pname", "缺少商品"), price(call.param("price")),
                call.param("from"), "");
        String no = order.getString("order_no");
        JSONObject data = new JSONObject();
        data.put("orderNo", no);
        data.put("orderStr", "out_trade_no=" + no + "&total_amount=" + order.getString("price")
                + "&subject=" + URLEncoder.encode(order.getString("pname"), StandardCharsets.UTF_8));
        return Reply.ok(data);
    }

    /** WeChat Pay's prepay order for the signed-in user: description, amount in fen. */
    private Reply wechatOrder(Call call) {
        String nid = call.nid();
        int fen = call.intParam("amount", 0);
        if (fen <= 0) {
            return Reply.fail("金额错误");
        }
        JSONObject order = newOrder("wechat", call.required("description", "缺少商品"),
                BigDecimal.valueOf(fen, 2), "android", nid);
        byte[] id = new byte[12];
        ThreadLocalRandom.current().nextBytes(id);
        JSONObject data = new JSONObject();
        data.put("prepay_id", "wx" + HexFormat.of().formatHex(id));
        data.put("out_trade_no", order.getString("order_no"));
        return Reply.ok(data);
    }

    /** WeChat Pay's answer on an order, plain JSON; a stand-in order is paid only if a test made it so. */
    private String payCheck(HttpUrl url) {
        String no = url.queryParameter("out_trade_no");
        JSONObject order = no == null ? null : order(no);
        JSONObject reply = new JSONObject();
        reply.put("out_trade_no", no);
        if (order == null) {
            reply.put("trade_state", "ORDERNOTEXIST");
            reply.put("trade_state_desc", "订单不存在");
        } else {
            boolean paid = order.getBooleanValue("paid");
            reply.put("trade_state", paid ? "SUCCESS" : "NOTPAY");
            reply.put("trade_state_desc", paid ? "支付成功" : "订单未支付");
        }
        return reply.toJSONString();
    }

    private static BigDecimal price(String yuan) {
        try {
            BigDecimal price = new BigDecimal(yuan).setScale(2);
            if (price.signum() > 0) {
                return price;
            }
        } catch (ArithmeticException | NumberFormatException e) {
            // answered below
        }
        throw Reply.fail("金额错误");
    }

    private synchronized JSONObject newOrder(String channel, String pname, BigDecimal price, String from, String nid) {
        JSONObject order = new JSONObject();
        String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", nextOrder++);
        order.put("order_no", no);
        order.put("pname", pname);
        order.put("price", price.toPlainString());
        order.put("from", from);
        order.put("channel", channel);
        order.put("nid", nid);
        order.put("paid", false);
        order.put("credited", false);
        order.put("create_time", Store.now());
        orders.put(no, order);
        return order;
    }
}
