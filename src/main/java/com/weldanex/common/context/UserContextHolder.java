/*
 * Keeps one UserContext per thread in a static ThreadLocal, which UserContextFilter sets and
 * clears around each request. Every reader returns null or false when nothing was set.
 */
package com.weldanex.common.context;

/**
 * 基于 ThreadLocal 的用户上下文持有者
 */
public final class UserContextHolder {

    /**
     * A plain ThreadLocal is not inherited, so work handed to another thread sees no context.
     */
    private static final ThreadLocal<UserContext> CONTEXT = new ThreadLocal<>();

    private UserContextHolder() {
    }

    public static void setContext(UserContext context) {
        CONTEXT.set(context);
    }

    public static UserContext getContext() {
        return CONTEXT.get();
    }

    public static void clear() {
        CONTEXT.remove();
    }

    /**
     * 当前用户ID，无上下文时返回 null
     */
    public static String getUserId() {
        UserContext context = CONTEXT.get();
        return context == null ? null : context.getUserId();
    }

    public static boolean isAdmin() {
        return isUserType("ADMIN");
    }

    public static boolean isDoctor() {
        return isUserType("DOCTOR");
    }

    public static boolean isPatient() {
        return isUserType("PATIENT");
    }

    /**
     * Handles the missing cases: no context or a null type gives false. The comparison ignores
     * case, so doctor matches DOCTOR.
     */
    private static boolean isUserType(String type) {
        UserContext context = CONTEXT.get();
        return context != null && type.equalsIgnoreCase(context.getUserType());
    }
}
