/*
 * Request asking whether a user may perform an action on a document, optionally with the client
 * environment. The outer class names the user, document, action and a fallback department code.
 * The nested ActionContext carries client IP, VPN state and device fingerprint, and adds a
 * null-tolerant VPN check. Accessors keep values as given and do not validate the action name.
 */
package com.weldanex.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * 权限验票请求
 */
public class PermEvaluateRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 用户ID
     */
    private String userId;

    /**
     * 文档ID
     */
    private String docId;

    /**
     * 业务动作：DOC_VIEW / DOC_DOWNLOAD / DOC_PRINT
     */
    private String action;

    /**
     * 文档科室编码（文档元数据缺失时兜底）
     */
    private String docDeptCode;

    /**
     * 操作环境上下文（票据有环境限制时必需）
     */
    private ActionContext context;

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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDocDeptCode() {
        return docDeptCode;
    }

    public void setDocDeptCode(String docDeptCode) {
        this.docDeptCode = docDeptCode;
    }

    /**
     * May be null; when present, each of its own fields may be null too.
     */
    public ActionContext getContext() {
        return context;
    }

    public void setContext(ActionContext context) {
        this.context = context;
    }

    /**
     * 操作环境上下文
     */
    public static class ActionContext implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * 客户端IP
         */
        private String clientIp;

        /**
         * 是否已连接院内VPN
         */
        private Boolean isVpnConnected;

        /**
         * 设备指纹
         */
        private String deviceFingerprint;

        /**
         * 是否已连接院内VPN（null 视为未连接）
         */
        @JsonIgnore
        public boolean isVpnConnected() {
            // Boolean.TRUE.equals treats null and FALSE alike, so a missing flag reads as false
            // instead of failing on unboxing. The @JsonIgnore above keeps this helper from adding
            // a second vpnConnected property to the JSON.
            return Boolean.TRUE.equals(isVpnConnected);
        }

        public String getClientIp() {
            return clientIp;
        }

        public void setClientIp(String clientIp) {
            this.clientIp = clientIp;
        }

        /**
         * Raw Boolean view backing the JSON isVpnConnected property; unlike isVpnConnected() it
         * can return null.
         */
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
    }
}
