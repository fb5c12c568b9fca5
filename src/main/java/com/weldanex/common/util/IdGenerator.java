/*
 * Produces random identifiers as a version-4 UUID with its hyphens removed, leaving 32 lowercase
 * hex characters.
 */
package com.weldanex.common.util;

import java.util.UUID;

/**
 * ID 生成工具
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    /**
     * 生成不带横线的 UUID
     */
    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
