/*
 * Maps one row of doc_perm_apply, which is an application for document permissions. The fields
 * come in two mirrored groups: request* values that the applicant asks for and approved* values
 * set when the application is decided. Beside them sit the status, the approver details, the
 * reject reason and createdPermId, which links to the permission made on approval. Map settings go
 * through JsonbTypeHandler, which autoResultMap = true also applies to query results, and page
 * ranges are kept as plain text. Nothing here checks status changes or that approved values stay
 * within the requested ones.
 */
package com.weldanex.perm.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.weldanex.perm.handler.JsonbTypeHandler;

import java.time.LocalDateTime;
import java.util.Map;

import org.apache.ibatis.type.StringTypeHandler;

/**
 * 档案权限申请表实体
 */
@TableName(value = "doc_perm_apply", autoResultMap = true)
public class DocPermApply {

    /**
     * 申请ID
     */
    @TableId(type = IdType.ASSIGN_UUID)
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
     * 申请人机构ID
     */
    private String applicantOrgId;

    /**
     * 申请人科室ID
     */
    private String applicantDeptId;

    /**
     * 申请的文档ID
     */
    private String docId;

    /**
     * 文档标题
     */
    private String docTitle;

    /**
     * 申请理由
     */
    private String applyReason;

    /**
     * 申请的阅读权限
     */
    private Boolean requestCanRead;

    /**
     * 申请的下载权限
     */
    private Boolean requestCanDownload;

    /**
     * 申请的打印权限
     */
    private Boolean requestCanPrint;

    /**
     * 申请的批注权限
     */
    private Boolean requestCanAnnotate;

    /**
     * 申请的脱敏级别
     */
    private String requestDesensitizeLevel;

    /**
     * 申请的过期时间
     */
    private LocalDateTime requestExpireTime;

    /**
     * 申请的可见页范围
     */
    @TableField(typeHandler = StringTypeHandler.class)
    private String requestVisiblePages;

    /**
     * 申请脱敏配置
     */
    @TableField(typeHandler = JsonbTypeHandler.class)
    private Map<String, Object> requestMaskConfig;

    /**
     * 申请环境限制
     */
    @TableField(typeHandler = JsonbTypeHandler.class)
    private Map<String, Object> requestEnvLimit;

    /**
     * 申请状态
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
    private LocalDateTime approveTime;

    /**
     * 拒绝原因
     */
    private String rejectReason;

    /**
     * 审批后的权限设置
     */
    private Boolean approvedCanRead;
    /**
     * These approved fields pair with requestCanDownload, requestCanPrint, requestCanAnnotate,
     * requestDesensitizeLevel and requestExpireTime; as object fields they start as null until
     * something sets them.
     */
    private Boolean approvedCanDownload;
    private Boolean approvedCanPrint;
    private Boolean approvedCanAnnotate;
    /**
     * The desensitize level is a free string on both the request and the approved side, and this
     * class defines no allowed values.
     */
    private String approvedDesensitizeLevel;
    /**
     * LocalDateTime carries no time zone, so any expiry comparison depends on the clock zone of
     * the code that reads it.
     */
    private LocalDateTime approvedExpireTime;

    /**
     * 审批后的可见页范围
     */
    @TableField(typeHandler = StringTypeHandler.class)
    private String approvedVisiblePages;

    /**
     * 审批后的脱敏配置
     */
    @TableField(typeHandler = JsonbTypeHandler.class)
    private Map<String, Object> approvedMaskConfig;

    /**
     * 审批后的环境限制
     */
    @TableField(typeHandler = JsonbTypeHandler.class)
    private Map<String, Object> approvedEnvLimit;

    /**
     * 审批通过后创建的权限ID
     */
    private String createdPermId;

    /**
     * 申请唯一键
     */
    private String applyKey;

    /**
     * 创建时间
     */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /**
     * 更新时间
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    // ========== Getters and Setters ==========

    public String getApplyId() {
        // Null until insert, when MyBatis-Plus fills it with a UUID string because of ASSIGN_UUID.
        return applyId;
    }

    public void setApplyId(String applyId) {
        this.applyId = applyId;
    }

    public String getApplicantUserId() {
        // Applicant id, name, org and dept are plain values on the row; nothing here loads them or
        // refreshes them.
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

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getDocTitle() {
        return docTitle;
    }

    public void setDocTitle(String docTitle) {
        this.docTitle = docTitle;
    }

    public String getApplyReason() {
        return applyReason;
    }

    public void setApplyReason(String applyReason) {
        this.applyReason = applyReason;
    }

    /**
     * Each request and approved permission flag is a Boolean wrapper, so null is a third state
     * distinct from false.
     */
    public Boolean getRequestCanRead() {
        return requestCanRead;
    }

    public void setRequestCanRead(Boolean requestCanRead) {
        this.requestCanRead = requestCanRead;
    }

    public Boolean getRequestCanDownload() {
        return requestCanDownload;
    }

    public void setRequestCanDownload(Boolean requestCanDownload) {
        this.requestCanDownload = requestCanDownload;
    }

    public Boolean getRequestCanPrint() {
        return requestCanPrint;
    }

    public void setRequestCanPrint(Boolean requestCanPrint) {
        this.requestCanPrint = requestCanPrint;
    }

    public Boolean getRequestCanAnnotate() {
        return requestCanAnnotate;
    }

    public void setRequestCanAnnotate(Boolean requestCanAnnotate) {
        this.requestCanAnnotate = requestCanAnnotate;
    }

    public String getRequestDesensitizeLevel() {
        return requestDesensitizeLevel;
    }

    public void setRequestDesensitizeLevel(String requestDesensitizeLevel) {
        this.requestDesensitizeLevel = requestDesensitizeLevel;
    }

    public LocalDateTime getRequestExpireTime() {
        return requestExpireTime;
    }

    public void setRequestExpireTime(LocalDateTime requestExpireTime) {
        this.requestExpireTime = requestExpireTime;
    }

    /**
     * Stored verbatim through StringTypeHandler, for example 1-3,5, and not parsed here.
     */
    public String getRequestVisiblePages() {
        return requestVisiblePages;
    }

    public void setRequestVisiblePages(String requestVisiblePages) {
        this.requestVisiblePages = requestVisiblePages;
    }

    /**
     * Returns the map held by the entity, not a copy, and its keys are whatever the JSONB column
     * held.
     */
    public Map<String, Object> getRequestMaskConfig() {
        return requestMaskConfig;
    }

    public void setRequestMaskConfig(Map<String, Object> requestMaskConfig) {
        this.requestMaskConfig = requestMaskConfig;
    }

    /**
     * Environment limits are an untyped map, and this class fixes none of their keys.
     */
    public Map<String, Object> getRequestEnvLimit() {
        return requestEnvLimit;
    }

    public void setRequestEnvLimit(Map<String, Object> requestEnvLimit) {
        this.requestEnvLimit = requestEnvLimit;
    }

    /**
     * Status is a free string; this class neither limits its values nor touches the approver
     * fields when it changes.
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
     * The approve time, the approver id and the approver name have separate setters, so code that
     * records a decision must set each one.
     */
    public LocalDateTime getApproveTime() {
        return approveTime;
    }

    public void setApproveTime(LocalDateTime approveTime) {
        this.approveTime = approveTime;
    }

    /**
     * The reject reason sits on the same row as the approved fields, and nothing here clears one
     * group when the other is set.
     */
    public String getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }

    public Boolean getApprovedCanRead() {
        return approvedCanRead;
    }

    public void setApprovedCanRead(Boolean approvedCanRead) {
        this.approvedCanRead = approvedCanRead;
    }

    public Boolean getApprovedCanDownload() {
        return approvedCanDownload;
    }

    public void setApprovedCanDownload(Boolean approvedCanDownload) {
        this.approvedCanDownload = approvedCanDownload;
    }

    public Boolean getApprovedCanPrint() {
        return approvedCanPrint;
    }

    public void setApprovedCanPrint(Boolean approvedCanPrint) {
        this.approvedCanPrint = approvedCanPrint;
    }

    public Boolean getApprovedCanAnnotate() {
        return approvedCanAnnotate;
    }

    public void setApprovedCanAnnotate(Boolean approvedCanAnnotate) {
        this.approvedCanAnnotate = approvedCanAnnotate;
    }

    public String getApprovedDesensitizeLevel() {
        return approvedDesensitizeLevel;
    }

    public void setApprovedDesensitizeLevel(String approvedDesensitizeLevel) {
        this.approvedDesensitizeLevel = approvedDesensitizeLevel;
    }

    public LocalDateTime getApprovedExpireTime() {
        return approvedExpireTime;
    }

    public void setApprovedExpireTime(LocalDateTime approvedExpireTime) {
        this.approvedExpireTime = approvedExpireTime;
    }

    public String getApprovedVisiblePages() {
        return approvedVisiblePages;
    }

    public void setApprovedVisiblePages(String approvedVisiblePages) {
        this.approvedVisiblePages = approvedVisiblePages;
    }

    /**
     * The approved mask and limit maps have their own JSONB columns beside the requested ones, so
     * both versions can be kept on the row.
     */
    public Map<String, Object> getApprovedMaskConfig() {
        return approvedMaskConfig;
    }

    public void setApprovedMaskConfig(Map<String, Object> approvedMaskConfig) {
        this.approvedMaskConfig = approvedMaskConfig;
    }

    public Map<String, Object> getApprovedEnvLimit() {
        return approvedEnvLimit;
    }

    public void setApprovedEnvLimit(Map<String, Object> approvedEnvLimit) {
        this.approvedEnvLimit = approvedEnvLimit;
    }

    /**
     * Holds the id of the permission created on approval; this entity stores the id but creates
     * nothing itself.
     */
    public String getCreatedPermId() {
        return createdPermId;
    }

    public void setCreatedPermId(String createdPermId) {
        this.createdPermId = createdPermId;
    }

    /**
     * The apply key is stored as given; this class neither derives nor checks it.
     */
    public String getApplyKey() {
        return applyKey;
    }

    public void setApplyKey(String applyKey) {
        this.applyKey = applyKey;
    }

    /**
     * Filled by MyBatis-Plus auto-fill on insert.
     */
    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    /**
     * Filled on insert and on every update through MyBatis-Plus auto-fill, because the field uses
     * FieldFill.INSERT_UPDATE.
     */
    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }
}
