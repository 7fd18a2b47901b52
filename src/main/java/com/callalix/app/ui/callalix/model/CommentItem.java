/*
 * Holds one comment as shown in a threaded list: its text, optional picture, like state, author
 * details and, for replies, the parent id, the user being answered and a nested list of further
 * replies. Author flags are kept as strings and turned into booleans only when isAuthor is called,
 * on both the comment and its reply target.
 */
package com.callalix.app.ui.callalix.model;

import java.util.ArrayList;
import java.util.List;

public class CommentItem {
    private String cid;
    private String content;
    private String pic;             // 图片URL（可选）
    private int likes;
    /**
     * Starts false from the constructor and changes only through setLiked; nothing here ties it to
     * the likes count.
     */
    private boolean isLiked;        // 是否已赞
    private String nid;             // 用户ID（发布者ID）
    private String avatar;
    private String nickname;
    private String area;            // 位置/地区
    private String inputtime;
    /**
     * Defaults to "0"; any value other than exactly "1", including null, reads as not author.
     */
    private String isAuthor;        // 是否作者（0/1）
    private String parentCid;       // 父评论ID（用于评论回复功能）
    private ToUser to;              // 被回复用户信息（可为null）
    private boolean isReply;        // 是否是子评论
    /**
     * Starts as an empty list from the constructor, though setReplys can replace it with any list
     * or null.
     */
    private List<CommentItem> replys;    // 回复列表

    /**
     * Only display fields come in here; reply linkage, like state and the author flag get defaults
     * and are filled in afterwards through setters.
     */
    public CommentItem(String cid, String content, String pic, int likes, 
                      String nid, String avatar, String nickname, 
                      String area, String inputtime) {
        this.cid = cid;
        this.content = content;
        this.pic = pic;
        this.likes = likes;
        this.nid = nid;
        this.avatar = avatar;
        this.nickname = nickname;
        this.area = area;
        this.inputtime = inputtime;
        this.isLiked = false;
        this.replys = new ArrayList<>();
        this.isReply = false;
        this.parentCid = null;
        this.isAuthor = "0";
        this.to = null;
    }

    /**
     * Comparing against the constant first makes a null flag yield false instead of throwing.
     */
    public boolean isAuthor() {
        return "1".equals(isAuthor);
    }

    // Getters and Setters
    public String getCid() { return cid; }
    public String getContent() { return content; }
    public String getPic() { return pic; }
    public int getLikes() { return likes; }
    public void setLikes(int likes) { this.likes = likes; }
    public boolean isLiked() { return isLiked; }
    public void setLiked(boolean liked) { isLiked = liked; }
    public String getNid() { return nid; }
    public String getAvatar() { return avatar; }
    public String getNickname() { return nickname; }
    public String getArea() { return area; }
    public String getInputtime() { return inputtime; }
    public String getIsAuthor() { return isAuthor; }
    public void setIsAuthor(String isAuthor) { this.isAuthor = isAuthor; }
    public String getParentCid() { return parentCid; }
    public void setParentCid(String parentCid) { this.parentCid = parentCid; }
    public ToUser getTo() { return to; }
    public void setTo(ToUser to) { this.to = to; }
    /**
     * True once setTo has been given a non-null user; a top-level comment keeps it false.
     */
    public boolean hasReplyTarget() { return to != null; }

    public boolean isReply() { return isReply; }
    public void setReply(boolean reply) { isReply = reply; }
    /**
     * Returns the stored list itself, so adding to it changes this item's replies directly.
     */
    public List<CommentItem> getReplys() { return replys; }
    public void setReplys(List<CommentItem> replys) { this.replys = replys; }

    /**
     * 嵌套的被回复用户信息类
     */
    public static class ToUser {
        /**
         * Identifies the user a reply answers, carrying the same string-based author flag as the
         * comment.
         */
        private String nid;
        private String nickname;
        private String isAuthor;

        public ToUser(String nid, String nickname, String isAuthor) {
            this.nid = nid;
            this.nickname = nickname;
            this.isAuthor = isAuthor;
        }

        /**
         * Same rule as the comment's own flag: only "1" counts as author.
         */
        public boolean isAuthor() {
            return "1".equals(isAuthor);
        }

        // Getters
        public String getNid() { return nid; }
        public String getNickname() { return nickname; }
        public String getIsAuthor() { return isAuthor; }
    }
}
