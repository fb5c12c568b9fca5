/*
 * Maps the doc_permission_index table, where each row records for a department code and a document
 * type whether access is allowed, along with the time it was last updated. It is a plain
 * MyBatis-Plus entity with a database-generated key and no logic of its own.
 */
package com.weldanex.perm.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * 文档权限索引表实体
 */
@TableName("doc_permission_index")
public class DocPermissionIndex {

    /**
     * 主键ID
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 科室编码
     */
    private String deptCode;

    /**
     * 文档类型
     */
    private String docType;

    /**
     * 是否有访问权限
     */
    private Boolean hasAccess;

    /**
     * 最后更新时间
     */
    private LocalDateTime lastUpdated;

    // ========== Getters and Setters ==========

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    /**
     * A Boolean, so a row can hold null as well as true or false; callers must decide how to treat
     * null.
     */
    public Boolean getHasAccess() {
        return hasAccess;
    }

    public void setHasAccess(Boolean hasAccess) {
        this.hasAccess = hasAccess;
    }

    public LocalDateTime getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(LocalDateTime lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
