/*
 * Registers a MyBatis-Plus interceptor whose pagination step produces PostgreSQL paging SQL, and a
 * MetaObjectHandler that stamps timestamps on insert and update.
 */
package com.weldanex.perm.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import java.time.LocalDateTime;

import org.apache.ibatis.reflection.MetaObject;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MyBatis-Plus 配置：PostgreSQL 分页插件与创建/更新时间自动填充
 */
@Configuration
public class MybatisPlusConfig {

    /**
     * 分页插件（selectPage 与 Page 参数的 Mapper 方法）
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The dialect decides the generated limit, offset and count SQL, so it must match the
        // database in use.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.POSTGRE_SQL));
        return interceptor;
    }

    /**
     * 按 @TableField(fill = ...) 填充 createTime / updateTime
     */
    @Bean
    public MetaObjectHandler timeFillHandler() {
        return new MetaObjectHandler() {
            @Override
            public void insertFill(MetaObject metaObject) {
                LocalDateTime now = LocalDateTime.now();
                // One shared value makes createTime and updateTime identical on a new row. Strict
                // fill only sets a field that is marked for insert fill and is still null, so a
                // time set explicitly is kept.
                strictInsertFill(metaObject, "createTime", LocalDateTime.class, now);
                strictInsertFill(metaObject, "updateTime", LocalDateTime.class, now);
            }

            @Override
            public void updateFill(MetaObject metaObject) {
                // Unlike the insert path, this sets updateTime whatever value it already holds.
                setFieldValByName("updateTime", LocalDateTime.now(), metaObject);
            }
        };
    }
}
