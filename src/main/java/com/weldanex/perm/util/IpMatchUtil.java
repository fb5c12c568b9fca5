/*
 * Checks an IPv4 address against whitelist patterns by splitting both on dots and comparing the
 * four parts in order. A pattern part of * matches any value, and any other part must equal the
 * client part as text after trimming. The address is allowed as soon as one pattern matches.
 */
package com.weldanex.perm.util;

import java.util.List;

/**
 * IP 白名单匹配工具（支持 192.168.0.* 通配符）
 */
public final class IpMatchUtil {

    private IpMatchUtil() {
    }

    /**
     * 匹配IP白名单 (支持通配符)
     *
     * @param clientIp  客户端IPv4地址
     * @param whitelist 白名单模式列表
     * @return 命中任一模式返回 true
     */
    public static boolean matchIp(String clientIp, List<String> whitelist) {
        // split drops trailing empty strings, so "10.0.0." yields three parts and is rejected by
        // the length check.
        String[] clientParts = clientIp.split("\\.");
        if (clientParts.length != 4) {
            return false;
        }

        // The first matching pattern wins, and an empty whitelist returns false.
        for (String pattern : whitelist) {
            if (matchIpPattern(clientParts, pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 匹配单个IP模式 (支持 192.168.0.* 通配符)
     */
    private static boolean matchIpPattern(String[] clientParts, String pattern) {
        String[] patternParts = pattern.split("\\.");
        if (patternParts.length != 4) {
            return false;
        }

        for (int i = 0; i < 4; i++) {
            String patternPart = patternParts[i].trim();
            String clientPart = clientParts[i].trim();

            if ("*".equals(patternPart)) {
                continue; // 通配符匹配任意值
            }

            if (!patternPart.equals(clientPart)) {
                return false;
            }
        }
        return true;
    }
}
