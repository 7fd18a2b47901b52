/*
 * Mutable holder for one chat search hit: message id, content, sender username and avatar, time
 * string, message type and direction, plus an int n. The constructor sets every field, and each
 * field can be replaced through its setter. No defaults or checks are applied, so each value is
 * exactly what the caller passed.
 */
package com.callalix.app.ui.chat.model;

public class ChatSearchResult {
    private String id;
    private String content;
    private String username;
    private String avatarUrl;
    private String timeStr;
    /**
     * Named in camelCase, unlike ChatMessage's message_type, so code converting between the two
     * classes has to map it by hand.
     */
    private String messageType;
    private boolean isSent;
    private int n;
    
    /**
     * timeStr comes before messageType here, while ChatMessage takes message_type before timeStr;
     * both are Strings, so swapped arguments still compile.
     */
    public ChatSearchResult(String id, String content, String username, String avatarUrl, 
                           String timeStr, String messageType, boolean isSent,int n) {
        this.id = id;
        this.content = content;
        this.username = username;
        this.avatarUrl = avatarUrl;
        this.timeStr = timeStr;
        this.messageType = messageType;
        this.isSent = isSent;
        this.n = n;
    }
    
    // Getters
    public String getId() {
        return id;
    }
    
    public String getContent() {
        return content;
    }
    
    public String getUsername() {
        return username;
    }
    
    public String getAvatarUrl() {
        return avatarUrl;
    }
    
    public String getTimeStr() {
        return timeStr;
    }
    
    public String getMessageType() {
        return messageType;
    }
    
    public boolean isSent() {
        return isSent;
    }
    
    public int getN(){
        return n;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
    
    public void setTimeStr(String timeStr) {
        this.timeStr = timeStr;
    }
    
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }
    
    public void setSent(boolean sent) {
        isSent = sent;
    }
    
    public void setN(int n) {
        this.n = n;
    }
}
