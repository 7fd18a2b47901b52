/*
 * Tests the stub server through TestServer.call, together with the app's FileUploader and
 * AESDecryption. The server flows covered are SMS sign-up, password login, token checks, profile
 * saving and account deletion. Each test makes sure the server is up via TestServer.get and
 * creates fresh phones or accounts, so tests do not depend on each other's users. The local call
 * helper turns alternating name/value varargs into an ordered request map.
 */
package com.callalix.app.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The app's network layer (ApiConfig, AESDecryption, FileUploader) against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerApiTest {

    @Before
    public void startServer() {
        TestServer.get();
    }

    /**
     * fields must alternate name and value. An odd count throws ArrayIndexOutOfBoundsException at
     * fields[i + 1], and a repeated name keeps its last value.
     */
    private static JSONObject call(String key, String... fields) {
        Map<String, String> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            map.put(fields[i], fields[i + 1]);
        }
        return TestServer.call(key, map);
    }

    @Test
    public void smsCodeSignsUpOnceAndWrongCodesAreRefused() throws Exception {
        String phone = TestServer.newPhone();
        // A malformed phone is refused with success 0 before a real code is sent to a fresh
        // number.
        assertEquals(0, call("sms", "act", "send", "phone", "12345").getInt("success"));
        assertEquals(1, call("sms", "act", "send", "phone", phone).getInt("success"));
        String code = TestServer.smsCode(phone);

        // The wrong code is picked so that it always differs from the real one: 111111 if the real
        // code is 000000, else 000000.
        JSONObject wrong = call("member", "act", "reg", "phone", phone, "code", code.equals("000000") ? "111111" : "000000");
        assertEquals(0, wrong.getInt("success"));
        assertEquals("验证码错误", wrong.getString("msg"));

        // The first successful registration returns a token, an empty sex and zero points.
        JSONObject first = call("member", "act", "reg", "phone", phone, "code", code).getJSONObject("data");
        assertTrue(first.getString("access_token").length() > 0);
        assertEquals("", first.getString("sex"));
        assertEquals("0", first.getString("point"));
        // Reusing the same code is refused, so a code is good for one registration.
        assertEquals(0, call("member", "act", "reg", "phone", phone, "code", code).getInt("success"));

        // A new code for the same phone signs in to the same nid but issues a different token.
        call("sms", "act", "send", "phone", phone);
        JSONObject again = call("member", "act", "reg", "phone", phone, "code", TestServer.smsCode(phone)).getJSONObject("data");
        assertEquals(first.getString("nid"), again.getString("nid"));
        assertNotEquals(first.getString("access_token"), again.getString("access_token"));
    }

    @Test
    public void passwordLoginNeedsTheRightPassword() throws Exception {
        JSONObject user = TestServer.signUp();
        String token = user.getString("access_token");
        // The first password change needs no old_psw. The second gives a wrong one and is refused,
        // so secret1 stays the password.
        assertEquals(1, call("member", "act", "edit_psw", "access_token", token, "psw", "secret1").getInt("success"));
        assertEquals("原密码错误", call("member", "act", "edit_psw", "access_token", token, "old_psw", "nope", "psw", "secret2").getString("msg"));

        // Because the change to secret2 was refused, logging in with secret2 fails and secret1
        // succeeds.
        JSONObject bad = call("member", "act", "login", "phone", user.getString("phone"), "psw", "secret2");
        assertEquals(0, bad.getInt("success"));
        assertEquals("手机号或密码错误", bad.getString("msg"));
        JSONObject good = call("member", "act", "login", "phone", user.getString("phone"), "psw", "secret1");
        assertEquals(user.getString("nid"), good.getJSONObject("data").getString("nid"));
    }

    @Test
    public void actionsWithoutAKnownTokenAskForLogin() throws Exception {
        for (String key : new String[] {"member", "xq"}) {
            // Both member info and xq myinfo refuse a token the server does not know.
            JSONObject reply = call(key, "act", key.equals("member") ? "info" : "myinfo", "access_token", "unknown");
            assertEquals(0, reply.getInt("success"));
            assertEquals("请先登录", reply.getString("msg"));
        }
        // With _d=1 and no token, the reply must still parse as JSON carrying the login message.
        JSONObject plain = call("member", "act", "info", "_d", "1");
        assertEquals("plain JSON with _d=1", "请先登录", plain.getString("msg"));
    }

    @Test
    public void profileEditsShowInInfoAndVisitsAreCounted() throws Exception {
        JSONObject me = TestServer.signUp();
        JSONObject other = TestServer.signUp();
        String token = me.getString("access_token");
        call("xq", "act", "save", "access_token", token, "sex", "女", "age", "26", "tall", "165");
        assertEquals(1, call("xq", "act", "save", "access_token", token, "nickname", "小美").getInt("success"));
        // An empty nickname is refused, so the saved nickname stays the one set just before.
        assertEquals(0, call("xq", "act", "save", "access_token", token, "nickname", "").getInt("success"));
        assertEquals(1, call("member", "act", "save", "access_token", token, "avatar", "http://x/a.jpg").getInt("success"));

        JSONObject info = call("member", "act", "info", "access_token", token).getJSONObject("data");
        assertEquals("小美", info.getString("nickname"));
        assertEquals("女", info.getString("sex"));

        // Another user's xq show counts as a visit, which is why myinfo later reports one look,
        // and isGz is "0" because no follow exists.
        JSONObject seen = call("xq", "act", "show", "access_token", other.getString("access_token"), "nid", me.getString("nid")).getJSONObject("data");
        assertEquals("26", seen.getString("age"));
        assertEquals("0", seen.getString("isGz"));

        JSONObject mine = call("xq", "act", "myinfo", "access_token", token).getJSONObject("data");
        assertEquals("1", mine.getString("lookme_count"));
        // The avatar saved through member save comes back under avatar_sh, while avatar stays
        // empty.
        assertEquals("http://x/a.jpg", mine.getString("avatar_sh"));
        assertEquals("", mine.getString("avatar"));
        assertTrue(Integer.parseInt(mine.getString("completion_rate")) > 0);
    }

    @Test
    public void deletedAccountsCanNoLongerSignIn() throws Exception {
        JSONObject user = TestServer.signUp();
        String token = user.getString("access_token");
        call("member", "act", "edit_psw", "access_token", token, "psw", "secret1");
        assertEquals(1, call("member", "act", "del", "access_token", token).getInt("success"));
        assertEquals("请先登录", call("member", "act", "info", "access_token", token).getString("msg"));
        assertEquals(0, call("member", "act", "login", "phone", user.getString("phone"), "psw", "secret1").getInt("success"));
    }

    @Test
    public void fileUploaderStoresTheFileThatItsUrlServes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The upload runs with a signed-up user's token stored in user_info; commit makes it
        // visible before uploadFile starts.
        context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("access_token", TestServer.signUp().getString("access_token")).commit();
        File file = new File(context.getCacheDir(), "note.txt");
        byte[] bytes = "hello callalix".getBytes("UTF-8");
        Files.write(file.toPath(), bytes);

        // The callback result is null until one callback fires. Failures are prefixed so the
        // assertion message shows the error.
        AtomicReference<String> result = new AtomicReference<>();
        FileUploader.uploadFile(context, Uri.fromFile(file), new FileUploader.UploadCallback() {
            @Override public void onSuccess(String url) { result.set(url); }
            @Override public void onFailure(String error) { result.set("failed: " + error); }
        });
        Waits.until("the upload", () -> result.get() != null);

        // The returned URL must lie under the server's uploads/ path and serve back exactly the
        // bytes written.
        assertTrue(result.get(), result.get().startsWith(ApiConfig.getServerUrl() + "uploads/"));
        assertArrayEquals(bytes, new URL(result.get()).openStream().readAllBytes());
    }

    @Test
    public void repliesThatCantBeOpenedDecryptToEmptyText() {
        // Input that is not valid cipher text, and null, both decrypt to the empty string instead
        // of throwing.
        assertEquals("", AESDecryption.safeDecrypt("not base64 cipher"));
        assertEquals("", AESDecryption.safeDecrypt(null));
    }
}
