/*
 * Robolectric tests that drive the stub server through TestServer: each call names a server key
 * and passes form fields, and the JSON reply is read for msg, success or data. The first test
 * creates a recharge order, reports it with good and bad signatures before and after TestBilling
 * marks it paid, and checks that stones are credited once and only to the buyer. The second buys
 * 20 stones, then spends them on heat for a post with jifen_ls give and checks the balance and the
 * use log.
 */
package com.callalix.server;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.callalix.app.testing.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

/** The server's stones: orders credited only once paid, and heat paid only with stones one has. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoneApiTest {

    @Before
    public void startServer() {
        TestServer.get();
    }

    /**
     * Fields come in name, value pairs, so call("xq", "act", "myinfo", "access_token", t) sends
     * {act=myinfo, access_token=t}; an odd count throws on fields[i + 1], and a repeated name
     * keeps its last value.
     */
    private static JSONObject call(String key, String... fields) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            map.put(fields[i], fields[i + 1]);
        }
        return TestServer.call(key, map);
    }

    /**
     * Reads the balance as a string from the myinfo reply, so the tests compare against "0", "30"
     * and so on.
     */
    private static String point(JSONObject user) throws Exception {
        return call("xq", "act", "myinfo", "access_token", user.getString("access_token"))
                .getJSONObject("data").getString("point");
    }

    /**
     * Only the orderNo and sign vary per call, so each test can pair one user's session with
     * another user's signature.
     */
    private static JSONObject report(JSONObject user, String orderNo, String sign) throws Exception {
        return call("member", "act", "purchase_android", "access_token", user.getString("access_token"),
                "orderNo", orderNo, "nid", user.getString("nid"), "sign", sign);
    }

    @Test
    public void anOrderCreditsItsStonesOnlyOnceAndOnlyWhenPaid() throws Exception {
        JSONObject buyer = TestServer.signUp();
        JSONObject other = TestServer.signUp();
        assertEquals("0", point(buyer));
        // No access_token is sent here, so the order is not tied to the buyer until it is
        // reported.
        String no = call("pay_recharge", "pname", "灵石30个", "price", "30.00", "from", "android", "_d", "1")
                .getJSONObject("data").getString("orderNo");
        String sign = StoneApi.sign(no, buyer.getString("nid"));

        // A signature made for the other user's nid is refused even with the buyer's token.
        assertEquals("签名错误", report(buyer, no, StoneApi.sign(no, other.getString("nid"))).getString("msg"));
        // A valid signature on an unpaid order credits nothing, as the next line checks.
        assertEquals("订单未支付", report(buyer, no, sign).getString("msg"));
        assertEquals("0", point(buyer));

        TestBilling.pay(no);
        // Once paid, the 30.00 order credits 30 stones.
        assertEquals(1, report(buyer, no, sign).getInt("success"));
        assertEquals("30", point(buyer));
        // A second report of the same paid order is refused and the balance stays at 30.
        assertEquals("订单已入账", report(buyer, no, sign).getString("msg"));
        // After the buyer has claimed the order, it is unknown to anyone else, even with a
        // signature valid for them.
        assertEquals("订单不存在", report(other, no, StoneApi.sign(no, other.getString("nid"))).getString("msg"));
        assertEquals("30", point(buyer));
        assertEquals("0", point(other));

        JSONArray orders = call("jifen_ls", "act", "log_buy", "access_token", buyer.getString("access_token")).getJSONArray("data");
        assertEquals(1, orders.length());
        assertEquals(no, orders.getJSONObject(0).getString("order_no"));
        assertEquals("已支付", orders.getJSONObject(0).getString("status"));
    }

    @Test
    public void heatCostsStonesTheUserHasAndIsRecordedUnderReview() throws Exception {
        JSONObject author = TestServer.signUp();
        String aid = call("dynamic", "act", "save", "access_token", author.getString("access_token"), "content", "山")
                .getJSONObject("data").getString("aid");
        JSONObject payer = TestServer.signUp();
        String token = payer.getString("access_token");
        // Leaves the payer with exactly 20 stones.
        TestBilling.buyStones(payer, 20);

        JSONObject tooMany = call("jifen_ls", "act", "give", "access_token", token, "to_aid", aid, "to_num", "30", "hot_type", "全网");
        assertEquals("灵石不足", tooMany.getString("msg"));
        // Post id 999999 does not exist, so the give fails even though 6 stones are affordable.
        assertEquals("动态不存在或已删除", call("jifen_ls", "act", "give", "access_token", token, "to_aid", "999999",
                "to_num", "6", "hot_type", "全网").getString("msg"));
        // Neither failed give took stones or left a use record.
        assertEquals("20", point(payer));
        assertEquals(0, call("jifen_ls", "act", "log_use", "access_token", token, "check_status", "").getJSONArray("data").length());

        // Spending all 20 stones succeeds, so a balance equal to the cost is enough.
        assertEquals(1, call("jifen_ls", "act", "give", "access_token", token, "to_nid", "", "to_aid", aid, "to_num", "20",
                "hot_type", "同城").getInt("success"));
        assertEquals("0", point(payer));
        JSONObject record = call("jifen_ls", "act", "log_use", "access_token", token, "check_status", "0")
                .getJSONArray("data").getJSONObject(0);
        // The record for the 20 stones holds heat_value "1000", and tz carries the post's author
        // and its content as title.
        assertEquals("1000", record.getString("heat_value"));
        assertEquals(author.getString("nid"), record.getJSONObject("tz").getString("nid"));
        assertEquals("山", record.getJSONObject("tz").getString("title"));
        assertEquals(0, call("jifen_ls", "act", "log_use", "access_token", token, "check_status", "-1").getJSONArray("data").length());
    }
}
