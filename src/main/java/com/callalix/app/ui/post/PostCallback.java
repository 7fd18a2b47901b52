/*
 * Single-method callback interface: its implementer is notified, with no arguments, that a post
 * succeeded.
 */
package com.callalix.app.ui.post;

public interface PostCallback {
    void onPostSuccess();
}
