/*
 * Mutable record of one server notification. NotificationFragment fills it field by field through
 * setters from the decrypted JSON, and NotificationAdapter reads it for display, as do the
 * fragment's click handlers. Every field is a String kept exactly as the server sent it; only the
 * read flag gets interpreted, in isRead().
 */
package com.callalix.app.ui.notification;

public class NotificationItem {
    private String noticeId;
    private String type;
    private String relatedId;
    private String content;
    private String inputTime;
    /**
     * This is the raw read-flag text. getIsRead returns it unchanged, while isRead() turns it into
     * a boolean.
     */
    private String isRead;
    private String senderId;
    private String senderNickname;
    private String senderAvatar;
    /**
     * This is set only when the item JSON has an aid key; otherwise it stays null.
     */
    private String aid;

    public String getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRelatedId() {
        return relatedId;
    }

    public void setRelatedId(String relatedId) {
        this.relatedId = relatedId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getInputTime() {
        return inputTime;
    }

    public void setInputTime(String inputTime) {
        this.inputTime = inputTime;
    }

    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderNickname() {
        return senderNickname;
    }

    public void setSenderNickname(String senderNickname) {
        this.senderNickname = senderNickname;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    /**
     * Uses a strict string match: only "1" counts as read. "0", "true", " 1" and null all count as
     * unread, so the adapter shows the unread marker for them.
     */
    public boolean isRead() {
        return "1".equals(isRead);
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }
}
