/*
 * Holds four nullable counts of permission applications, one per application status, for the admin
 * page response.
 */
package com.weldanex.api.dto;

import java.io.Serializable;

/**
 * 文档权限申请各状态数量统计
 */
public class DocPermApplyStatusCountsDTO implements Serializable {

    /**
     * Serialization ID kept fixed for compatibility of serialized forms.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 待审批数
     */
    private Long pending;

    /**
     * 已通过数
     */
    private Long approved;

    /**
     * 已拒绝数
     */
    private Long rejected;

    /**
     * 已撤回数
     */
    private Long withdrawn;

    /**
     * Boxed Long, so a status that was never counted reads as null rather than 0; callers summing
     * the four counts need null guards.
     */
    public Long getPending() {
        return pending;
    }

    public void setPending(Long pending) {
        this.pending = pending;
    }

    public Long getApproved() {
        return approved;
    }

    public void setApproved(Long approved) {
        this.approved = approved;
    }

    public Long getRejected() {
        return rejected;
    }

    public void setRejected(Long rejected) {
        this.rejected = rejected;
    }

    public Long getWithdrawn() {
        return withdrawn;
    }

    public void setWithdrawn(Long withdrawn) {
        this.withdrawn = withdrawn;
    }
}
