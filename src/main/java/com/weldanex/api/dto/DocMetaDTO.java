/*
 * Mutable serializable holder for a document's owner, group, department, type and title, filled
 * through plain setters and read back through getters with no checks or defaults.
 */
package com.weldanex.api.dto;

import java.io.Serializable;

/**
 * 文档元数据（med-index 返回）
 */
public class DocMetaDTO implements Serializable {

    /**
     * Fixed serialization ID that Java serialization compares when reading a stored object back,
     * so keep it at 1L unless older serialized forms should be refused.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 文档归属人ID
     */
    private String ownerId;

    /**
     * 文档归属人编码（患者ID）
     */
    private String ownerCode;

    /**
     * 文档分组ID
     */
    private Long groupId;

    /**
     * 文档科室编码
     */
    private String deptCode;

    /**
     * 文档类型
     */
    private String docType;

    /**
     * 文档标题
     */
    private String docTitle;

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerCode() {
        return ownerCode;
    }

    public void setOwnerCode(String ownerCode) {
        this.ownerCode = ownerCode;
    }

    /**
     * Returns a boxed Long, so an unset group comes back as null rather than 0, and a caller that
     * unboxes it without a null check gets a NullPointerException.
     */
    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getDeptCode() {
        return deptCode;
    }

    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getDocTitle() {
        return docTitle;
    }

    public void setDocTitle(String docTitle) {
        this.docTitle = docTitle;
    }
}
