/*
 * Keeps one process-wide object that funnels chat and comment notifications, plus callbacks from
 * InternalPushService, to a single PushMessageListener. initPushServices registers two in-app
 * broadcast receivers and then wires and starts InternalPushService, whose callbacks are forwarded
 * to the same listener. Each step catches and logs its own exceptions, so a failed step does not
 * stop the later ones. The listener field is read at delivery time, so it can be set before or
 * after initialization, and messages that arrive while it is null are dropped. release unregisters
 * the receivers and clears their fields.
 */
package com.callalix.app.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.List;

import org.json.JSONObject;

/**
 * 推送服务管理器
 */
public class PushServiceManager {
    private static final String TAG = "PushServiceManager";
    /**
     * Created lazily by getInstance and never cleared, so the first Context passed in decides the
     * application context used for the life of the process.
     */
    private static PushServiceManager instance;
    private final Context context;
    /**
     * Read by every receiver and forwarding callback at the moment a message arrives; while it is
     * null, incoming data is silently discarded.
     */
    private PushMessageListener pushMessageListener;
    /**
     * Non-null only between a registration made in initPushServices and the next release; release
     * uses these fields to decide what to unregister.
     */
    private BroadcastReceiver chatNotificationReceiver;
    private BroadcastReceiver commentNotificationReceiver;
    
    // 是否启用小米推送服务
    private boolean enableMiPush = false;
    
    /**
     * The broadcast receivers call these methods from onReceive, which with registerReceiver and
     * no handler runs on the main thread, so implementations should not block.
     */
    public interface PushMessageListener {
        /**
         * 收到推送消息
         */
        void onPushReceived(JSONObject pushData);
        
        /**
         * 收到聊天消息
         */
        void onChatMessageReceived(JSONObject chatData, boolean needShowNotification);
    }
    
    private PushServiceManager(Context context) {
        // Holding the application context rather than the caller's keeps the singleton from
        // pinning an Activity and lets the receiver registrations outlive any one screen.
        this.context = context.getApplicationContext();
    }
    
    /**
     * synchronized makes concurrent first calls create only one instance; every later call ignores
     * its context argument.
     */
    public static synchronized PushServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushServiceManager(context);
        }
        return instance;
    }
    
    /**
     * 初始化推送服务
     */
    public void initPushServices() {
        // Call once per release: a second call replaces the receiver fields with new
        // registrations, and release only unregisters the ones currently held.
        try {
            // 初始化聊天通知接收器
            initChatNotificationReceiver();
            
            // 初始化评论通知接收器
            initCommentNotificationReceiver();
            
            // 初始化并启动内部推送服务
            initInternalPushService();
        } catch (Exception e) {
            Log.e(TAG, "初始化推送服务失败", e);
        }
    }
    
    /**
     * 初始化内部推送服务
     */
    private void initInternalPushService() {
        try {
            Log.d(TAG, "初始化并启动内部推送服务");
            
            // 获取内部推送服务实例
            InternalPushService internalPushService = InternalPushService.getInstance(context);
            
            // 设置推送监听器
            internalPushService.setPushListener(new InternalPushService.PushListener() {
                @Override
                public void onPushReceived(JSONObject pushData) {
                    // The adapter reads pushMessageListener on each callback instead of capturing
                    // it, so a listener set after start-up still receives messages.
                    if (pushMessageListener != null) {
                        pushMessageListener.onPushReceived(pushData);
                    }
                }
                
                @Override
                public void onChatMessageReceived(JSONObject chatData, boolean needShowNotification) {
                    if (pushMessageListener != null) {
                        pushMessageListener.onChatMessageReceived(chatData, needShowNotification);
                    }
                }
            });
            
            // 启动服务
            internalPushService.startService();
            
            Log.i(TAG, "内部推送服务已启动");
        } catch (Exception e) {
            Log.e(TAG, "初始化内部推送服务失败", e);
        }
    }
    
    /**
     * 判断当前是否运行在应用主进程
     */
    private boolean shouldInit() {
        // Returns true only when a running process has this process's pid and the application's
        // default process name, so a secondary process named like pkg:push yields false; a missing
        // ActivityManager, a null process list or any exception also yield false.
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) return false;
            
            List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
            if (processInfos == null) return false;
            
            String mainProcessName = context.getApplicationInfo().processName;
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "判断进程失败", e);
            return false;
        }
    }
    
    /**
     * 处理推送消息
     */
    public void handlePushMessage(Intent intent) {
    }
    
    /**
     * 释放资源
     */
    public void release() {
        try {
            // 注销聊天通知接收器
            if (chatNotificationReceiver != null) {
            // Clearing the field after unregistering makes a repeated release skip this receiver.
            context.unregisterReceiver(chatNotificationReceiver);
            chatNotificationReceiver = null;
            }
            
            // 注销评论通知接收器
            if (commentNotificationReceiver != null) {
                context.unregisterReceiver(commentNotificationReceiver);
                commentNotificationReceiver = null;
            }
            
            Log.d(TAG, "推送服务资源已释放");
        } catch (Exception e) {
            Log.e(TAG, "释放推送服务资源失败", e);
        }
    }
    
    /**
     * 初始化聊天通知接收器
     */
    private void initChatNotificationReceiver() {
        try {
            // Only intents with the chat action and a chat_data string extra are parsed; malformed
            // JSON is caught and logged, and the listener is always told to show a notification.
            chatNotificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) return;
                    
                    try {
                        if ("com.callalix.app.CHAT_NOTIFICATION".equals(intent.getAction())) {
                            String chatDataStr = intent.getStringExtra("chat_data");
                            if (chatDataStr != null && pushMessageListener != null) {
                                JSONObject chatData = new JSONObject(chatDataStr);
                                pushMessageListener.onChatMessageReceived(chatData, true);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "处理聊天通知失败", e);
                    }
                }
            };

            // 注册聊天通知广播接收器
            IntentFilter filter = new IntentFilter("com.callalix.app.CHAT_NOTIFICATION");
            // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this
            // receiver.
            context.registerReceiver(chatNotificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            
            Log.d(TAG, "聊天通知接收器初始化完成");
        } catch (Exception e) {
            Log.e(TAG, "初始化聊天通知接收器失败", e);
        }
    }
    
    /**
     * 初始化评论通知接收器
     */
    private void initCommentNotificationReceiver() {
        try {
            // Comment payloads go to onPushReceived, so the listener can only tell them apart from
            // other pushes by their JSON content.
            commentNotificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) return;
                    
                    try {
                        if ("com.callalix.app.COMMENT_NOTIFICATION".equals(intent.getAction())) {
                            String commentDataStr = intent.getStringExtra("comment_data");
                            if (commentDataStr != null && pushMessageListener != null) {
                                JSONObject commentData = new JSONObject(commentDataStr);
                                // 使用已有的方法传递评论通知
                                pushMessageListener.onPushReceived(commentData);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "处理评论通知失败", e);
                    }
                }
            };

            // 注册评论通知广播接收器
            IntentFilter filter = new IntentFilter("com.callalix.app.COMMENT_NOTIFICATION");
            // Registered the same way as the chat receiver, so only broadcasts from this app reach
            // it.
            context.registerReceiver(commentNotificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            
            Log.d(TAG, "评论通知接收器初始化完成");
        } catch (Exception e) {
            Log.e(TAG, "初始化评论通知接收器失败", e);
        }
    }
    
    /**
     * 设置推送消息监听器
     */
    public void setPushMessageListener(PushMessageListener listener) {
        // Replaces any earlier listener; passing null stops delivery without unregistering
        // anything.
        this.pushMessageListener = listener;
    }
    
    /**
     * 获取内部推送服务
     */
    public InternalPushService getInternalPushService() {
        // Returns the InternalPushService singleton whether or not initPushServices has started
        // it.
        return InternalPushService.getInstance(context);
    }
}
