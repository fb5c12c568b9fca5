/*
 * Exercises the evaluate-legacy endpoint. Each test inserts its own rows directly into
 * auth_perm_policy, and into sys_dept for the dept case. It then posts a decision for a random
 * user and document and checks allowed, the deny reason or the returned mask instruction. Cleanup
 * runs in finally and deletes the inserted rows together with the user's perm:scope cache key, so
 * neither outlives the test.
 */
package com.weldanex.perm.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldanex.perm.IntegrationTestBase;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 实时动作与环境鉴权（evaluate-legacy，auth_perm_policy）
 */
class ActionEvaluateTest extends IntegrationTestBase {

    /** auth_perm_policy 属于其他服务（只读），这里直接插入一条 CROSS_DOC 策略 */
    private String givenPolicy(String userId, String docId, String actions, String env, String mask) {
        String policyId = uid("pol");
        // Status is ACTIVE and expire time is NULL, so only the action list, env constraints and
        // mask vary between tests. A null env or mask argument is stored as SQL NULL.
        jdbc.update("INSERT INTO auth_perm_policy (policy_id, grantee_id, grantee_type, resource_type, target_id,"
                + " actions, env_constraints, mask_instruction, status, expire_time)"
                + " VALUES (?, ?, 'USER', 'CROSS_DOC', ?, ?::jsonb, ?::jsonb, ?::jsonb, 'ACTIVE', NULL)",
                policyId, userId, docId, actions, env, mask);
        return policyId;
    }

    private void cleanup(String policyId, String userId) {
        jdbc.update("DELETE FROM auth_perm_policy WHERE policy_id = ?", policyId);
        // Drops any scope cached for this user under perm:scope:: together with the policy row.
        redis.delete("perm:scope::" + userId);
    }

    private JsonNode decide(String userId, String docId, String action, Map<String, Object> extra) throws Exception {
        // Map.of is immutable, so it is copied into a HashMap before the extra flags are merged
        // in; on a key clash, extra overrides the defaults.
        Map<String, Object> body = new HashMap<>(Map.of("userId", userId, "docId", docId, "requestedAction", action));
        body.putAll(extra);
        return data(json(post("/internal/perm/evaluate-legacy"), body));
    }

    @Test
    void allowedActionReturnsThePolicyMaskInstruction() throws Exception {
        String userId = uid("doc");
        String docId = numericDocId();
        String policyId = givenPolicy(userId, docId, "[\"DOC_DOWNLOAD\",\"DOC_PRINT\"]", null,
                "{\"level\":\"PARTIAL\",\"fields\":[\"idCard\"]}");
        try {
            // This policy has no env constraints, so no extra flags are sent.
            JsonNode decision = decide(userId, docId, "DOC_DOWNLOAD", Map.of());

            assertThat(decision.path("allowed").asBoolean()).isTrue();
            assertThat(decision.path("maskInstruction").path("level").asText()).isEqualTo("PARTIAL");
            // hasToString compares the JSON text of the array node, so the field list must keep
            // its order and quoting.
            assertThat(decision.path("maskInstruction").path("fields")).hasToString("[\"idCard\"]");
        } finally {
            cleanup(policyId, userId);
        }
    }

    @Test
    void actionOutsidePolicyAndFailedEnvConstraintAreDenied() throws Exception {
        String userId = uid("doc");
        String docId = numericDocId();
        String policyId = givenPolicy(userId, docId, "[\"DOC_DOWNLOAD\"]",
                "{\"effect\":\"ALLOW\",\"conditions\":{\"network\":{\"require_vpn\":true}}}", "\"PARTIAL\"");
        try {
            // VPN is connected, so this denial comes from DOC_PRINT missing from the action list,
            // not from the env rule.
            JsonNode print = decide(userId, docId, "DOC_PRINT", Map.of("isVpnConnected", true));
            assertThat(print.path("allowed").asBoolean()).isFalse();
            assertThat(print.path("denyReason").asText()).isEqualTo("无此操作权限");

            // DOC_DOWNLOAD is listed, but the require_vpn condition fails.
            JsonNode noVpn = decide(userId, docId, "DOC_DOWNLOAD", Map.of("isVpnConnected", false));
            assertThat(noVpn.path("allowed").asBoolean()).isFalse();
            assertThat(noVpn.path("denyReason").asText()).isEqualTo("跨院下载必须连接VPN");

            // 脱敏指令不是对象（无法解析）时拒绝，而不是无脱敏放行
            JsonNode badMask = decide(userId, docId, "DOC_DOWNLOAD", Map.of("isVpnConnected", true));
            assertThat(badMask.path("allowed").asBoolean()).isFalse();
            assertThat(badMask.path("denyReason").asText()).isEqualTo("系统权限策略配置异常，已拒绝访问");
        } finally {
            cleanup(policyId, userId);
        }
    }

    @Test
    void localDeptPolicyAllowsOnlyDocsOfItsDept() throws Exception {
        String userId = uid("doc");
        String ownDept = uid("dept");
        String otherDept = uid("dept");
        // Creates two departments with random ids. Each dept_code is the id plus -C, which is the
        // value givenDoc stores as the doc's deptCode.
        jdbc.update("INSERT INTO sys_dept (dept_id, parent_id, dept_code, dept_name, sort_order, status)"
                + " VALUES (?, '0', ?, '本科室', 999, 'ACTIVE'), (?, '0', ?, '他科室', 999, 'ACTIVE')",
                ownDept, ownDept + "-C", otherDept, otherDept + "-C");
        String policyId = uid("pol");
        // The LOCAL_DEPT policy targets the dept id while the docs carry the dept code, so these
        // sys_dept rows are what relate the two.
        jdbc.update("INSERT INTO auth_perm_policy (policy_id, grantee_id, grantee_type, resource_type, target_id,"
                + " actions, status) VALUES (?, ?, 'USER', 'LOCAL_DEPT', ?, '[\"DOC_VIEW\"]'::jsonb, 'ACTIVE')",
                policyId, userId, ownDept);
        String ownDoc = numericDocId();
        String otherDoc = numericDocId();
        givenDoc(ownDoc, uid("owner"), ownDept + "-C", "本科病历");
        givenDoc(otherDoc, uid("owner"), otherDept + "-C", "他科病历");
        try {
            assertThat(decide(userId, ownDoc, "DOC_VIEW", Map.of()).path("allowed").asBoolean()).isTrue();

            JsonNode other = decide(userId, otherDoc, "DOC_VIEW", Map.of());
            assertThat(other.path("allowed").asBoolean()).isFalse();
            assertThat(other.path("denyReason").asText()).isEqualTo("无权访问该数据");
        } finally {
            // The sys_dept rows belong to this test and are removed in finally, like the policy
            // row.
            jdbc.update("DELETE FROM sys_dept WHERE dept_id IN (?, ?)", ownDept, otherDept);
            cleanup(policyId, userId);
        }
    }

    @Test
    void emergencyBreakIsAllowedWithoutAnyPolicy() throws Exception {
        String userId = uid("doc");
        String docId = numericDocId();

        // No policy row exists for this random user, so a normal view is denied.
        JsonNode normal = decide(userId, docId, "DOC_VIEW", Map.of());
        assertThat(normal.path("allowed").asBoolean()).isFalse();
        assertThat(normal.path("denyReason").asText()).isEqualTo("无权访问该数据");

        // isEmergencyBreak turns the same request into an allow with no policy at all and flags
        // the decision as an emergency escalation.
        JsonNode emergency = decide(userId, docId, "DOC_VIEW", Map.of("isEmergencyBreak", true));
        assertThat(emergency.path("allowed").asBoolean()).isTrue();
        assertThat(emergency.path("emergencyEscalation").asBoolean()).isTrue();
        // There is no policy row to delete here, only the cached scope.
        redis.delete("perm:scope::" + userId);
    }
}
