/*
 * Static helpers that URL-encode a display name as UTF-8 for a header and reverse it, passing null
 * through and tolerating malformed input.
 */
package com.weldanex.common.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 用户显示名请求头编解码（UTF-8 URL 编码，避免中文在请求头中乱码）
 */
public final class UserContextHeaderCodec {

    private UserContextHeaderCodec() {
    }

    public static String encodeUserDisplayName(String name) {
        // Spaces become plus signs, which decodeUserDisplayName turns back into spaces.
        return name == null ? null : URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    /**
     * 解码显示名；非法编码时原样返回
     */
    public static String decodeUserDisplayName(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // A stray percent sign, as in 50%, makes URLDecoder throw, so the raw header is used
            // rather than failing the request.
            return value;
        }
    }
}
