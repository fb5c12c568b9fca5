/*
 * Three kinds of grantee (user, role, department), each with a code equal to its constant name and
 * a display description.
 */
package com.weldanex.perm.model.enums;

/**
 * 被授权主体类型枚举
 */
public enum GranteeTypeEnum {

    /**
     * 用户
     */
    USER("USER", "用户"),

    /**
     * 角色
     */
    ROLE("ROLE", "角色"),

    /**
     * 科室
     */
    DEPT("DEPT", "科室"),
    ;

    private final String code;
    private final String desc;

    GranteeTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Case-sensitive match on code; "ROLE" gives ROLE, while null or any unknown text gives null
     * rather than an exception.
     */
    public static GranteeTypeEnum fromCode(String code) {
        for (GranteeTypeEnum type : values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        return null;
    }
}
