/*
 * Wraps the follow part of the dynamic API: listing the users the account follows, listing its
 * followers, and following or unfollowing a user by nid. Every call posts an act name and the
 * access token, returns at once, and later answers through the supplied callbacks. All four
 * responses arrive as an envelope whose data field is encrypted text. It is decrypted and parsed,
 * and the inner success flag then chooses between the success callback and the error callback
 * carrying the server's msg. Parse failures and transport failures each map to their own fixed
 * message.
 */
package com.callalix.app.service;

import android.content.Context;

import com.dtflys.forest.Forest;
import com.callalix.app.ui.follow.model.FollowedUser;
import com.callalix.app.ui.follow.model.FollowerUser;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关注服务类
 */
public class FollowService {
    private final Context context;

    public FollowService(Context context) {
        this.context = context;
    }

    /**
     * 获取关注用户列表
     */
    public void getFollowList(String accessToken, Consumer<List<FollowedUser>> successCallback,
                             Consumer<String> errorCallback) {
        // act=guanzhu_user returns the followed users; each entry must carry nickname, avatar and
        // nid as strings.
        Forest.post(ApiConfig.getApiUrl("dynamic"))
            .addBody("act", "guanzhu_user")
            .addBody("access_token", accessToken)
            .async()
            .onSuccess((data, request, response) -> {
                // One entry missing a field fails the whole list through the catch below; that
                // entry is not simply skipped.
                try {
                    // 平台返回 {"data": "<AES加密字符串>"}，需要先解密data字段
                    org.json.JSONObject outerJson = new org.json.JSONObject(data.toString());
                    String encryptedData = outerJson.getString("data");

                    String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                    JSONObject apiResponse = new JSONObject(decryptedData);

                    if (apiResponse.getInt("success") == 1) {
                        List<FollowedUser> followList = new ArrayList<>();
                        // A success of 1 with no data key still gives successCallback an empty
                        // list.
                        if (apiResponse.has("data")) {
                            JSONArray itemsArray = apiResponse.getJSONArray("data");
                            for (int i = 0; i < itemsArray.length(); i++) {
                                JSONObject item = itemsArray.getJSONObject(i);

                                FollowedUser followedUser = new FollowedUser(
                                    item.getString("nickname"),
                                    item.getString("avatar"),
                                    item.getString("nid")
                                );
                                followList.add(followedUser);
                            }
                        }
                        successCallback.accept(followList);
                    } else {
                        errorCallback.accept(apiResponse.getString("msg"));
                    }
                } catch (JSONException e) {
                    // Covers the envelope, the decrypted text and each entry alike; the fixed
                    // message does not say which of them failed.
                    errorCallback.accept("数据解析错误");
                }
            })
            .onError((error, request, response) -> {
                errorCallback.accept("网络请求失败");
            }).execute();
    }

    /**
     * 取消关注用户
     */
    public void unfollowUser(String accessToken, String userId, Runnable successCallback,
                           Consumer<String> errorCallback) {
        // The body is the same act=guanzhu plus to_nid that followUser sends, so both methods post
        // an identical request for the same userId.
        Forest.post(ApiConfig.getApiUrl("dynamic"))
            .addBody("act", "guanzhu")
            .addBody("to_nid", userId)
            .addBody("access_token", accessToken)
            .async()
            .onSuccess((data, request, response) -> {
                try {
                    // 平台返回 {"data": "<AES加密字符串>"}，需要先解密data字段
                    org.json.JSONObject outerJson = new org.json.JSONObject(data.toString());
                    String encryptedData = outerJson.getString("data");

                    String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                    JSONObject apiResponse = new JSONObject(decryptedData);

                    if (apiResponse.getInt("success") == 1) {
                        // Success carries no payload; only the Runnable fires.
                        successCallback.run();
                    } else {
                        errorCallback.accept(apiResponse.getString("msg"));
                    }
                } catch (JSONException e) {
                    errorCallback.accept("数据解析错误");
                }
            })
            .onError((error, request, response) -> {
                errorCallback.accept("网络请求失败");
            }).execute();
    }

    /**
     * 获取粉丝列表
     */
    public void getFollowerList(String accessToken, Consumer<List<FollowerUser>> successCallback,
                               Consumer<String> errorCallback) {
        // act=myfans fetches followers. Parsing mirrors getFollowList but builds FollowerUser
        // objects from the same three required fields.
        Forest.post(ApiConfig.getApiUrl("dynamic"))
            .addBody("act", "myfans")
            .addBody("access_token", accessToken)
            .async()
            .onSuccess((data, request, response) -> {
                try {
                    // 平台返回 {"data": "<AES加密字符串>"}，需要先解密data字段
                    org.json.JSONObject outerJson = new org.json.JSONObject(data.toString());
                    String encryptedData = outerJson.getString("data");

                    String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                    JSONObject apiResponse = new JSONObject(decryptedData);

                    if (apiResponse.getInt("success") == 1) {
                        List<FollowerUser> followerList = new ArrayList<>();
                        if (apiResponse.has("data")) {
                            JSONArray itemsArray = apiResponse.getJSONArray("data");
                            for (int i = 0; i < itemsArray.length(); i++) {
                                JSONObject item = itemsArray.getJSONObject(i);

                                FollowerUser followerUser = new FollowerUser(
                                    item.getString("nickname"),
                                    item.getString("avatar"),
                                    item.getString("nid")
                                );
                                followerList.add(followerUser);
                            }
                        }
                        // Receives every follower in server order, or an empty list when data is
                        // absent.
                        successCallback.accept(followerList);
                    } else {
                        errorCallback.accept(apiResponse.getString("msg"));
                    }
                } catch (JSONException e) {
                    errorCallback.accept("数据解析错误");
                }
            })
            .onError((error, request, response) -> {
                errorCallback.accept("网络请求失败");
            }).execute();
    }

    /**
     * 关注用户
     */
    public void followUser(String accessToken, String userId, Runnable successCallback,
                          Consumer<String> errorCallback) {
        // Posts the same request as unfollowUser, and the response is handled the same way.
        Forest.post(ApiConfig.getApiUrl("dynamic"))
            .addBody("act", "guanzhu")
            .addBody("to_nid", userId)
            .addBody("access_token", accessToken)
            .async()
            .onSuccess((data, request, response) -> {
                try {
                    // 平台返回 {"data": "<AES加密字符串>"}，需要先解密data字段
                    org.json.JSONObject outerJson = new org.json.JSONObject(data.toString());
                    String encryptedData = outerJson.getString("data");

                    String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                    JSONObject apiResponse = new JSONObject(decryptedData);

                    if (apiResponse.getInt("success") == 1) {
                        successCallback.run();
                    } else {
                        errorCallback.accept(apiResponse.getString("msg"));
                    }
                } catch (JSONException e) {
                    errorCallback.accept("数据解析错误");
                }
            })
            .onError((error, request, response) -> {
                errorCallback.accept("网络请求失败");
            }).execute();
    }
}
