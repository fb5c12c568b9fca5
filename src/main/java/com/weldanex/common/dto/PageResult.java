/*
 * Serializable page of results that pairs the rows with the total count and the page position that
 * produced them.
 */
package com.weldanex.common.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 分页结果
 */
public class PageResult<T> implements Serializable {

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
     * 当前页数据
     */
    private List<T> list;

    public PageResult() {
    }

    /**
     * Copies the arguments into a new instance as given, with no check that page or pageSize is
     * positive or that the list fits pageSize; the list is kept by reference. Total pages are not
     * stored: a client derives them, for example total 45 with pageSize 10 gives 5.
     */
    public static <T> PageResult<T> of(long total, int page, int pageSize, List<T> list) {
        PageResult<T> result = new PageResult<>();
        result.setTotal(total);
        result.setPage(page);
        result.setPageSize(pageSize);
        result.setList(list);
        return result;
    }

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

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
