/*
 * Runs once per request. When X-User-Id has text, it builds a UserContext from the three headers
 * and installs it in UserContextHolder. It then continues the chain and clears the holder
 * afterwards in every case.
 */
package com.weldanex.common.context;

import com.weldanex.common.util.UserContextHeaderCodec;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 从网关透传的请求头填充用户上下文，请求结束后清理
 */
public class UserContextFilter extends OncePerRequestFilter {

    public static final String HEADER_USER_ID = "X-User-Id";
    public static final String HEADER_USER_NAME = "X-User-Name";
    public static final String HEADER_USER_TYPE = "X-User-Type";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        try {
            String userId = request.getHeader(HEADER_USER_ID);
            // A missing or blank id leaves no context, so the holder returns null and its type
            // checks return false for the whole request.
            if (StringUtils.hasText(userId)) {
                UserContext context = new UserContext();
                context.setUserId(userId.trim());
                context.setRealName(UserContextHeaderCodec.decodeUserDisplayName(request.getHeader(HEADER_USER_NAME)));
                // Stored as sent, possibly null; unlike the id, it is not trimmed.
                context.setUserType(request.getHeader(HEADER_USER_TYPE));
                UserContextHolder.setContext(context);
            }
            chain.doFilter(request, response);
        } finally {
            // Servlet threads are pooled, so without this removal the next request served by the
            // same thread could see this user.
            UserContextHolder.clear();
        }
    }
}
