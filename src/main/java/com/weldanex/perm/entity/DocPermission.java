/*
 * Maps one row of the doc_permissions table through MyBatis-Plus. A row records who holds a grant
 * on which document, with read, download, print and annotate flags, expiry, masking and page
 * limits, sharing details and audit timestamps. Three fields hold JSON structures converted by
 * JsonbTypeHandler, and the two timestamps are filled by the framework at write time. The class
 * carries no logic: every field has a plain getter and setter, so any rule about which value
 * combinations are valid lives in the code that reads and writes it.
 */
package com.weldanex.perm.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.weldanex.perm.handler.JsonbTypeHandler;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * autoResultMap builds a result map that carries the typeHandler settings, so the JSON columns are
 * turned back into Map and List on select, not only converted on insert and update.
 */
@TableName(value = "doc_permissions", autoResultMap = true)
public class DocPermission {

    /**
     * With ASSIGN_UUID, MyBatis-Plus generates a UUID string for permId at insert when the field
     * is still null; a value already set is kept.
     */
    @TableId(type = IdType.ASSIGN_UUID)
    private String permId;

    private String docId;

    /**
     * The column name is set explicitly, so this mapping does not depend on the global
     * camel-to-underscore naming setting; the same holds for doc_type below.
     */
    @TableField("id_type")
    private String idType;

    @TableField("doc_type")
    private String docType;

    private String granteeId;

    private String granteeType;

    private String authSource;

    /**
     * The permission flags are Boolean wrappers, so null is a third state distinct from false;
     * under MyBatis-Plus's default not-null field strategy, a null flag is left out of an update
     * and the stored value stays.
     */
    private Boolean canRead;

    private Boolean canDownload;

    private Boolean canPrint;

    private Boolean canAnnotate;

    /** 字段脱敏等级 */
    private String desensitizeLevel;

    private LocalDateTime expireTime;

    /** 高级环境控制 (JSONB) */
    @TableField(typeHandler = JsonbTypeHandler.class)
    private Map<String, Object> envLimit;

    /** 限制可见的页码列表 */
    @TableField(typeHandler = JsonbTypeHandler.class)
    private List<Integer> visiblePages;

    /** 分享人ID */
    private String sharerId;
    /** 分享人姓名 */
    private String sharerName;
    /** 分享人类型 */
    private String sharerType;
    /** 目标用户姓名 */
    private String targetUserName;
    /** 文档标题 */
    private String docTitle;
    /** 分享留言 */
    private String shareMessage;
    /** 分享名称 */
    private String shareName;
    /** 字段级遮盖配置 */
    @TableField(typeHandler = JsonbTypeHandler.class)
    private Map<String, Object> maskConfig;
    
    private String status;

    /**
     * 分享链接Key
     */
    private String shareKey;

    /** 核心主数据全局通行标识 */
    @TableField("is_global")
    private Boolean isGlobal;

    /** 策略版本号 */
    @TableField("policy_version")
    private Integer policyVersion;

    // ================== 审计与时间戳 ==================

    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    /**
     * FieldFill.INSERT asks the registered MetaObjectHandler to set createTime only on insert,
     * while updateTime above uses INSERT_UPDATE and is filled on both insert and update; if no
     * handler fills them, they keep whatever the caller set.
     */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    public String getPermId() { return permId; }
    public void setPermId(String permId) { this.permId = permId; }
    public String getDocId() { return docId; }
    public void setDocId(String docId) { this.docId = docId; }
    public String getIdType() { return idType; }
    public void setIdType(String idType) { this.idType = idType; }
    public String getDocType() { return docType; }
    public void setDocType(String docType) { this.docType = docType; }
    public String getGranteeId() { return granteeId; }
    public void setGranteeId(String granteeId) { this.granteeId = granteeId; }
    public String getGranteeType() { return granteeType; }
    public void setGranteeType(String granteeType) { this.granteeType = granteeType; }
    public String getAuthSource() { return authSource; }
    public void setAuthSource(String authSource) { this.authSource = authSource; }
    public Boolean getCanRead() { return canRead; }
    public void setCanRead(Boolean canRead) { this.canRead = canRead; }
    public Boolean getCanDownload() { return canDownload; }
    public void setCanDownload(Boolean canDownload) { this.canDownload = canDownload; }
    public Boolean getCanPrint() { return canPrint; }
    public void setCanPrint(Boolean canPrint) { this.canPrint = canPrint; }
    public Boolean getCanAnnotate() { return canAnnotate; }
    public void setCanAnnotate(Boolean canAnnotate) { this.canAnnotate = canAnnotate; }
    public String getDesensitizeLevel() { return desensitizeLevel; }
    public void setDesensitizeLevel(String desensitizeLevel) { this.desensitizeLevel = desensitizeLevel; }
    public LocalDateTime getExpireTime() { return expireTime; }
    public void setExpireTime(LocalDateTime expireTime) { this.expireTime = expireTime; }
    /**
     * Returns the stored map itself, not a copy, so changes a caller makes to it alter this entity
     * and are written back on the next update; the same applies to visiblePages and maskConfig.
     */
    public Map<String, Object> getEnvLimit() { return envLimit; }
    public void setEnvLimit(Map<String, Object> envLimit) { this.envLimit = envLimit; }
    public List<Integer> getVisiblePages() { return visiblePages; }
    public void setVisiblePages(List<Integer> visiblePages) { this.visiblePages = visiblePages; }
    public LocalDateTime getCreateTime() { return createTime; }
    public void setCreateTime(LocalDateTime createTime) { this.createTime = createTime; }

    public String getSharerId() { return sharerId; }
    public void setSharerId(String sharerId) { this.sharerId = sharerId; }
    public String getSharerName() { return sharerName; }
    public void setSharerName(String sharerName) { this.sharerName = sharerName; }
    public String getSharerType() { return sharerType; }
    public void setSharerType(String sharerType) { this.sharerType = sharerType; }
    public String getTargetUserName() { return targetUserName; }
    public void setTargetUserName(String targetUserName) { this.targetUserName = targetUserName; }
    public String getDocTitle() { return docTitle; }
    public void setDocTitle(String docTitle) { this.docTitle = docTitle; }
    public String getShareMessage() { return shareMessage; }
    public void setShareMessage(String shareMessage) { this.shareMessage = shareMessage; }
    public String getShareName() { return shareName; }
    public void setShareName(String shareName) { this.shareName = shareName; }
    public Map<String, Object> getMaskConfig() { return maskConfig; }
    public void setMaskConfig(Map<String, Object> maskConfig) { this.maskConfig = maskConfig; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getShareKey() { return shareKey; }
    public void setShareKey(String shareKey) { this.shareKey = shareKey; }
    /**
     * Because the accessors are named getIsGlobal and setIsGlobal, the JavaBeans property name is
     * isGlobal, which matches the field and its is_global column mapping.
     */
    public Boolean getIsGlobal() { return isGlobal; }
    public void setIsGlobal(Boolean isGlobal) { this.isGlobal = isGlobal; }
    public Integer getPolicyVersion() { return policyVersion; }
    public void setPolicyVersion(Integer policyVersion) { this.policyVersion = policyVersion; }
    public LocalDateTime getUpdateTime() { return updateTime; }
    public void setUpdateTime(LocalDateTime updateTime) { this.updateTime = updateTime; }
}
