/*
 * Carries a rejection of the listed applications, with one approver identity and one reason shared
 * by all of them.
 */
package com.weldanex.api.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 批量审批拒绝文档权限申请请求
 */
public class BatchPermRejectRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 申请ID列表
     */
    private List<String> applyIds;

    /**
     * 审批人用户ID
     */
    private String approverUserId;

    /**
     * 审批人姓名
     */
    private String approverUserName;

    /**
     * 拒绝原因
     */
    private String rejectReason;

    /**
     * The ID list is stored and returned by reference and is not checked here for null, emptiness
     * or duplicates. The single reject reason applies to every listed ID.
     */
    public List<String> getApplyIds() {
        return applyIds;
    }

    public void setApplyIds(List<String> applyIds) {
        this.applyIds = applyIds;
    }

    public String getApproverUserId() {
        return approverUserId;
    }

    public void setApproverUserId(String approverUserId) {
        this.approverUserId = approverUserId;
    }

    public String getApproverUserName() {
        return approverUserName;
    }

    public void setApproverUserName(String approverUserName) {
        this.approverUserName = approverUserName;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }
}
