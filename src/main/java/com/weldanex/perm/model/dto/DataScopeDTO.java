/*
 * Four ID lists making up a visible scope: departments, explicitly granted documents, research IDs
 * and foreign documents. Each list starts as an empty ArrayList, so a new instance is empty and
 * its getters return live, non-null lists until a setter stores something else.
 */
package com.weldanex.perm.model.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 可见范围集合
 */
public class DataScopeDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 可见科室 ID 列表
     */
    private List<String> visibleDeptIds = new ArrayList<>();

    /**
     * 显式授权文档 ID
     */
    private List<String> explicitDocIds = new ArrayList<>();

    /**
     * 关联课题 ID 范围
     */
    private List<String> researchIds = new ArrayList<>();

    /**
     * 外部文档 ID
     */
    private List<String> foreignDocIds = new ArrayList<>();

    /**
     * True only when all four lists are empty; for example, one explicit doc ID alone makes it
     * false. A list set to null makes this throw NullPointerException.
     */
    public boolean isEmpty() {
        return visibleDeptIds.isEmpty() && explicitDocIds.isEmpty()
                && researchIds.isEmpty() && foreignDocIds.isEmpty();
    }

    // ===== Getters & Setters =====

    public List<String> getVisibleDeptIds() {
        return visibleDeptIds;
    }

    public void setVisibleDeptIds(List<String> visibleDeptIds) {
        this.visibleDeptIds = visibleDeptIds;
    }

    public List<String> getExplicitDocIds() {
        return explicitDocIds;
    }

    public void setExplicitDocIds(List<String> explicitDocIds) {
        this.explicitDocIds = explicitDocIds;
    }

    public List<String> getResearchIds() {
        return researchIds;
    }

    public void setResearchIds(List<String> researchIds) {
        this.researchIds = researchIds;
    }

    public List<String> getForeignDocIds() {
        return foreignDocIds;
    }

    public void setForeignDocIds(List<String> foreignDocIds) {
        this.foreignDocIds = foreignDocIds;
    }
}
