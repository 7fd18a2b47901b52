/*
 * Stand-in for the MixPush push SDK (com.mixpush): a pushed message with its JSON payload.
 */
package com.mixpush.core;

public class MixPushMessage {

    private final String title;
    private final String payload;

    public MixPushMessage(String title, String payload) {
        this.title = title;
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "MixPushMessage{title='" + title + "', payload='" + payload + "'}";
    }
}
