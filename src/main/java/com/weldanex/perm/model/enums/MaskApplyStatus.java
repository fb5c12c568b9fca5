/*
 * Four states of a mask application (pending, approved, rejected, withdrawn), each carrying only a
 * display description and no lookup method.
 */
package com.weldanex.perm.model.enums;

public enum MaskApplyStatus {
    PENDING("待审批"),
    APPROVED("已通过"),
    REJECTED("已拒绝"),
    WITHDRAWN("已撤回");

    private final String description;

    MaskApplyStatus(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
