/*
 * Stand-in for the MixPush push SDK (com.mixpush): answers a registration id request.
 */
package com.mixpush.core;

public abstract class GetRegisterIdCallback {

    public abstract void callback(MixPushPlatform platform);
}
