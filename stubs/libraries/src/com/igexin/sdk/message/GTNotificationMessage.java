/*
 * Stand-in for the Getui push SDK (com.igexin): a clicked notification with its payload.
 */
package com.igexin.sdk.message;

public class GTNotificationMessage {

    private final String payload;

    public GTNotificationMessage(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
