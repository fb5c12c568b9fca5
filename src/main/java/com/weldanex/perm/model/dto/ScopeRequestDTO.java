/*
 * Carries only the user id of a data-scope request, which the field comment names as the cache
 * key; nothing is validated.
 */
package com.weldanex.perm.model.dto;

import java.io.Serializable;

/**
 * 数据范围查询请求
 */
public class ScopeRequestDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 用户 ID（数据范围缓存键）
     */
    private String userId;

    // ===== Getters & Setters =====

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
