/*
 * Serializable authorization result, built through the static factories rather than setters: allow
 * with or without a mask instruction, deny with a reason, or emergencyAllow. Each factory starts
 * from a fresh instance, where allowed and emergencyEscalation are false and denyReason and
 * maskInstruction are null, and sets only its own fields. So a deny never carries a mask, and an
 * allow never carries a reason.
 */
package com.weldanex.perm.model.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * 授权决策结果
 */
public class AuthDecision implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 是否允许
     */
    private boolean allowed;

    /**
     * 拒绝原因
     */
    private String denyReason;

    /**
     * 脱敏指令（null = 不脱敏）
     */
    private Map<String, Object> maskInstruction;

    /**
     * 是否急救升级
     */
    private boolean emergencyEscalation;

    // ===== 静态工厂方法 =====

    public static AuthDecision allow() {
        AuthDecision decision = new AuthDecision();
        decision.setAllowed(true);
        return decision;
    }

    /**
     * The map reference is stored as given, so passing null yields the same decision as allow().
     */
    public static AuthDecision allow(Map<String, Object> maskInstruction) {
        AuthDecision decision = new AuthDecision();
        decision.setAllowed(true);
        decision.setMaskInstruction(maskInstruction);
        return decision;
    }

    /**
     * The reason is stored unchecked, so deny(null) gives a refusal with no reason text.
     */
    public static AuthDecision deny(String reason) {
        AuthDecision decision = new AuthDecision();
        decision.setAllowed(false);
        decision.setDenyReason(reason);
        return decision;
    }

    /**
     * Sets both allowed and emergencyEscalation, with no mask instruction and no deny reason.
     */
    public static AuthDecision emergencyAllow() {
        AuthDecision decision = new AuthDecision();
        decision.setAllowed(true);
        decision.setEmergencyEscalation(true);
        return decision;
    }

    // ===== Getters & Setters =====

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public String getDenyReason() {
        return denyReason;
    }

    public void setDenyReason(String denyReason) {
        this.denyReason = denyReason;
    }

    public Map<String, Object> getMaskInstruction() {
        return maskInstruction;
    }

    public void setMaskInstruction(Map<String, Object> maskInstruction) {
        this.maskInstruction = maskInstruction;
    }

    public boolean isEmergencyEscalation() {
        return emergencyEscalation;
    }

    public void setEmergencyEscalation(boolean emergencyEscalation) {
        this.emergencyEscalation = emergencyEscalation;
    }
}
