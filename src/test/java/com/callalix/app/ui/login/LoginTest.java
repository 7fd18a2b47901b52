/*
 * Robolectric tests of LoginDialogActivity covering three cases: signing up with an SMS code,
 * refusing a bad phone number or a wrong code, and signing in with a password. openLogin gives
 * each test a fresh process and a built login activity. The helpers type into fields by view id,
 * click and then idle the looper, or wait for a given toast. SMS codes come from TestServer, which
 * logs each message it sends, so requestCode waits for that log line before reading the code. A
 * login counts as successful when the activity finishes, the user_info preferences hold the token
 * and user data, and the expected next activity was started.
 */
package com.callalix.app.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.Gestures;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Signing in by SMS code (after the slide check) and by password, and the input it refuses. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The activity under test, rebuilt before each test. Every helper acts on it.
     */
    private LoginDialogActivity login;

    @Before
    public void openLogin() {
        TestApp.newProcess();
        login = Robolectric.buildActivity(LoginDialogActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    /**
     * Idling after the click lets posted work, such as showing a dialog fragment, finish before
     * the test looks for it.
     */
    private void click(int id) {
        login.findViewById(id).performClick();
        Waits.idle();
    }

    /**
     * Polls until the latest toast has exactly this text. An older toast with the same text does
     * not count once a newer one has replaced it.
     */
    private void waitForToast(String text) {
        Waits.until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Asks for a code: the slide check first, then the server "sends" it. */
    private String requestCode(String phone) {
        // Typing the phone and clicking "get code" must open the SlideVerification dialog before
        // any code is sent.
        type(R.id.et_phone, phone);
        click(R.id.btn_get_code);
        DialogFragment slide = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("SlideVerification");
        assertNotNull("the slide check comes first", slide);
        View slider = slide.requireView().findViewById(R.id.view_slider);
        // The slider gets fixed bounds of 900 by 150 before the slide gesture, so the gesture
        // works on a view of known size.
        slider.layout(0, 0, 900, 150);
        Gestures.slide(slider, 0.75f);
        // Only after the server log shows an "SMS to <phone>" line is the code read back for that
        // phone.
        Waits.until("the code", () -> TestServer.get().log().stream().anyMatch(l -> l.startsWith("SMS to " + phone)));
        return TestServer.smsCode(phone);
    }

    /**
     * A fresh phone number has no account, so a successful code login continues to
     * ProfileStep1Activity and not to the main screen.
     */
    @Test
    public void smsCodeSignsUpAndOpensTheProfileSteps() {
        String phone = TestServer.newPhone();
        String code = requestCode(phone);
        Button getCode = login.findViewById(R.id.btn_get_code);
        // Right after the send, the code button is disabled and shows a countdown: one or more
        // digits followed by 秒.
        assertFalse("counting down", getCode.isEnabled());
        assertTrue(getCode.getText().toString(), getCode.getText().toString().matches("\\d+秒"));

        type(R.id.et_verification_code, code);
        ((CheckBox) login.findViewById(R.id.cb_agreement)).setChecked(true);
        click(R.id.btn_login);

        // The activity finishing marks success. The stored access_token must then be non-empty.
        Waits.until("login", () -> login.isFinishing());
        assertFalse(TestApp.prefs("user_info").getString("access_token", "").isEmpty());
        assertEquals(ProfileStep1Activity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongInputIsRefused() {
        // An eleven-digit number starting with 128 is refused with the invalid-number toast as
        // soon as "get code" is clicked.
        type(R.id.et_phone, "12812345678");
        click(R.id.btn_get_code);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        String phone = TestServer.newPhone();
        String code = requestCode(phone);
        // This always picks a code that differs from the real one: 654321 if the real code is
        // 123456, otherwise 123456.
        type(R.id.et_verification_code, code.equals("123456") ? "654321" : "123456");
        click(R.id.btn_login);
        // The agreement box is unchecked here, so login first shows AgreementConfirmDialog.
        // Agreeing ticks the box, and the login then reaches the server, which rejects the code.
        DialogFragment confirm = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("AgreementConfirmDialog");
        assertNotNull("the agreement must be accepted first", confirm);
        confirm.requireView().findViewById(R.id.btn_agree).performClick();

        assertTrue(((CheckBox) login.findViewById(R.id.cb_agreement)).isChecked());
        waitForToast("登录失败: 验证码错误");
        // A failed login keeps the dialog open and stores no token.
        assertFalse(login.isFinishing());
        assertTrue(TestApp.prefs("user_info").getString("access_token", "").isEmpty());
    }

    @Test
    public void passwordLoginOpensTheMainScreen() throws Exception {
        // The account gets a password and a sex through the member and xq server modules before
        // the UI is used. The sex check at the end reads back the value set here.
        JSONObject user = TestServer.signUp();
        String token = user.getString("access_token");
        TestServer.call("member", Map.of("act", "edit_psw", "access_token", token, "psw", "secret1"));
        TestServer.call("xq", Map.of("act", "save", "access_token", token, "sex", "男"));

        // Switching the login mode makes the password field visible.
        click(R.id.tv_switch_login);
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_password).getVisibility());
        type(R.id.et_phone, user.getString("phone"));
        ((CheckBox) login.findViewById(R.id.cb_agreement)).setChecked(true);
        // A wrong password is tried first, to see the failure toast, and then the same screen must
        // accept the right one.
        type(R.id.et_password, "secret2");
        click(R.id.btn_login);
        waitForToast("登录失败: 手机号或密码错误");

        type(R.id.et_password, "secret1");
        click(R.id.btn_login);
        Waits.until("login", () -> login.isFinishing());
        // After success, user_info holds the account's nid and sex, and MainActivity is the next
        // activity started.
        assertEquals(user.getString("nid"), TestApp.prefs("user_info").getString("nid", ""));
        assertEquals("男", TestApp.prefs("user_info").getString("sex", ""));
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
