/*
 * Holds one entry of the delivery record list, mostly as strings, and turns the checkStatus code
 * into a display label and a color. HeatDeliveryRecordActivity builds each instance through the
 * constructor and then fills nickname, reason and heatRemain through their setters.
 * HeatDeliveryRecordAdapter reads these fields when it binds a row.
 */
package com.callalix.app.ui.recharge;

public class HeatDeliveryRecord {
    private String heatValue;      // 投放热度
    private String hotType;        // 热搜类型
    private String checkStatus;    // 审核状态
    private String aid;            // 帖子ID
    private String nid;            // 用户ID
    private String title;          // 标题
    private String thumb;          // 缩略图
    private String views;          // 浏览量
    private String shares;         // 分享量
    private String favs;           // 收藏量
    private String likes;          // 点赞量
    private String heat;           // 热度
    private String nickname;       // 用户昵称
    private String reason;         // 失败原因
    private String heatRemain;    // 剩余热度
    /**
     * The adapter only compares this with 1 and 0.
     */
    private int isDone;            // 是否完成加热
    private String startHeat;

    /**
     * nickname, reason and heatRemain are not parameters here and stay null until their setters
     * run. There are fourteen positional arguments, twelve of them strings, so the argument order
     * must match the parameter list exactly.
     */
    public HeatDeliveryRecord(String heatValue, String hotType, String checkStatus, 
                             String aid, String nid, String title, String thumb, 
                             String views, String shares, String favs, String likes, String heat, int isDone, String startHeat) {
        this.heatValue = heatValue;
        this.hotType = hotType;
        this.checkStatus = checkStatus;
        this.aid = aid;
        this.nid = nid;
        this.title = title;
        this.thumb = thumb;
        this.views = views;
        this.shares = shares;
        this.favs = favs;
        this.likes = likes;
        this.heat = heat;
        this.isDone = isDone;
        this.startHeat = startHeat;
    }

    /**
     * checkStatus must not be null, because a switch on a null String throws NullPointerException.
     * "1", "0" and "-1" give approved, under review and rejected; any other value, such as "2",
     * falls to the unknown-status label.
     */
    public String getStatusText() {
        switch (checkStatus) {
            case "1": return "审核通过";
            case "0": return "审核中";
            case "-1": return "审核未通过";
            default: return "未知状态";
        }
    }

    /**
     * The values are ARGB ints with a full 0xFF alpha, ready for TextView.setTextColor, and they
     * are chosen by the same three codes as getStatusText.
     */
    public int getStatusColor() {
        switch (checkStatus) {
            case "1": return 0xFF4CAF50; // 绿色
            case "0": return 0xFF2196F3; // 蓝色
            case "-1": return 0xFFF44336; // 红色
            default: return 0xFF666666; // 灰色
        }
    }

    // Getters
    public String getHeatValue() { return heatValue; }
    public String getHotType() { return hotType; }
    public String getCheckStatus() { return checkStatus; }
    public String getAid() { return aid; }
    public String getNid() { return nid; }
    public String getTitle() { return title; }
    public String getThumb() { return thumb; }
    public String getViews() { return views; }
    public String getShares() { return shares; }
    public String getFavs() { return favs; }
    public String getLikes() { return likes; }
    public String getHeat() { return heat; }
    public String getNickname() { return nickname; }
    public String getReason() { return reason; }
    public String getHeatRemain() { return heatRemain; }
    public int getIsDone() { return isDone; }
    public String getStartHeat() { return startHeat; }

    public void setNickname(String nickname) { this.nickname = nickname; }
    public void setReason(String reason) { this.reason = reason; }
    public void setHeatRemain(String heatRemain) { this.heatRemain = heatRemain; }
}
