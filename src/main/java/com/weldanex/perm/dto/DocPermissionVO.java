/*
 * Holds one document-permission record as returned to callers: the grantee, the source of the
 * grant, four nullable permission flags, a desensitize level, an expiry, environment limits and a
 * list of visible pages. Jackson serializes it, writing both time fields in the pattern declared
 * on them, and the class itself only stores values without deriving or checking any of them.
 */
package com.weldanex.perm.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * 文档授权记录 VO
 */
public class DocPermissionVO implements Serializable {

    /**
     * Fixed serial version for the Serializable contract.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 授权ID
     */
    private String permId;

    /**
     * 文档ID
     */
    private String docId;

    /**
     * 文档 ID 类型
     */
    private String idType;

    /**
     * 文档类型标识
     */
    private String docType;

    /**
     * 被授权者ID
     */
    private String granteeId;

    /**
     * 被授权者类型
     */
    private String granteeType;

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
     * 环境限制
     */
    private Map<String, Object> envLimit;

    /**
     * 可见页码列表
     */
    private List<Integer> visiblePages;

    /**
     * 创建时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime createTime;

    // Getters and Setters
    public String getPermId() {
        return permId;
    }

    public void setPermId(String permId) {
        this.permId = permId;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getGranteeId() {
        return granteeId;
    }

    public void setGranteeId(String granteeId) {
        this.granteeId = granteeId;
    }

    public String getGranteeType() {
        return granteeType;
    }

    public void setGranteeType(String granteeType) {
        this.granteeType = granteeType;
    }

    public String getAuthSource() {
        return authSource;
    }

    public void setAuthSource(String authSource) {
        this.authSource = authSource;
    }

    /**
     * Boolean rather than boolean, so an unset flag stays null and is distinct from false; the
     * same holds for the other three flags.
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

    /**
     * The desensitize level is a free-form string here; no set of allowed values is enforced by
     * this class.
     */
    public String getDesensitizeLevel() {
        return desensitizeLevel;
    }

    public void setDesensitizeLevel(String desensitizeLevel) {
        this.desensitizeLevel = desensitizeLevel;
    }

    /**
     * Serialized as year-month-day hours:minutes:seconds, so any fraction of a second is dropped
     * from the output; createTime is written the same way.
     */
    public LocalDateTime getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(LocalDateTime expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made by a caller are seen by this
     * object.
     */
    public Map<String, Object> getEnvLimit() {
        return envLimit;
    }

    /**
     * Keeps the caller's map as is; its keys and values are not inspected.
     */
    public void setEnvLimit(Map<String, Object> envLimit) {
        this.envLimit = envLimit;
    }

    /**
     * Like getEnvLimit, hands out the stored list directly; a null list and an empty list stay
     * distinct.
     */
    public List<Integer> getVisiblePages() {
        return visiblePages;
    }

    /**
     * Stores the reference given; no check on page numbers, their order or duplicates is made
     * here.
     */
    public void setVisiblePages(List<Integer> visiblePages) {
        this.visiblePages = visiblePages;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }
}
