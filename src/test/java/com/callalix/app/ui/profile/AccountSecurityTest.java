/*
 * Exercises AccountSecurityActivity against the test server: showing the account, copying the nid,
 * opening the nickname, avatar and verification entries, changing the password and phone, and
 * cancelling the account. setUp signs a user in, builds the activity and waits until the nid label
 * matches the session, which shows that the account's data has loaded. dialog clicks a row and
 * returns the dialog fragment found by tag, type fills one of its fields, and waitForToast polls
 * the latest toast. The shared shown helper records whichever fragment attaches to an activity's
 * manager during a click.
 */
package com.callalix.app.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.common.AvatarOptionsBottomSheetFragment;
import com.callalix.app.ui.login.LoginDialogActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Account and security: the account's data, password, phone, and cancelling the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountSecurityTest {

    /**
     * Sign-in reply for the test user; its nid, nickname, phone and token are the values the
     * screen is checked against.
     */
    private JSONObject session;
    private AccountSecurityActivity security;

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        session = TestApp.signedInUser("女");
        security = Robolectric.buildActivity(AccountSecurityActivity.class).setup().get();
        // Until this matches, the screen still shows what it had before the server's reply.
        Waits.until("the account's data", () -> text(R.id.tv_nid).equals(nid()));
    }

    private String nid() {
        return session.optString("nid");
    }

    private String text(int id) {
        return ((TextView) security.findViewById(id)).getText().toString();
    }

    /**
     * Shows the first three and last four digits of an 11-digit number: 13812345678 becomes
     * 138****5678. A phone shorter than 7 characters throws.
     */
    private static String masked(String phone) {
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    /**
     * Row clicks add a dialog fragment to the activity's manager; idling runs the transaction so
     * the tag lookup can find it.
     */
    private DialogFragment dialog(int row, String tag) {
        security.findViewById(row).performClick();
        Waits.idle();
        DialogFragment dialog = (DialogFragment) security.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    private static void type(DialogFragment dialog, int id, String text) {
        ((EditText) dialog.requireView().findViewById(id)).setText(text);
    }

    private static void waitForToast(String text) {
        Waits.until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The fragment a click shows (avatar sheet, nickname dialog, chat), with its view built. */
    static Fragment shown(FragmentActivity activity, Runnable click) {
        // The listener fires for any fragment attached to the activity's own manager during the
        // click; an AtomicReference is used because the lambda cannot assign a local.
        AtomicReference<Fragment> shown = new AtomicReference<>();
        // The listener stays registered after the call, so later calls on the same activity keep
        // adding listeners; each one stores the latest fragment attached.
        activity.getSupportFragmentManager().addFragmentOnAttachListener((fm, fragment) -> shown.set(fragment));
        click.run();
        // Attaching and building the view both happen when the looper idles; the view check below
        // depends on that.
        Waits.idle();
        assertNotNull("the click showed nothing", shown.get());
        assertNotNull("no view", shown.get().getView());
        return shown.get();
    }

    @Test
    public void theAccountIsShownAndItsEntriesOpen() throws Exception {
        assertEquals(session.getString("nickname"), text(R.id.tv_nickname));
        assertEquals(masked(session.getString("phone")), text(R.id.tv_phone));
        // A fresh account has not been verified, so the verify status shows the unverified label.
        assertEquals("未认证", text(R.id.tv_verify_status));

        // Tapping the nid row puts the nid on the clipboard as the primary clip's first item.
        security.findViewById(R.id.layout_nid).performClick();
        ClipboardManager clipboard = (ClipboardManager) security.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(nid(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        security.findViewById(R.id.layout_verify_identity).performClick();
        // The verify entry starts VerifyIdentityActivity for a result.
        assertEquals(VerifyIdentityActivity.class.getName(),
                shadowOf(security).getNextStartedActivityForResult().intent.getComponent().getClassName());

        Fragment nickname = shown(security, () -> security.findViewById(R.id.layout_nickname).performClick());
        // The nickname dialog receives the current nickname as its current_nickname argument.
        assertEquals(session.getString("nickname"), nickname.requireArguments().getString("current_nickname"));
        Fragment avatar = shown(security, () -> security.findViewById(R.id.layout_avatar).performClick());
        assertTrue(avatar instanceof AvatarOptionsBottomSheetFragment);
    }

    @Test
    public void anExpiredTokenShowsTheCachedAccountAndLeavingBeforeTheReplyDoesNotCrash() throws Exception {
        // With an invalid token the info request fails, and the screen falls back to the nickname
        // cached in user_info.
        TestApp.prefs("user_info").edit().putString("access_token", "expired").commit();
        AccountSecurityActivity again = Robolectric.buildActivity(AccountSecurityActivity.class).setup().get();
        Waits.until("the cached nickname", () -> session.optString("nickname")
                .equals(((TextView) again.findViewById(R.id.tv_nickname)).getText().toString()));

        // The token is restored and the cached nickname dropped, so the nickname coming back marks
        // the moment the new reply has been written.
        TestApp.prefs("user_info").edit().putString("access_token", session.getString("access_token"))
                .remove("nickname").commit();
        // The activity is destroyed right after create, before its request answers.
        Robolectric.buildActivity(AccountSecurityActivity.class).create().destroy();
        // The reply still lands after the destroy and stores the nickname in prefs.
        Waits.until("the reply", () -> TestApp.prefs("user_info").contains("nickname"));
        // The pause and final idle give any callback queued by the reply time to run on the
        // destroyed activity; the test passes if nothing throws.
        Thread.sleep(300);
        Waits.idle();
    }

    @Test
    public void aPasswordIsSetThenChangedOnlyWithTheRightOldOne() throws Exception {
        // The new account has no password yet, so the first save needs only the new one.
        DialogFragment password = dialog(R.id.layout_change_password, "EditPasswordDialog");
        type(password, R.id.et_password, "secret1");
        password.requireView().findViewById(R.id.btn_confirm).performClick();
        waitForToast("密码已修改");
        // A successful change closes the dialog and sets RESULT_OK on the screen.
        assertNull(security.getSupportFragmentManager().findFragmentByTag("EditPasswordDialog"));
        assertEquals(Activity.RESULT_OK, shadowOf(security).getResultCode());

        password = dialog(R.id.layout_change_password, "EditPasswordDialog");
        type(password, R.id.et_old_password, "wrong11");
        type(password, R.id.et_password, "secret2");
        password.requireView().findViewById(R.id.btn_confirm).performClick();
        waitForToast("原密码错误");
        // With a wrong old password the dialog stays added, keeping what was typed.
        assertTrue("a wrong old password keeps the dialog", password.isAdded());

        // The new password field still holds secret2 from the previous attempt.
        type(password, R.id.et_old_password, "secret1");
        password.requireView().findViewById(R.id.btn_confirm).performClick();
        waitForToast("密码已修改");
        // Logging in with the new password proves that the server stored it.
        JSONObject login = TestServer.call("member", Map.of("act", "login",
                "phone", session.getString("phone"), "psw", "secret2"));
        assertEquals(1, login.getInt("success"));
    }

    @Test
    public void thePhoneMovesToAFreeNumberConfirmedByCode() throws Exception {
        // A phone already owned by another account; asking to move to it must be refused.
        String taken = TestServer.signUp().getString("phone");
        String phone = TestServer.newPhone();
        DialogFragment dialog = dialog(R.id.layout_change_phone, "EditPhoneDialog");
        View getCode = dialog.requireView().findViewById(R.id.btn_get_code);
        // The same dialog is used twice: first the taken number, then a free one.
        for (String number : new String[] {taken, phone}) {
            // Moving the clock forward 60 seconds ends the code button's countdown from the
            // previous round; on the first round there is none yet.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            assertTrue("a code may be asked for again after a minute", getCode.isEnabled());
            type(dialog, R.id.et_phone, number);
            getCode.performClick();
            waitForToast("验证码已发送");
            // Sending a code disables the button until the countdown ends.
            assertFalse(getCode.isEnabled());
            // The test server reports the code it sent, which stands in for reading the SMS.
            type(dialog, R.id.et_verification_code, TestServer.smsCode(number));
            dialog.requireView().findViewById(R.id.btn_confirm).performClick();
            waitForToast(number.equals(taken) ? "该手机号已被使用" : "手机号已修改");
        }
        // Only the free number is accepted, and the screen shows it masked.
        Waits.until("the new phone", () -> text(R.id.tv_phone).equals(masked(phone)));
        assertEquals(phone, TestApp.prefs("user_info").getString("phone", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(security).getResultCode());
    }

    @Test
    public void cancellingTheAccountDeletesItAfterConfirmation() throws Exception {
        security.findViewById(R.id.layout_delete_account).performClick();
        // The delete row starts AccountCancelActivity without a result; the intent is reused to
        // build it twice.
        Intent intent = shadowOf(security).getNextStartedActivity();
        assertEquals(AccountCancelActivity.class.getName(), intent.getComponent().getClassName());

        AccountCancelActivity cancel = Robolectric.buildActivity(AccountCancelActivity.class, intent).setup().get();
        cancel.findViewById(R.id.btn_think_again).performClick();
        // Thinking again finishes the screen and leaves the stored session in place.
        assertTrue(cancel.isFinishing());
        assertFalse(TestApp.prefs("user_info").getAll().isEmpty());

        cancel = Robolectric.buildActivity(AccountCancelActivity.class, intent).setup().get();
        cancel.findViewById(R.id.btn_confirm_cancel).performClick();
        // A separate final copy, because the lambda below cannot capture the reassigned cancel.
        AccountCancelActivity confirmed = cancel;
        Waits.until("the account is gone", confirmed::isFinishing);
        // Confirming clears user_info, opens the login screen and finishes.
        assertTrue(TestApp.prefs("user_info").getAll().isEmpty());
        assertEquals(LoginDialogActivity.class.getName(),
                shadowOf(cancel).getNextStartedActivity().getComponent().getClassName());
        JSONObject info = TestServer.call("member", Map.of("act", "info", "access_token", session.getString("access_token")));
        // The old token no longer signs in on the server, so info answers with the login-required
        // message.
        assertEquals("请先登录", info.getString("msg"));
    }
}
