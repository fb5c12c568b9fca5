/*
 * Carries a document share, used both as a share request and as a returned share record. It can
 * hold one document ID or a list of them, plus sharer and target details, a batch key, the four
 * access flags, desensitize level, expiry, visible pages, environment limits and a typed mask
 * config. It also holds status, grantee type, auth source, the created permission ID and
 * timestamps. Every field is a nullable reference behind a plain getter and setter. Nothing here
 * checks that docId and docIds are used one at a time, validates status or sharer type, or
 * supplies defaults.
 */
package com.weldanex.api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * 文档分享 DTO（单条 / 批量分享请求及查询返回）
 */
public class DocShareDTO implements Serializable {

    /**
     * Serialization ID kept fixed so serialized shares stay readable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 分享ID（即权限记录ID）
     */
    private String shareId;

    /**
     * 文档ID（单条分享）
     */
    private String docId;

    /**
     * 文档ID列表（批量分享）
     */
    private List<String> docIds;

    /**
     * 文档标题
     */
    private String docTitle;

    /**
     * 文档类型
     */
    private String docType;

    /**
     * 文档 ID 类型
     */
    private String idType;

    /**
     * 分享人ID
     */
    private String sharerId;

    /**
     * 分享人姓名
     */
    private String sharerName;

    /**
     * 分享人类型：ADMIN / PATIENT
     */
    private String sharerType;

    /**
     * 分享名称
     */
    private String shareName;

    /**
     * 分享留言
     */
    private String shareMessage;

    /**
     * 批次分享键
     */
    private String shareKey;

    /**
     * 被分享人ID
     */
    private String targetUserId;

    /**
     * 被分享人姓名
     */
    private String targetUserName;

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
     * 环境限制
     */
    private Map<String, Object> envLimit;

    /**
     * 遮掩配置
     */
    private DocMaskConfigDTO maskConfig;

    /**
     * 状态：ACTIVE / REVOKED
     */
    private String status;

    /**
     * 被授权者类型
     */
    private String granteeType;

    /**
     * 授权来源
     */
    private String authSource;

    /**
     * 生成的权限ID
     */
    private String createdPermId;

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

    /**
     * Returned as null until set; this class does not link it to createdPermId.
     */
    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    /**
     * Both docId and docIds can be set at once, and this class does not choose between them.
     */
    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    /**
     * Returns the stored list itself; null and an empty list are both possible and are not told
     * apart here.
     */
    public List<String> getDocIds() {
        return docIds;
    }

    public void setDocIds(List<String> docIds) {
        this.docIds = docIds;
    }

    public String getDocTitle() {
        return docTitle;
    }

    public void setDocTitle(String docTitle) {
        this.docTitle = docTitle;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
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

    /**
     * Free text, so the ADMIN and PATIENT values named on the field are not enforced.
     */
    public String getSharerType() {
        return sharerType;
    }

    public void setSharerType(String sharerType) {
        this.sharerType = sharerType;
    }

    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public String getShareMessage() {
        return shareMessage;
    }

    public void setShareMessage(String shareMessage) {
        this.shareMessage = shareMessage;
    }

    /**
     * Stored as given with no format check, and nothing here relates it to shareId.
     */
    public String getShareKey() {
        return shareKey;
    }

    public void setShareKey(String shareKey) {
        this.shareKey = shareKey;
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

    /**
     * Boxed Boolean, so null is kept apart from false and unboxing an unset flag throws
     * NullPointerException.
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
     * Jackson writes and reads this as yyyy-MM-dd HH:mm:ss text, so fractional seconds are lost on
     * output.
     */
    public LocalDateTime getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(LocalDateTime expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * Returns the stored list reference, not a copy.
     */
    public List<Integer> getVisiblePages() {
        return visiblePages;
    }

    public void setVisiblePages(List<Integer> visiblePages) {
        this.visiblePages = visiblePages;
    }

    /**
     * Object-typed values accept any JSON shape without checks.
     */
    public Map<String, Object> getEnvLimit() {
        return envLimit;
    }

    public void setEnvLimit(Map<String, Object> envLimit) {
        this.envLimit = envLimit;
    }

    /**
     * Typed mask config, while DocPermissionGrantDTO holds a raw map, so passing a share into a
     * grant needs a conversion.
     */
    public DocMaskConfigDTO getMaskConfig() {
        return maskConfig;
    }

    public void setMaskConfig(DocMaskConfigDTO maskConfig) {
        this.maskConfig = maskConfig;
    }

    /**
     * Free text, so ACTIVE and REVOKED are not enforced here.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Grantee type and auth source share names and types with the fields on DocPermissionGrantDTO,
     * so they can be copied across directly.
     */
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
     * Null until set, and it is stored separately from shareId.
     */
    public String getCreatedPermId() {
        return createdPermId;
    }

    public void setCreatedPermId(String createdPermId) {
        this.createdPermId = createdPermId;
    }

    /**
     * Both timestamps use the same JSON pattern and are not filled automatically by this class.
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
