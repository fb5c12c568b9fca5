/*
 * Summarizes one share, grouped by shareKey: who shared with whom, the permissions and limits for
 * the whole group, and the documents it covers. The permission flags, desensitize level, expiry,
 * visible pages, mask configuration and environment limit are held once for the group. Each
 * ShareDocItem in documents carries its own permission record and status. The two document counts
 * are stored apart from documents and not computed here, so whoever fills this object keeps them
 * consistent. maskConfig and envLimit are untyped maps, so only the code that builds or reads them
 * knows their keys.
 */
package com.weldanex.api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * 按 shareKey 聚合的分享组详情
 */
public class ShareGroupDetailDTO implements Serializable {

    /**
     * Fixed serialization version; Java serialization of an instance also needs every value inside
     * maskConfig and envLimit to be Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 批次分享键
     */
    private String shareKey;

    /**
     * 分享名称
     */
    private String shareName;

    /**
     * 分享人ID
     */
    private String sharerId;

    /**
     * 分享人姓名
     */
    private String sharerName;

    /**
     * 分享人类型
     */
    private String sharerType;

    /**
     * 被分享人ID
     */
    private String targetUserId;

    /**
     * 被分享人姓名
     */
    private String targetUserName;

    /**
     * 分享留言
     */
    private String shareMessage;

    /**
     * 授权来源
     */
    private String authSource;

    /**
     * 可读权限
     */
    private Boolean canRead;

    /**
     * 可下载权限
     */
    private Boolean canDownload;

    /**
     * 可打印权限
     */
    private Boolean canPrint;

    /**
     * 可批注权限
     */
    private Boolean canAnnotate;

    /**
     * 脱敏级别
     */
    private String desensitizeLevel;

    /**
     * 授权过期时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime expireTime;

    /**
     * 可见页码列表
     */
    private List<Integer> visiblePages;

    /**
     * 遮掩配置（JSONB 原样）
     */
    private Map<String, Object> maskConfig;

    /**
     * 环境限制
     */
    private Map<String, Object> envLimit;

    /**
     * 整组状态：ACTIVE / PARTIAL / REVOKED
     */
    private String status;

    /**
     * 文档总数
     */
    private Integer totalDocCount;

    /**
     * 有效文档数
     */
    private Integer activeDocCount;

    /**
     * 组内文档列表
     */
    private List<ShareDocItem> documents;

    /**
     * 创建时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime createTime;

    /**
     * 最近更新时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime updateTime;

    public String getShareKey() {
        return shareKey;
    }

    public void setShareKey(String shareKey) {
        this.shareKey = shareKey;
    }

    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public String getSharerId() {
        return sharerId;
    }

    public void setSharerId(String sharerId) {
        this.sharerId = sharerId;
    }

    public String getSharerName() {
        return sharerName;
    }

    public void setSharerName(String sharerName) {
        this.sharerName = sharerName;
    }

    public String getSharerType() {
        return sharerType;
    }

    public void setSharerType(String sharerType) {
        this.sharerType = sharerType;
    }

    public String getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(String targetUserId) {
        this.targetUserId = targetUserId;
    }

    public String getTargetUserName() {
        return targetUserName;
    }

    public void setTargetUserName(String targetUserName) {
        this.targetUserName = targetUserName;
    }

    public String getShareMessage() {
        return shareMessage;
    }

    public void setShareMessage(String shareMessage) {
        this.shareMessage = shareMessage;
    }

    public String getAuthSource() {
        return authSource;
    }

    public void setAuthSource(String authSource) {
        this.authSource = authSource;
    }

    /**
     * Boolean wrappers, so each permission flag can be null as well as true or false; nothing here
     * turns null into false.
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
     * Expiry is a LocalDateTime with no zone, written to JSON as yyyy-MM-dd HH:mm:ss; comparing it
     * with the current time is left to callers.
     */
    public LocalDateTime getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(LocalDateTime expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * Here visible pages are a List<Integer>, unlike the String form in PermEvaluateVO and
     * GlobalPolicyDTO, so values must be converted when moved between these types.
     */
    public List<Integer> getVisiblePages() {
        return visiblePages;
    }

    public void setVisiblePages(List<Integer> visiblePages) {
        this.visiblePages = visiblePages;
    }

    /**
     * Returns the stored map itself, with the JSONB content kept as given; changes made through
     * the result alter this DTO.
     */
    public Map<String, Object> getMaskConfig() {
        return maskConfig;
    }

    public void setMaskConfig(Map<String, Object> maskConfig) {
        this.maskConfig = maskConfig;
    }

    public Map<String, Object> getEnvLimit() {
        return envLimit;
    }

    public void setEnvLimit(Map<String, Object> envLimit) {
        this.envLimit = envLimit;
    }

    /**
     * Group status adds PARTIAL to the item statuses; nothing here derives it from the documents'
     * statuses.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getTotalDocCount() {
        return totalDocCount;
    }

    public void setTotalDocCount(Integer totalDocCount) {
        this.totalDocCount = totalDocCount;
    }

    /**
     * Set independently of documents and totalDocCount, and nothing here keeps it at or below the
     * total; for a group of 5 documents with 2 revoked, a consistent filler sets 5 and 3.
     */
    public Integer getActiveDocCount() {
        return activeDocCount;
    }

    public void setActiveDocCount(Integer activeDocCount) {
        this.activeDocCount = activeDocCount;
    }

    /**
     * Returns the stored list itself; it may be null or empty, and its size is not tied to
     * totalDocCount here.
     */
    public List<ShareDocItem> getDocuments() {
        return documents;
    }

    public void setDocuments(List<ShareDocItem> documents) {
        this.documents = documents;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    /**
     * Uses the same second-precision JSON format as createTime.
     */
    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }
}
