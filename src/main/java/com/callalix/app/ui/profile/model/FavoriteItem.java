/*
 * Immutable record of one favorited item: the constructor sets all eight string fields once and
 * getters read them. Counters such as views, likes, favs and commentCount stay as text, so any
 * arithmetic or sorting needs parsing by the caller.
 */
package com.callalix.app.ui.profile.model;

public class FavoriteItem {
    private String aid;
    private String content;
    private String nid;
    private String inputTime;
    private String views;
    private String likes;
    private String favs;
    private String commentCount;

    /**
     * Every parameter is a String, so swapping two arguments still compiles; callers must follow
     * this exact order.
     */
    public FavoriteItem(String aid, String content, String nid, String inputTime, String views, String likes, String favs, String commentCount) {
        this.aid = aid;
        this.content = content;
        this.nid = nid;
        this.inputTime = inputTime;
        this.views = views;
        this.likes = likes;
        this.favs = favs;
        this.commentCount = commentCount;
    }

    public String getAid() {
        return aid;
    }

    public String getContent() {
        return content;
    }

    public String getNid() {
        return nid;
    }

    public String getInputTime() {
        return inputTime;
    }

    public String getViews() {
        return views;
    }

    public String getLikes() {
        return likes;
    }

    public String getFavs() {
        return favs;
    }

    public String getCommentCount() {
        return commentCount;
    }
}
