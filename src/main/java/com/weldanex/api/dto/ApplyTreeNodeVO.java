/*
 * Holds one node of a document-permission application tree, using a single shape for group nodes
 * and for the leaf applications beneath them. A group node fills its batch-wide fields, such as
 * the per-status counts, and holds its leaves in children. A leaf fills the per-document fields:
 * the application, the document, the approval and the requested and granted permission values. The
 * class only stores values and does no grouping, counting or validation, so the code that builds
 * the tree decides which fields each kind of node gets. Jackson writes and reads the time fields
 * as yyyy-MM-dd HH:mm:ss text, through their field annotations.
 */
package com.weldanex.api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/**
 * 文档权限申请树节点 VO（applyKey 分组节点与申请叶子节点共用）
 */
public class ApplyTreeNodeVO implements Serializable {

    /**
     * Fixed version for Java serialization. Older serialized forms load only while this value
     * stays the same, so changing it makes earlier instances fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 是否分组节点
     */
    private Boolean isGroup;

    /**
     * 节点唯一键（分组为 G_{applyKey}，叶子为 applyId）
     */
    private String nodeKey;

    /**
     * 批量申请编号（分组节点）
     */
    private String applyKey;

    /**
     * 所属批量申请编号（叶子节点）
     */
    private String applyKeyOfItem;

    /**
     * 申请ID（叶子节点）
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
     * 申请理由
     */
    private String applyReason;

    /**
     * 文档ID
     */
    private String docId;

    /**
     * 文档标题
     */
    private String docTitle;

    /**
     * 组内文档数
     */
    private Integer docCount;

    /**
     * 组内待审批数
     */
    private Integer pendingCount;

    /**
     * 组内已通过数
     */
    private Integer approvedCount;

    /**
     * 组内已拒绝数
     */
    private Integer rejectedCount;

    /**
     * 组内已撤回数
     */
    private Integer withdrawnCount;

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
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime approveTime;

    /**
     * 拒绝原因
     */
    private String rejectReason;

    /**
     * 审批通过后生成的权限ID
     */
    private String createdPermId;

    /**
     * 申请的可读权限
     */
    private Boolean requestCanRead;

    /**
     * 申请的脱敏级别
     */
    private String requestDesensitizeLevel;

    /**
     * 申请的授权过期时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime requestExpireTime;

    /**
     * 审批后可读权限
     */
    private Boolean approvedCanRead;

    /**
     * 审批后脱敏级别
     */
    private String approvedDesensitizeLevel;

    /**
     * 审批后授权过期时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime approvedExpireTime;

    /**
     * 创建时间（分组取组内最早）
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime createTime;

    /**
     * 子节点（叶子节点为空）
     */
    private List<ApplyTreeNodeVO> children;

    /**
     * Jackson takes the JSON property name isGroup from this getter and setter pair, so renaming
     * either one changes the wire field. The flag is a Boolean wrapper, so it can be null when
     * unset, and unboxing it directly then throws NullPointerException.
     */
    public Boolean getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(Boolean isGroup) {
        this.isGroup = isGroup;
    }

    /**
     * The key is stored exactly as given. Any prefix that keeps group keys apart from leaf keys is
     * added by the code that builds the node.
     */
    public String getNodeKey() {
        return nodeKey;
    }

    public void setNodeKey(String nodeKey) {
        this.nodeKey = nodeKey;
    }

    public String getApplyKey() {
        return applyKey;
    }

    public void setApplyKey(String applyKey) {
        this.applyKey = applyKey;
    }

    /**
     * A leaf carries its batch in this field, which is separate from applyKey, the field that
     * group nodes fill.
     */
    public String getApplyKeyOfItem() {
        return applyKeyOfItem;
    }

    public void setApplyKeyOfItem(String applyKeyOfItem) {
        this.applyKeyOfItem = applyKeyOfItem;
    }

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

    public String getApplyReason() {
        return applyReason;
    }

    public void setApplyReason(String applyReason) {
        this.applyReason = applyReason;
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

    /**
     * The counts are Integer rather than int, so an unset count stays null instead of reading as
     * 0. Each count is stored as given, and nothing here checks that the pending, approved,
     * rejected and withdrawn counts add up to docCount.
     */
    public Integer getDocCount() {
        return docCount;
    }

    public void setDocCount(Integer docCount) {
        this.docCount = docCount;
    }

    public Integer getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(Integer pendingCount) {
        this.pendingCount = pendingCount;
    }

    public Integer getApprovedCount() {
        return approvedCount;
    }

    public void setApprovedCount(Integer approvedCount) {
        this.approvedCount = approvedCount;
    }

    public Integer getRejectedCount() {
        return rejectedCount;
    }

    public void setRejectedCount(Integer rejectedCount) {
        this.rejectedCount = rejectedCount;
    }

    public Integer getWithdrawnCount() {
        return withdrawnCount;
    }

    public void setWithdrawnCount(Integer withdrawnCount) {
        this.withdrawnCount = withdrawnCount;
    }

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
     * Returns the zone-less LocalDateTime as it was set. The yyyy-MM-dd HH:mm:ss text form applies
     * only when Jackson converts the field to or from JSON.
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

    public String getCreatedPermId() {
        return createdPermId;
    }

    public void setCreatedPermId(String createdPermId) {
        this.createdPermId = createdPermId;
    }

    /**
     * The request fields hold what the applicant asked for, and the approved fields hold what the
     * approver granted, side by side on the same node. They are independent values, and nothing
     * here copies one into the other.
     */
    public Boolean getRequestCanRead() {
        return requestCanRead;
    }

    public void setRequestCanRead(Boolean requestCanRead) {
        this.requestCanRead = requestCanRead;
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

    public Boolean getApprovedCanRead() {
        return approvedCanRead;
    }

    public void setApprovedCanRead(Boolean approvedCanRead) {
        this.approvedCanRead = approvedCanRead;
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

    /**
     * The value is stored as given. For a group node, picking the earliest member time happens in
     * the code that builds the group, not here.
     */
    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing through the returned list
     * changes this node's children. The field stays null until it is set.
     */
    public List<ApplyTreeNodeVO> getChildren() {
        return children;
    }

    /**
     * Keeps the caller's list reference, so any later change the caller makes to that list shows
     * up in this node.
     */
    public void setChildren(List<ApplyTreeNodeVO> children) {
        this.children = children;
    }
}
