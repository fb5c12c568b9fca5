/*
 * Request rejecting a whole batch of applications at once, identified by applyKey, with the
 * approver's ID and name and the reason. Unlike MaskApplyActionDTO, it names no single application
 * and carries no replacement configuration.
 */
package com.weldanex.api.dto;

import java.io.Serializable;

/**
 * 按 applyKey 整组审批拒绝请求
 */
public class RejectByApplyKeyRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 批量申请编号
     */
    private String applyKey;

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

    public String getApplyKey() {
        return applyKey;
    }

    public void setApplyKey(String applyKey) {
        this.applyKey = applyKey;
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

    /**
     * Accepted as given, including null or blank; nothing here checks that a reason is supplied.
     */
    public String getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }
}
