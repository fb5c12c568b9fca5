/*
 * Declares the cache layer. Key builders cover a user's document set, a per-user, per-document
 * permission check and a foreign token. Operations add, remove and read cached documents, check
 * results and tokens, with a TTL given by the caller, and cache or evict the global policy.
 */
package com.weldanex.perm.service;

import com.weldanex.api.dto.GlobalPolicyDTO;
import com.weldanex.api.dto.PermEvaluateVO;

import java.util.List;
import java.util.concurrent.TimeUnit;

public interface IPermissionRedisService {

    String buildUserDocSetKey(String userId);

    String buildPermissionCheckKey(String userId, String docId);

    String buildForeignTokenKey(String docId, String userId);

    void addUserDocs(String userId, List<String> docIds);

    void removeUserDoc(String userId, String docId);

    List<String> getUserDocs(String userId);

    /**
     * The field argument selects one entry under a user and document pair, while
     * evictPermissionCheck takes no field.
     */
    void cachePermissionCheck(String userId, String docId, String field, PermEvaluateVO result, long ttl, TimeUnit unit);

    PermEvaluateVO getCachedPermissionCheck(String userId, String docId, String field);

    void evictPermissionCheck(String userId, String docId);

    void cacheForeignToken(String docId, String userId, String foreignToken, long ttl, TimeUnit unit);

    String getForeignToken(String docId, String userId);

    void deleteForeignToken(String docId, String userId);

    void cacheGlobalPolicy(GlobalPolicyDTO policy);

    GlobalPolicyDTO getCachedGlobalPolicy();

    void evictGlobalPolicy();

    void evictAllPermissionChecks();
}
