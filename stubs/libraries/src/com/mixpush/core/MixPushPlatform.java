/*
 * Stand-in for the MixPush push SDK (com.mixpush): the channel a device registered with and its id.
 * toString() is the registration id, which the app reports to its server.
 */
package com.mixpush.core;

public class MixPushPlatform {

    private final String platformName;
    private final String regId;

    public MixPushPlatform(String platformName, String regId) {
        this.platformName = platformName;
        this.regId = regId;
    }

    @Override
    public String toString() {
        return regId;
    }
}
