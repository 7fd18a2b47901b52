/*
 * Stand-in for the Getui push SDK (com.igexin): a command result; the app only names the type.
 */
package com.igexin.sdk.message;

public class GTCmdMessage {
}
