/*
 * Serializable request context saying who asks for which document and with what action, plus the
 * client IP, VPN state, device fingerprint and emergency-break flag. The two Boolean flags can
 * hold null. isEmergencyBreak() and isVpnConnected() fold null and false into false, while
 * getIsEmergencyBreak() and getIsVpnConnected() return the raw value so callers can still tell
 * "unknown" apart.
 */
package com.weldanex.perm.model.dto;

import java.io.Serializable;

/**
 * 操作上下文
 */
public class ActionContext implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 用户 ID
     */
    private String userId;

    /**
     * 文档 ID
     */
    private String docId;

    /**
     * 请求的操作类型
     */
    private String requestedAction;

    /**
     * 客户端 IP
     */
    private String clientIp;

    /**
     * VPN 连接状态（true=已连接，false=未连接，null=未知）
     */
    private Boolean isVpnConnected;

    /**
     * 客户端设备指纹
     */
    private String deviceFingerprint;

    /**
     * 是否急救启封请求
     */
    private Boolean isEmergencyBreak;

    /**
     * Only an explicit TRUE counts, so a request that never set the flag (null) is treated as not
     * an emergency.
     */
    public boolean isEmergencyBreak() {
        return Boolean.TRUE.equals(isEmergencyBreak);
    }

    /**
     * An unknown (null) VPN state reads as not connected; use getIsVpnConnected when null must be
     * handled separately.
     */
    public boolean isVpnConnected() {
        return Boolean.TRUE.equals(isVpnConnected);
    }

    // ===== Getters & Setters =====

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getRequestedAction() {
        return requestedAction;
    }

    public void setRequestedAction(String requestedAction) {
        this.requestedAction = requestedAction;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public Boolean getIsVpnConnected() {
        return isVpnConnected;
    }

    public void setIsVpnConnected(Boolean isVpnConnected) {
        this.isVpnConnected = isVpnConnected;
    }

    public String getDeviceFingerprint() {
        return deviceFingerprint;
    }

    public void setDeviceFingerprint(String deviceFingerprint) {
        this.deviceFingerprint = deviceFingerprint;
    }

    public Boolean getIsEmergencyBreak() {
        return isEmergencyBreak;
    }

    public void setIsEmergencyBreak(Boolean isEmergencyBreak) {
        this.isEmergencyBreak = isEmergencyBreak;
    }
}
