/*
 * Stand-in for the MixPush push SDK (com.mixpush), which no registry here serves. There is no
 * vendor push channel here: register() gives this install a lasting id on a "local" platform, and
 * deliver() hands a message to the receiver the app set, as a push arriving would.
 */
package com.mixpush.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MixPushClient {

    private static final String PLATFORM = "local";
    private static final MixPushClient INSTANCE = new MixPushClient();

    private MixPushReceiver receiver;
    private MixPushPlatform platform;

    public static MixPushClient getInstance() {
        return INSTANCE;
    }

    public void setPushReceiver(MixPushReceiver receiver) {
        this.receiver = receiver;
    }

    public synchronized void register(Context context) {
        if (platform != null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("mixpush_standin", Context.MODE_PRIVATE);
        String regId = prefs.getString("reg_id", null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("reg_id", regId).apply();
        }
        platform = new MixPushPlatform(PLATFORM, regId);
        if (receiver != null) {
            receiver.onRegisterSucceed(context, platform);
        }
    }

    public void getRegisterId(Context context, GetRegisterIdCallback callback) {
        callback.callback(platform);
    }

    /** A push that arrives (and, when clicked, is opened) on this device. */
    public void deliver(Context context, MixPushMessage message, boolean clicked) {
        if (receiver == null) {
            return;
        }
        receiver.onNotificationMessageArrived(context, message);
        if (clicked) {
            receiver.onNotificationMessageClicked(context, message);
        }
    }
}
