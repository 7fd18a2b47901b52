/*
 * Tests the stone recharge screen against the test server and TestBilling. The first test covers
 * the balance, the amount options, the agreement dialog, the records link and the payment-method
 * dialog. Then come an Alipay purchase, a WeChat Pay purchase and the purchase record list. pay()
 * drives the buy button and the method dialog, and serverPoint reads the balance the server holds,
 * which stays 0 until TestBilling.pay marks an order paid. After that, either a result message
 * sent to the activity's handler or the check run on resume credits six stones, the default
 * option.
 */
package com.callalix.app.ui.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.server.TestBilling;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

/** Recharge (balance, amounts, agreement, payment method), Alipay, WeChat Pay and the purchase records. */
@RunWith(RobolectricTestRunner.class)
public class StoneRechargeTest {

    /**
     * Signed in before each test; its token feeds serverPoint, and its nid finds its orders
     * through TestBilling.lastOrder.
     */
    private JSONObject user;

    @Before
    public void signIn() {
        TestApp.newProcess();
        TestApp.agreePrivacy();
        user = TestApp.signedInUser("男");
    }

    /** The screen as the profile menu and the heat sheet open it. */
    private static ActivityController<StoneRechargeActivity> openRecharge() {
        // setup() creates, starts and resumes the screen, and Waits.idle lets its startup work
        // finish before views are read. The controller is returned so a test can pause and resume
        // the screen later.
        ActivityController<StoneRechargeActivity> controller = Robolectric.buildActivity(StoneRechargeActivity.class,
                new Intent(TestApp.context(), StoneRechargeActivity.class)).setup();
        Waits.idle();
        return controller;
    }

    private String serverPoint() {
        try {
            // Reads point from xq myinfo. A checked exception becomes an AssertionError, so the
            // method can run inside a Waits.until lambda.
            return TestServer.call("xq", Map.of("act", "myinfo", "access_token", user.getString("access_token")))
                    .getJSONObject("data").getString("point");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searches the window's decor view, so any id in the activity's content is found.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Buy, then choose the method in the payment dialog and confirm. */
    private static void pay(Activity activity, int methodRow) {
        // methodRow 0 is Alipay and 1 is WeChat Pay, the order the first test asserts. The dialog
        // read is the latest shown, which is the method dialog this click opens.
        activity.findViewById(R.id.btn_purchase).performClick();
        Waits.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView methods = dialog.findViewById(R.id.recycler_view);
        methods.getChildAt(methodRow).performClick();
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
    }

    private static boolean toastIs(String text) {
        // Calling equals on the expected text makes a null latest toast give false instead of
        // throwing.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rechargeScreenShowsBalanceAmountsAgreementRecordsAndPaymentMethods() {
        // The heat sheet keeps the balance as a string.
        TestApp.prefs("user_info").edit().putString("point", "12").commit();
        StoneRechargeActivity activity = openRecharge().get();
        assertEquals("12", text(activity, R.id.tv_current_stones));

        View six = activity.findViewById(R.id.ll_option_6);
        View thirty = activity.findViewById(R.id.ll_option_30);
        // The 6 option starts selected; a tap on 30 moves the selected background and gives 6 the
        // plain one.
        assertEquals(R.drawable.bg_recharge_option_selected, shadowOf(six.getBackground()).getCreatedFromResId());
        thirty.performClick();
        assertEquals(R.drawable.bg_recharge_option_selected, shadowOf(thirty.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_recharge_option, shadowOf(six.getBackground()).getCreatedFromResId());

        activity.findViewById(R.id.tv_service_agreement).performClick();
        Dialog agreement = ShadowDialog.getLatestDialog();
        WebView page = agreement.findViewById(R.id.wv_agreement);
        assertEquals("https://www.app.example/about/agreement.html", shadowOf(page).getLastLoadedUrl());
        agreement.findViewById(R.id.btn_confirm).performClick();
        assertFalse(agreement.isShowing());

        activity.findViewById(R.id.tv_purchase_record).performClick();
        assertEquals(PurchaseRecordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // After closing the agreement and starting the records screen, the buy button must open
        // the method dialog, with Alipay checked by default.
        activity.findViewById(R.id.btn_purchase).performClick();
        Waits.idle();
        Dialog methods = ShadowDialog.getLatestDialog();
        assertEquals("选择支付方式", text(methods.getWindow().getDecorView(), R.id.tv_title));
        RecyclerView rows = methods.findViewById(R.id.recycler_view);
        assertEquals(2, rows.getChildCount());
        assertEquals("支付宝支付", text(rows.getChildAt(0), R.id.tv_name));
        assertEquals("微信支付", text(rows.getChildAt(1), R.id.tv_name));
        assertTrue(((RadioButton) rows.getChildAt(0).findViewById(R.id.radio_button)).isChecked());
        // The choice is single: checking WeChat unchecks Alipay.
        rows.getChildAt(1).performClick();
        Waits.idle();
        assertTrue(((RadioButton) rows.getChildAt(1).findViewById(R.id.radio_button)).isChecked());
        assertFalse(((RadioButton) rows.getChildAt(0).findViewById(R.id.radio_button)).isChecked());
        // Closing the dialog places no order and leaves the buy button enabled.
        methods.findViewById(R.id.iv_close).performClick();
        assertFalse(methods.isShowing());
        assertTrue(activity.findViewById(R.id.btn_purchase).isEnabled());
    }

    @Test
    public void alipayOrderStaysUnpaidAndOnlyAPaidResultCreditsTheStones() throws Exception {
        StoneRechargeActivity activity = openRecharge().get();
        // String.valueOf turns a possible null into text, so the wait ends on the first new order
        // id even if none existed before.
        String before = String.valueOf(TestBilling.lastOrder(""));
        pay(activity, 0);
        Waits.until("the shop's order", () -> !before.equals(String.valueOf(TestBilling.lastOrder(""))));
        String order = TestBilling.lastOrder("");

        // Alipay can't be reached here: PayTask answers a failure status.
        Waits.until("Alipay's answer", () -> toastIs("支付失败"));
        // After the failure answer the button is enabled again, and neither the screen nor the
        // server shows any credit.
        assertTrue(activity.findViewById(R.id.btn_purchase).isEnabled());
        assertEquals("0", text(activity, R.id.tv_current_stones));
        assertEquals("0", serverPoint());

        // Alipay's answer on a paid order; the stand-in's order is set paid by this test alone.
        TestBilling.pay(order);
        Field field = StoneRechargeActivity.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(activity);
        // Reaches the private handler by reflection and sends message 1 with a resultStatus map.
        // The expected credit of 6 comes from the 6 option still being selected.
        handler.sendMessage(Message.obtain(handler, 1, Map.of("resultStatus", "9000")));
        Waits.until("the server's credit", () -> serverPoint().equals("6"));
        assertTrue(toastIs("支付成功"));
        assertEquals("6", text(activity, R.id.tv_current_stones));
    }

    @Test
    public void wechatPayWithoutWeChatSaysSoAndThePayCheckFindsTheOrderUnpaid() throws Exception {
        ActivityController<StoneRechargeActivity> controller = openRecharge();
        StoneRechargeActivity activity = controller.get();
        pay(activity, 1);
        // With WeChat chosen, the buy button stays disabled until the no-WeChat dialog is
        // answered.
        assertFalse(activity.findViewById(R.id.btn_purchase).isEnabled());
        Waits.until("the no-WeChat dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog noWeChat = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("未检测到微信客户端，请先安装微信", text(noWeChat.getWindow().getDecorView(), android.R.id.message));
        noWeChat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.idle();
        assertTrue(activity.findViewById(R.id.btn_purchase).isEnabled());
        // The order is made on the server even without WeChat, which is what the checks on resume
        // look up.
        String order = TestBilling.lastOrder(user.getString("nid"));
        assertNotNull(order);

        // Back on the screen, the app asks the pay check.
        controller.pause().resume();
        Waits.until("the pay check", () -> toastIs("支付失败"));
        assertEquals("0", serverPoint());

        // Once the order is paid, a second resume gives the success toast and a credit of 6.
        TestBilling.pay(order);
        controller.pause().resume();
        Waits.until("the paid check and the credit", () -> toastIs("支付成功") && serverPoint().equals("6"));
        assertEquals("6", text(activity, R.id.tv_current_stones));
    }

    @Test
    public void purchaseRecordsListTheOrdersMade() throws Exception {
        StoneRechargeActivity recharge = openRecharge().get();
        recharge.findViewById(R.id.tv_purchase_record).performClick();
        Intent records = shadowOf(recharge).getNextStartedActivity();
        // Built before any order exists, this screen must show its empty view.
        PurchaseRecordActivity empty = Robolectric.buildActivity(PurchaseRecordActivity.class, records).setup().get();
        Waits.until("no records", () -> empty.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);

        TestBilling.buyStones(user, 30);
        // Adds an unpaid order on top of the paid one buyStones made. The amount is in hundredths:
        // 600 shows as ¥6.00.
        TestServer.call("wxpay", Map.of("description", "灵石6个", "amount", "600", "access_token", user.getString("access_token")));
        // A new screen built from the same intent loads the records again, now two of them.
        PurchaseRecordActivity list = Robolectric.buildActivity(PurchaseRecordActivity.class, records).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        Waits.until("the records", () -> rows.getChildCount() == 2);
        View newest = rows.getChildAt(0);
        // The newest order, the wxpay one, comes first; the buyStones order below it shows as
        // paid.
        assertEquals("订单号: " + TestBilling.lastOrder(user.getString("nid")), text(newest, R.id.tv_order_no));
        assertEquals("灵石6个", text(newest, R.id.tv_product));
        assertEquals("¥6.00", text(newest, R.id.tv_price));
        assertEquals("未支付", text(newest, R.id.tv_status));
        assertEquals("平台: android", text(newest, R.id.tv_platform));
        assertEquals("已支付", text(rows.getChildAt(1), R.id.tv_status));
        assertNotEquals(View.VISIBLE, list.findViewById(R.id.tv_empty).getVisibility());
    }
}
