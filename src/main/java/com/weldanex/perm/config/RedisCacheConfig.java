/*
 * Builds the Redis-backed CacheManager: keys are stored as plain strings, values as JSON, null
 * results are never stored, and entries expire after SCOPE_CACHE_TTL_SECONDS. The perm:scope cache
 * is registered by name with its own value serializer bound to DataScopeDTO, whose ObjectMapper
 * ignores JSON fields the class lacks, so its entries read back as that type rather than as
 * generic maps; any other cache name falls back to the defaults. Each builder call on
 * RedisCacheConfiguration returns a new instance, so deriving the perm:scope settings leaves the
 * defaults unchanged. Because nulls are disallowed, putting a null result into any of these caches
 * fails unless the caching annotation excludes null results.
 */
package com.weldanex.perm.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.perm.model.dto.DataScopeDTO;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * 文档权限数据的短期缓存配置
 * 使用 Redis 作为缓存后端
 */
@Configuration
@EnableCaching
public class RedisCacheConfig {

    /**
     * Entry lifetime in seconds, read by both the defaults and the perm:scope entry; a cached
     * value is returned unrefreshed for at most this long unless it is evicted earlier, so
     * changing it changes the window for every cache.
     */
    private static final int SCOPE_CACHE_TTL_SECONDS = 30;

    /**
     * 配置 Redis CacheManager
     * @param connectionFactory Redis 连接工厂
     */
    @Bean
    public CacheManager cacheManager(RedisConnectionFactory connectionFactory) {
        // 创建 Jackson2JsonRedisSerializer
        Jackson2JsonRedisSerializer<Object> jsonSerializer =
                new Jackson2JsonRedisSerializer<>(Object.class);

        // 创建默认缓存配置
        RedisCacheConfiguration defaultCacheConfig = RedisCacheConfiguration.defaultCacheConfig()
                // 设置 key 序列化器（字符串）
                .serializeKeysWith(RedisSerializationContext.SerializationPair
                        .fromSerializer(new StringRedisSerializer()))
                // 设置 value 序列化器（JSON）
                .serializeValuesWith(RedisSerializationContext.SerializationPair
                        .fromSerializer(jsonSerializer))
                // 禁止缓存 null 值
                .disableCachingNullValues()
                // 默认 TTL：30秒
                .entryTtl(Duration.ofSeconds(SCOPE_CACHE_TTL_SECONDS));

        // 为不同的缓存配置不同的 TTL
        Map<String, RedisCacheConfiguration> cacheConfigurations = new HashMap<>();
        // perm:scope 缓存使用 30 秒 TTL
        cacheConfigurations.put("perm:scope",
                defaultCacheConfig.entryTtl(Duration.ofSeconds(SCOPE_CACHE_TTL_SECONDS))
                        .serializeValuesWith(RedisSerializationContext.SerializationPair
                                .fromSerializer(new Jackson2JsonRedisSerializer<>(new ObjectMapper()
                                        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false),
                                        DataScopeDTO.class))));

        // 构建 CacheManager
        return RedisCacheManager.builder(connectionFactory)
                .cacheDefaults(defaultCacheConfig)
                .withInitialCacheConfigurations(cacheConfigurations)
                .build();
    }
}
