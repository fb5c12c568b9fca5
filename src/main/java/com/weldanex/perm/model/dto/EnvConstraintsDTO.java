/*
 * Holds an effect string and a raw conditions map whose keys are "network", "time" and "terminal".
 * getNetwork, getTerminal and getTime turn the matching sub-map into a new typed holder on every
 * call. Each returns null when conditions is null, when the key is missing, or when its value is
 * not a Map; otherwise it copies its snake_case keys across with direct casts. The three nested
 * classes are plain holders that only these getters fill.
 */
package com.weldanex.perm.model.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 环境约束（网络/时间/终端约束）
 */
public class EnvConstraintsDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 约束效果
     */
    private String effect;

    /**
     * 环境条件
     * key: "network" / "time" / "terminal"
     * value: 对应的约束 Map
     */
    private Map<String, Object> conditions;

    // ===== 辅助方法：从 conditions 中提取具体约束 =====

    public NetworkCondition getNetwork() {
        // A key that maps to null passes containsKey but fails instanceof, so it also returns
        // null.
        if (conditions != null && conditions.containsKey("network")) {
            Object obj = conditions.get("network");
            if (obj instanceof Map) {
                NetworkCondition nc = new NetworkCondition();
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) obj;
                // Direct Boolean casts: a missing key leaves the field null, while a value such as
                // the string "true" throws ClassCastException.
                nc.setRequireVpn((Boolean) map.get("require_vpn"));
                nc.setDenyPublicInternet((Boolean) map.get("deny_public_internet"));
                // The cast only checks that the value is a List, so element types are not verified
                // here; a non-List value throws ClassCastException.
                nc.setIpWhitelist((List<String>) map.get("ip_whitelist"));
                return nc;
            }
        }
        return null;
    }

    /**
     * Reads only allowed_device_fps; any other keys in the terminal sub-map are ignored.
     */
    public TerminalCondition getTerminal() {
        if (conditions != null && conditions.containsKey("terminal")) {
            Object obj = conditions.get("terminal");
            if (obj instanceof Map) {
                TerminalCondition tc = new TerminalCondition();
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) obj;
                tc.setAllowedDeviceFps((List<String>) map.get("allowed_device_fps"));
                return tc;
            }
        }
        return null;
    }

    /**
     * Reads only active_periods, and the period strings are kept as they are, without parsing or
     * format checks.
     */
    public TimeCondition getTime() {
        if (conditions != null && conditions.containsKey("time")) {
            Object obj = conditions.get("time");
            if (obj instanceof Map) {
                TimeCondition tc = new TimeCondition();
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) obj;
                tc.setActivePeriods((List<String>) map.get("active_periods"));
                return tc;
            }
        }
        return null;
    }

    // ===== Getters & Setters =====

    public String getEffect() {
        return effect;
    }

    public void setEffect(String effect) {
        this.effect = effect;
    }

    public Map<String, Object> getConditions() {
        return conditions;
    }

    /**
     * The map is kept by reference and the typed getters read it on every call, so later changes
     * to it show up in the next getNetwork, getTime or getTerminal result.
     */
    public void setConditions(Map<String, Object> conditions) {
        this.conditions = conditions;
    }

    // ===== 内部条件类 =====

    public static class NetworkCondition implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * 是否需要 VPN 连接
         */
        private Boolean requireVpn;

        /**
         * 是否拒绝公网访问
         */
        private Boolean denyPublicInternet;

        /**
         * IP 白名单
         */
        private List<String> ipWhitelist;

        /**
         * null here means require_vpn was absent from the sub-map, which is not the same as an
         * explicit false.
         */
        public Boolean getRequireVpn() {
            return requireVpn;
        }

        public void setRequireVpn(Boolean requireVpn) {
            this.requireVpn = requireVpn;
        }

        public Boolean getDenyPublicInternet() {
            return denyPublicInternet;
        }

        public void setDenyPublicInternet(Boolean denyPublicInternet) {
            this.denyPublicInternet = denyPublicInternet;
        }

        public List<String> getIpWhitelist() {
            return ipWhitelist;
        }

        public void setIpWhitelist(List<String> ipWhitelist) {
            this.ipWhitelist = ipWhitelist;
        }
    }

    /**
     * Only getTerminal fills this holder; allowedDeviceFps stays null when allowed_device_fps is
     * absent.
     */
    public static class TerminalCondition implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * 允许的设备指纹列表
         */
        private List<String> allowedDeviceFps;

        public List<String> getAllowedDeviceFps() {
            return allowedDeviceFps;
        }

        public void setAllowedDeviceFps(List<String> allowedDeviceFps) {
            this.allowedDeviceFps = allowedDeviceFps;
        }
    }

    /**
     * Only getTime fills this holder; the periods are raw strings from the map.
     */
    public static class TimeCondition implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * 生效时段
         */
        private List<String> activePeriods;

        public List<String> getActivePeriods() {
            return activePeriods;
        }

        public void setActivePeriods(List<String> activePeriods) {
            this.activePeriods = activePeriods;
        }
    }
}
