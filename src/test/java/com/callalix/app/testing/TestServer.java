package com.callalix.app.testing;

import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.server.StubServer;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The stub server, started once per test sandbox on a free port that the app's setting names. */
public final class TestServer {

    private static StubServer server;
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 10_000_000));
    private static final OkHttpClient HTTP = new OkHttpClient();

    private TestServer() {
    }

    public static synchronized StubServer get() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty(ApiConfig.SERVER_PROPERTY, server.baseUrl());
        return server;
    }

    /** A phone number no test has used yet. */
    public static String newPhone() {
        return String.format("139%08d", PHONES.incrementAndGet() % 100_000_000);
    }

    /** The last code the server "sent" by SMS to this phone, read from its log. */
    public static String smsCode(String phone) {
        List<String> log = get().log();
        Pattern pattern = Pattern.compile("SMS to " + phone + ": code (\\d{6})");
        for (int i = log.size() - 1; i >= 0; i--) {
            Matcher m = pattern.matcher(log.get(i));
            if (m.find()) {
                return m.group(1);
            }
        }
        throw new AssertionError("no SMS sent to " + phone);
    }

    /** Posts an action as the app does and answers the opened inner reply {success, msg, data}. */
    public static JSONObject call(String key, Map<String, String> fields) {
        FormBody.Builder form = new FormBody.Builder();
        fields.forEach(form::add);
        Request request = new Request.Builder().url(ApiConfig.getApiUrl(key)).post(form.build()).build();
        try (Response response = HTTP.newCall(request).execute()) {
            JSONObject outer = new JSONObject(response.body().string());
            return "1".equals(fields.get("_d")) ? outer : new JSONObject(AESDecryption.safeDecrypt(outer.getString("data")));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Signs a new user up by SMS code and answers its session: nid and access_token. */
    public static JSONObject signUp() {
        String phone = newPhone();
        call("sms", Map.of("act", "send", "phone", phone));
        JSONObject reply = call("member", Map.of("act", "reg", "phone", phone, "code", smsCode(phone)));
        try {
            JSONObject session = reply.getJSONObject("data");
            session.put("phone", phone);
            return session;
        } catch (Exception e) {
            throw new AssertionError(reply.toString(), e);
        }
    }
}
