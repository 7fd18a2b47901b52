/*
 * Holds one user's profile fields as strings, fixed by the constructor and read back through
 * getters, with no setters. The age is kept as a string, not a number.
 */
package com.callalix.app.ui.search.model;

public class UserItem {
    private String nickname;
    private String sex;
    private String nid;
    private String avatar;
    private String area;
    private String province;
    private String city;
    private String age;

    /**
     * Argument order must match the field order exactly, since all eight parameters are strings
     * and a swapped pair would still compile.
     */
    public UserItem(String nickname, String sex, String nid, String avatar, String area, String province, String city,
                    String age) {
        this.nickname = nickname;
        this.sex = sex;
        this.nid = nid;
        this.avatar = avatar;
        this.area = area;
        this.province = province;
        this.city = city;
        this.age = age;
    }

    public String getNickname() {
        return nickname;
    }

    public String getSex() {
        return sex;
    }

    public String getNid() {
        return nid;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getArea() {
        return area;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getAge() {
        return age;
    }
}
