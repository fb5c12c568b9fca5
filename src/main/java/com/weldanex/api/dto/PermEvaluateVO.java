/*
 * Result of a permission evaluation, built through allow or deny. allow records the desensitize
 * level and print right, and derives maskInstructionJson from the level through
 * buildMaskInstruction. deny records only the refusal and its reason. Neither factory sets
 * maskConfig or visiblePages, so both stay null unless a caller sets them.
 */
package com.weldanex.api.dto;

import java.io.Serializable;

/**
 * 权限验票结果 VO
 */
public class PermEvaluateVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否允许访问
     */
    private Boolean allowed;

    /**
     * 拒绝原因
     */
    private String denyReason;

    /**
     * 脱敏级别：NONE / PARTIAL / FULL
     */
    private String desensitizeLevel;

    /**
     * 是否允许打印
     */
    private Boolean canPrint;

    /**
     * 遮掩配置
     */
    private DocMaskConfigDTO maskConfig;

    /**
     * 可见页码，逗号分隔
     */
    private String visiblePages;

    /**
     * 策略描述（JSON 字符串）
     */
    private String maskInstructionJson;

    /**
     * 放行结果
     */
    public static PermEvaluateVO allow(String desensitizeLevel, boolean canPrint) {
        // Leaves denyReason, maskConfig and visiblePages null; canPrint is boxed from the
        // primitive, so it is never null here.
        PermEvaluateVO vo = new PermEvaluateVO();
        vo.setAllowed(true);
        vo.setDesensitizeLevel(desensitizeLevel);
        vo.setCanPrint(canPrint);
        // An unrecognized level is still stored but gets a null instruction; for example,
        // allow("partial", true) keeps "partial" with no instruction JSON.
        vo.setMaskInstructionJson(buildMaskInstruction(desensitizeLevel));
        return vo;
    }

    /**
     * 拒绝结果
     */
    public static PermEvaluateVO deny(String denyReason) {
        // Leaves desensitizeLevel, canPrint and the instruction null, so readers of a denied
        // result should test allowed first.
        PermEvaluateVO vo = new PermEvaluateVO();
        vo.setAllowed(false);
        vo.setDenyReason(denyReason);
        return vo;
    }

    /**
     * 按脱敏级别生成策略描述 JSON，未知级别返回 null
     */
    public static String buildMaskInstruction(String desensitizeLevel) {
        if (desensitizeLevel == null) {
            return null;
        }
        String description;
        // The String switch matches exactly and is case-sensitive; any value other than the three
        // listed returns null.
        switch (desensitizeLevel) {
            case "NONE":
                description = "不脱敏，全文可见";
                break;
            case "PARTIAL":
                description = "部分脱敏，遮掩敏感信息";
                break;
            case "FULL":
                description = "完全脱敏，遮掩全部个人信息";
                break;
            default:
                return null;
        }
        // The level is spliced in without escaping, and only the three listed constants reach this
        // line. For FULL the result is {"desensitizeLevel":"FULL","description":...} with the FULL
        // text as the description.
        return "{\"desensitizeLevel\":\"" + desensitizeLevel + "\",\"description\":\"" + description + "\"}";
    }

    public Boolean getAllowed() {
        return allowed;
    }

    public void setAllowed(Boolean allowed) {
        this.allowed = allowed;
    }

    public String getDenyReason() {
        return denyReason;
    }

    public void setDenyReason(String denyReason) {
        this.denyReason = denyReason;
    }

    public String getDesensitizeLevel() {
        return desensitizeLevel;
    }

    public void setDesensitizeLevel(String desensitizeLevel) {
        this.desensitizeLevel = desensitizeLevel;
    }

    public Boolean getCanPrint() {
        return canPrint;
    }

    public void setCanPrint(Boolean canPrint) {
        this.canPrint = canPrint;
    }

    public DocMaskConfigDTO getMaskConfig() {
        return maskConfig;
    }

    public void setMaskConfig(DocMaskConfigDTO maskConfig) {
        this.maskConfig = maskConfig;
    }

    public String getVisiblePages() {
        return visiblePages;
    }

    public void setVisiblePages(String visiblePages) {
        this.visiblePages = visiblePages;
    }

    public String getMaskInstructionJson() {
        return maskInstructionJson;
    }

    public void setMaskInstructionJson(String maskInstructionJson) {
        this.maskInstructionJson = maskInstructionJson;
    }
}
