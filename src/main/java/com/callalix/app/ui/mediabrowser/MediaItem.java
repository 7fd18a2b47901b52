/*
 * Holds one media entry for the browser: its URL and type, author display data, counts, and like,
 * favorite and follow flags. The adapter decides between player and image only through isVideo.
 * The entry can travel between components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order.
 */
package com.callalix.app.ui.mediabrowser;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaItem implements Parcelable {
    private String url;
    /**
     * Only the exact, case-sensitive string "video" counts as a video; any other value, including
     * null, is treated as an image.
     */
    private String type; // 媒体类型，"video" 表示视频
    private String username;        // 用户名
    private String avatarUrl;       // 头像URL
    private String content;         // 描述内容
    private int likeCount;          // 推荐人数
    private int commentCount;       // 评论数
    private int favoriteCount;      // 收藏数
    private String nid;             // 作者的用户ID
    private boolean isFavorited;    // 是否已收藏
    private boolean isLiked;        // 是否已推荐（点赞）
    /**
     * Initialized at declaration, so both constructors leave it at "0".
     */
    private String isGz = "0";      // 是否已关注
    /**
     * The short constructor leaves it null; the full one sets it to an empty string.
     */
    private String aid;             // 动态ID
    
    // 简化构造函数
    public MediaItem(String url, String type) {
        this.url = url;
        this.type = type;
        this.username = "";
        this.avatarUrl = "";
        this.content = "";
        this.likeCount = 0;
        this.commentCount = 0;
        this.favoriteCount = 0;
        this.nid = "";
        this.isFavorited = false;
        this.isLiked = false;
    }
    
    // 完整构造函数
    public MediaItem(String url, String type, String username, String avatarUrl, 
                     String content, int likeCount, int commentCount, String nid) {
        this.url = url;
        this.type = type;
        this.username = username;
        this.avatarUrl = avatarUrl;
        this.content = content;
        this.likeCount = likeCount;
        this.commentCount = commentCount;
        this.favoriteCount = 0;
        this.nid = nid;
        this.isFavorited = false;
        this.isLiked = false;
        this.aid = "";
    }
    
    /**
     * Calling equals on the constant keeps this null-safe when type is null.
     */
    public boolean isVideo() {
        return "video".equals(type);
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; each boolean comes back from
     * one byte, and any non-zero byte means true.
     */
    protected MediaItem(Parcel in) {
        url = in.readString();
        type = in.readString();
        username = in.readString();
        avatarUrl = in.readString();
        content = in.readString();
        likeCount = in.readInt();
        commentCount = in.readInt();
        favoriteCount = in.readInt();
        isFavorited = in.readByte() != 0;
        isLiked = in.readByte() != 0;
        nid = in.readString();
        isGz = in.readString();
        aid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(type);
        dest.writeString(username);
        dest.writeString(avatarUrl);
        dest.writeString(content);
        dest.writeInt(likeCount);
        dest.writeInt(commentCount);
        dest.writeInt(favoriteCount);
        // Each boolean is written as one byte, 1 or 0, to match the reads in the Parcel
        // constructor.
        dest.writeByte((byte) (isFavorited ? 1 : 0));
        dest.writeByte((byte) (isLiked ? 1 : 0));
        dest.writeString(nid);
        dest.writeString(isGz);
        dest.writeString(aid);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    /**
     * Parcelable needs this static factory to rebuild entries and arrays when unparceling.
     */
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
    /**
     * Always tags the entry as a video, so the adapter takes the player path for it.
     */
    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri.toString(), "video");
    }
    
    // Getters and Setters
    public String getUrl() {
        return url;
    }
    
    public String getType() {
        return type;
    }
    
    public String getUsername() {
        return username;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    public String getAvatarUrl() {
        return avatarUrl;
    }
    
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
    
    public String getContent() {
        return content;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
    
    public int getLikeCount() {
        return likeCount;
    }
    
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }
    
    public int getCommentCount() {
        return commentCount;
    }
    
    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }
    
    public int getFavoriteCount() {
        return favoriteCount;
    }
    
    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }
    
    public String getNid() {
        return nid;
    }
    
    public void setNid(String nid) {
        this.nid = nid;
    }
    
    public boolean isFavorited() {
        return isFavorited;
    }
    
    public void setFavorited(boolean favorited) {
        isFavorited = favorited;
    }
    
    public boolean isLiked() {
        return isLiked;
    }
    
    public void setLiked(boolean liked) {
        isLiked = liked;
    }
    
    /**
     * Kept as a string flag whose default is "0", not as a boolean.
     */
    public String getIsGz() {
        return isGz;
    }
    
    public void setIsGz(String isGz) {
        this.isGz = isGz;
    }
    
    public String getAid() {
        return aid;
    }
    
    public void setAid(String aid) {
        this.aid = aid;
    }
}
