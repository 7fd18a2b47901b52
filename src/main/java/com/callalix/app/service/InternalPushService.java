package com.callalix.app.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.callalix.app.MainActivity;
import com.callalix.app.ui.login.LoginDialogActivity;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.AppUtils;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * APP内部推送服务
 */
public class InternalPushService {
    private static final String TAG = "InternalPushService";
    /**
     * Seconds between polls.
     */
    private static final int CHECK_INTERVAL = 5;

    public static final String PREF_PUSH_INFO = "push_info";
    public static final String PREF_LAST_CHAT_SENDER_NID = "last_chat_sender_nid";
    public static final String PREF_LAST_CHAT_UNREAD_COUNT = "last_chat_unread_count";


    private static InternalPushService instance;
    private Context context;
    private ScheduledExecutorService scheduler;
    private boolean isRunning = false;
    private Handler mainHandler;

    private static boolean isLoginRedirected = false;

    private MainActivity mainActivity;

    /**
     * The singleton keeps the application context, which is never a MainActivity. Badges and sound
     * therefore stay off until setMainActivity is called.
     */
    public static synchronized InternalPushService getInstance(Context context) {
        if (instance == null) {
            instance = new InternalPushService(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * This public constructor bypasses the singleton. mainActivity is set only when the given
     * context is itself a MainActivity.
     */
    public InternalPushService(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }


    /**
     * 更新MainActivity实例引用
     * @param mainActivity 新的MainActivity实例
     */
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        Log.d(TAG, "更新MainActivity引用: " + (mainActivity != null ? "有效" : "无效"));
    }

    /**
     * Repeated calls while running are ignored. A new executor is created on each start because
     * stopService shuts the previous one down, and a shut-down executor cannot take tasks again.
     */
    public void startService() {
        if (isRunning) {
            Log.d(TAG, "服务已在运行中");
            return;
        }

        Log.d(TAG, "启动内部推送服务");
        isRunning = true;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        Log.d(TAG, "创建定时器，间隔: " + CHECK_INTERVAL + "秒");
        // Initial delay 0 runs the first check at once, then every CHECK_INTERVAL seconds.
        scheduler.scheduleAtFixedRate(() -> {
            checkForPush();
        }, 0, CHECK_INTERVAL, TimeUnit.SECONDS);
        Log.d(TAG, "定时器已启动");
    }

    public void setPushListener(PushListener listener) {
        this.pushListener = listener;
    }


    public void stopService() {
        if (!isRunning) {
            Log.d(TAG,  "内部推送服务已经停止，无需再次停止");
            return;
        }
        Log.d(TAG, "停止内部推送服务");
        isRunning = false;

        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            Log.d(TAG, "内部推送服务定时器已关闭");
        }
    }

    /**
     * Polls only while in the foreground and with a stored access_token. Otherwise this tick does
     * nothing and the next one tries again.
     */
    private void checkForPush() {
        // 检查应用是否在前台
        if (!AppUtils.isAppInForeground(context)) {
            Log.d(TAG, "应用在后台");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access_token", "");

        if (accessToken.isEmpty()) {
            return;
        }

        String url = ApiConfig.getApiUrl("chat"); // 推送会话列表

        // An exception escaping a scheduleAtFixedRate task would cancel all later runs, so
        // failures while building the request are caught and logged here.
        try {
            OkHttpClient client = new OkHttpClient();

            FormBody formBody = new FormBody.Builder()
                    .add("act", "chat_list")
                    .add("access_token", accessToken)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "请求推送接口失败", e);
                    Log.e(TAG, "错误详情: " + (e != null ? e.getMessage() : "未知错误"));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String responseData = response.body().string();
                        try {
                            // The body can be read only once. Its encrypted data field is
                            // decrypted before the inner JSON is parsed.
                            String decryptedData = AESDecryption.safeDecrypt(new org.json.JSONObject(responseData).getString("data"));

                            JSONObject jsonResponse = new JSONObject(decryptedData);
                            if (jsonResponse.getInt("success") == 1) {
                                JSONObject data = jsonResponse.getJSONObject("data");

                                // 获取未读总数和通知未读数
                                int unreadTotal = data.optInt("unread_total", 0);
                                int unreadCountTz = data.optInt("unread_count_tz", 0);
                                
                                // 更新底部导航栏小红点
                                mainHandler.post(() -> {
                                    if (mainActivity != null) {
                                        mainActivity.updateBottomNavBadges(unreadTotal, unreadCountTz);
                                    }
                                });

                                // 检查未读总数，判断是否有新消息
                                if (data.has("unread_total") && data.getInt("unread_total") > 0) {
                                    // 获取会话列表
                                    if (data.has("list")) {
                                        JSONArray list = data.getJSONArray("list");
                                        // Only the first conversation with unread_count above 0 is
                                        // considered, because the break below ends the loop after
                                        // it.
                                        for (int i = 0; i < list.length(); i++) {
                                            JSONObject item = list.getJSONObject(i);
                                            int unreadCount = item.optInt("unread_count", 0);
                                            boolean needShowNotification = false;

                                            if (unreadCount > 0) {
                                                // 解析会话数据
                                                String senderNid = item.optString("sender_nid", "");
                                                
                                                // 存储会话数据
                                                SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_PUSH_INFO, Context.MODE_PRIVATE);

                                                // 获取上一次的会话数据
                                                String lastSenderNid = sharedPreferences.getString(PREF_LAST_CHAT_SENDER_NID, "");
                                                int lastUnreadCount = sharedPreferences.getInt(PREF_LAST_CHAT_UNREAD_COUNT, 0);

                                                // 符合以下任一条件时提醒：
                                                // 1. 首次获取消息数据时（SharedPreferences中无记录）
                                                // 2. 发件人NID与上一次不同
                                                // 3. 发件人NID相同但未读消息数增加时
                                                if(!lastSenderNid.isEmpty() && senderNid.equals(lastSenderNid)){
                                                    if(unreadCount > lastUnreadCount){
                                                        needShowNotification = true;
                                                    }
                                                } else {
                                                    needShowNotification = true;
                                                }
                                                
                                                // 更新SharedPreferences
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                editor.putString(PREF_LAST_CHAT_SENDER_NID, senderNid);
                                                editor.putInt(PREF_LAST_CHAT_UNREAD_COUNT, unreadCount);
                                                editor.apply();

                                                if (needShowNotification) {
                                                    // 通过接口回调通知MainActivity显示通知
                                                    mainHandler.post(() -> {
                                                        if (pushListener != null) {
                                                            pushListener.onChatMessageReceived(item, true);
                                                        }
                                                    });
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }

                                // 如果有推送数据，通过接口回调通知MainActivity显示通知
                                if (data.has("member_tj")) {
                                    JSONArray pushArray = data.getJSONArray("member_tj");
                                    if (pushArray.length() > 0) {
                                        JSONObject pushData = pushArray.getJSONObject(0);
                                        Log.d(TAG, "检测到推送数据: " + pushData.toString());

                                        mainHandler.post(() -> {
                                            if (pushListener != null) {
                                                pushListener.onPushReceived(pushData);
                                            }
                                        });
                                        if (mainActivity != null) {
                                            mainActivity.playNotificationSound(1);
                                        }
                                    }
                                }
                            } else {
                                String msg = jsonResponse.getString("msg");
                                // Any failure message containing "登录" sends the user to login. The
                                // static flag allows only one redirect per process until
                                // resetLoginRedirected clears it, so polls every 5 seconds do not
                                // stack login screens.
                                if (msg.contains("登录")) {
                                    if (!isLoginRedirected) {
                                        isLoginRedirected = true;

                                        Intent intent = new Intent(context, LoginDialogActivity.class);
                                        // NEW_TASK is required because the context is not an
                                        // Activity. CLEAR_TASK drops the existing back stack.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "解析推送数据失败", e);
                        }
                    } else {
                        Log.e(TAG, "网络请求失败，响应状态码: " + response.code());
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "创建网络请求失败", e);
        }
    }

    /**
     * Clears the stored sender and count, so the next unread conversation is treated as first seen
     * and notifies.
     */
    public void clearPushInfo() {
        Log.d(TAG, "清除推送信息");
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_PUSH_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    public static void resetLoginRedirected() {
        isLoginRedirected = false;
    }

    public boolean isRunning() {
        return isRunning;
    }
    private PushListener pushListener;

    public interface PushListener {
        void onPushReceived(JSONObject pushData);
        void onChatMessageReceived(JSONObject chatData, boolean needShowNotification);
    }
}
