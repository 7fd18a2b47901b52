/*
 * Checks that a WeChat PayResp, sent through the OpenSDK's MMessageActV2 as WeChat would, reaches
 * WXEntryActivity through the WXPayEntryActivity entry. payReply builds that intent and reads it
 * back from Robolectric's started activities. broadcastAfter runs the activity on it and keeps
 * only the WECHAT_PAY_ broadcasts sent meanwhile, requiring exactly one. The test maps error codes
 * 0, -2 and -1 to the success, cancel and error actions.
 */
package com.callalix.app.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

/** WeChat's pay reply, sent as WeChat sends it to the pay entry, becomes the app's broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WXEntryActivityTest {

    /** The intent WeChat sends the app with this pay reply. */
    private static Intent payReply(int errCode) {
        Application app = RuntimeEnvironment.getApplication();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = "wx0001";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // send starts the target activity from the application context. Robolectric does not run
        // it but records the intent, which getNextStartedActivity returns.
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The app's pay broadcast sent while WXEntryActivity handles the reply (the SDK sends its own too). */
    private static Intent broadcastAfter(Intent reply) {
        // Counting broadcasts first lets the filter see only those sent while this reply is
        // handled. The action prefix then drops the SDK's own broadcasts.
        int seen = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, reply).create().get();
        // The activity must finish within create once it has handled the reply.
        assertTrue(activity.isFinishing());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        List<Intent> pay = sent.subList(seen, sent.size()).stream()
                .filter(i -> i.getAction().startsWith("com.callalix.app.WECHAT_PAY_")).collect(Collectors.toList());
        assertEquals(1, pay.size());
        return pay.get(0);
    }

    @Test
    public void payRepliesBecomeTheirBroadcasts() {
        Intent paid = payReply(0);
        ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(paid, 0);
        // The pay entry resolves to an alias whose target is WXEntryActivity, so the reply is
        // handled there.
        assertEquals(WXEntryActivity.class.getName(), entry.activityInfo.targetActivity);

        Intent success = broadcastAfter(paid);
        assertEquals("com.callalix.app.WECHAT_PAY_SUCCESS", success.getAction());
        assertEquals(0, success.getIntExtra("result_code", -1));
        // The success broadcast is limited to the app's package.
        assertEquals("com.callalix.app", success.getPackage());

        assertEquals("com.callalix.app.WECHAT_PAY_CANCEL", broadcastAfter(payReply(-2)).getAction());
        Intent error = broadcastAfter(payReply(-1));
        assertEquals("com.callalix.app.WECHAT_PAY_ERROR", error.getAction());
        // The error broadcast carries the SDK's error code under error_code.
        assertEquals(-1, error.getIntExtra("error_code", 0));
    }
}
