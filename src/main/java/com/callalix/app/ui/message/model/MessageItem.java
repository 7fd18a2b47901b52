/*
 * Holds one row of a conversation list: avatar, name, last message text, time, unread count and
 * three flags (system, read, pinned). The constructor sets everything except link, which stays
 * null until setLink is called. Read state, pinned state, unread count and link can change later
 * through setters, while the other fields stay as constructed.
 */
package com.callalix.app.ui.message.model;

public class MessageItem {
    private String avatarUrl;
    private String name;
    private String lastMessage;
    private String time;
    private String link;
    private int unreadCount;
    private boolean isSystem;
    private boolean isRead;
    private boolean isTop;
    /**
     * This identifier is passed first to the constructor and is only exposed through getNid.
     * Nothing here checks it for null or duplicates.
     */
    private String nid;

    public MessageItem(String nid, String avatarUrl, String name, String lastMessage, 
                      String time, int unreadCount, 
                      boolean isSystem, boolean isRead,boolean isTop) {
        this.nid = nid;
        this.avatarUrl = avatarUrl;
        this.name = name;
        this.lastMessage = lastMessage;
        this.time = time;
        this.unreadCount = unreadCount;
        this.isSystem = isSystem;
        this.isRead = isRead;
        this.isTop = isTop;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public String getNid() {
        return nid;
    }

    public String getTime() {
        return time;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public boolean isRead() {
        return isRead;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public boolean isTop() {
        return isTop;
    }

    /**
     * This is the only way link gets a value, so getLink returns null for any item that never had
     * setLink called.
     */
    public void setLink(String link) {
        this.link = link;
    }

    public void setRead(boolean read) {
        isRead = read;
    }
    
    public void setTop(boolean top) {
        this.isTop = top;
    }

    /**
     * Accepts any int, including zero or negatives. Nothing here keeps the count in step with
     * isRead, so callers must update both together.
     */
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
