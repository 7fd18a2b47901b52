/*
 * Holds one feed post's author, text, image list, engagement counts, ids and optional video data.
 * Each shorter constructor fills in defaults and delegates to the thirteen-argument one. A
 * non-empty video URL alone decides whether the item has video. Cover image and duration each live
 * in two fields: the full constructor copies the old value into the newer field, and the getters
 * for the newer names fall back to the old fields. Counts and ids can be changed through setters,
 * while the text, image and video fields are set only at construction.
 */
package com.callalix.app.ui.douyin;

import java.util.ArrayList;
import java.util.List;

/**
 * 抖音风格数据项模型
 * 用于表示文字、图片或视频的动态
 */
public class DouyinItem {
    private String username;
    private String avatarUrl;
    private String time;
    private String content;
    private List<String> imageUrls;
    private int likeCount;
    private int commentCount;
    private int favoriteCount;
    private int shareCount; // 分享数
    /**
     * No constructor sets this, so it stays null until setNid is called.
     */
    private String nid; // 动态ID
    private String aid; // 动态ID
    /**
     * Null or empty means the item has no video; see hasVideo.
     */
    private String videoUrl; // 视频URL（有值表示视频）
    private String videoCoverUrl; // 视频封面URL
    private String videoPic; // 视频封面URL（新字段）
    private int videoDuration; // 视频时长
    private int videoTime; // 视频时长（新字段）

    /**
     * 获取视频时长
     * @return 视频时长，如果videoTime未设置则使用videoDuration
     */
    public int getVideoTime() {
        // Only a positive videoTime is returned; zero or a negative value falls through to
        // videoDuration. The full constructor copies videoDuration into videoTime, so for a
        // constructed item both paths yield the same number.
        if (videoTime > 0) {
            return videoTime;
        }
        return videoDuration;
    }

    /**
     * 获取视频封面URL
     * @return 视频封面URL，如果videoPic为null则使用videoCoverUrl
     */
    public String getVideoPic() {
        // A null videoPic falls back to videoCoverUrl, while an empty string is returned as is.
        if (videoPic != null) {
            return videoPic;
        }
        return videoCoverUrl;
    }

    public DouyinItem(String username, String avatarUrl, String time, String content, 
                     List<String> imageUrls, int likeCount, int commentCount, int favoriteCount) {
        // Builds an item with no video: the video URL and cover are empty strings and the duration
        // is 0, so hasVideo is false. The next overload then adds zero shares and an empty aid.
        this(username, avatarUrl, time, content, imageUrls, likeCount, commentCount, favoriteCount, "", "", 0);
    }

    public DouyinItem(String username, String avatarUrl, String time, String content, 
                     List<String> imageUrls, int likeCount, int commentCount, int favoriteCount,
                     String videoUrl, String videoCoverUrl, int videoDuration) {
        // Share count defaults to 0 and aid to an empty string rather than null.
        this(username, avatarUrl, time, content, imageUrls, likeCount, commentCount, favoriteCount, 0, videoUrl, videoCoverUrl, videoDuration, "");
    }

    public DouyinItem(String username, String avatarUrl, String time, String content, 
                     List<String> imageUrls, int likeCount, int commentCount, int favoriteCount,
                     String videoUrl, String videoCoverUrl, int videoDuration, String aid) {
        // Same defaults as the previous overload, except that the caller's aid is kept.
        this(username, avatarUrl, time, content, imageUrls, likeCount, commentCount, favoriteCount, 0, videoUrl, videoCoverUrl, videoDuration, aid);
    }

    /**
     * 完整构造函数，包含分享数和动态ID
     */
    public DouyinItem(String username, String avatarUrl, String time, String content, 
                     List<String> imageUrls, int likeCount, int commentCount, int favoriteCount,
                     int shareCount, String videoUrl, String videoCoverUrl, int videoDuration, String aid) {
        this.username = username;
        this.avatarUrl = avatarUrl;
        this.time = time;
        this.content = content;
        // A null list becomes an empty ArrayList, so getImageUrls never returns null. A non-null
        // list is stored by reference, so later changes the caller makes to it show up here.
        this.imageUrls = imageUrls != null ? imageUrls : new ArrayList<>();
        this.likeCount = likeCount;
        this.commentCount = commentCount;
        this.favoriteCount = favoriteCount;
        this.shareCount = shareCount;
        this.videoUrl = videoUrl;
        this.videoCoverUrl = videoCoverUrl;
        this.videoDuration = videoDuration;
        this.aid = aid;
        // 同时设置新字段
        this.videoPic = videoCoverUrl;
        this.videoTime = videoDuration;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }

    public List<String> getImageUrls() {
        // Returns the stored list itself, not a copy, so callers can change the item's images
        // through it.
        return imageUrls;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    /**
     * 获取图片数量
     */
    public int getImageCount() {
        // Counts the stored list, for example 3 for three URLs, and returns 0 if the list is null.
        return imageUrls != null ? imageUrls.size() : 0;
    }

    /**
     * 设置点赞数
     */
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    /**
     * 设置评论数
     */
    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    /**
     * 设置收藏数
     */
    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    /**
     * 获取分享数
     */
    public int getShareCount() {
        return shareCount;
    }

    /**
     * 设置分享数
     */
    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    /**
     * 获取动态ID
     */
    public String getNid() {
        return nid;
    }

    /**
     * 设置动态ID
     */
    public void setNid(String nid) {
        this.nid = nid;
    }

    /**
     * 获取视频URL
     */
    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * 获取视频封面URL
     */
    public String getVideoCoverUrl() {
        return videoCoverUrl;
    }

    /**
     * 获取视频时长
     */
    public int getVideoDuration() {
        return videoDuration;
    }

    /**
     * 是否有视频
     */
    public boolean hasVideo() {
        // Example: the empty string that the shorter constructors pass in gives false, as does
        // null, while any non-empty string, even a single space, gives true.
        return videoUrl != null && !videoUrl.isEmpty();
    }

    /**
     * 是否是视频（兼容方法）
     */
    public boolean isVideo() {
        // Always the same result as hasVideo.
        return hasVideo();
    }
}
