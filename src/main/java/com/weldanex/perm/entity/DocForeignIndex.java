/*
 * Maps rows of the doc_foreign_index table, each tying one document from a source organization to
 * a target user, with a title, a diagnosis name, an access token, an expiry time and a status. The
 * class is a plain MyBatis-Plus entity: it stores the values and enforces no rule on them.
 */
package com.weldanex.perm.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * 跨院文档索引表实体
 */
@TableName("doc_foreign_index")
public class DocForeignIndex {

    /**
     * 主键ID
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 文档ID
     */
    private String docId;

    /**
     * 来源机构
     */
    private String sourceOrg;

    /**
     * 目标用户ID
     */
    private String targetUserId;

    /**
     * 文档标题
     */
    private String docTitle;

    /**
     * 诊断名称
     */
    private String diagnosisName;

    /**
     * 访问令牌
     */
    private String accessToken;

    /**
     * 过期时间
     */
    private LocalDateTime expireTime;

    /**
     * 状态
     */
    private String status;

    // ========== Getters and Setters ==========

    public Long getId() {
        // IdType.AUTO leaves the key to the database; after an insert MyBatis-Plus writes the
        // generated value back into this field, and before that it is null.
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getSourceOrg() {
        return sourceOrg;
    }

    public void setSourceOrg(String sourceOrg) {
        this.sourceOrg = sourceOrg;
    }

    public String getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(String targetUserId) {
        this.targetUserId = targetUserId;
    }

    public String getDocTitle() {
        return docTitle;
    }

    public void setDocTitle(String docTitle) {
        this.docTitle = docTitle;
    }

    public String getDiagnosisName() {
        return diagnosisName;
    }

    public void setDiagnosisName(String diagnosisName) {
        this.diagnosisName = diagnosisName;
    }

    /**
     * Returned as stored; this class neither creates nor validates the token.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Not compared with the current time here; expiry and status are separate fields, and nothing
     * in this class keeps them in step.
     */
    public LocalDateTime getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(LocalDateTime expireTime) {
        this.expireTime = expireTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
