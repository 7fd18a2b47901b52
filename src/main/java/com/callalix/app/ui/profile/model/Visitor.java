/*
 * Mutable bean for one visitor entry with no explicit constructor. All six string fields start as
 * null and are filled only through setters, and each getter returns whatever was last set,
 * possibly null.
 */
package com.callalix.app.ui.profile.model;

public class Visitor {
    private String nid;
    private String nickname;
    private String avatar;
    private String home_visit;
    private String sex;
    private String visitTime;
    public String getAvatar() {
        return avatar;
    }

    /**
     * The accessor pair keeps the underscore form of home_visit, so code that looks it up by name
     * must use getHome_visit and setHome_visit.
     */
    public String getHome_visit() {
        return home_visit;
    }

    public String getNickname() {
        return nickname;
    }

    public String getNid() {
        return nid;
    }

    public String getSex() {
        return sex;
    }

    public String getVisitTime() {
        return visitTime;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setHome_visit(String home_visit) {
        this.home_visit = home_visit;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setVisitTime(String visitTime) {
        this.visitTime = visitTime;
    }
}
