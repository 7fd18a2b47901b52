/*
 * Stand-in for the MixPush push SDK (com.mixpush), which no registry here serves. No vendor push
 * channel runs here: this only carries registration and messages handed to MixPushClient.
 */
package com.mixpush.core;

import android.content.Context;

public abstract class MixPushReceiver {

    public void onNotificationMessageArrived(Context context, MixPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MixPushMessage message) {
    }

    public void onRegisterSucceed(Context context, MixPushPlatform platform) {
    }
}
