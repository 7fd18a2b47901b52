package com.callalix.app.utils;

import android.content.Context;

import com.dtflys.forest.Forest;
import com.dtflys.forest.http.ForestRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small server look-ups shared by several screens. Each posts one action with the stored
 * access_token and opens the encrypted reply; callbacks run on Forest's threads, not the main one.
 */
public class ApiUtils {

    public interface UserInfoCallback {
        void onSuccess(JSONObject userInfo);
        void onError(String error);
    }

    public interface DynamicDataCallback {
        void onSuccess(JSONObject data);
        void onError(String error);
    }

    public interface CheckMessageCallback {
        void onSuccess(boolean success, String message_error);
        void onError(String error);
    }

    public interface LookMeCallback {
        void onSuccess(JSONArray data);
        void onError(String error);
    }

    public interface LookOtherCallback {
        void onSuccess(JSONArray data);
        void onError(String error);
    }

    private interface ReplyHandler {
        void onReply(JSONObject reply) throws JSONException;
    }

    private interface ErrorHandler {
        void onError(String error);
    }

    /** A user's public card: nid, nickname, avatar, sex. */
    public static void getUserInfo(Context context, String nid, UserInfoCallback callback) {
        post(context, "member", "userinfo", succeeded(reply -> callback.onSuccess(reply.getJSONObject("data")),
                callback::onError), callback::onError, "nid", nid);
    }

    /** A post as the post page shows it: data.info holds its author, text and media. */
    public static void getDynamicData(Context context, String aid, DynamicDataCallback callback) {
        post(context, "dynamic", "show", succeeded(reply -> callback.onSuccess(reply.getJSONObject("data")),
                callback::onError), callback::onError, "aid", aid);
    }

    /** Asks the server whether a chat message may be sent; a refusal carries its reason. */
    public static void checkMessageContent(Context context, String toNid, String type, String content,
                                           CheckMessageCallback callback) {
        post(context, "chat", "check", reply -> {
            boolean allowed = reply.getInt("success") == 1;
            callback.onSuccess(allowed, allowed ? "" : reply.optString("msg"));
        }, callback::onError, "to_nid", toNid, "type", type, "content", content);
    }

    /** Who looked at my page. */
    public static void getLookMeList(Context context, LookMeCallback callback) {
        post(context, "xq", "lookme", succeeded(reply -> callback.onSuccess(reply.getJSONArray("data")),
                callback::onError), callback::onError);
    }

    /** Whose pages I looked at. */
    public static void getLookOtherList(Context context, LookOtherCallback callback) {
        post(context, "xq", "lookother", succeeded(reply -> callback.onSuccess(reply.getJSONArray("data")),
                callback::onError), callback::onError);
    }

    /** Tells the server this device's MixPush registration id. */
    public static void reportRegId(Context context, String regId) {
        post(context, "member", "push_id", reply -> { }, error -> { }, "platform", "mixpush", "reg_id", regId);
    }

    /** Tells the server this device's Getui client id. */
    public static void reportGetuiRegId(Context context, String clientId) {
        post(context, "member", "push_id", reply -> { }, error -> { }, "platform", "getui", "reg_id", clientId);
    }

    /** Hands on a reply that succeeded; a refused one gives its msg as the error. */
    private static ReplyHandler succeeded(ReplyHandler handler, ErrorHandler errors) {
        return reply -> {
            if (reply.getInt("success") == 1) {
                handler.onReply(reply);
            } else {
                errors.onError(reply.optString("msg"));
            }
        };
    }

    private static void post(Context context, String key, String act, ReplyHandler handler, ErrorHandler errors,
                             String... fields) {
        ForestRequest<?> request = Forest.post(ApiConfig.getApiUrl(key))
                .addBody("act", act)
                .addBody("access_token", InteractionHelper.getAccessToken(context));
        for (int i = 0; i + 1 < fields.length; i += 2) {
            request.addBody(fields[i], fields[i + 1] == null ? "" : fields[i + 1]);
        }
        request.async()
                .onSuccess((data, req, response) -> {
                    try {
                        String encrypted = new JSONObject(data.toString()).getString("data");
                        handler.onReply(new JSONObject(AESDecryption.safeDecrypt(encrypted)));
                    } catch (JSONException e) {
                        errors.onError("解析响应失败");
                    }
                })
                .onError((ex, req, response) -> errors.onError("网络请求失败"))
                .execute();
    }
}
