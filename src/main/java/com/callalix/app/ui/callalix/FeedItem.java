/*
 * Holds one feed post: author, text, thumbnail and large image URL lists, video URL, screenshot
 * and length, counts, and like, favourite and follow flags kept as strings. Three of the long
 * constructors fill in defaults ("0" for the follow flag, 0 for the share count) and delegate to
 * the full one. The short constructor builds a text post with at most one image and no video.
 * Convenience methods turn the string flags into booleans, where "1" means set, and parse the
 * favourite count, and the adapter reads these to draw rows and update counts in place.
 */
package com.callalix.app.ui.callalix;

import java.util.ArrayList;
import java.util.List;

public class FeedItem {
    private String username;
    private String avatarUrl;
    private String time;
    private String content;
    /**
     * Thumbnail URLs. Only the first two are read, through getFirstImageUrl and getSecondImageUrl.
     */
    private List<String> imageUrls; // 图片URL列表
    private int likeCount;
    private int commentCount;
    private int shareCount=0;
    // 视频相关字段
    private String videoUrl;
    private int videoTime;
    /**
     * Large image URLs. Their number is what getImageCount reports.
     */
    private List<String> bigImageUrls;
    private String aid;
    private String nid;
    /**
     * Like and favourite flags are kept as strings, and only the exact value "1" counts as set.
     */
    private String isLike;
    private String isFav;
    /**
     * Favourite count kept as the raw string and parsed on every read by getFavoriteCount.
     */
    private String favs;

    // 构造方法
    public FeedItem(String username, String avatarUrl, String time, String content, 
                   List<String> imageUrls, List<String> bigImageUrls, 
                   int likeCount, int commentCount, 
                   String videoUrl, String videoScreenshot, int videoTime,
                   String aid, String nid, String isLike, String isFav, String favs) {
        // Delegates with follow flag "0" and share count 0.
        this(username, avatarUrl, time, content, imageUrls, bigImageUrls, likeCount, commentCount, videoUrl, videoScreenshot, videoTime, aid, nid, isLike, isFav, favs, "0", 0);
    }

    public FeedItem(String username, String avatarUrl, String time, String content, List<String> imageUrls, List<String> bigImageUrls, int likeCount, int commentCount, String videoUrl, String videoScreenshot, int videoTime, String aid, String nid, String isLike, String isFav, String favs, int shareCount) {
        this(username, avatarUrl, time, content, imageUrls, bigImageUrls, likeCount, commentCount, videoUrl, videoScreenshot, videoTime, aid, nid, isLike, isFav, favs, "0", shareCount);
    }

    public FeedItem(String username, String avatarUrl, String time, String content, 
                   List<String> imageUrls, List<String> bigImageUrls, 
                   int likeCount, int commentCount, 
                   String videoUrl, String videoScreenshot, int videoTime,
                   String aid, String nid, String isLike, String isFav, String favs, String isGz) {
        this(username, avatarUrl, time, content, imageUrls, bigImageUrls, likeCount, commentCount, videoUrl, videoScreenshot, videoTime, aid, nid, isLike, isFav, favs, isGz, 0);
    }

    /**
     * Every long constructor ends here. The lists are stored as given, and the screenshot argument
     * becomes videoPic.
     */
    public FeedItem(String username, String avatarUrl, String time, String content,
                    List<String> imageUrls, List<String> bigImageUrls,
                    int likeCount, int commentCount,
                    String videoUrl, String videoScreenshot, int videoTime,
                    String aid, String nid, String isLike, String isFav, String favs, String isGz, int shareCount) {
        this.username = username;
        this.avatarUrl = avatarUrl;
        this.time = time;
        this.content = content;
        this.imageUrls = imageUrls;  // 保持原始URL数据
        this.likeCount = likeCount;
        this.commentCount = commentCount;
        this.videoUrl = videoUrl;
        this.videoPic = videoScreenshot;  // 设置videoScreenshot
        this.videoTime = videoTime;
        this.bigImageUrls = bigImageUrls;
        
        this.aid = aid;
        this.nid = nid;
        this.isLike = isLike;
        this.isFav = isFav;
        this.favs = favs;
        this.isGz = isGz;
        this.shareCount = shareCount;
    }
    
    // 获取第一张图片URL
    public String getFirstImageUrl() {
        // Returns an empty string rather than null when there is no image, so callers can test the
        // result with TextUtils.isEmpty.
        if (imageUrls != null && !imageUrls.isEmpty()) {
            return imageUrls.get(0);
        }
        return "";
    }
    
    // 获取第二张图片URL
    public String getSecondImageUrl() {
        // Needs at least two entries, so a one-image list yields an empty string.
        if (imageUrls != null && imageUrls.size() > 1) {
            return imageUrls.get(1);
        }
        return "";
    }

    // 视频状态判断
    public boolean hasVideo() {
        // Any non-empty video URL marks the post as a video. Posts from the short constructor
        // never have one.
        return videoUrl != null && !videoUrl.isEmpty();
    }

    // 获取原始图片URL列表
    public List<String> getBigImageUrls() {
        // A null list gives a new empty list on each call, so adding to that result does not
        // change the item.
        if (bigImageUrls == null) {
            return new ArrayList<>();
        }
        return bigImageUrls;
    }

    // 构造方法
    public FeedItem(String username, String avatarUrl, String time, String content, 
                   String imageUrl, int likeCount, int commentCount) {
        // Sets only the follow flag among the flags. videoUrl, bigImageUrls, isLike, isFav and
        // favs stay null, so hasVideo is false, getImageCount is 0, both like and favourite checks
        // are false, and getFavoriteCount is 0.
        this.isGz = "0";
        this.username = username;
        this.avatarUrl = avatarUrl;
        this.time = time;
        this.content = content;
        this.imageUrls = new ArrayList<>();
        // A null or empty URL leaves the list empty rather than holding a blank entry.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            this.imageUrls.add(imageUrl);
        }
        this.likeCount = likeCount;
        this.commentCount = commentCount;
        this.shareCount = 0;
    }

    // getter方法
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
        return imageUrls;
    }

    /**
     * Reads the same field as getLikeCount, and setLikes and setLikeCount both write that field.
     */
    public int getLikes() {
        return likeCount;
    }

    public int getShareCount() {
        return shareCount;
    }

    // 便捷方法
    public int getImageCount() {
        // Counts bigImageUrls, not imageUrls: three large and two thumbnail URLs give 3.
        return bigImageUrls != null ? bigImageUrls.size() : 0;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoPic() {
        return videoPic;
    }

    public int getVideoTime() {
        return videoTime;
    }

    public void setLikes(int likeCount) {
        this.likeCount = likeCount;
    }

    // getter和setter方法
    public String getAid() {
        return aid;
    }

    public String getNid() {
        return nid;
    }

    public String getIsLike() {
        return isLike;
    }

    public String getIsFav() {
        return isFav;
    }

    public String getFavs() {
        return favs;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public void setIsLike(String isLike) {
        this.isLike = isLike;
    }

    public void setIsFav(String isFav) {
        this.isFav = isFav;
    }

    public void setFavs(String favs) {
        this.favs = favs;
    }

    // 便捷方法：检查是否已点赞
    public boolean isLiked() {
        // "1" gives true, while "0", any other text, or null gives false.
        return "1".equals(isLike);
    }

    // 便捷方法：检查是否已收藏
    public boolean isFavorited() {
        return "1".equals(isFav);
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    private String videoPic;

    private String isGz;

    /**
     * Uses the same "1" rule. Constructors that do not take the flag set it to "0".
     */
    public boolean isFollowed() {
        return "1".equals(isGz);
    }

    public String getIsGz() {
        return isGz;
    }

    public void setIsGz(String isGz) {
        this.isGz = isGz;
    }

    // 获取收藏数
    public int getFavoriteCount() {
        try {
            // "12" gives 12, and null or text such as "12k" gives 0 instead of throwing.
            return favs != null ? Integer.parseInt(favs) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // 设置转发数
    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    @Override
    public String toString() {
        // Shows at most the first 20 characters of the content, so a 30-character post is cut to
        // 20. Null content prints as empty.
        return "FeedItem{" +
                "username='" + username + '\'' +
                ", content='" + (content != null ? content.substring(0, Math.min(content.length(), 20)) : "") + '\'' +
                ", imageCount=" + getImageCount() +
                ", hasVideo=" + hasVideo() +
                '}';
    }
}
