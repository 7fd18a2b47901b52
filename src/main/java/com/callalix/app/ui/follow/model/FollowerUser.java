/*
 * Carries the nickname, avatar and nid of one user in plain mutable fields. The constructor takes
 * them in that order and stores each as given, with no null or format check.
 */
package com.callalix.app.ui.follow.model;

public class FollowerUser {
    private String nickname;
    private String avatar;
    private String nid;

    public FollowerUser(String nickname, String avatar, String nid) {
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
