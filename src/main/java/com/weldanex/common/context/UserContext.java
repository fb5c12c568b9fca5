/*
 * Serializable, mutable identity of the current caller, built by UserContextFilter from request
 * headers and held per thread by UserContextHolder.
 */
package com.weldanex.common.context;

import java.io.Serializable;

/**
 * 当前登录用户上下文
 */
public class UserContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 用户ID
     */
    private String userId;

    /**
     * 用户显示名
     */
    private String realName;

    /**
     * 用户类型：ADMIN / DOCTOR / PATIENT
     */
    private String userType;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    /**
     * Holds the raw header value, neither trimmed nor normalised; UserContextHolder compares it
     * ignoring case.
     */
    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
