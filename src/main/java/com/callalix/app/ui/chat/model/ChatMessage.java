/*
 * Mutable data holder for one chat message in the chat list. The core text, direction, sender
 * avatar, type string and time fields come from the constructors. Optional groups for a shared
 * post ("dynamic"), a user card, image size, extra picture count and video cover are filled by
 * setters. message_type decides which group is read: BaseChatMessageHolder shows the post card for
 * "dynamic" and the user card for "user", "user_tj" and "dynamic_home". Nothing is validated, and
 * unset fields stay null, 0 or false.
 */
package com.callalix.app.ui.chat.model;

import androidx.annotation.NonNull;

public class ChatMessage {
    private String id;
    private String content;
    private boolean isSent;
    private String avatarUrl;
    private String timeStr;
    private String time_length;
    /**
     * Starts false in both constructors and changes only through setUploading.
     */
    private boolean isUploading;
    /**
     * Starts false and changes only through setHasError.
     */
    private boolean hasError = false;  // 错误标志
    /**
     * Kept apart from timeStr: the seven-argument constructor copies timeStr into it, while the
     * nine-argument one takes it as a separate value.
     */
    private String groupTime;
    private String message_type;//消息类型,如user,user_tj,dynamic,dynamic_home
    private String link;

    // 动态相关字段
    private String dynamicAvatar;
    private String dynamicTitle;
    private String dynamicDesc;
    /**
     * BaseChatMessageHolder splits this on "|" and shows at most the first three paths.
     */
    private String dynamicPics;
    private String dynamicVideo;
    private String dynamicVideoPic;
    private String dynamicToNid;

    /**
     * Reached through getDynamicAid and setDynamicAid; BaseChatMessageHolder opens the comments
     * dialog with it and ignores taps when it is null or empty.
     */
    private String aid;

    /**
     * Width and height are kept as strings, so any numeric use must parse them first.
     */
    private String width;
    private String height;
    /**
     * BaseChatMessageHolder shows "+N" when this is above 0 and hides the counter at 0 or below.
     */
    private int pics_more;

    // 名片相关字段
    private String cardAvatar;
    private String cardTitle;
    private String cardDesc;
    /**
     * Passed to the user profile or space page when the user card is tapped.
     */
    private String cardUserId;

    /**
     * Only the value 1 counts as online in isOnline; 0 and every other value count as offline.
     */
    private int alive;  // 0未上线,1,上线
    private int n;

    // 视频封面
    private String video_pic;

    public int getAlive() {
        return alive;
    }

    public ChatMessage(String id, String content, boolean isSent, String avatarUrl,@NonNull String message_type,String timeStr , String time_length) {
        this.id = id;
        this.content = content;
        this.isSent = isSent;
        this.avatarUrl = avatarUrl;
        this.message_type = message_type;
        this.timeStr = timeStr;
        this.time_length = time_length;
        this.isUploading = false;  // 默认消息不在上传状态
        this.groupTime = timeStr;
        this.alive = 0;  // 默认为未上线
    }
    /**
     * Same as the constructor above, except that the group time and online state are given
     * explicitly instead of defaulting to timeStr and 0.
     */
    public ChatMessage(String id, String content, boolean isSent, String avatarUrl,@NonNull String message_type,String timeStr , String time_length,String groupTime,int alive) {
        this.id = id;
        this.content = content;
        this.isSent = isSent;
        this.avatarUrl = avatarUrl;
        this.message_type = message_type;
        this.timeStr = timeStr;
        this.time_length = time_length;
        this.isUploading = false;  // 默认消息不在上传状态
        this.groupTime = groupTime;
        this.alive = alive;
    }

    /**
     * Example: alive 1 gives true, while 0 or 2 gives false.
     */
    public boolean isOnline() {
        return alive == 1;
    }

    // Getters and Setters
    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public boolean isSent() {
        return isSent;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
    public String getMessage_type(){
        return message_type;
    }

    public void setSent(boolean isSent) {
        this.isSent = isSent;
    }

    public String getTimeStr() {
        return timeStr;
    }

    public void setTimeStr(String timeStr) {
        this.timeStr = timeStr;
    }

    public String getTime_length() {
        return time_length;
    }

    public void setTime_length(String time_length) {
        this.time_length = time_length;
    }

    public boolean isUploading() {
        return isUploading;
    }

    public void setUploading(boolean uploading) {
        isUploading = uploading;
    }

    public String getGroupTime() {
        return groupTime;
    }

    public void setGroupTime(String groupTime) {
        this.groupTime = groupTime;
    }

    public boolean hasError() {
        return hasError;
    }
    
    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLink() {
        return link;
    }
    public void setLink(String link) {
        this.link = link;
    }

    // 动态相关的 getter 和 setter
    public String getDynamicAvatar() { return dynamicAvatar; }
    public void setDynamicAvatar(String dynamicAvatar) { this.dynamicAvatar = dynamicAvatar; }

    public String getDynamicTitle() { return dynamicTitle; }
    public void setDynamicTitle(String dynamicTitle) { this.dynamicTitle = dynamicTitle; }

    public String getDynamicDesc() { return dynamicDesc; }
    public void setDynamicDesc(String dynamicDesc) { this.dynamicDesc = dynamicDesc; }

    public String getDynamicPics() { return dynamicPics; }
    public void setDynamicPics(String dynamicPics) { this.dynamicPics = dynamicPics; }

    public String getDynamicVideo() { return dynamicVideo; }
    public void setDynamicVideo(String dynamicVideo) { this.dynamicVideo = dynamicVideo; }

    public String getDynamicVideoPic() { return dynamicVideoPic; }
    public void setDynamicVideoPic(String dynamicVideoPic) { this.dynamicVideoPic = dynamicVideoPic; }


    public void setDynamicToNid(String dynamicToNid) {
        this.dynamicToNid = dynamicToNid;
    }
    public String getDynamicToNid(){
        return this.dynamicToNid;
    }

    /**
     * The "Dynamic" accessor pair writes the field named aid.
     */
    public void setDynamicAid(String aid){
        this.aid = aid;
    }
    public String getDynamicAid(){
        return this.aid;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public int getPics_more() {
        return pics_more;
    }

    /**
     * Only BaseChatMessageHolder's "+N" counter reads this; it is not checked against the number
     * of paths in dynamicPics.
     */
    public void setPics_more(int pics_more) {
        this.pics_more = pics_more;
    }

    // 名片相关的 getter 和 setter
    public String getCardAvatar() { return cardAvatar; }
    public void setCardAvatar(String cardAvatar) { this.cardAvatar = cardAvatar; }

    public String getCardTitle() { return cardTitle; }
    public void setCardTitle(String cardTitle) { this.cardTitle = cardTitle; }

    public String getCardDesc() { return cardDesc; }
    public void setCardDesc(String cardDesc) { this.cardDesc = cardDesc; }

    public String getCardUserId() { return cardUserId; }
    public void setCardUserId(String cardUserId) { this.cardUserId = cardUserId; }

    public void setAlive(int alive) {
        this.alive = alive;
    }

    public int getN() {
        return this.n;
    }
    public void setN(int n) {
        this.n = n;
    }

    // Getter and Setter for video cover
    public String getVideo_pic() {
        return video_pic;
    }

    public void setVideo_pic(String video_pic) {
        this.video_pic = video_pic;
    }
}
