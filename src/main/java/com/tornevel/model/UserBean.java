/*
 * The logged-in user's code and name as plain getters and setters, with no checks or storage of
 * its own.
 */
package com.tornevel.model;

/**
 * 登录用户
 */
public class UserBean {

    private String usercode;

    private String username;

    public String getUsercode() {
        return usercode;
    }

    public void setUsercode(String usercode) {
        this.usercode = usercode;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
