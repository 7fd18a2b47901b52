/*
 * Sends three social actions to the "dynamic" API: like, favorite and follow. Each one is posted
 * asynchronously through Forest with an act code and the access token stored in the "user_info"
 * preferences. Like and favorite tell their listener the predicted new state right away and call
 * back again only if the request errors. Follow waits for the reply, decodes it through
 * AESDecryption.safeDecrypt and picks follow or unfollow from the message text. Listener calls are
 * moved to the UI thread when the context is an Activity; otherwise they run on whatever thread
 * produced them.
 */
package com.callalix.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.dtflys.forest.Forest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态页面交互功能辅助类
 * 用于处理点赞、收藏、关注等操作
 */
public class InteractionHelper {

    /**
     * 点赞/取消点赞状态监听接口
     */
    public interface LikeStatusListener {
        /**
         * 点赞状态变化回调
         * @param likeChange 点赞数量变化（+1表示新增点赞，-1表示取消点赞）
         */
        void onLikeStatusChanged(int likeChange);

        /**
         * 点赞请求失败
         * @param message 错误信息
         */
        void onLikeFailure(String message);
    }

    /**
     * 收藏状态监听接口
     */
    public interface FavoriteStatusListener {
        /**
         * 收藏状态变化回调
         * @param success 操作是否成功
         * @param message 返回消息
         * @param isFavorite 是否为收藏操作（true为收藏，false为取消收藏）
         */
        void onFavoriteStatusChanged(boolean success, String message, boolean isFavorite);
    }

    /**
     * 关注状态监听接口
     */
    public interface FollowStatusListener {
        /**
         * 关注成功回调
         */
        void onFollowSuccess();

        /**
         * 取消关注成功回调
         */
        void onUnfollowSuccess();

        /**
         * 请求失败回调
         * @param message 错误信息
         */
        void onFollowFailure(String message);
    }

    /**
     * 获取存储在SharedPreferences中的访问令牌
     * @param context 上下文
     * @return 访问令牌
     */
    public static String getAccessToken(Context context) {
        // A missing token yields the empty string, which every handler treats as logged out.
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return sharedPreferences.getString("access_token", "");
    }

    /**
     * 处理点赞操作
     * @param context 上下文
     * @param articleId 文章ID
     * @param position 列表中的位置
     * @param isLiked 当前是否已点赞
     * @param listener 状态监听器
     */
    public static void handleLikeClick(Context context, String articleId, int position, String isLiked, LikeStatusListener listener) {
        String token = getAccessToken(context);
        // When logged out, only a toast is shown; the listener receives no call at all.
        if (token == null || token.isEmpty()) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // The like change is reported at once, without waiting for the server. If the request
        // fails, onLikeFailure is called afterwards. isLiked "1" gives -1; any other
        // value, null included, gives +1.
        Forest.post(ApiConfig.getApiUrl("dynamic"))
                .addBody("act", "like")
                .addBody("aid", articleId)
                .addBody("access_token", token)
                .async()
                .onSuccess((data, req, res) -> {
                })
                .onError((ex, req, res) -> {
                    // Runs on the request's worker thread. The success handler above leaves the
                    // reply body unread. onLikeFailure receives only a message, so the caller must
                    // undo the earlier optimistic count change itself.
                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(() -> {
                            if (listener != null) {
                                listener.onLikeFailure("网络请求失败: " + ex.getMessage());
                            }
                        });
                    } else if (listener != null) {
                        listener.onLikeFailure("网络请求失败: " + ex.getMessage());
                    }
                })
                .execute();

        // 不等待请求结果，直接通知点赞状态变化
        int likeChange = "1".equals(isLiked) ? -1 : 1;
        // 需要将UI更新放在主线程中执行
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> {
                // runOnUiThread runs at once when already on the UI thread, so in the usual case
                // this change reaches the listener before any failure does.
                if (listener != null) {
                    listener.onLikeStatusChanged(likeChange);
                }
            });
        } else if (listener != null) {
            // With a non-Activity context, the listener is called directly on the caller's thread.
            listener.onLikeStatusChanged(likeChange);
        }
    }

    /**
     * 处理收藏操作
     * @param context 上下文
     * @param articleId 文章ID
     * @param isFavorite 当前是否已收藏
     * @param listener 状态监听器
     */
    public static void handleFavoriteClick(Context context, String articleId, String isFavorite, FavoriteStatusListener listener) {
        String token = getAccessToken(context);
        // Same login gate as for likes: a toast, then a return without notifying the listener.
        if (token == null || token.isEmpty()) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // Like the like request, the result is reported at once and a request error is reported
        // afterwards with success=false. The new state is predicted from isFavorite, not
        // read from the server.
        Forest.post(ApiConfig.getApiUrl("dynamic"))
                .addBody("act", "fav")
                .addBody("aid", articleId)
                .addBody("access_token", token)
                .async()
                .onSuccess((data, req, res) -> {
                })
                .onError((ex, req, res) -> {
                    String errorMsg = "网络请求失败: " + ex.getMessage();
                    // This is recomputed the same way as the optimistic state below, so the
                    // failure carries the state that was attempted, not the one to revert to. For
                    // example, with isFavorite "0" the immediate call is (true, "收藏成功", true), and
                    // a request error later gives (false, error, true).
                    boolean attemptedFavorite = !"1".equals(isFavorite);
                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(() -> {
                            if (listener != null) {
                                listener.onFavoriteStatusChanged(false, errorMsg, attemptedFavorite);
                            }
                        });
                    } else if (listener != null) {
                        listener.onFavoriteStatusChanged(false, errorMsg, attemptedFavorite);
                    }
                })
                .execute();

        // 不等待请求结果，直接通知收藏状态变化
        boolean newFavoriteStatus = !"1".equals(isFavorite);
        // The message is chosen from the predicted state, never from the server reply.
        String msg = newFavoriteStatus ? "收藏成功" : "已取消收藏";

        // 需要将UI更新放在主线程中执行
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> {
                if (listener != null) {
                    // The success argument is true here, because no server reply is awaited.
                    listener.onFavoriteStatusChanged(true, msg, newFavoriteStatus);
                }
            });
        } else if (listener != null) {
            listener.onFavoriteStatusChanged(true, msg, newFavoriteStatus);
        }
    }

    /**
     * 处理关注/取消关注操作
     * @param context 上下文
     * @param userData 用户数据JSON对象
     * @param listener 状态监听器
     */
    public static void handleFollowClick(Context context, JSONObject userData, FollowStatusListener listener) {
        // A null user, or a missing or empty id, is reported synchronously on the caller's thread,
        // and no request is made.
        if (userData == null) {
            if (listener != null) {
                listener.onFollowFailure("用户数据为空");
            }
            return;
        }

        try {
            // getString throws when "nid" is absent; the outer catch reports that case as "数据异常".
            String userId = userData.getString("nid");
            if (userId == null || userId.isEmpty()) {
                if (listener != null) {
                    listener.onFollowFailure("用户ID为空");
                }
                return;
            }

            String token = getAccessToken(context);
            // The login check shows only a toast and does not call the listener.
            if (token.isEmpty()) {
                Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
                return;
            }

            // The same guanzhu request both follows and unfollows; only the reply's message text
            // tells which one happened.
            Forest.post(ApiConfig.getApiUrl("dynamic"))
                    .addBody("act", "guanzhu")
                    .addBody("to_nid", userId)
                    .addBody("access_token", token)
                    .async()
                    .onSuccess((data, req, res) -> {
                        try {
                            // 解析响应数据
                            String responseData = data.toString();
                            // The reply is converted to text and decoded in two layers: the outer
                            // JSON's "data" string is passed through safeDecrypt, and the result
                            // is parsed again.
                            org.json.JSONObject jsonResponse = new org.json.JSONObject(responseData);
                            String encryptedData = jsonResponse.getString("data");
                            String decryptedResponse = com.callalix.app.utils.AESDecryption.safeDecrypt(encryptedData);

                            org.json.JSONObject response = new org.json.JSONObject(decryptedResponse);
                            int success = response.getInt("success");

                            if (success == 1) {
                                String msg = response.getString("msg");
                                
                                // 将UI更新放在主线程中执行
                                if (context instanceof Activity) {
                                    ((Activity) context).runOnUiThread(() -> {
                                        // Only the two exact message strings are recognised. A
                                        // success reply with any other msg reaches neither
                                        // listener method.
                                        if ("关注成功".equals(msg)) {
                                            if (listener != null) {
                                                listener.onFollowSuccess();
                                            }
                                        } else if ("已取消关注".equals(msg)) {
                                            if (listener != null) {
                                                listener.onUnfollowSuccess();
                                            }
                                        }
                                    });
                                } else {
                                    // 如果上下文不是Activity，也通知监听器
                                    if ("关注成功".equals(msg)) {
                                        if (listener != null) {
                                            listener.onFollowSuccess();
                                        }
                                    } else if ("已取消关注".equals(msg)) {
                                        if (listener != null) {
                                            listener.onUnfollowSuccess();
                                        }
                                    }
                                }
                            } else {
                                // On a failure reply, "msg" is optional here and falls back to
                                // "操作失败".
                                String errorMsg = response.optString("msg", "操作失败");
                                
                                // 将UI更新放在主线程中执行
                                if (context instanceof Activity) {
                                    ((Activity) context).runOnUiThread(() -> {
                                        if (listener != null) {
                                            listener.onFollowFailure(errorMsg);
                                        }
                                    });
                                } else {
                                    // 如果上下文不是Activity，也通知监听器
                                    if (listener != null) {
                                        listener.onFollowFailure(errorMsg);
                                    }
                                }
                            }
                        } catch (org.json.JSONException e) {
                            // Only JSONException is handled: bad outer or decrypted JSON, or a
                            // missing data, success or msg key on the success path.
                            e.printStackTrace();
                            
                            // 将UI更新放在主线程中执行
                            if (context instanceof Activity) {
                                ((Activity) context).runOnUiThread(() -> {
                                    if (listener != null) {
                                        listener.onFollowFailure("解析数据失败");
                                    }
                                });
                            } else {
                                // 如果上下文不是Activity，也通知监听器
                                if (listener != null) {
                                    listener.onFollowFailure("解析数据失败");
                                }
                            }
                        }
                    })
                    .onError((ex, req, res) -> {
                        // 将UI更新放在主线程中执行
                        if (context instanceof Activity) {
                            ((Activity) context).runOnUiThread(() -> {
                                // Transport errors are reported with the exception's message, on
                                // the UI thread when an Activity is available.
                                if (listener != null) {
                                    listener.onFollowFailure("网络请求失败: " + ex.getMessage());
                                }
                            });
                        } else {
                            // 如果上下文不是Activity，也通知监听器
                            if (listener != null) {
                                listener.onFollowFailure("网络请求失败: " + ex.getMessage());
                            }
                        }
                    })
                    .execute();
        } catch (JSONException e) {
            // Catches only what is thrown before the request is sent, chiefly a missing "nid".
            e.printStackTrace();
            if (listener != null) {
                listener.onFollowFailure("数据异常");
            }
        }
    }

    /**
     * 判断用户是否已被关注
     * @param userData 用户数据
     * @return 是否已关注
     */
    public static boolean isFollowing(JSONObject userData) {
        if (userData == null) {
            return false;
        }
        
        try {
            // A missing isGz counts as "0". Only the text "1" means following: a numeric 1 is
            // turned into "1" and matches, while "true" does not.
            String isGz = userData.optString("isGz", "0");
            return isGz.equals("1");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
