/*
 * Maps rows of the auth_perm_policy table through MyBatis-Plus, one object per policy that grants
 * a grantee some actions on a target resource. The three JSON columns are held as raw strings, not
 * parsed, so any reader must decode them itself; expiry and status are plain fields with no logic
 * attached.
 */
package com.weldanex.perm.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * 权限策略表实体（只读）
 */
@TableName("auth_perm_policy")
public class AuthPermPolicyReadOnly {

    /**
     * 策略ID
     */
    @TableId(type = IdType.INPUT)
    private String policyId;

    /**
     * 被授权人ID
     */
    private String granteeId;

    /**
     * 被授权人类型
     */
    private String granteeType;

    /**
     * 资源类型：LOCAL_DEPT / CROSS_DOC / RESEARCH
     */
    private String resourceType;

    /**
     * 资源目标ID
     */
    private String targetId;

    /**
     * 允许的动作列表（JSON文本）
     */
    private String actions;

    /**
     * 环境约束（JSON文本）
     */
    private String envConstraints;

    /**
     * 脱敏指令（JSON文本）
     */
    private String maskInstruction;

    /**
     * 策略状态
     */
    private String status;

    /**
     * 过期时间
     */
    private LocalDateTime expireTime;

    // ========== Getters and Setters ==========

    public String getPolicyId() {
        // The primary key uses IdType.INPUT, so MyBatis-Plus generates nothing: the value must
        // already be set before any insert.
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public String getGranteeId() {
        return granteeId;
    }

    public void setGranteeId(String granteeId) {
        this.granteeId = granteeId;
    }

    public String getGranteeType() {
        return granteeType;
    }

    public void setGranteeType(String granteeType) {
        this.granteeType = granteeType;
    }

    /**
     * Returned unchecked; the values listed on the field are not enforced by this class.
     */
    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    /**
     * Raw JSON text exactly as read from the column, with no type handler applied.
     */
    public String getActions() {
        return actions;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    public String getEnvConstraints() {
        return envConstraints;
    }

    public void setEnvConstraints(String envConstraints) {
        this.envConstraints = envConstraints;
    }

    /**
     * Same as actions: the JSON text is passed through undecoded.
     */
    public String getMaskInstruction() {
        return maskInstruction;
    }

    public void setMaskInstruction(String maskInstruction) {
        this.maskInstruction = maskInstruction;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Only the stored time is returned; this class never compares it with the current time.
     */
    public LocalDateTime getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(LocalDateTime expireTime) {
        this.expireTime = expireTime;
    }
}
