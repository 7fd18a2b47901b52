/*
 * Holds the data for one chat bubble: message text, an optional image URL, the display time, a
 * direction code, a status code and the sender's avatar URL. The constructor sets every field
 * once. There are no setters, so an instance never changes after it is built.
 */
package com.callalix.app.ui.message.model;

public class ChatMessage {
    /**
     * These are the intended values for type. The constructor accepts any int, so callers must
     * pass one of these two.
     */
    public static final int TYPE_RECEIVED = 0;
    public static final int TYPE_SENT = 1;

    private String id;
    private String content;
    private String imageUrl;
    private String time;
    private int type;
    private int status;
    private String avatarUrl;

    public ChatMessage(String id, String content, String imageUrl, String time, 
                      int type, int status, String avatarUrl) {
        this.id = id;
        this.content = content;
        this.imageUrl = imageUrl;
        this.time = time;
        this.type = type;
        this.status = status;
        this.avatarUrl = avatarUrl;
    }

    /**
     * Returns true only for a non-null, non-empty URL. A string made only of spaces still counts
     * as having an image.
     */
    public boolean hasImage() {
        return imageUrl != null && !imageUrl.isEmpty();
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getContent() {
        return content;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }

    public int getType() {
        return type;
    }
}
