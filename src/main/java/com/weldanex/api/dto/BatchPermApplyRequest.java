/*
 * Carries one batch of document permission applications. Applicant identity, reason, permission
 * flags, desensitize level and expiry are given once for the whole batch, and the documents are
 * listed in items. The class stores only what is set and does not apply the defaults named in the
 * field comments, so an omitted flag or level reads back as null and must be defaulted by the code
 * that handles the request.
 */
package com.weldanex.api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/**
 * 批量提交文档权限申请请求（申请人与权限在批次级统一填写）
 */
public class BatchPermApplyRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 申请人用户ID
     */
    private String applicantUserId;

    /**
     * 申请人姓名
     */
    private String applicantUserName;

    /**
     * 申请人机构ID
     */
    private String applicantOrgId;

    /**
     * 申请人科室ID
     */
    private String applicantDeptId;

    /**
     * 申请理由
     */
    private String applyReason;

    /**
     * 申请可读权限（默认 true）
     */
    private Boolean canRead;

    /**
     * 申请可下载权限（默认 false）
     */
    private Boolean canDownload;

    /**
     * 申请可打印权限（默认 false）
     */
    private Boolean canPrint;

    /**
     * 申请可批注权限（默认 false）
     */
    private Boolean canAnnotate;

    /**
     * 申请脱敏级别（默认 NONE）
     */
    private String desensitizeLevel;

    /**
     * 申请授权过期时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime expireTime;

    /**
     * 申请的文档列表
     */
    private List<BatchPermApplyItem> items;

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

    public String getApplicantOrgId() {
        return applicantOrgId;
    }

    public void setApplicantOrgId(String applicantOrgId) {
        this.applicantOrgId = applicantOrgId;
    }

    public String getApplicantDeptId() {
        return applicantDeptId;
    }

    public void setApplicantDeptId(String applicantDeptId) {
        this.applicantDeptId = applicantDeptId;
    }

    public String getApplyReason() {
        return applyReason;
    }

    public void setApplyReason(String applyReason) {
        this.applyReason = applyReason;
    }

    /**
     * Boolean wrappers keep an omitted flag as null, separate from false. Unboxing one directly
     * while it is null throws NullPointerException.
     */
    public Boolean getCanRead() {
        return canRead;
    }

    public void setCanRead(Boolean canRead) {
        this.canRead = canRead;
    }

    public Boolean getCanDownload() {
        return canDownload;
    }

    public void setCanDownload(Boolean canDownload) {
        this.canDownload = canDownload;
    }

    public Boolean getCanPrint() {
        return canPrint;
    }

    public void setCanPrint(Boolean canPrint) {
        this.canPrint = canPrint;
    }

    public Boolean getCanAnnotate() {
        return canAnnotate;
    }

    public void setCanAnnotate(Boolean canAnnotate) {
        this.canAnnotate = canAnnotate;
    }

    public String getDesensitizeLevel() {
        return desensitizeLevel;
    }

    public void setDesensitizeLevel(String desensitizeLevel) {
        this.desensitizeLevel = desensitizeLevel;
    }

    /**
     * Returns the zone-less LocalDateTime as it was set. Jackson reads it from text in the
     * yyyy-MM-dd HH:mm:ss pattern given on the field.
     */
    public LocalDateTime getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(LocalDateTime expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * The list is stored and returned by reference and may be null or empty. Each entry supplies
     * one document, and nothing here removes duplicate document IDs.
     */
    public List<BatchPermApplyItem> getItems() {
        return items;
    }

    public void setItems(List<BatchPermApplyItem> items) {
        this.items = items;
    }
}
