/*
 * Packs one page of permission applications together with per-status totals into a single response
 * object. The static factory copies total, page number, page size and the row list out of a
 * PageResult and attaches the counts object as given. The setters stay public, so a caller can
 * also fill the object by hand.
 */
package com.weldanex.api.dto;

import com.weldanex.common.dto.PageResult;

import java.io.Serializable;
import java.util.List;

/**
 * 管理员端文档权限申请分页结果（分页列表 + 状态统计）
 */
public class DocPermApplyAdminPageDTO implements Serializable {

    /**
     * Serialization ID kept fixed so serialized forms of this class stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 总记录数
     */
    private long total;

    /**
     * 当前页码
     */
    private int page;

    /**
     * 每页条数
     */
    private int pageSize;

    /**
     * 当前页申请列表
     */
    private List<DocPermApplyDTO> list;

    /**
     * 全表各状态数量（不受过滤影响）
     */
    private DocPermApplyStatusCountsDTO statusCounts;

    /**
     * 由分页结果与状态统计组装
     */
    public static DocPermApplyAdminPageDTO of(PageResult<DocPermApplyDTO> pageResult,
                                              DocPermApplyStatusCountsDTO statusCounts) {
        // pageResult must not be null because its getters are called directly; statusCounts may be
        // null and is then stored as null.
        DocPermApplyAdminPageDTO dto = new DocPermApplyAdminPageDTO();
        dto.setTotal(pageResult.getTotal());
        dto.setPage(pageResult.getPage());
        dto.setPageSize(pageResult.getPageSize());
        // The list is stored exactly as getList returns it, with no copy, so later changes to that
        // list also show up here.
        dto.setList(pageResult.getList());
        dto.setStatusCounts(statusCounts);
        return dto;
    }

    /**
     * Primitive long, so a never-set total reads as 0 rather than null.
     */
    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<DocPermApplyDTO> getList() {
        return list;
    }

    public void setList(List<DocPermApplyDTO> list) {
        this.list = list;
    }

    public DocPermApplyStatusCountsDTO getStatusCounts() {
        return statusCounts;
    }

    public void setStatusCounts(DocPermApplyStatusCountsDTO statusCounts) {
        this.statusCounts = statusCounts;
    }
}
