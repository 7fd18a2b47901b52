/*
 * Receives MixPush callbacks: when a notification arrives, the payload is pulled out of the
 * message's string form and saved in private preferences; clicks are only logged and registration
 * success does nothing.
 */
package com.callalix.app.receiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mixpush.core.MixPushMessage;
import com.mixpush.core.MixPushPlatform;
import com.mixpush.core.MixPushReceiver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 混合推送接收器
 * 负责处理推送消息的到达和点击事件
 */
public class AppMixPushReceiver extends MixPushReceiver {

    @Override
    public void onNotificationMessageArrived(Context context, MixPushMessage message) {
        String msgStr = message.toString();
        // Relies on toString containing payload='...'; the lazy group stops at the next single
        // quote, and nothing is saved when no match is found.
        Pattern p = Pattern.compile("payload='(.*?)'");
        Matcher m = p.matcher(msgStr);
        if (m.find()) {
            String payloadJson = m.group(1);
            // 将payload存储到SharedPreferences
            SharedPreferences prefs = context.getSharedPreferences("MixPushPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Each arrival overwrites last_payload, so only the most recent payload is kept; apply
            // writes to disk in the background.
            editor.putString("last_payload", payloadJson);
            editor.apply();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MixPushMessage message) {
        // 记录通知点击
        Log.d("MixPush", "点击通知: " + message.toString());
    }

    @Override
    public void onRegisterSucceed(Context context, MixPushPlatform platform) {
    }
}
