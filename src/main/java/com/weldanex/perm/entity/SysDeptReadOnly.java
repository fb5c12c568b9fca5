/*
 * Maps rows of the sys_dept table, one department each, with its id, parent id, code, name, sort
 * order and status. The parent id lets departments form a tree, but this class only holds the
 * values and walks nothing.
 */
package com.weldanex.perm.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

/**
 * 科室表实体（只读）
 */
@TableName("sys_dept")
public class SysDeptReadOnly {

    /**
     * 科室ID
     */
    @TableId(type = IdType.INPUT)
    private String deptId;

    /**
     * 上级科室ID
     */
    private String parentId;

    /**
     * 科室编码
     */
    private String deptCode;

    /**
     * 科室名称
     */
    private String deptName;

    /**
     * 排序号
     */
    private Integer sortOrder;

    /**
     * 科室状态
     */
    private String status;

    // ========== Getters and Setters ==========

    public String getDeptId() {
        // IdType.INPUT: the id is never generated by MyBatis-Plus and must be supplied by the
        // caller.
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    /**
     * Returned as stored; whether a top-level department has a null or some other parent value is
     * not decided here.
     */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getDeptCode() {
        return deptCode;
    }

    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
