/*
 * Shares content by copying a link to the clipboard, opens private-chat dialogs and starts the
 * report screen. A share link is the fixed base URL plus one Base64-encoded id; sharing a post
 * also sends a "share" form to the "dynamic" API with the stored access token, on a background
 * OkHttp call whose result is only logged. startPrivateMessage overloads fill in defaults and end
 * in one method that, when no avatar is given, looks it up through ApiUtils before showing
 * ChatFragment.
 */
package com.callalix.app.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * 分享工具类
 * 提供统一的分享功能
 */
public class ShareUtils {
    
    private static final String TAG = "ShareUtils";
    // 分享基础URL
    private static final String SHARE_BASE_URL = "https://www.callalix.net/u/?op=share";
    /**
     * 分享动态功能
     * @param context 上下文
     * @param dynamicId 动态ID
     */
    public static void shareDynamic(Context context, String dynamicId) {
        // Invalid input returns silently, with no toast.
        if (context == null || dynamicId == null || dynamicId.isEmpty()) return;
        
        try {
            // 构建分享URL
            String encodedId = base64_encode(dynamicId);
            // The id is Base64-encoded, so "abc" is sent as aid=YWJj; the API call below gets the
            // raw id instead.
            String shareUrl =SHARE_BASE_URL+"&aid=" + encodedId;
            // 复制到剪贴板
            copyToClipboard(context, shareUrl);
            // The toast appears before the server call is even queued, and that call's outcome
            // never reaches the user.
            Toast.makeText(context, "链接已复制，可分享给好友", Toast.LENGTH_SHORT).show();

            // 调用分享动态接口
           callShareApi(context, dynamicId);
        } catch (Exception e) {
            Log.e(TAG, "分享失败", e);
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 分享用户空间功能
     * @param context 上下文
     * @param nid 用户ID
     */
    public static void shareUserSpace(Context context, String nid) {
        // Unlike shareDynamic, this only copies the link and sends nothing to the server.
        if (context == null || nid == null || nid.isEmpty()) return;

        try {
            // 构建分享URL
            String encodedNid = base64_encode(nid);
            String shareUrl = SHARE_BASE_URL +"&nid=" + encodedNid;
            // 复制到剪贴板
            copyToClipboard(context, shareUrl);
            Toast.makeText(context, "链接已复制，可分享给好友", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "分享用户空间失败", e);
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 发私信功能
     * @param fragmentManager FragmentManager实例
     * @param userNid 用户ID
     * @param userName 用户昵称（选填）
     * @param avatarUrl 用户头像URL（选填）
     */
    public static void startPrivateMessage(androidx.fragment.app.FragmentManager fragmentManager, 
                                         String userNid, String userName, String avatarUrl) {
        // An empty from and a null post_info are passed down as defaults.
        startPrivateMessage(fragmentManager, userNid, userName, avatarUrl, "");
    }

    
    public static void startPrivateMessage(androidx.fragment.app.FragmentManager fragmentManager, 
                                         String userNid, String userName, String avatarUrl, String from) {
        startPrivateMessage(fragmentManager, userNid, userName, avatarUrl, from, null);
    }

    /**
     * 发私信功能（最终调用方法）
     * @param fragmentManager FragmentManager实例
     * @param userNid 用户ID
     * @param userName 用户昵称（选填）
     * @param avatarUrl 用户头像URL（选填）
     * @param from 来源（选填）
     * @param post_info 帖子信息（选填）
     */
    public static void startPrivateMessage(androidx.fragment.app.FragmentManager fragmentManager, 
                                         String userNid, String userName, String avatarUrl, String from, org.json.JSONObject post_info) {
        // Nothing happens without a fragment manager or a non-empty user id.
        if (fragmentManager == null || userNid == null || userNid.isEmpty()) return;
        
        // A missing avatar is fetched first, and the chat opens only after the lookup, with "" as
        // avatar if the lookup fails. Any exception here is logged and no chat opens. This
        // includes an empty fragment list, which makes get(0) throw.
        try {
            // 如果用户头像为空，尝试获取用户信息
            if (avatarUrl == null || avatarUrl.isEmpty() ) {
                // 使用ApiUtils获取用户信息
                ApiUtils.getUserInfo(fragmentManager.getFragments().get(0).getContext(), userNid, new ApiUtils.UserInfoCallback() {
                    @Override
                    public void onSuccess(org.json.JSONObject userInfo) {
                        try {
                            // optString gives "" when the response has no avatar field, so the
                            // chat still opens.
                            String userAvatarUrl = userInfo.optString("avatar", "");
                            // 调用ChatFragment
                            showChatDialog(fragmentManager, userNid, userName, userAvatarUrl, from, post_info);
                        } catch (Exception e) {
                            Log.e(TAG, "打开私信失败", e);
                        }
                    }
                    
                    // A failed lookup still opens the chat, with an empty avatar.
                    @Override
                    public void onError(String error) {
                        // 获取失败时使用默认值
                        showChatDialog(fragmentManager, userNid, userName, "", from, post_info);
                    }
                });
            } else {
                // 已有头像，直接使用
                showChatDialog(fragmentManager, userNid, userName, avatarUrl, from, post_info);
            }
        } catch (Exception e) {
            // Errors thrown while starting the lookup end here and no chat opens; errors inside
            // the callbacks are handled there.
            Log.e(TAG, "发私信失败", e);
        }
    }

    /**
     * 调用ChatFragment
     */
    private static void showChatDialog(androidx.fragment.app.FragmentManager fragmentManager,
                                       String userNid, String userName, String avatarUrl,
                                       String from, org.json.JSONObject post_info) {
        // A new ChatFragment is built for each call, and its arguments carry everything it shows.
        com.callalix.app.ui.chat.ChatFragment dialogFragment =
                new com.callalix.app.ui.chat.ChatFragment();

        android.os.Bundle args = new android.os.Bundle();
        args.putString("to_nid", userNid);
        // Null strings become "", so the fragment always finds the avatar_url, nickname and from
        // keys present.
        args.putString("avatar_url", avatarUrl != null ? avatarUrl : "");
        args.putString("nickname", userName != null ? userName : "");
        args.putString("from", from != null ? from : "");
        // The post info is attached only when from equals exactly "dynamic", so callers using that
        // value must pass a non-null post_info.
        if("dynamic".equals(from)){
            args.putString("postInfo", post_info.toString());
        }

        dialogFragment.setArguments(args);
        // The dialog is added under the tag "ChatDialog" on the given manager.
        dialogFragment.show(fragmentManager, "ChatDialog");
    }
    /**
     * 举报用户功能
     * @param context 上下文
     * @param targetNid 目标用户ID
     * @param sourceType 来源类型
     */
    public static void reportUser(Context context, String targetNid, String sourceType) {
        // sourceType is passed through unchecked and may be null.
        if (context == null || targetNid == null || targetNid.isEmpty()) return;
        com.callalix.app.ui.common.ReportActivity.start(context, targetNid, sourceType);
    }

   
    /**
     * 复制到剪贴板
     * @param context 上下文
     * @param text 要复制的文本
     */
    private static void copyToClipboard(Context context, String text) {
        // The system clipboard service is used to place the link as plain text.
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
            context.getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText("分享链接", text);
        clipboard.setPrimaryClip(clip);
    }
    
    /**
     * Base64编码
     * @param input 输入字符串
     * @return 编码后的字符串
     */
    public static String base64_encode(String input) {
        // Null or empty input yields "", just as an encoding error does.
        if (input == null || input.isEmpty()) {
            return "";
        }
        try {
            byte[] data = input.getBytes("UTF-8");
            // NO_WRAP keeps the output on one line so it can be appended to a URL; the standard
            // alphabet is used.
            return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Base64编码失败", e);
            return "";
        }
    }
    
    /**
     * 调用分享动态接口
     * @param context 上下文
     * @param dynamicId 动态ID
     */
    private static void callShareApi(Context context, String dynamicId) {
        // Failures here are logged only and never reach shareDynamic's catch, so the copied link
        // stands either way.
        try {
            // 获取access_token
            android.content.SharedPreferences userInfoPrefs = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
          
            // A missing token is sent as an empty string rather than stopping the request.
            String accessToken = userInfoPrefs.getString("access_token", "");
            
            Log.d(TAG, "分享动态接口调用，aid: " + dynamicId);
            
            // 构建POST请求体
            okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder()
                .add("act", "share")
                .add("aid", dynamicId)
                .add("access_token", accessToken);
            
            // 发送请求
            sendOkHttpRequest("dynamic", formBuilder, "分享动态");
        } catch (Exception e) {
            Log.e(TAG, "调用分享动态接口异常", e);
        }
    }
    
    /**
     * 调用分享用户空间接口
     * @param context 上下文
     * @param nid 用户ID
     */
    private static void callShareUserApi(Context context, String nid) {
        // Same form as callShareApi, but it sends nid to the "member" API.
        try {
            // 获取access_token
            android.content.SharedPreferences userInfoPrefs = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
          
            String accessToken = userInfoPrefs.getString("access_token", "");
            
            // 构建POST请求体
            okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder()
                .add("act", "share")
                .add("nid", nid)
                .add("access_token", accessToken);
            
            // 发送请求
            sendOkHttpRequest("member", formBuilder, "分享用户空间");
        } catch (Exception e) {
            Log.e(TAG, "调用分享用户空间接口异常", e);
        }
    }
    
    /**
     * 发送OkHttp请求
     * @param apiName API名称
     * @param formBuilder 表单构建器
     * @param logPrefix 日志前缀
     */
    private static void sendOkHttpRequest(String apiName, okhttp3.FormBody.Builder formBuilder, String logPrefix) {
        // A new OkHttpClient is built for each request, and the call runs asynchronously, so this
        // method returns before any response.
        try {
            // 创建OkHttp客户端
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
            
            // 构建请求体
            okhttp3.RequestBody formBody = formBuilder.build();
            // 创建请求
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(ApiConfig.getApiUrl(apiName))
                .post(formBody)
                .build();
            
            // 发送异步请求
            client.newCall(request).enqueue(new okhttp3.Callback() {
                // OkHttp runs these callbacks on its own worker thread, so they only log and touch
                // no UI.
                @Override
                public void onFailure(okhttp3.Call call, java.io.IOException e) {
                    Log.e(TAG, logPrefix + "接口调用失败", e);
                }
                
                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                    // Any non-2xx status is logged with its code; the body is never read.
                    if (response.isSuccessful()) {
                        Log.d(TAG, logPrefix + "接口调用成功");
                    } else {
                        Log.e(TAG, logPrefix + "接口调用失败，状态码: " + response.code());
                    }
                    // The response is closed on both branches so the connection is released.
                    response.close();
                }
            });
        } catch (Exception e) {
            // Errors raised while building the request, such as an invalid URL from ApiConfig, are
            // caught here.
            Log.e(TAG, "发送" + logPrefix + "请求异常", e);
        }
    }
}
