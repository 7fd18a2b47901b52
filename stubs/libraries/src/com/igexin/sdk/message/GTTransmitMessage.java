/*
 * Stand-in for the Getui push SDK (com.igexin): a pass-through message; the app only names the type.
 */
package com.igexin.sdk.message;

public class GTTransmitMessage {
}
