/*
 * Five document actions, each pairing a code string, identical to its constant name, with a
 * Chinese display description.
 */
package com.weldanex.perm.model.enums;

/**
 * 操作类型枚举
 */
public enum ActionEnum {

    /**
     * 在线阅读
     */
    DOC_READ("DOC_READ", "在线阅读"),

    /**
     * 下载
     */
    DOC_DOWNLOAD("DOC_DOWNLOAD", "下载"),

    /**
     * 打印
     */
    DOC_PRINT("DOC_PRINT", "打印"),

    /**
     * 批注
     */
    DOC_ANNOTATE("DOC_ANNOTATE", "批注"),

    /**
     * 导出
     */
    DOC_EXPORT("DOC_EXPORT", "导出"),
    ;

    private final String code;
    private final String desc;

    ActionEnum(String code, String desc) {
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
     * Linear, case-sensitive scan on code: "DOC_READ" finds DOC_READ, while "doc_read", unknown
     * codes and null all return null instead of throwing as valueOf would.
     */
    public static ActionEnum fromCode(String code) {
        for (ActionEnum action : values()) {
            if (action.getCode().equals(code)) {
                return action;
            }
        }
        return null;
    }
}
