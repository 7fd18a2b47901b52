/*
 * Checks WXPayService.getWXPayPrepayId against the test server. An unknown token must return the
 * login error. A valid token must return JSON pay parameters that carry the server's latest order
 * and a signature that checks out with the public key in the app's assets.
 */
package com.callalix.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.Waits;
import com.callalix.app.utils.WXPayUtils;
import com.callalix.server.TestBilling;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.concurrent.atomic.AtomicReference;

/** WeChat Pay's parameters: the server's prepay order, signed with the key pair in the assets. */
@RunWith(RobolectricTestRunner.class)
public class WXPayServiceTest {

    @Test
    public void payParamsCarryTheServersOrderAndASignatureThePublicKeyVerifies() throws Exception {
        TestApp.newProcess();
        JSONObject user = TestApp.signedInUser("男");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WXPayService service = new WXPayService(activity, () -> { });
        AtomicReference<String> params = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>();

        // The same product and amount with a token the server rejects. Only the error callback is
        // expected.
        service.getWXPayPrepayId("灵石6个", 600, "no-such-token", params::set, error::set);
        Waits.until("the refusal", () -> error.get() != null);
        assertEquals("请先登录", error.get());

        service.getWXPayPrepayId("灵石6个", 600, user.getString("access_token"), params::set, error::set);
        Waits.until("the pay parameters", () -> params.get() != null);
        JSONObject pay = new JSONObject(params.get());
        assertEquals(TestBilling.lastOrder(user.getString("nid")), pay.getString("out_trade_no"));
        assertEquals("Sign=WXPay", pay.getString("package"));
        // The nonce has 32 characters.
        assertEquals(32, pay.getString("noncestr").length());
        // The signed text is appid, timestamp, noncestr and prepay_id, each followed by a newline,
        // including the last one.
        String signed = pay.getString("appid") + "\n" + pay.getString("timestamp") + "\n"
                + pay.getString("noncestr") + "\n" + pay.getString("prepay_id") + "\n";
        PublicKey key;
        try (InputStream in = activity.getAssets().open("wxpay_public_key.pem")) {
            key = WXPayUtils.loadPublicKeyFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(WXPayUtils.verify(signed, pay.getString("sign"), "SHA256withRSA", key));
        // Appending one character must make verification fail, which shows that verify really
        // checks the message.
        assertFalse(WXPayUtils.verify(signed + "x", pay.getString("sign"), "SHA256withRSA", key));
    }
}
