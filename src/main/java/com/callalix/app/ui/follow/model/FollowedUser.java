/*
 * Holds a nickname, avatar and nid for one user in mutable string fields. The constructor stores
 * each value as given, and setters can replace it later. No field is checked for null or format.
 */
package com.callalix.app.ui.follow.model;

public class FollowedUser {
    private String nickname;
    private String avatar;
    private String nid;

    public FollowedUser(String nickname, String avatar, String nid) {
        this.nickname = nickname;
        this.avatar = avatar;
        this.nid = nid;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public String getNid() {
        return nid;
    }
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }
}
