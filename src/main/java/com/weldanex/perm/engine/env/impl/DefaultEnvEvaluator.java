/*
 * Checks a policy's environment constraints against the request in a fixed order: network (VPN,
 * public-internet ban, IP whitelist), then terminal (device fingerprint list), then time (weekly
 * periods). It stops at the first failure. The constraint map is round-tripped through JSON into a
 * typed DTO, and a map that cannot be converted denies. Each failing check stores a readable
 * reason in a thread-local that getDenyReason returns, so a caller reads it on the same thread
 * after evaluate returns false. Missing or empty sub-conditions pass.
 */
package com.weldanex.perm.engine.env.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.perm.engine.env.AbacEnvEvaluator;
import com.weldanex.perm.model.dto.ActionContext;
import com.weldanex.perm.model.dto.EnvConstraintsDTO;
import com.weldanex.perm.util.IpMatchUtil;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 默认环境属性评估器实现
 * <p>
 * 职责: 评估网络/终端/时间等环境属性约束
 */
@Component
public class DefaultEnvEvaluator implements AbacEnvEvaluator {

    private static final Logger log = LoggerFactory.getLogger(DefaultEnvEvaluator.class);
    /**
     * The map-to-DTO conversion uses a private mapper with default settings, independent of any
     * application-configured mapper.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    // 私有IP段定义
    private static final String PRIVATE_IP_PREFIX_10 = "10.";
    private static final String PRIVATE_IP_PREFIX_172_16 = "172.16";
    private static final String PRIVATE_IP_PREFIX_172_31 = "172.31";
    private static final String PRIVATE_IP_PREFIX_192_168 = "192.168";
    private static final String LOCALHOST = "127.0.0.1";
    private static final String LOCALHOST_IPV6 = "::1";

    /**
     * The reason is held per thread because this component is one shared instance serving
     * concurrent requests; it is written only on failure paths, so it is meaningful only after
     * evaluate returns false.
     */
    private final ThreadLocal<String> denyReason = new ThreadLocal<>();

    @Override
    public boolean evaluate(Map<String, Object> envConstraints, ActionContext context) {
        if (envConstraints == null || envConstraints.isEmpty()) {
            return true; // 无环境约束，默认通过
        }

        EnvConstraintsDTO constraints;
        try {
            // 将Map转换为EnvConstraintsDTO
            constraints = parseConstraints(envConstraints);
        } catch (Exception e) {
            // Any conversion error denies rather than letting an unreadable policy through.
            log.error("环境约束JSON解析失败，默认拒绝: {}", e.getMessage());
            denyReason.set("环境策略配置异常，拒绝访问");
            return false;
        }

        // The checks below run only when the DTO's conditions list is non-empty; an absent or
        // empty list passes whatever the network, terminal or time settings are.
        if (constraints.getConditions() == null || constraints.getConditions().isEmpty()) {
            return true;
        }

        // 网络环境校验
        EnvConstraintsDTO.NetworkCondition network = constraints.getNetwork();
        // Network is checked first, then terminal, then time, and the first failure decides which
        // reason is reported.
        if (network != null && !evaluateNetwork(network, context)) {
            return false;
        }

        // 终端设备校验
        EnvConstraintsDTO.TerminalCondition terminal = constraints.getTerminal();
        if (terminal != null && !evaluateTerminal(terminal, context)) {
            return false;
        }

        // 时间区间校验
        EnvConstraintsDTO.TimeCondition time = constraints.getTime();
        if (time != null && !evaluateTime(time)) {
            return false;
        }

        return true;
    }

    @Override
    public String getDenyReason() {
        return denyReason.get();
    }

    /**
     * 解析环境约束JSON
     */
    private EnvConstraintsDTO parseConstraints(Map<String, Object> envConstraints) {
        try {
            // 将Map转换为JSON字符串，再解析为DTO
            String json = objectMapper.writeValueAsString(envConstraints);
            // Serialising the map and reading it back lets Jackson bind nested maps into the DTO's
            // nested condition types; failures are rethrown unchecked, and evaluate turns them
            // into a deny.
            return objectMapper.readValue(json, new TypeReference<EnvConstraintsDTO>() {
            });
        } catch (JsonProcessingException e) {
            log.error("JSON解析异常: {}", e.getMessage());
            throw new RuntimeException("环境约束解析失败", e);
        }
    }

    /**
     * 评估网络环境约束
     */
    private boolean evaluateNetwork(EnvConstraintsDTO.NetworkCondition network, ActionContext context) {
        // VPN强制校验
        if (Boolean.TRUE.equals(network.getRequireVpn())) {
            // VPN is enforced only when requireVpn is exactly TRUE; null or false skips this
            // check.
            if (!context.isVpnConnected()) {
                denyReason.set("跨院下载必须连接VPN");
                log.warn("VPN校验失败: userId={}", context.getUserId());
                return false;
            }
        }

        // 公网访问拒绝 (默认拒绝策略)
        if (Boolean.TRUE.equals(network.getDenyPublicInternet())) {
            String clientIp = context.getClientIp();
            // Without a client IP the public-internet ban cannot be checked, so the request is
            // denied.
            if (clientIp == null || clientIp.isEmpty()) {
                denyReason.set("无法获取客户端IP，拒绝访问");
                log.error("客户端IP为空，默认拒绝");
                return false;
            }
            if (isPublicIp(clientIp)) {
                denyReason.set("禁止从公网访问");
                log.warn("公网访问被拒绝: clientIp={}", maskIp(clientIp));
                return false;
            }
        }

        // IP白名单校验
        List<String> ipWhitelist = network.getIpWhitelist();
        // An absent or empty whitelist allows any IP; otherwise matching is delegated to
        // IpMatchUtil.
        if (ipWhitelist != null && !ipWhitelist.isEmpty()) {
            String clientIp = context.getClientIp();
            if (clientIp == null || clientIp.isEmpty()) {
                denyReason.set("无法获取客户端IP，拒绝访问");
                return false;
            }
            if (!IpMatchUtil.matchIp(clientIp, ipWhitelist)) {
                denyReason.set("IP不在白名单范围内");
                log.warn("IP白名单校验失败: clientIp={}", maskIp(clientIp));
                return false;
            }
        }

        return true;
    }

    /**
     * 评估终端设备约束 (MAC地址/设备指纹绑定)
     */
    private boolean evaluateTerminal(EnvConstraintsDTO.TerminalCondition terminal, ActionContext context) {
        List<String> allowedDeviceFps = terminal.getAllowedDeviceFps();
        // No device list means no terminal restriction.
        if (allowedDeviceFps == null || allowedDeviceFps.isEmpty()) {
            return true;
        }

        String deviceFingerprint = context.getDeviceFingerprint();
        if (deviceFingerprint == null || deviceFingerprint.isEmpty()) {
            denyReason.set("未绑定终端设备，拒绝访问");
            log.warn("设备指纹为空，默认拒绝");
            return false;
        }

        // MAC地址格式标准化 (去掉分隔符，转大写)
        String normalizedInput = normalizeMac(deviceFingerprint);
        for (String allowed : allowedDeviceFps) {
            String normalizedAllowed = normalizeMac(allowed);
            if (normalizedInput.equals(normalizedAllowed)) {
                return true;
            }
        }

        denyReason.set("终端设备不匹配");
        log.warn("设备指纹不匹配: input={}", maskMac(deviceFingerprint));
        return false;
    }

    /**
     * 评估时间区间约束
     */
    private boolean evaluateTime(EnvConstraintsDTO.TimeCondition time) {
        List<String> activePeriods = time.getActivePeriods();
        if (activePeriods == null || activePeriods.isEmpty()) {
            return true;
        }

        // The clock is the server's default time zone. The day abbreviation uses uppercased
        // English short names, so Monday becomes MON, matching the period format.
        LocalDateTime now = LocalDateTime.now();
        DayOfWeek dayOfWeek = now.getDayOfWeek();
        LocalTime currentTime = now.toLocalTime();

        // 获取当前星期 (MON, TUE, WED, THU, FRI, SAT, SUN)
        String dayAbbr = dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase();

        // Access is allowed if any one period matches.
        for (String period : activePeriods) {
            if (matchTimePeriod(period, dayAbbr, currentTime)) {
                return true;
            }
        }

        denyReason.set("不在允许访问的时间段内");
        log.warn("时间区间校验失败: currentDay={}, currentTime={}", dayAbbr, currentTime);
        return false;
    }

    /**
     * MAC地址格式标准化
     */
    private String normalizeMac(String mac) {
        if (mac == null) {
            // A null value normalises to an empty string, so the equals comparison never throws.
            return "";
        }
        // 去掉所有分隔符(: -)，转大写
        return mac.replaceAll("[-:]", "").toUpperCase();
    }

    /**
     * 判断是否为公网IP
     */
    private boolean isPublicIp(String ip) {
        // 本地IP
        if (LOCALHOST.equals(ip) || LOCALHOST_IPV6.equals(ip)) {
            return false;
        }
        // 私有IP段
        if (ip.startsWith(PRIVATE_IP_PREFIX_10)) {
            return false;
        }
        if (ip.startsWith(PRIVATE_IP_PREFIX_192_168)) {
            return false;
        }
        if (ip.startsWith("172.")) {
            String[] parts = ip.split("\\.");
            if (parts.length >= 2) {
                try {
                    int secondOctet = Integer.parseInt(parts[1]);
                    if (secondOctet >= 16 && secondOctet <= 31) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return true; // 解析失败保守判定为公网
                }
            }
        }
        // Anything not matched above, including IPv6 addresses other than ::1, counts as public.
        return true; // 其他情况认为是公网
    }

    /**
     * 匹配时间区间
     * 支持格式: "MON-FRI 08:00-18:00" 或 "MON 10:00-12:00"
     */
    private boolean matchTimePeriod(String period, String currentDay, LocalTime currentTime) {
        try {
            // A period must be exactly a day part and a time part separated by one space, as in
            // "MON-FRI 08:00-18:00"; any other shape or any exception makes only that period fail
            // to match.
            String[] parts = period.split(" ");
            if (parts.length != 2) {
                return false;
            }

            String days = parts[0];
            String timeRange = parts[1];

            // 匹配星期
            if (!matchDays(days, currentDay)) {
                return false;
            }

            // 匹配时间段
            return matchTimeRange(timeRange, currentTime);

        } catch (Exception e) {
            log.error("时间区间解析失败: period={}", period, e);
            return false;
        }
    }

    /**
     * 匹配星期
     * 支持格式: "MON-FRI", "MON", "FRI"
     */
    private boolean matchDays(String days, String currentDay) {
        // A plain substring test handles single days and range endpoints first, so "SAT-MON"
        // contains MON.
        if (days.contains(currentDay)) {
            return true;
        }

        // 处理范围: MON-FRI
        if (days.contains("-")) {
            // An unknown abbreviation gives index -1, and the range then does not match.
            String[] range = days.split("-");
            if (range.length == 2) {
                List<String> dayList = Arrays.asList("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN");
                int startIdx = dayList.indexOf(range[0]);
                int endIdx = dayList.indexOf(range[1]);
                int currentIdx = dayList.indexOf(currentDay);

                if (startIdx != -1 && endIdx != -1 && currentIdx != -1) {
                    // Indexes run MON=0 to SUN=6. Example: SAT-MON gives start 5 and end 0, so the
                    // wrap branch accepts SAT(5), SUN(6) and MON(0) but not TUE(1).
                    if (startIdx <= endIdx) {
                        return currentIdx >= startIdx && currentIdx <= endIdx;
                    } else {
                        // 跨周情况 (如 SAT-MON)
                        return currentIdx >= startIdx || currentIdx <= endIdx;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 匹配时间段
     * 支持格式: "08:00-18:00"
     */
    private boolean matchTimeRange(String timeRange, LocalTime currentTime) {
        String[] times = timeRange.split("-");
        if (times.length != 2) {
            return false;
        }

        LocalTime startTime = parseTime(times[0]);
        LocalTime endTime = parseTime(times[1]);

        if (startTime == null || endTime == null) {
            return false;
        }

        // Both bounds are inclusive: with 08:00-18:00, 18:00:00 passes but 18:00:01 fails.
        return !currentTime.isBefore(startTime) && !currentTime.isAfter(endTime);
    }

    /**
     * 解析时间字符串 (格式: HH:mm)
     */
    private LocalTime parseTime(String timeStr) {
        try {
            // Out-of-range values such as 24:00 or 12:60 throw inside LocalTime.of and, like
            // non-numeric parts, yield null.
            String[] parts = timeStr.split(":");
            if (parts.length != 2) {
                return null;
            }
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            return LocalTime.of(hour, minute);
        } catch (Exception e) {
            log.error("时间解析失败: timeStr={}", timeStr);
            return null;
        }
    }

    /**
     * IP地址脱敏
     */
    private String maskIp(String ip) {
        if (ip == null || ip.length() < 7) {
            return "***";
        }
        String[] parts = ip.split("\\.");
        if (parts.length == 4) {
            return parts[0] + "." + parts[1] + ".*.*";
        }
        return ip.substring(0, 3) + "***";
    }

    /**
     * MAC地址脱敏
     */
    private String maskMac(String mac) {
        // Values shorter than 8 characters become ***; longer ones keep their first four
        // characters, so AA:BB:CC:DD:EE:FF is logged as AA:B****.
        if (mac == null || mac.length() < 8) {
            return "***";
        }
        return mac.substring(0, 4) + "****";
    }
}
