/*
 * Keeps four kinds of permission data in Redis through a StringRedisTemplate: a set of document
 * IDs per user, a hash of JSON-serialized evaluation results per user and document, a string token
 * per document and user with an expiry the caller picks, and one JSON global policy. Each
 * operation first builds its key with the matching build method. The read, write and delete
 * operations that take IDs return early when an ID is null. The global policy also sits in a
 * volatile in-process snapshot that both cacheGlobalPolicy and getCachedGlobalPolicy refill for 10
 * seconds, so repeated reads in that window skip Redis, while evictGlobalPolicy clears both
 * layers.
 */
package com.weldanex.perm.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.api.dto.GlobalPolicyDTO;
import com.weldanex.api.dto.PermEvaluateVO;
import com.weldanex.perm.service.IPermissionRedisService;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 权限Redis服务实现类
 * 
 * <p>实现Redis缓存管理逻辑，包括：</p>
 * <ul>
 *   <li>验票缓存：perm:check:{userId}:{docId}（Hash，字段为动作及环境），TTL由调用方指定</li>
 *   <li>用户文档白名单：perm:user:{userId}:docs（Set结构）</li>
 *   <li>跨院Token：perm:foreign:token:{docId}:{userId}，TTL由调用方指定</li>
 *   <li>全局策略缓存：perm:global:policy，Redis TTL=60秒，本地短缓存10秒</li>
 * </ul>
 * 
 * @see IPermissionRedisService
 */
@Service
public class PermissionRedisServiceImpl implements IPermissionRedisService {

    private static final Logger log = LoggerFactory.getLogger(PermissionRedisServiceImpl.class);

    private final StringRedisTemplate redisTemplate;
    private final ObjectMapper objectMapper;

    // Redis Key前缀
    private static final String KEY_PREFIX_USER_DOCS = "perm:user:";
    private static final String KEY_SUFFIX_DOCS = ":docs";
    private static final String KEY_PREFIX_CHECK = "perm:check:";
    private static final String KEY_PREFIX_FOREIGN_TOKEN = "perm:foreign:token:";
    private static final String KEY_GLOBAL_POLICY = "perm:global:policy";

    // 全局策略缓存：Redis 60 秒，本地短缓存 10 秒
    private static final long GLOBAL_POLICY_TTL_SECONDS = 60L;
    /**
     * Shorter than the 60-second Redis TTL, so a policy written to Redis by another process is
     * seen here after at most 10 seconds.
     */
    private static final long GLOBAL_POLICY_LOCAL_TTL_MS = 10_000L;
    /**
     * Expiry time and policy travel together in one immutable object, so a reader that copies this
     * reference always sees a matching pair; null means there is no local copy.
     */
    private volatile CachedGlobalPolicy cachedGlobalPolicy;

    /**
     * 构造函数（依赖注入）
     * 
     * @param redisTemplate Redis操作模板
     * @param objectMapper JSON序列化工具
     */
    public PermissionRedisServiceImpl(StringRedisTemplate redisTemplate, ObjectMapper objectMapper) {
        this.redisTemplate = redisTemplate;
        this.objectMapper = objectMapper;
    }

    /**
     * 构建用户文档Set的Redis Key
     * 
     * <p>格式：perm:user:{userId}:docs</p>
     * 
     * @param userId 用户ID
     * @return Redis Key
     */
    @Override
    public String buildUserDocSetKey(String userId) {
        // For example, userId "u1" gives "perm:user:u1:docs".
        return KEY_PREFIX_USER_DOCS + userId + KEY_SUFFIX_DOCS;
    }

    /**
     * 构建验票缓存Key
     * 
     * <p>格式：perm:check:{userId}:{docId}</p>
     * 
     * @param userId 用户ID
     * @param docId 文档ID
     * @return Redis Key
     */
    @Override
    public String buildPermissionCheckKey(String userId, String docId) {
        // Note userId comes before docId here, e.g. ("u1", "d9") gives "perm:check:u1:d9"; every
        // key built here starts with the prefix that evictAllPermissionChecks matches.
        return KEY_PREFIX_CHECK + userId + ":" + docId;
    }

    /**
     * 构建跨院Token Key
     * 
     * <p>格式：perm:foreign:token:{docId}:{userId}</p>
     * 
     * @param docId 文档ID
     * @param userId 用户ID
     * @return Redis Key
     */
    @Override
    public String buildForeignTokenKey(String docId, String userId) {
        // The order is reversed from the check key, docId first: ("d9", "u1") gives
        // "perm:foreign:token:d9:u1".
        return KEY_PREFIX_FOREIGN_TOKEN + docId + ":" + userId;
    }

    // ========== 用户文档白名单管理 ==========

    /**
     * 添加用户可访问的文档到Redis Set
     * 
     * <p>使用 SADD 命令将文档ID添加到用户白名单Set中。</p>
     * <p>如果用户已有白名单，会增量添加新文档。</p>
     * 
     * <p>TTL：无过期时间</p>
     * 
     * @param userId 用户ID
     * @param docIds 文档ID列表
     */
    @Override
    public void addUserDocs(String userId, List<String> docIds) {
        // An empty list returns before any Redis call.
        if (userId == null || docIds == null || docIds.isEmpty()) {
            return;
        }

        String key = buildUserDocSetKey(userId);
        // The list is passed as SADD varargs; duplicates in it, or IDs already in the set, end up
        // stored once.
        String[] docIdArray = docIds.toArray(new String[0]);

        // 使用 SADD 命令，增量添加文档ID
        redisTemplate.opsForSet().add(key, docIdArray);

        // No expiry is set on the set key here, so members stay until removed.
        log.debug("添加用户文档白名单到Redis: userId={}, docCount={}", userId, docIds.size());
    }

    /**
     * 从Redis Set删除单个用户可访问文档
     * 
     * <p>使用 SREM 命令从用户白名单Set中删除指定文档ID。</p>
     * 
     * @param userId 用户ID
     * @param docId  文档ID
     */
    @Override
    public void removeUserDoc(String userId, String docId) {
        if (userId == null || docId == null) {
            return;
        }

        String key = buildUserDocSetKey(userId);
        // SREM of a member or key that does not exist changes nothing.
        redisTemplate.opsForSet().remove(key, docId);

        log.debug("从Redis删除用户文档白名单: userId={}, docId={}", userId, docId);
    }

    /**
     * 获取用户可访问的文档列表
     * 
     * <p>使用 SMEMBERS 命令获取用户白名单Set中的所有文档ID。</p>
     * 
     * @param userId 用户ID
     * @return 文档ID列表，如果不存在返回空列表
     */
    @Override
    public List<String> getUserDocs(String userId) {
        if (userId == null) {
            return Collections.emptyList();
        }

        String key = buildUserDocSetKey(userId);
        Set<String> members = redisTemplate.opsForSet().members(key);

        // Redis deletes a set once its last member is removed, so a missing key and an emptied set
        // both land here; otherwise members come back in no fixed order as an unmodifiable list.
        if (members == null || members.isEmpty()) {
            return Collections.emptyList();
        }

        // 转换为List返回
        return members.stream().toList();
    }

    // ========== 验票缓存管理 ==========

    /**
     * 缓存验票结果到Redis
     * 
     * <p>将验票结果序列化为JSON字符串，按字段（动作及环境）存入该用户该文档的Hash中。</p>
     * <p>TTL自Hash首次写入起计算，到期整体过期。</p>
     * 
     * @param userId 用户ID
     * @param docId  文档ID
     * @param field  缓存字段（动作及环境）
     * @param result 验票结果
     * @param ttl    TTL时长
     * @param unit   TTL时间单位
     */
    @Override
    public void cachePermissionCheck(String userId, String docId, String field, PermEvaluateVO result, long ttl, TimeUnit unit) {
        // Only the two IDs and the result are checked; field is passed to Redis as given.
        if (userId == null || docId == null || result == null) {
            return;
        }

        String key = buildPermissionCheckKey(userId, docId);

        try {
            // 序列化为JSON字符串
            String json = objectMapper.writeValueAsString(result);

            // 存储到Redis Hash，首次写入时设置TTL
            redisTemplate.opsForHash().put(key, field, json);
            // After the put the key always exists, so getExpire reports -1 when it has no TTL yet,
            // i.e. this put created the hash; the TTL therefore counts from the first field only.
            // Example: ttl 5 minutes, field A written at 0:00 and field B at 0:04, both vanish at
            // 0:05 because B's write does not reset the expiry.
            Long expire = redisTemplate.getExpire(key);
            // A null reply is treated the same as a missing TTL.
            if (expire == null || expire < 0) {
                redisTemplate.expire(key, ttl, unit);
            }

            log.debug("缓存权限检查结果: key={}, ttl={} {}", key, ttl, unit);
        } catch (JsonProcessingException e) {
            // Serialization happens before the put, so on failure nothing is written to Redis.
            log.error("序列化权限检查结果失败: userId={}, docId={}", userId, docId, e);
        }
    }

    /**
     * 从Redis获取验票缓存
     * 
     * <p>尝试从Redis中读取验票结果，并反序列化为PermEvaluateVO对象。</p>
     * 
     * @param userId 用户ID
     * @param docId  文档ID
     * @param field  缓存字段（动作及环境）
     * @return 验票结果，如果不存在则返回null
     */
    @Override
    public PermEvaluateVO getCachedPermissionCheck(String userId, String docId, String field) {
        if (userId == null || docId == null) {
            return null;
        }

        String key = buildPermissionCheckKey(userId, docId);
        // Values written by cachePermissionCheck are JSON strings, which is why the cast holds.
        String json = (String) redisTemplate.opsForHash().get(key, field);

        // A missing field and an empty string both count as a cache miss.
        if (json == null || json.isEmpty()) {
            return null;
        }

        try {
            // 反序列化JSON到PermEvaluateVO对象
            return objectMapper.readValue(json, PermEvaluateVO.class);
        } catch (JsonProcessingException e) {
            log.error("反序列化权限检查结果失败: key={}", key, e);
            // Unreadable JSON is reported to the caller exactly like a miss.
            return null;
        }
    }

    /**
     * 清除验票缓存
     * 
     * <p>手动删除指定用户和文档的验票缓存。</p>
     * 
     * @param userId 用户ID
     * @param docId  文档ID
     */
    @Override
    public void evictPermissionCheck(String userId, String docId) {
        if (userId == null || docId == null) {
            return;
        }

        String key = buildPermissionCheckKey(userId, docId);
        // Deleting the key drops every field of the hash, i.e. all cached actions and environments
        // for this user and document at once.
        redisTemplate.delete(key);

        log.debug("清除权限检查缓存: key={}", key);
    }

    // ========== 跨院访问Token管理 ==========

    /**
     * 缓存跨院访问Token到Redis
     * 
     * <p>将跨院访问Token存储到Redis中，使用指定的TTL自动过期。</p>
     * 
     * <p>TTL：由调用方通过 ttl/unit 参数指定</p>
     * 
     * @param docId  文档ID
     * @param userId 用户ID
     * @param token  Token值
     * @param ttl    TTL时长
     * @param unit   TTL时间单位
     */
    @Override
    public void cacheForeignToken(String docId, String userId, String token, long ttl, TimeUnit unit) {
        if (docId == null || userId == null || token == null) {
            return;
        }

        // SET with an expiry replaces any earlier token for this pair and restarts its TTL.
        String key = buildForeignTokenKey(docId, userId);

        // 存储Token到Redis，使用指定TTL
        redisTemplate.opsForValue().set(key, token, ttl, unit);

        log.debug("缓存跨院访问Token: key={}", key);
    }

    /**
     * 从Redis获取跨院访问Token
     * 
     * <p>尝试从Redis中读取跨院访问Token。</p>
     * 
     * @param docId  文档ID
     * @param userId 用户ID
     * @return Token值，如果不存在则返回null
     */
    @Override
    public String getForeignToken(String docId, String userId) {
        if (docId == null || userId == null) {
            return null;
        }

        String key = buildForeignTokenKey(docId, userId);
        // Returns null once the TTL given to cacheForeignToken has elapsed.
        return redisTemplate.opsForValue().get(key);
    }

    /**
     * 删除跨院访问Token
     * 
     * <p>手动删除指定文档和用户的跨院访问Token。</p>
     * 
     * @param docId  文档ID
     * @param userId 用户ID
     */
    @Override
    public void deleteForeignToken(String docId, String userId) {
        if (docId == null || userId == null) {
            return;
        }

        String key = buildForeignTokenKey(docId, userId);
        redisTemplate.delete(key);

        log.debug("删除跨院访问Token: key={}", key);
    }

    // ========== 全局策略缓存管理 ==========

    /**
     * 缓存全局策略到Redis（60秒TTL），同时更新本地短缓存
     * 
     * <p>仅缓存生效的策略版本（isActive=true）。</p>
     * 
     * @param policy 全局策略
     */
    @Override
    public void cacheGlobalPolicy(GlobalPolicyDTO policy) {
        // An inactive or null policy returns here without touching the existing Redis value or
        // local snapshot.
        if (policy == null || !Boolean.TRUE.equals(policy.getIsActive())) {
            return; // 仅缓存生效的策略版本
        }

        try {
            String json = objectMapper.writeValueAsString(policy);
            // Redis is written before the local snapshot; if serialization fails, neither is
            // updated.
            redisTemplate.opsForValue().set(KEY_GLOBAL_POLICY, json, GLOBAL_POLICY_TTL_SECONDS, TimeUnit.SECONDS);
            // The local expiry counts from now, e.g. a write at 1_000_000 ms stays fresh until
            // 1_010_000 ms.
            cachedGlobalPolicy = new CachedGlobalPolicy(System.currentTimeMillis() + GLOBAL_POLICY_LOCAL_TTL_MS, policy);
            log.debug("缓存全局策略: version={}", policy.getVersion());
        } catch (JsonProcessingException e) {
            log.error("序列化全局策略失败", e);
        }
    }

    /**
     * 获取缓存的全局策略
     * 
     * <p>优先使用未过期的本地短缓存，否则从Redis读取。</p>
     * 
     * @return 全局策略，如果不存在或未生效则返回null
     */
    @Override
    public GlobalPolicyDTO getCachedGlobalPolicy() {
        // The volatile field is read once, so the expiry check and the returned policy come from
        // the same snapshot.
        CachedGlobalPolicy snap = cachedGlobalPolicy;
        long now = System.currentTimeMillis();
        // The comparison is strict: at exactly expireAt the call already goes to Redis.
        if (snap != null && snap.expireAt > now) {
            return snap.policy;
        }

        String json = redisTemplate.opsForValue().get(KEY_GLOBAL_POLICY);
        if (json == null || json.isEmpty()) {
            // A missing key, after the 60-second TTL or an eviction, returns null and leaves the
            // stale snapshot in place.
            return null;
        }

        try {
            GlobalPolicyDTO policy = objectMapper.readValue(json, GlobalPolicyDTO.class);
            // An inactive policy found in Redis is not stored locally, so every following call
            // reads Redis again.
            if (!Boolean.TRUE.equals(policy.getIsActive())) {
                return null;
            }
            // Uses the time taken before the Redis round trip, so the local copy lives at most 10
            // seconds from the start of this call.
            cachedGlobalPolicy = new CachedGlobalPolicy(now + GLOBAL_POLICY_LOCAL_TTL_MS, policy);
            return policy;
        } catch (JsonProcessingException e) {
            log.error("反序列化全局策略失败", e);
            return null;
        }
    }

    /**
     * 清除全局策略缓存（本地与Redis）
     */
    @Override
    public void evictGlobalPolicy() {
        // Only this object's snapshot is cleared; other processes keep theirs until their own
        // 10-second expiry.
        cachedGlobalPolicy = null;
        redisTemplate.delete(KEY_GLOBAL_POLICY);
        log.debug("清除全局策略缓存");
    }

    /**
     * Uses KEYS with the pattern "perm:check:*" to collect every check hash and deletes them in
     * one call; the logged count is the number of keys matched, and any exception is logged and
     * not rethrown.
     */
    @Override
    public void evictAllPermissionChecks() {
        try {
            // 按前缀匹配全部验票缓存Key并删除
            Set<String> keys = redisTemplate.keys(KEY_PREFIX_CHECK + "*");
            if (keys != null && !keys.isEmpty()) {
                redisTemplate.delete(keys);
                log.info("清除全部验票缓存: count={}", keys.size());
            }
        } catch (Exception e) {
            log.error("清除全部验票缓存失败", e);
        }
    }

    /**
     * Immutable pair of absolute expiry time in epoch milliseconds and the policy, replaced whole
     * rather than updated field by field.
     */
    private static final class CachedGlobalPolicy {
        final long expireAt;
        final GlobalPolicyDTO policy;

        CachedGlobalPolicy(long expireAt, GlobalPolicyDTO policy) {
            this.expireAt = expireAt;
            this.policy = policy;
        }
    }
}
