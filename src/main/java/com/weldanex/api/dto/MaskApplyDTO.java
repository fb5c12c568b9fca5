/*
 * Represents a mask configuration application wherever it is used: when submitted, when an
 * administrator configures masking directly, and when returned from a query. The fields cover two
 * things. The applicant's request is the applicant, document, permission record, type,
 * configuration and reason. The decision is the approver, approve time, reject reason, approved
 * configuration and created configuration ID. Status and apply type are plain strings whose
 * allowed values are listed in the field comments. The class has no logic: accessors pass
 * references in and out, so nothing here checks that the fields agree with the status.
 */
package com.weldanex.api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 遮掩配置申请 DTO（提交申请、管理员直接配置及查询返回）
 */
public class MaskApplyDTO implements Serializable {

    /**
     * Fixed version for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 申请ID
     */
    private String applyId;

    /**
     * 申请人用户ID
     */
    private String applicantUserId;

    /**
     * 申请人姓名
     */
    private String applicantUserName;

    /**
     * 文档ID
     */
    private String docId;

    /**
     * 权限记录ID（遮掩配置挂在该权限上）
     */
    private String permId;

    /**
     * 文档标题
     */
    private String docTitle;

    /**
     * 申请类型（MaskApplyType：APPLY_APPROVE / DIRECT_CONFIG）
     */
    private String applyType;

    /**
     * 申请的遮掩配置（直接配置时即为生效配置）
     */
    private DocMaskConfigDTO maskConfig;

    /**
     * 审批后的遮掩配置
     */
    private DocMaskConfigDTO approvedMaskConfig;

    /**
     * 申请理由
     */
    private String applyReason;

    /**
     * 申请状态（MaskApplyStatus：PENDING / APPROVED / REJECTED / WITHDRAWN）
     */
    private String status;

    /**
     * 审批人用户ID
     */
    private String approverUserId;

    /**
     * 审批人姓名
     */
    private String approverUserName;

    /**
     * 审批时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime approveTime;

    /**
     * 拒绝原因
     */
    private String rejectReason;

    /**
     * 审批通过后创建或更新的遮掩配置ID
     */
    private String createdConfigId;

    /**
     * 创建时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime createTime;

    /**
     * 更新时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime updateTime;

    public String getApplyId() {
        return applyId;
    }

    public void setApplyId(String applyId) {
        this.applyId = applyId;
    }

    public String getApplicantUserId() {
        return applicantUserId;
    }

    public void setApplicantUserId(String applicantUserId) {
        this.applicantUserId = applicantUserId;
    }

    public String getApplicantUserName() {
        return applicantUserName;
    }

    public void setApplicantUserName(String applicantUserName) {
        this.applicantUserName = applicantUserName;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getPermId() {
        return permId;
    }

    public void setPermId(String permId) {
        this.permId = permId;
    }

    public String getDocTitle() {
        return docTitle;
    }

    public void setDocTitle(String docTitle) {
        this.docTitle = docTitle;
    }

    /**
     * Kept as a String, not an enum, so an unknown value is stored without error; compare against
     * the listed names exactly.
     */
    public String getApplyType() {
        return applyType;
    }

    public void setApplyType(String applyType) {
        this.applyType = applyType;
    }

    /**
     * maskConfig and approvedMaskConfig are separate objects, so a caller picking the effective
     * settings must choose between them; nothing here falls back from one to the other.
     */
    public DocMaskConfigDTO getMaskConfig() {
        return maskConfig;
    }

    public void setMaskConfig(DocMaskConfigDTO maskConfig) {
        this.maskConfig = maskConfig;
    }

    public DocMaskConfigDTO getApprovedMaskConfig() {
        return approvedMaskConfig;
    }

    public void setApprovedMaskConfig(DocMaskConfigDTO approvedMaskConfig) {
        this.approvedMaskConfig = approvedMaskConfig;
    }

    public String getApplyReason() {
        return applyReason;
    }

    public void setApplyReason(String applyReason) {
        this.applyReason = applyReason;
    }

    /**
     * Any string is accepted; this class enforces no transition between the statuses.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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
     * Serialized with the pattern yyyy-MM-dd HH:mm:ss, so the JSON keeps whole seconds only and
     * any fraction of a second is dropped.
     */
    public LocalDateTime getApproveTime() {
        return approveTime;
    }

    public void setApproveTime(LocalDateTime approveTime) {
        this.approveTime = approveTime;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }

    /**
     * Plain ID string; it stays null until something sets it, since no constructor or default
     * fills it.
     */
    public String getCreatedConfigId() {
        return createdConfigId;
    }

    public void setCreatedConfigId(String createdConfigId) {
        this.createdConfigId = createdConfigId;
    }

    /**
     * The same second-precision JSON format as approveTime applies to both timestamps.
     */
    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }
}
