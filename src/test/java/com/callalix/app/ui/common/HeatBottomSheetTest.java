/*
 * Drives the heat sheet inside MainActivity against the test server and checks what each payment
 * leaves on the server. Before each test a fresh process agrees to privacy, and an author signs up
 * and saves a post. showSheet opens the sheet for that post's aid and the author's nid, and call
 * reads the payer's balance and heat records back afterwards. One test buys 30 stones and pays for
 * a 20-stone choice, expecting the record screen and a balance of 10. The other pays with no
 * stones and expects the recharge screen with nothing spent.
 */
package com.callalix.app.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.recharge.HeatDeliveryRecordActivity;
import com.callalix.app.ui.recharge.StoneRechargeActivity;
import com.callalix.server.TestBilling;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The heat sheet as posts, user pages and cards show it: balance, type and amount, paying with stones. */
@RunWith(RobolectricTestRunner.class)
public class HeatBottomSheetTest {

    private JSONObject author;
    private String aid;

    @Before
    public void postToHeat() throws Exception {
        TestApp.newProcess();
        TestApp.agreePrivacy();
        author = TestServer.signUp();
        // The new post's id comes back under data.aid.
        aid = TestServer.call("dynamic", Map.of("act", "save", "access_token", author.getString("access_token"),
                "content", "海边的晚霞")).getJSONObject("data").getString("aid");
    }

    private static JSONObject call(JSONObject user, String key, String act, String... fields) throws Exception {
        // Map.of gives an immutable map, so it is copied into a HashMap before the extra fields go
        // in.
        Map<String, String> map = new java.util.HashMap<>(Map.of("act", act, "access_token", user.getString("access_token")));
        // fields alternates keys and values, so with four entries the loop runs for i = 0 and 2;
        // an odd count throws at fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            map.put(fields[i], fields[i + 1]);
        }
        return TestServer.call(key, map);
    }

    /** MainActivity showing the sheet for the post, as the post and user pages do. */
    private HeatBottomSheetFragment showSheet(MainActivity main) throws Exception {
        HeatBottomSheetFragment sheet = HeatBottomSheetFragment.newInstance(aid, author.getString("nid"));
        sheet.show(main.getSupportFragmentManager(), "HeatBottomSheet");
        // show only commits the transaction; idling lets it run, so requireView has a view to
        // return.
        Waits.idle();
        return sheet;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void heatIsPaidWithStonesAndTheRecordsOpen() throws Exception {
        JSONObject me = TestApp.signedInUser("男");
        // With 30 stones the default 6 is affordable, and after the 20-stone choice below 10
        // remain, as the balance check at the end expects.
        TestBilling.buyStones(me, 30);
        MainActivity main = TestApp.launchMain().get();
        HeatBottomSheetFragment sheet = showSheet(main);
        View view = sheet.requireView();
        assertEquals("内容加热", text(view, R.id.tv_title));
        assertEquals("6个", text(view, R.id.tv_total_amount));
        // The balance arrives from the server after the sheet opens, so it is waited for rather
        // than read at once.
        Waits.until("the balance", () -> text(view, R.id.tv_current_stones).equals("30"));

        view.findViewById(R.id.ll_heat_city).performClick();
        view.findViewById(R.id.ll_heat_1000).performClick();
        assertEquals("20个", text(view, R.id.tv_total_amount));
        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_check_1000).getVisibility());
        view.findViewById(R.id.btn_pay).performClick();
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        Waits.until("the heat record screen", () -> shadowOf(main).peekNextStartedActivity() != null);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HeatDeliveryRecordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("加热成功", ShadowToast.getTextOfLatestToast());
        // Idle so the sheet's dismissal has run before isAdded is checked.
        Waits.idle();
        assertFalse(sheet.isAdded());
        assertEquals("10", call(me, "xq", "myinfo").getJSONObject("data").getString("point"));
        // This is the only heat so far, so it sits at index 0.
        JSONObject record = call(me, "jifen_ls", "log_use", "check_status", "").getJSONArray("data").getJSONObject(0);
        assertEquals("同城", record.getString("hot_type"));
        assertEquals("1000", record.getString("heat_value"));
        assertEquals(aid, record.getJSONObject("tz").getString("aid"));
    }

    @Test
    public void tooFewStonesOpenRechargeInstead() throws Exception {
        JSONObject me = TestApp.signedInUser("女");
        MainActivity main = TestApp.launchMain().get();
        HeatBottomSheetFragment sheet = showSheet(main);
        // Waits until point appears in the user_info prefs, the sign that the balance fetch
        // finished, before reading the field.
        Waits.until("the balance", () -> TestApp.prefs("user_info").contains("point"));
        assertEquals("0", text(sheet.requireView(), R.id.tv_current_stones));

        // With 0 stones even the default 6-stone amount can't be paid, so paying leads to recharge
        // instead.
        sheet.requireView().findViewById(R.id.btn_pay).performClick();
        Waits.idle();
        assertEquals(StoneRechargeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(sheet.isAdded());
        // Nothing was charged: there is no heat record and the balance is still 0.
        assertEquals(0, call(me, "jifen_ls", "log_use", "check_status", "").getJSONArray("data").length());
        assertEquals("0", call(me, "xq", "myinfo").getJSONObject("data").getString("point"));
    }
}
