/*
 * Carries an approval for all applications that share one batch key, together with optional values
 * that replace what each application requested. Every override field is a wrapper or reference
 * type, so an omitted JSON property stays null and can be told apart from an explicit false or
 * empty value. The class only holds the data. Finding the applications for the key and merging the
 * overrides with the requested values are left to the code that receives it.
 */
package com.weldanex.api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * 按 applyKey 整组审批通过请求
 */
public class ApproveByApplyKeyRequest implements Serializable {

    /**
     * Fixed version for Java serialization. Keep it unchanged so that earlier serialized instances
     * still load.
     */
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
     * 审批后可读权限（为空沿用申请值）
     */
    private Boolean approvedCanRead;

    /**
     * 审批后可下载权限（为空沿用申请值）
     */
    private Boolean approvedCanDownload;

    /**
     * 审批后可打印权限（为空沿用申请值）
     */
    private Boolean approvedCanPrint;

    /**
     * 审批后可批注权限（为空沿用申请值）
     */
    private Boolean approvedCanAnnotate;

    /**
     * 审批后脱敏级别（为空沿用申请值）
     */
    private String approvedDesensitizeLevel;

    /**
     * 审批后授权过期时间（为空沿用申请值）
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime approvedExpireTime;

    /**
     * 审批后可见页码列表（为空沿用申请值）
     */
    private List<Integer> approvedVisiblePages;

    /**
     * 审批后遮掩配置（为空沿用申请值）
     */
    private DocMaskConfigDTO approvedMaskConfig;

    /**
     * 审批后环境限制（为空沿用申请值）
     */
    private Map<String, Object> approvedEnvLimit;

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
     * Boolean rather than boolean, so null stays distinct from false. Unboxing a null value
     * directly throws NullPointerException.
     */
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

    /**
     * Returns the zone-less LocalDateTime as it was set. The yyyy-MM-dd HH:mm:ss text form applies
     * only to JSON conversion by Jackson.
     */
    public LocalDateTime getApprovedExpireTime() {
        return approvedExpireTime;
    }

    public void setApprovedExpireTime(LocalDateTime approvedExpireTime) {
        this.approvedExpireTime = approvedExpireTime;
    }

    /**
     * Pages travel here as a list of integers, while DocMaskConfigDTO holds its visible pages as
     * one string, so moving values between the two needs a conversion. An empty list and null are
     * different inputs.
     */
    public List<Integer> getApprovedVisiblePages() {
        return approvedVisiblePages;
    }

    public void setApprovedVisiblePages(List<Integer> approvedVisiblePages) {
        this.approvedVisiblePages = approvedVisiblePages;
    }

    public DocMaskConfigDTO getApprovedMaskConfig() {
        return approvedMaskConfig;
    }

    public void setApprovedMaskConfig(DocMaskConfigDTO approvedMaskConfig) {
        this.approvedMaskConfig = approvedMaskConfig;
    }

    /**
     * Map values are whatever Jackson binds from untyped JSON, such as nested maps, lists,
     * strings, numbers or booleans. No keys are defined or checked here, and the map is stored and
     * returned by reference.
     */
    public Map<String, Object> getApprovedEnvLimit() {
        return approvedEnvLimit;
    }

    public void setApprovedEnvLimit(Map<String, Object> approvedEnvLimit) {
        this.approvedEnvLimit = approvedEnvLimit;
    }
}
