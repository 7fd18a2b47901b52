/*
 * Sends follow or unfollow requests for a user record and opens a chat dialog for it, all through
 * static methods. handleFollowClick reads the target's "nid" from the JSON record and the
 * "access_token" stored in the "user_info" preferences, and posts them asynchronously. It then
 * decrypts the "data" field of the reply with AESDecryption and maps the decrypted "success" and
 * "msg" values to the three FollowStatusListener methods. When the context is an Activity, each
 * listener call is moved onto its UI thread; otherwise it runs on the thread that delivers the
 * response. isFollowing and startChat only read fields of the same JSON record.
 */
package com.callalix.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.dtflys.forest.Forest;
import com.dtflys.forest.exceptions.ForestRuntimeException;
import com.dtflys.forest.http.ForestRequest;
import com.dtflys.forest.http.ForestResponse;
import com.callalix.app.ui.chat.ChatFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户互动工具类 - 统一处理关注与聊天等交互逻辑
 */
public class UserInteractionHelper {
    
    /**
     * 处理关注/取消关注操作
     * @param context 上下文
     * @param userInfo 用户信息
     * @param callback 回调函数
     */
    public static void handleFollowClick(Context context, JSONObject userInfo, FollowStatusListener callback) {
        // A null record fails at once through the callback; every listener call in this method is
        // guarded because the listener itself may be null.
        if (userInfo == null) {
            if (callback != null) {
                callback.onFollowFailure("用户数据为空");
            }
            return;
        }
        
        try {
            // getString throws JSONException when "nid" is absent, which lands in the outer catch
            // and reports "数据异常"; a present but empty value is reported separately just below.
            String toNid = userInfo.getString("nid");
            if (toNid == null || toNid.isEmpty()) {
                if (callback != null) {
                    callback.onFollowFailure("用户ID为空");
                }
                return;
            }
            
            // 获取当前用户的access_token
            SharedPreferences sp = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
            // The empty default means a missing token and a stored empty token are treated the
            // same way.
            String token = sp.getString("access_token", "");
            
            // Without a token the user only sees a toast and no listener method is called, so a
            // caller waiting for an outcome gets none.
            if (token.isEmpty()) {
                Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
                return;
            }
            
            Log.d("UserInteractionHelper", "开始关注操作，toNid: " + toNid);
            
            // 发起关注请求
            Forest.post(ApiConfig.getApiUrl("dynamic"))
                    .addBody("act", "guanzhu")
                    .addBody("to_nid", toNid)
                    .addBody("access_token", token)
                    .async()
                    .onSuccess((data, request, response) -> {
                        Log.d("UserInteractionHelper", "关注请求成功，响应: " + data.toString());
                        try {
                            // 解密响应
                            JSONObject resp = new JSONObject(data.toString());
                            // The reply is a JSON wrapper whose "data" string is decrypted into a
                            // second JSON object; a missing field, or decrypted text that is not
                            // valid JSON, throws JSONException and is reported as "解析数据失败".
                            String encryptData = resp.getString("data");
                            String decryptData = AESDecryption.safeDecrypt(encryptData);
                            JSONObject responseJson = new JSONObject(decryptData);
                            
                            // getInt also throws when "success" is missing, which reaches the same
                            // parse-failure path; only the exact value 1 counts as success.
                            if (responseJson.getInt("success") == 1) {
                                // One request serves both directions, and only the message text
                                // tells which one happened; a success carrying any other message
                                // calls no listener method at all.
                                String msg = responseJson.getString("msg");
                                Log.d("UserInteractionHelper", "关注操作结果: " + msg);
                                
                                // 如果上下文是Activity，则在UI线程中执行回调
                                if (context instanceof android.app.Activity) {
                                    ((android.app.Activity) context).runOnUiThread(() -> {
                                        if ("关注成功".equals(msg)) {
                                            if (callback != null) {
                                                callback.onFollowSuccess();
                                            }
                                        } else if ("已取消关注".equals(msg)) {
                                            if (callback != null) {
                                                callback.onUnfollowSuccess();
                                            }
                                        }
                                    });
                                } else {
                                    // Non-Activity contexts get the same dispatch, but directly on
                                    // the response thread, so listeners that touch views need an
                                    // Activity context.
                                    if ("关注成功".equals(msg)) {
                                        if (callback != null) {
                                            callback.onFollowSuccess();
                                        }
                                    } else if ("已取消关注".equals(msg)) {
                                        if (callback != null) {
                                            callback.onUnfollowSuccess();
                                        }
                                    }
                                }
                            } else {
                                // A failure without "msg" falls back to "操作失败", so the listener
                                // receives text in this branch.
                                String errorMsg = responseJson.optString("msg", "操作失败");
                                Log.e("UserInteractionHelper", "关注操作失败: " + errorMsg);
                                
                                // 如果上下文是Activity，则在UI线程中执行回调
                                if (context instanceof android.app.Activity) {
                                    ((android.app.Activity) context).runOnUiThread(() -> {
                                        if (callback != null) {
                                            callback.onFollowFailure(errorMsg);
                                        }
                                    });
                                } else {
                                    if (callback != null) {
                                        callback.onFollowFailure(errorMsg);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.e("UserInteractionHelper", "解析响应数据失败", e);
                            
                            // 如果上下文是Activity，则在UI线程中执行回调
                            if (context instanceof android.app.Activity) {
                                ((android.app.Activity) context).runOnUiThread(() -> {
                                    if (callback != null) {
                                        callback.onFollowFailure("解析数据失败");
                                    }
                                });
                            } else {
                                if (callback != null) {
                                    callback.onFollowFailure("解析数据失败");
                                }
                            }
                        }
                    })
                    .onError((ForestRuntimeException error, ForestRequest request, ForestResponse response) -> {
                        // Transport failures arrive here instead of onSuccess; the message is
                        // built by string concatenation, so a null exception message shows as
                        // "null".
                        Log.e("UserInteractionHelper", "关注请求失败", error);
                        
                        // 如果上下文是Activity，则在UI线程中执行回调
                        if (context instanceof android.app.Activity) {
                            ((android.app.Activity) context).runOnUiThread(() -> {
                                if (callback != null) {
                                    callback.onFollowFailure("网络请求失败: " + error.getMessage());
                                }
                            });
                        } else {
                            if (callback != null) {
                                callback.onFollowFailure("网络请求失败: " + error.getMessage());
                            }
                        }
                    })
                    .execute();
            
        } catch (JSONException e) {
            // Only the synchronous steps before the request can reach this catch, because both
            // async handlers deal with their own errors.
            e.printStackTrace();
            if (callback != null) {
                callback.onFollowFailure("数据异常");
            }
        }
    }
    
    /**
     * 检查用户是否已关注
     * @param userInfo 用户信息
     * @return 是否已关注
     */
    public static boolean isFollowing(JSONObject userInfo) {
        if (userInfo == null) {
            return false;
        }
        try {
            // Only the exact string "1" means following; a missing key defaults to "0", and
            // optString converts other types to text, so a numeric 1 also gives "1".
            String isGz = userInfo.optString("isGz", "0");
            return "1".equals(isGz);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 打开聊天界面
     * @param fragmentManager Fragment管理器
     * @param userInfo 用户信息
     */
    public static void startChat(FragmentManager fragmentManager, JSONObject userInfo) {
        // A null record does nothing and shows nothing.
        if (userInfo != null) {
            try {
                // 获取用户信息
                String targetNid = userInfo.getString("nid");
                String targetAvatar = userInfo.optString("avatar", "");
                String targetNickname = userInfo.optString("nickname", "");
                
                // 创建ChatFragment实例
                ChatFragment chatFragment = new ChatFragment();
                
                // 设置参数
                Bundle args = new Bundle();
                // The keys "to_nid", "avatar_url" and "nickname" are the only data handed to the
                // dialog.
                args.putString("to_nid", targetNid);
                args.putString("avatar_url", targetAvatar);
                args.putString("nickname", targetNickname);
                chatFragment.setArguments(args);
                
                // 显示聊天弹窗
                chatFragment.show(fragmentManager, "ChatDialog");
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 关注操作回调接口
     */
    public interface FollowStatusListener {
        void onFollowSuccess();
        void onUnfollowSuccess();
        /**
         * Receives a readable message for null input, empty IDs, parse failures, server-side
         * failures and network errors; a missing login token does not come here.
         */
        void onFollowFailure(String errorMsg);
    }
}
