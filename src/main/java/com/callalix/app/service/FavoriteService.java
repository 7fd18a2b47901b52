/*
 * Wraps the favorites part of the dynamic API. It can fetch the signed-in user's favorites as
 * FavoriteItem rows or as FeedItem cards, remove one favorite, or toggle one. Each method posts
 * form fields made of an act name and the access token, returns at once, and answers later through
 * the callbacks it was given. The two list calls take an encrypted data field from the outer
 * envelope, decrypt it and parse the inner JSON; its success flag then picks the success or the
 * error callback. The two fav calls read success and msg straight from the top-level body.
 */
package com.callalix.app.service;

import android.content.Context;
import android.util.Log;

import com.dtflys.forest.Forest;
import com.callalix.app.ui.profile.model.FavoriteItem;
import com.callalix.app.ui.callalix.FeedItem;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏服务类
 */
public class FavoriteService {
    private final Context context;

    public FavoriteService(Context context) {
        this.context = context;
    }

    /**
     * 获取收藏列表
     */
    public void getFavoriteList(String accessToken, Consumer<List<FavoriteItem>> successCallback,
                               Consumer<String> errorCallback) {
        // Posts act=favlist with the token; execute() only starts the request, so this method
        // returns before either callback runs.
        Forest.post(ApiConfig.getApiUrl("dynamic"))
            .addBody("act", "favlist")
            .addBody("access_token", accessToken)
            .async()
            .onSuccess((data, request, response) -> {
                // A JSONException here aborts the whole list and reports one fixed parse-error
                // message, never a partial list. It can come from the envelope, from the decrypted
                // payload or from any item missing a required field.
                try {
                    // 平台返回 {"data": "<AES加密字符串>"}，需要先解密data字段
                    org.json.JSONObject outerJson = new org.json.JSONObject(data.toString());
                    String encryptedData = outerJson.getString("data");

                    // The decrypted text must itself be a JSON object, otherwise the next parse
                    // throws and the catch below reports the parse error.
                    String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                    JSONObject apiResponse = new JSONObject(decryptedData);

                    // A success flag other than 1 passes the server's msg to errorCallback. If msg
                    // is missing, getString throws and the parse-error message is sent instead.
                    if (apiResponse.getInt("success") == 1) {
                        List<FavoriteItem> favoriteList = new ArrayList<>();
                        // When success is 1 but there is no data key, successCallback still fires,
                        // with an empty list.
                        if (apiResponse.has("data")) {
                            JSONArray itemsArray = apiResponse.getJSONArray("data");
                            for (int i = 0; i < itemsArray.length(); i++) {
                                JSONObject item = itemsArray.getJSONObject(i);
                                Log.d("mm", "收藏项数据: " + item.toString());

                                // All eight fields are required and kept as text here, unlike the
                                // FeedItem path, which parses likes and pl_total as integers.
                                FavoriteItem favoriteItem = new FavoriteItem(
                                    item.getString("aid"),
                                        item.getString("content"),
                                    item.getString("nid"),
                                    item.getString("inputtime"),
                                    item.getString("views"), // 浏览量
                                    item.getString("likes"),        // 点赞数  
                                    item.getString("favs"),        // 收藏数
                                    item.getString("pl_total")      // 评论数
                                );
                                favoriteList.add(favoriteItem);
                            }
                        }
                        successCallback.accept(favoriteList);
                    } else {
                        errorCallback.accept(apiResponse.getString("msg"));
                    }
                } catch (JSONException e) {
                    errorCallback.accept("数据解析错误");
                }
            })
            .onError((error, request, response) -> {
                // Every transport failure maps to one fixed message; the error and response
                // details are dropped.
                errorCallback.accept("网络请求失败");
            }).execute();
    }

    /**
     * 获取收藏列表并转换为FeedItem格式
     */
    public void getFavoriteListAsFeedItems(String accessToken, Consumer<List<FeedItem>> successCallback,
                               Consumer<String> errorCallback) {
        // Sends the same request and unwraps the same encrypted envelope as getFavoriteList. Only
        // the per-item mapping differs: it builds FeedItem objects with images, video and author
        // fields.
        Forest.post(ApiConfig.getApiUrl("dynamic"))
                .addBody("act", "favlist")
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
                            List<FeedItem> feedItems = new ArrayList<>();
                            if (apiResponse.has("data")) {
                                JSONArray itemsArray = apiResponse.getJSONArray("data");
                                for (int i = 0; i < itemsArray.length(); i++) {
                                    JSONObject item = itemsArray.getJSONObject(i);
                                    Log.d("mm", "收藏项数据: " + item.toString());

                                    // Both lists start empty, so an item without images still
                                    // yields non-null lists.
                                    List<String> picsThumb = new ArrayList<>();
                                    List<String> picsBig = new ArrayList<>();

                                    // 解析 pics 字段（缩略图）
                                    if (item.has("pics") && !item.isNull("pics")) {
                                        JSONArray picsArray = item.getJSONArray("pics");
                                        for (int j = 0; j < picsArray.length(); j++) {
                                            String pic = picsArray.getString(j);
                                            if (pic != null && !pic.trim().isEmpty()) {
                                                picsThumb.add(pic.trim());
                                            }
                                        }
                                    }

                                    // 处理 pics_big 字段：过滤空字符串
                                    if (item.has("pics_big") && !item.isNull("pics_big")) {
                                        // Unlike pics, a malformed pics_big is caught right here.
                                        // It is logged, and the item keeps whatever big images
                                        // were added before the failure, possibly none.
                                        try {
                                            JSONArray picsBigArray = item.getJSONArray("pics_big");
                                            for (int j = 0; j < picsBigArray.length(); j++) {
                                                String pic = picsBigArray.getString(j);
                                                if (pic != null && !pic.trim().isEmpty()) {
                                                    picsBig.add(pic.trim());
                                                }
                                            }
                                        } catch (JSONException e) {
                                            Log.d("mm", "pics_big字段解析失败: " + e.getMessage());
                                        }
                                    }

                                    // 提取视频相关字段
                                    // 处理可能为空或null的字段
                                    String videos = "";
                                    // Absent or null video fields become an empty string, so a
                                    // post without video still builds.
                                    if (item.has("videos") && !item.isNull("videos")) {
                                        videos = item.getString("videos");
                                    }

                                    String videoPic = "";
                                    if (item.has("video_pic") && !item.isNull("video_pic")) {
                                        videoPic = item.getString("video_pic");
                                    }

                                    int videoTime = 0;
                                    // video_time is read as text and then parsed, so 90 or "90"
                                    // both give 90. A value like "1:30" fails parsing and falls
                                    // back to 0.
                                    if (item.has("video_time") && !item.isNull("video_time")) {
                                        try {
                                            videoTime = Integer.parseInt(item.getString("video_time"));
                                        } catch (NumberFormatException e) {
                                            videoTime = 0;
                                        }
                                    }

                                    // 处理用户信息字段
                                    String nickname = "";
                                    // A missing or null nickname or avatar becomes an empty string
                                    // instead of failing the item.
                                    if (item.has("nickname") && !item.isNull("nickname")) {
                                        nickname = item.getString("nickname");
                                    }

                                    String avatar = "";
                                    if (item.has("avatar") && !item.isNull("avatar")) {
                                        avatar = item.getString("avatar");
                                    }

                                    // 创建FeedItem对象，包含收藏的所有字段到正确位置
                                    FeedItem feedItem = new FeedItem(
                                            nickname,                             // nickname
                                            avatar,                             // avatar
                                            item.getString("inputtime"),           // inputtime
                                            item.getString("content"),             // content
                                            picsThumb,                             // pics_thumb (缩略图)
                                            picsBig,                               // pics_big (大图)
                                            Integer.parseInt(item.getString("likes")),         // likes
                                            Integer.parseInt(item.getString("pl_total")),      // pl_total
                                            videos,                // videos (如果有视频)
                                            videoPic,                              // videoPic (视频封面)
                                            videoTime,                          // videoTime (视频时长)
                                            item.getString("aid"),               // aid
                                            item.getString("nid"),                   // nid
                                            item.getString("isLike"),               // isLike
                                            "1",               // isSubscribe
                                            item.getString("favs")                 // favs
                                    );
                                    // likes and pl_total must be integer text, and isLike is
                                    // required just like aid, nid, inputtime, content and favs.
                                    // isSubscribe is passed as the literal "1" for every item.
                                    feedItems.add(feedItem);
                                }
                            }
                            // Fires once with every item in server order, or with an empty list
                            // when data is absent.
                            successCallback.accept(feedItems);
                        } else {
                            errorCallback.accept(apiResponse.getString("msg"));
                        }
                    } catch (JSONException e) {
                        errorCallback.accept("数据解析错误");
                    }
                })
                .onError((error, request, response) -> {
                    errorCallback.accept("网络请求失败");
                })
                .execute();
    }

    /**
     * 取消收藏动态
     */
    public void unfavoriteItem(String accessToken, String postId, Runnable successCallback,
                              Consumer<String> errorCallback) {
        // Sends act=fav for the given aid with _d=1. Unlike the list calls, the body is parsed as
        // JSON directly with no decryption, so success and msg are read from the top level.
        Forest.post(ApiConfig.getApiUrl("dynamic"))
            .addBody("act", "fav")
            .addBody("aid", postId)
            .addBody("access_token", accessToken)
            .addBody("_d","1")
            .async()
            .onSuccess((data, request, response) -> {
                try {
                    JSONObject apiResponse = new JSONObject(data.toString());
                    if (apiResponse.getInt("success") == 1) {
                        // Success carries no payload: only the Runnable runs, and the resulting
                        // favorite state is not passed back.
                        successCallback.run();
                    } else {
                        errorCallback.accept(apiResponse.getString("msg"));
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or one lacking success (or msg on failure), ends
                    // here with the fixed parse-error text.
                    errorCallback.accept("数据解析错误");
                }
            })
            .onError((error, request, response) -> {
                errorCallback.accept("网络请求失败");
            }).execute();
    }

    /**
     * 切换动态的收藏状态
     */
    public void toggleFavorite(String postId, String accessToken, FavoriteCallback callback) {
        // Same act=fav and _d=1 body as unfavoriteItem. Connecting is capped at 5000 ms, and
        // the request is not retried because sending the toggle twice would flip it back.
        Forest.post(ApiConfig.getApiUrl("dynamic"))
                .addHeader("Accept", "application/json")
                .addHeader("Connection", "keep-alive")
                .connectTimeout(5000)
                .maxRetryCount(0)
                .maxRetryInterval(1000)
                .addBody("act", "fav")
                .addBody("aid", postId)
                .addBody("access_token", accessToken)
                .addBody("_d", "1")
                .async()
                .onSuccess((data, request, response) -> {
                    // Here all three outcomes (server failure, parse failure, network failure)
                    // report success=false with a fixed text, so callers can tell them apart only
                    // by that message.
                    try {
                        JSONObject apiResponse = new JSONObject(data.toString());
                        if (apiResponse.getInt("success") == 1) {
                            String message = apiResponse.getString("msg");
                            // isCollected is true only when msg equals the exact collected-success
                            // text; any other msg on success yields false.
                            boolean isCollected = "收藏成功".equals(message);
                            callback.onResult(true, message, isCollected);
                        } else {
                            // The server's msg is not forwarded here; it is replaced by a fixed
                            // failure text and isCollected is false.
                            callback.onResult(false, "操作失败", false);
                        }
                    } catch (JSONException e) {
                        callback.onResult(false, "解析错误", false);
                    }
                })
                .onError((error, request, response) -> {
                    callback.onResult(false, "网络错误", false);
                }).execute();
    }
}
