/*
 * Immutable entry for one blocked account: the constructor sets all four string fields once, and
 * only getters expose them afterwards.
 */
package com.callalix.app.ui.profile.model;

public class BlockedUser {
    private String nickname;
    private String avatar;
    private String blockedId;
    private String inputTime;

    /**
     * Arguments are stored exactly as given, with no null or empty checks.
     */
    public BlockedUser(String nickname, String avatar, String blockedId, String inputTime) {
        this.nickname = nickname;
        this.avatar = avatar;
        this.blockedId = blockedId;
        this.inputTime = inputTime;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getBlockedId() {
        return blockedId;
    }

    public String getInputTime() {
        return inputTime;
    }
}
