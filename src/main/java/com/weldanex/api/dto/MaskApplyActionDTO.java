/*
 * Carries an approver's decision on one mask configuration application: which application, who
 * decided, the reason when rejecting, and optionally a configuration to apply in place of the
 * submitted one. Accessors only read and write fields, with no checks.
 */
package com.weldanex.api.dto;

import java.io.Serializable;

/**
 * 遮掩配置申请审批操作 DTO（通过 / 拒绝）
 */
public class MaskApplyActionDTO implements Serializable {

    /**
     * Fixed version for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 申请ID
     */
    private String applyId;

    /**
     * 审批人用户ID
     */
    private String approverUserId;

    /**
     * 审批人姓名
     */
    private String approverUserName;

    /**
     * 拒绝原因（拒绝时必填）
     */
    private String rejectReason;

    /**
     * 审批后的最终遮掩配置（为空则沿用申请的配置）
     */
    private DocMaskConfigDTO approvedMaskConfig;

    public String getApplyId() {
        return applyId;
    }

    public void setApplyId(String applyId) {
        this.applyId = applyId;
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
     * No check here that a reason is present; any rule tying it to rejection has to be enforced by
     * whoever processes this request.
     */
    public String getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }

    public DocMaskConfigDTO getApprovedMaskConfig() {
        return approvedMaskConfig;
    }

    public void setApprovedMaskConfig(DocMaskConfigDTO approvedMaskConfig) {
        this.approvedMaskConfig = approvedMaskConfig;
    }
}
