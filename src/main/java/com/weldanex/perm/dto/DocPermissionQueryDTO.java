/*
 * Carries the filters and paging values of a document-permission page query; each filter is a
 * plain nullable string, and paging defaults to the first page of ten rows.
 */
package com.weldanex.perm.dto;

import java.io.Serializable;

/**
 * 文档授权分页查询 DTO
 */
public class DocPermissionQueryDTO implements Serializable {

    /**
     * Fixed version for Java serialization of this Serializable DTO.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 文档ID
     */
    private String docId;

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
     * 页码（从1开始）
     */
    private Integer page = 1;

    /**
     * 每页条数
     */
    private Integer pageSize = 10;

    // Getters and Setters
    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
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

    public Integer getPage() {
        return page;
    }

    /**
     * No range check is made here: zero, negative or null values are stored as given and replace
     * the default of 1.
     */
    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    /**
     * Like setPage, accepts any value, including null, which removes the default of 10.
     */
    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
