/*
 * Talks to the friend endpoint through Forest to fetch the current user's block list and to
 * unblock one user, both as asynchronous form POSTs carrying the access token. Results come back
 * only through the supplied callbacks: a list of BlockedUser objects or a success Runnable,
 * otherwise a message taken from the server or a fixed text for parse and network failures. The
 * list response is wrapped and decrypted before reading, while the unblock response is read as
 * plain JSON.
 */
package com.callalix.app.service;

import android.content.Context;

import com.dtflys.forest.Forest;
import com.callalix.app.ui.profile.model.BlockedUser;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockService {
    private final Context context;

    public BlockService(Context context) {
        this.context = context;
    }

    /**
     * Returns immediately; one of the two callbacks is invoked later from Forest's completion
     * handler.
     */
    public void getBlockList(String accessToken, Consumer<List<BlockedUser>> successCallback, Consumer<String> errorCallback) {
        Forest.post(ApiConfig.getApiUrl("friend"))
                .addBody("act", "list_block")
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, req, res) -> {
                    try {
                        JSONObject result = new JSONObject(data.toString());
                        // The outer JSON only carries an encrypted data string; success, msg and
                        // the list all sit inside it after decryption.
                        String decryptedData = AESDecryption.safeDecrypt(result.getString("data"));
                        JSONObject json = new JSONObject(decryptedData);
                        
                        if (json.getInt("success") == 1) {
                            List<BlockedUser> blockedUsers = new ArrayList<>();
                            // A success reply without data yields an empty list rather than an
                            // error.
                            if (json.has("data")) {
                                JSONArray dataArray = json.getJSONArray("data");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject item = dataArray.getJSONObject(i);
                                    // Each item needs all four fields as strings; one missing
                                    // field throws JSONException and the whole list is reported as
                                    // a parse error.
                                    blockedUsers.add(new BlockedUser(
                                            item.getString("nickname"),
                                            item.getString("avatar"),
                                            item.getString("blocked_id"),
                                            item.getString("inputtime")
                                    ));
                                }
                            }
                            successCallback.accept(blockedUsers);
                        } else {
                            errorCallback.accept(json.getString("msg"));
                        }
                    } catch (JSONException e) {
                        errorCallback.accept("数据解析错误");
                    }
                })
                .onError((e, req, res) -> {
                    errorCallback.accept("网络请求失败");
                })
                .execute();
    }

    public void unblockUser(String accessToken, String receiverId, Runnable onSuccess, Consumer<String> onError) {
        Forest.post(ApiConfig.getApiUrl("friend"))
                .addBody("act", "unblock")
                .addBody("rece_id", receiverId)
                .addBody("access_token", accessToken)
                .addBody("_d", "1")
                .async()
                .onSuccess((data, req, res) -> {
                    try {
                        JSONObject result = new JSONObject(data.toString());
                        // Unlike getBlockList, this response is read directly with no decryption
                        // step.
                        if (result.getInt("success") == 1) {
                            onSuccess.run();
                        } else {
                            onError.accept(result.getString("msg"));
                        }
                    } catch (JSONException e) {
                        onError.accept("数据解析错误");
                    }
                })
                .onError((e, req, res) -> {
                    onError.accept("网络请求失败");
                })
                .execute();
    }
}
