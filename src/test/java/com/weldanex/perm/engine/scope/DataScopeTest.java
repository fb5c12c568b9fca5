/*
 * Integration tests for the data-scope endpoint. The endpoint returns four id lists for a user:
 * visible departments, explicit documents, research ids and foreign documents. Tests insert
 * policy, foreign-index and department rows with JDBC for one user id, post to
 * /internal/perm/scope, and compare the lists. The answer is stored in Redis under perm:scope::
 * plus the user id. A new policy therefore stays hidden until the DELETE cache endpoint is called.
 */
package com.weldanex.perm.engine.scope;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldanex.perm.IntegrationTestBase;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 搜索数据边界范围（/scope 计算与 30 秒缓存、/cache/{userId} 清除）
 */
class DataScopeTest extends IntegrationTestBase {

    /**
     * refreshCache is called after sys_dept rows are added or removed, so the department tree used
     * for expansion matches the table.
     */
    @Autowired
    private DataScopeCalculator dataScopeCalculator;

    /**
     * Each test instance gets its own user id and its own id lists, which cleanUp uses to delete
     * what that test inserted.
     */
    private final String user = uid("scope-u");
    private final List<String> policyIds = new ArrayList<>();
    private final List<String> deptIds = new ArrayList<>();

    @AfterEach
    void cleanUp() throws Exception {
        policyIds.forEach(id -> jdbc.update("DELETE FROM auth_perm_policy WHERE policy_id = ?", id));
        jdbc.update("DELETE FROM doc_foreign_index WHERE target_user_id = ?", user);
        // The department tree is rebuilt only when the test inserted departments, after their rows
        // are deleted.
        if (!deptIds.isEmpty()) {
            deptIds.forEach(id -> jdbc.update("DELETE FROM sys_dept WHERE dept_id = ?", id));
            dataScopeCalculator.refreshCache();
        }
        // The user's stored scope is evicted last, so no stale answer outlives the rows it was
        // built from.
        data(delete("/internal/perm/cache/" + user));
    }

    @Test
    void scopeCollectsAllSourcesIsCachedAndRecomputedAfterEviction() throws Exception {
        String dept = uid("dept");
        String doc = uid("doc");
        String research = uid("rs");
        String foreignDoc = uid("fdoc");
        // One row is created per source. The research and foreign rows expire tomorrow, showing
        // that a future expiry still counts.
        policy("LOCAL_DEPT", dept, "ACTIVE", null);
        policy("CROSS_DOC", doc, "ACTIVE", null);
        policy("RESEARCH", research, "ACTIVE", LocalDateTime.now().plusDays(1));
        foreignRow(foreignDoc, "ACTIVE", LocalDateTime.now().plusDays(1));

        JsonNode first = scope();
        assertThat(ids(first, "visibleDeptIds")).containsExactly(dept);
        assertThat(ids(first, "explicitDocIds")).containsExactly(doc);
        assertThat(ids(first, "researchIds")).containsExactly(research);
        assertThat(ids(first, "foreignDocIds")).containsExactly(foreignDoc);
        // The key has a double colon between the prefix and the user id.
        assertThat(redis.hasKey("perm:scope::" + user)).isTrue();

        // 新策略在缓存期内不可见：第二次调用读回缓存的同一结果
        String laterDoc = uid("doc");
        policy("CROSS_DOC", laterDoc, "ACTIVE", null);
        // The answer equals the first one although laterDoc was added, so it was read from Redis.
        assertThat(scope()).isEqualTo(first);

        data(delete("/internal/perm/cache/" + user));
        assertThat(redis.hasKey("perm:scope::" + user)).isFalse();
        // After eviction the scope is computed again and includes both documents, in any order.
        assertThat(ids(scope(), "explicitDocIds")).containsExactlyInAnyOrder(doc, laterDoc);
    }

    @Test
    void localDeptPolicyExpandsOverAncestorsAndDescendantsOnly() throws Exception {
        String parent = uid("dp");
        String middle = uid("dm");
        String grandchild = uid("dg");
        String sibling = uid("ds");
        String inactiveChild = uid("di");
        // Tree: parent has middle and sibling; middle has grandchild and the inactive child. A
        // policy on middle yields its ancestor parent, itself and its active descendant. The
        // sibling and the inactive child are left out.
        dept(parent, "0", "ACTIVE");
        dept(middle, parent, "ACTIVE");
        dept(grandchild, middle, "ACTIVE");
        dept(sibling, parent, "ACTIVE");
        dept(inactiveChild, middle, "INACTIVE");
        // The refresh must come after the inserts and before scope() so the new departments are
        // seen.
        dataScopeCalculator.refreshCache();
        policy("LOCAL_DEPT", middle, "ACTIVE", null);

        assertThat(ids(scope(), "visibleDeptIds")).containsExactlyInAnyOrder(parent, middle, grandchild);
    }

    @Test
    void expiredOrInactivePoliciesAndExpiredOrInactiveForeignRowsAreLeftOut() throws Exception {
        String liveDoc = uid("doc");
        String liveForeign = uid("fdoc");
        // Only the policy expiring in an hour is kept. Those expired a minute or a day ago, and
        // the INACTIVE one, are left out. For foreign rows, a null expiry counts as live, while an
        // expired row and a REVOKED row are dropped.
        policy("CROSS_DOC", liveDoc, "ACTIVE", LocalDateTime.now().plusHours(1));
        policy("LOCAL_DEPT", uid("dept"), "ACTIVE", LocalDateTime.now().minusMinutes(1));
        policy("CROSS_DOC", uid("doc"), "ACTIVE", LocalDateTime.now().minusDays(1));
        policy("RESEARCH", uid("rs"), "INACTIVE", null);
        foreignRow(liveForeign, "ACTIVE", null);
        foreignRow(uid("fdoc"), "ACTIVE", LocalDateTime.now().minusMinutes(1));
        foreignRow(uid("fdoc"), "REVOKED", LocalDateTime.now().plusDays(1));

        JsonNode scope = scope();
        assertThat(ids(scope, "explicitDocIds")).containsExactly(liveDoc);
        assertThat(ids(scope, "visibleDeptIds")).isEmpty();
        assertThat(ids(scope, "researchIds")).isEmpty();
        assertThat(ids(scope, "foreignDocIds")).containsExactly(liveForeign);
    }

    private JsonNode scope() throws Exception {
        return data(json(post("/internal/perm/scope"), Map.of("userId", user)));
    }

    /**
     * A missing field gives an empty list, since path returns a node with no elements.
     */
    private static List<String> ids(JsonNode scope, String field) {
        List<String> ids = new ArrayList<>();
        scope.path(field).forEach(n -> ids.add(n.asText()));
        return ids;
    }

    /**
     * The id is recorded for cleanUp. A null expireTime means the policy does not expire.
     */
    private void policy(String resourceType, String targetId, String status, LocalDateTime expireTime) {
        String id = uid("pol");
        policyIds.add(id);
        jdbc.update("INSERT INTO auth_perm_policy (policy_id, grantee_id, grantee_type, resource_type, target_id,"
                + " status, expire_time) VALUES (?, ?, 'USER', ?, ?, ?, ?)",
                id, user, resourceType, targetId, status, expireTime);
    }

    private void foreignRow(String docId, String status, LocalDateTime expireTime) {
        jdbc.update("INSERT INTO doc_foreign_index (doc_id, source_org, target_user_id, access_token, expire_time,"
                + " status) VALUES (?, 'ORG-X', ?, ?, ?, ?)", docId, user, uid("tok"), expireTime, status);
    }

    private void dept(String deptId, String parentId, String status) {
        deptIds.add(deptId);
        // The department's code and name are both set to its id.
        jdbc.update("INSERT INTO sys_dept (dept_id, parent_id, dept_code, dept_name, sort_order, status)"
                + " VALUES (?, ?, ?, ?, 1, ?)", deptId, parentId, deptId, deptId, status);
    }
}
