/*
 * Two ways a mask setting is made, by direct administrator configuration or by application and
 * approval, each with a display description.
 */
package com.weldanex.perm.model.enums;

public enum MaskApplyType {
    DIRECT_CONFIG("管理员直接配置"),
    APPLY_APPROVE("申请审批");

    private final String description;

    MaskApplyType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
