/*
 * Holds one comment or reply for the media browser's comment list. It carries its own id (cid),
 * the poster's nid, nickname, avatar and area, the text, an optional picture, the like count, and
 * whether the viewer has liked it. Reply linkage lives in three fields: isReply, parentCid, and a
 * ToUser naming the user being answered. Child comments can be nested in replys. Author flags are
 * stored as strings and read through isAuthor(), where only "1" counts as true.
 */
package com.callalix.app.ui.mediabrowser;

import java.util.ArrayList;
import java.util.List;

public class CommentItem {
    private String nid;
    private String cid;
    private String content;
    private String pic;
    private int likes;
    private String inputtime;
    private String nickname;
    private String avatar;
    /**
     * Raw flag string: only "1" makes isAuthor() return true, so "0", any other value or null all
     * read as not the author.
     */
    private String isAuthor; // 是否是作者
    private String area; // 地区
    /**
     * Starts as an empty string rather than null for a top-level comment, and callers set it when
     * the item is a reply.
     */
    private String parentCid;  // 父评论ID
    /**
     * Null until setToUser or setTo is called; the adapter checks for null before drawing the
     * reply line.
     */
    private ToUser toUser;     // 回复的目标用户
    private boolean isReply;   // 是否是回复
    private boolean isLiked;   // 是否已点赞
    /**
     * Not null right after construction, and getReplys hands out this same list, so adding to the
     * returned list changes the comment itself.
     */
    private List<CommentItem> replys; // 子评论列表

    /**
     * Sets only the display data. Reply state, liked state, parent id and author flag start at
     * their defaults (not a reply, not liked, empty parent, "0"). A reply must therefore be marked
     * afterwards with setReply, setParentCid and setTo.
     */
    public CommentItem(String cid, String content, String pic, int likes, String nid, String avatar, String nickname, String area, String inputtime) {
        this.cid = cid;
        this.content = content;
        this.pic = pic;
        this.likes = likes;
        this.nid = nid;
        this.avatar = avatar;
        this.nickname = nickname;
        this.area = area;
        this.inputtime = inputtime;
        this.isReply = false;
        this.parentCid = "";
        this.isLiked = false;
        this.isAuthor = "0"; // 默认非作者
        this.replys = new ArrayList<>(); // 初始化子评论列表
    }

    public String getCid() {
        return cid;
    }

    public String getContent() {
        return content;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean liked) {
        isLiked = liked;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public boolean isAuthor() {
        // Calling equals on the literal means a null flag yields false instead of throwing.
        return "1".equals(isAuthor);
    }
    
    public String getIsAuthor() {
        return isAuthor;
    }
    
    public void setIsAuthor(String isAuthor) {
        this.isAuthor = isAuthor;
    }

    public int getLikes() {
        return likes;
    }

    public String getNickname() {
        return nickname;
    }

    public String getNid() {
        return nid;
    }

    public String getInputtime() {
        return inputtime;
    }

    public String getParentCid() {
        return parentCid;
    }

    public void setParentCid(String parentCid) {
        this.parentCid = parentCid;
    }

    public ToUser getToUser() {
        return toUser;
    }

    public void setToUser(ToUser toUser) {
        this.toUser = toUser;
    }
    
    // getTo/setTo与getToUser/setToUser作用相同
    public ToUser getTo() {
        return toUser;
    }
    
    public void setTo(ToUser to) {
        this.toUser = to;
    }

    public boolean isReply() {
        return isReply;
    }

    public void setReply(boolean reply) {
        isReply = reply;
    }

    public String getPic() {
        return pic;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setInputtime(String inputtime) {
        this.inputtime = inputtime;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public List<CommentItem> getReplys() {
        return replys;
    }

    public void setReplys(List<CommentItem> replys) {
        this.replys = replys;
    }

    // 内部类，用于表示回复的目标用户
    public static class ToUser {
        private String nid;
        private String nickname;
        private String isAuthor; // "0"或"1"，是否是作者

        /**
         * Sets the flag to "0", so a target built this way reads as not the author until
         * setIsAuthor is called.
         */
        public ToUser(String nid, String nickname) {
            this.nid = nid;
            this.nickname = nickname;
            this.isAuthor = "0"; // 默认非作者
        }
        
        /**
         * Stores the flag exactly as given; as with the comment itself, only "1" counts as author.
         */
        public ToUser(String nid, String nickname, String isAuthor) {
            this.nid = nid;
            this.nickname = nickname;
            this.isAuthor = isAuthor;
        }

        public String getNid() {
            return nid;
        }

        public String getNickname() {
            return nickname;
        }
        
        public boolean isAuthor() {
            return "1".equals(isAuthor);
        }
        
        public String getIsAuthor() {
            return isAuthor;
        }
        
        public void setIsAuthor(String isAuthor) {
            this.isAuthor = isAuthor;
        }
        
        public void setNickname(String nickname) {
            this.nickname = nickname;
        }
        
        public void setNid(String nid) {
            this.nid = nid;
        }
    }
}
