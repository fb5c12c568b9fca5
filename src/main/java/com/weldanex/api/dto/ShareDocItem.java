/*
 * Describes one document inside a share group: its ID, title and type, the permission record it
 * was shared through, and its own status and creation time. ShareGroupDetailDTO holds a list of
 * these, so each document's status is kept apart from the group's.
 */
package com.weldanex.api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 分享组内的单个文档项
 */
public class ShareDocItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 文档ID
     */
    private String docId;

    /**
     * 文档标题
     */
    private String docTitle;

    /**
     * 文档类型
     */
    private String docType;

    /**
     * 权限记录ID
     */
    private String permId;

    /**
     * 状态：ACTIVE / REVOKED
     */
    private String status;

    /**
     * 创建时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime createTime;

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

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getPermId() {
        return permId;
    }

    public void setPermId(String permId) {
        this.permId = permId;
    }

    /**
     * A plain string; ACTIVE and REVOKED are the documented values, but any text is stored.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The JSON uses the yyyy-MM-dd HH:mm:ss pattern, so fractions of a second are not written.
     */
    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }
}
