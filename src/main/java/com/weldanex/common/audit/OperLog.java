package com.weldanex.common.audit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作日志注解，标注的方法由 OperLogAspect 记录
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface OperLog {

    /**
     * 操作标题
     */
    String title();

    /**
     * 业务类型：INSERT / UPDATE / DELETE / OTHER
     */
    String businessType() default "OTHER";
}
