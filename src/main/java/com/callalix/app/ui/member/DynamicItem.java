/*
 * Holds one post's fields, with counts and flags as strings, pics as a list of image sources and
 * videos as a single string. The adapter reads these through the getters. Only mcheck and reason
 * have no constructor parameter, so they stay null until their setters run. A null mcheck makes
 * the adapter treat the post as editable for its owner, with no status suffix. pics keeps the same
 * list object that was passed in.
 */
package com.callalix.app.ui.member;

import java.util.List;

public class DynamicItem {
    private String aid;
    /**
     * Review status as the adapter reads it: "1" hides edit, and "0" and "2" add status text to
     * the time.
     */
    private String mcheck;
    private String content;
    /**
     * Shown only when mcheck is "2", after the failure label.
     */
    private String reason;
    /**
     * The adapter shows at most the first two entries. When this is null or empty, videos decides
     * whether a cover is shown.
     */
    private List<String> pics;
    /**
     * The adapter only checks that this is non-null and non-empty, then shows videoPic as the
     * cover.
     */
    private String videos;
    private String videoPic;
    private String views;
    private String likes;
    private String favs;
    private String inputtime;
    private String isLike;
    private String isFav;
    /**
     * Like likes and favs, passed straight to setText, so no number formatting happens anywhere
     * here.
     */
    private String commentTotal;

    public DynamicItem(String aid, String content, List<String> pics,
                       String videos, String videoPic, String views,
                       String likes, String favs, String inputtime,
                       String isLike, String isFav, String commentTotal) {
        this.aid = aid;
        this.content = content;
        this.pics = pics;
        this.videos = videos;
        this.videoPic = videoPic;
        this.views = views;
        this.likes = likes;
        this.favs = favs;
        this.inputtime = inputtime;
        this.isLike = isLike;
        this.isFav = isFav;
        this.commentTotal = commentTotal;
    }

    // Getters
    public String getAid() { return aid; }
    public String getContent() { return content; }
    public List<String> getPics() { return pics; }
    public String getVideos() { return videos; }
    public String getVideoPic() { return videoPic; }
    public String getViews() { return views; }
    public String getLikes() { return likes; }
    public String getFavs() { return favs; }
    public String getInputtime() { return inputtime; }
    public String getIsLike() { return isLike; }
    public String getIsFav() { return isFav; }
    public String getCommentTotal() { return commentTotal; }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPics(List<String> pics) {
        this.pics = pics;
    }

    public void setVideos(String videos) {
        this.videos = videos;
    }

    public void setVideoPic(String videoPic) {
        this.videoPic = videoPic;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public void setFavs(String favs) {
        this.favs = favs;
    }

    public void setInputtime(String inputtime) {
        this.inputtime = inputtime;
    }

    public void setIsLike(String isLike) {
        this.isLike = isLike;
    }

    public void setIsFav(String isFav) {
        this.isFav = isFav;
    }

    public void setCommentTotal(String commentTotal) {
        this.commentTotal = commentTotal;
    }

    public String getMcheck() {
        return mcheck;
    }

    public void setMcheck(String mcheck) {
        this.mcheck = mcheck;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
