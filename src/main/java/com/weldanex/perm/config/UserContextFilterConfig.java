/*
 * Registers one UserContextFilter instance as a servlet filter through a FilterRegistrationBean,
 * so it runs on each request the application serves.
 */
package com.weldanex.perm.config;

import com.weldanex.common.context.UserContextFilter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 注册用户上下文过滤器（com.weldanex.common 不在组件扫描范围内）
 */
@Configuration(proxyBeanMethods = false)
public class UserContextFilterConfig {

    @Bean
    public FilterRegistrationBean<UserContextFilter> userContextFilter() {
        FilterRegistrationBean<UserContextFilter> registration = new FilterRegistrationBean<>(new UserContextFilter());
        registration.addUrlPatterns("/*");
        return registration;
    }
}
