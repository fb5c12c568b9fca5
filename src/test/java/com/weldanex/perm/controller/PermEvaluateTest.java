/*
 * Integration tests for the internal evaluate and evaluate-anonymous endpoints. Each test sets up
 * a user and a document, usually adds a ticket through the grant endpoint, then posts a DOC_VIEW
 * evaluation and checks the allowed flag, the deny reason and the returned limits. User context
 * comes from givenUser or, in one test, from a stubbed auth client reply. Departments are written
 * directly with JDBC. Tests that get an allow delete the Redis check key afterwards, because
 * evaluate keeps answering from that key even after the ticket row is gone.
 */
package com.weldanex.perm.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldanex.api.dto.UserContextDTO;
import com.weldanex.common.result.Result;
import com.weldanex.perm.IntegrationTestBase;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 权限验票（evaluate / evaluate-anonymous）
 */
class PermEvaluateTest extends IntegrationTestBase {

    /**
     * Posts a USER ticket with APPLY source and read access, then returns the data node as text.
     * The last test uses that text as the perm_id. Because putAll runs after the defaults, a key
     * in extra adds a field or replaces the default value.
     */
    private String grant(String docId, String granteeId, Map<String, Object> extra) throws Exception {
        // The HashMap copy is required because Map.of is immutable, so putAll on it would throw.
        Map<String, Object> dto = new HashMap<>(Map.of("docId", docId, "granteeId", granteeId,
                "granteeType", "USER", "authSource", "APPLY", "canRead", true));
        dto.putAll(extra);
        return data(json(post("/internal/perm/grant"), dto)).asText();
    }

    private JsonNode evaluate(String userId, String docId, Map<String, Object> context) throws Exception {
        // The mutable copy lets context be added. The action is always DOC_VIEW here; download is
        // checked with an inline request.
        Map<String, Object> body = new HashMap<>(Map.of("userId", userId, "docId", docId, "action", "DOC_VIEW"));
        // A null context leaves the key out of the body instead of sending a JSON null.
        if (context != null) {
            body.put("context", context);
        }
        return data(json(post("/internal/perm/evaluate"), body));
    }

    /**
     * Matches the Redis key that evaluate stores its answer under, as the hasKey check in the
     * cache test shows. Tests use it to inspect or remove that stored answer.
     */
    private String cacheKey(String userId, String docId) {
        return "perm:check:" + userId + ":" + docId;
    }

    @Test
    void grantedTicketAllowsWithItsDesensitizeLevelAndVisiblePages() throws Exception {
        String docId = numericDocId();
        String userId = uid("pat");
        givenUser(userId, "PATIENT", null, null);
        givenDoc(docId, uid("owner"), uid("D"), "病历");
        // visiblePages is sent as the list [1, 3] and comes back as the string "1,3".
        grant(docId, userId, Map.of("desensitizeLevel", "PARTIAL", "visiblePages", List.of(1, 3)));

        JsonNode result = evaluate(userId, docId, null);

        assertThat(result.path("allowed").asBoolean()).isTrue();
        assertThat(result.path("desensitizeLevel").asText()).isEqualTo("PARTIAL");
        assertThat(result.path("visiblePages").asText()).isEqualTo("1,3");
        redis.delete(cacheKey(userId, docId));
    }

    @Test
    void expiredTicketIsDenied() throws Exception {
        String docId = numericDocId();
        String userId = uid("pat");
        givenUser(userId, "PATIENT", null, null);
        givenDoc(docId, uid("owner"), uid("D"), "病历");
        // The expiry is one day in the past, in yyyy-MM-dd HH:mm:ss form. The expected deny reason
        // is the same one as when no ticket exists at all.
        String yesterday = LocalDateTime.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        grant(docId, userId, Map.of("expireTime", yesterday));

        JsonNode result = evaluate(userId, docId, null);

        assertThat(result.path("allowed").asBoolean()).isFalse();
        assertThat(result.path("denyReason").asText()).isEqualTo("无访问授权记录");
    }

    @Test
    void envLimitRequiresVpnAndMatchesIpWhitelistWildcard() throws Exception {
        String userId = uid("pat");
        givenUser(userId, "PATIENT", null, null);
        String vpnDoc = numericDocId();
        String ipDoc = numericDocId();
        givenDoc(vpnDoc, uid("owner"), uid("D"), "病历");
        givenDoc(ipDoc, uid("owner"), uid("D"), "病历");
        // Two documents keep the VPN rule and the IP rule apart, so each denial has one cause.
        grant(vpnDoc, userId, Map.of("envLimit", Map.of("must_vpn", true)));
        grant(ipDoc, userId, Map.of("envLimit", Map.of("ip_white_list", List.of("10.1.2.*"))));

        // The client IP is in range, so only the missing VPN can cause this denial.
        JsonNode noVpn = evaluate(userId, vpnDoc, Map.of("clientIp", "10.1.2.3", "isVpnConnected", false));
        assertThat(noVpn.path("allowed").asBoolean()).isFalse();
        assertThat(noVpn.path("denyReason").asText()).isEqualTo("未连接院内安全VPN");

        assertThat(evaluate(userId, ipDoc, Map.of("clientIp", "10.1.2.77")).path("allowed").asBoolean()).isTrue();
        JsonNode otherIp = evaluate(userId, ipDoc, Map.of("clientIp", "10.1.3.77"));
        assertThat(otherIp.path("allowed").asBoolean()).isFalse();
        assertThat(otherIp.path("denyReason").asText()).isEqualTo("当前IP不在允许范围内");
        redis.delete(List.of(cacheKey(userId, vpnDoc), cacheKey(userId, ipDoc)));
    }

    @Test
    void anonymousEvaluateServesOnlyWildcardTickets() throws Exception {
        String sharedDoc = numericDocId();
        String privateDoc = numericDocId();
        // Grantee "*" makes the ticket usable with no user. The ticket for a named user below is
        // not.
        grant(sharedDoc, "*", Map.of("desensitizeLevel", "FULL"));
        grant(privateDoc, uid("pat"), Map.of());

        JsonNode shared = data(get("/internal/perm/evaluate-anonymous").param("docId", sharedDoc));
        assertThat(shared.path("allowed").asBoolean()).isTrue();
        assertThat(shared.path("desensitizeLevel").asText()).isEqualTo("FULL");
        // For a document with only a named-user ticket, the anonymous endpoint returns a null data
        // node rather than a deny result.
        assertThat(data(get("/internal/perm/evaluate-anonymous").param("docId", privateDoc)).isNull()).isTrue();
    }

    @Test
    void doctorOfTheDocDeptAndAdminAreAllowedWithoutTicket() throws Exception {
        String deptId = uid("dept");
        String deptCode = uid("CODE");
        // The document names the department by dept_code, while the doctor is linked by dept_id.
        // The allow therefore depends on relating the two.
        jdbc.update("INSERT INTO sys_dept (dept_id, parent_id, dept_code, dept_name, sort_order, status)"
                + " VALUES (?, '0', ?, '测试科室', 999, 'ACTIVE')", deptId, deptCode);
        String docId = numericDocId();
        String doctorId = uid("doc");
        String adminId = uid("admin");
        // The finally block removes the department row and both check keys even when an assertion
        // fails.
        try {
            givenDoc(docId, uid("owner"), deptCode, "病历");
            givenUser(doctorId, "DOCTOR", List.of(deptId), null);
            givenUser(adminId, "ADMIN", null, null);

            // No grant call is made. The allow comes from the role alone, with no desensitizing
            // and with printing permitted.
            JsonNode doctor = evaluate(doctorId, docId, null);
            assertThat(doctor.path("allowed").asBoolean()).isTrue();
            assertThat(doctor.path("desensitizeLevel").asText()).isEqualTo("NONE");
            assertThat(doctor.path("canPrint").asBoolean()).isTrue();

            JsonNode admin = evaluate(adminId, docId, null);
            assertThat(admin.path("allowed").asBoolean()).isTrue();
            assertThat(admin.path("desensitizeLevel").asText()).isEqualTo("NONE");
        } finally {
            jdbc.update("DELETE FROM sys_dept WHERE dept_id = ?", deptId);
            redis.delete(List.of(cacheKey(doctorId, docId), cacheKey(adminId, docId)));
        }
    }

    @Test
    void userUnknownToAuthIsDenied() throws Exception {
        String userId = uid("ghost");
        // The stubbed auth reply has code 404. A ticket still exists, so the denial is caused by
        // the failed user lookup alone.
        Result<UserContextDTO> failed = new Result<>();
        failed.setCode(404);
        failed.setMsg("用户不存在");
        when(authFeignClient.getUserContext(userId)).thenReturn(failed);
        String docId = numericDocId();
        grant(docId, userId, Map.of());

        JsonNode result = evaluate(userId, docId, null);

        assertThat(result.path("allowed").asBoolean()).isFalse();
        assertThat(result.path("denyReason").asText()).isEqualTo("用户身份信息获取失败");
    }

    @Test
    void resultIsAnsweredFromRedisUntilTheKeyIsGone() throws Exception {
        String docId = numericDocId();
        String userId = uid("pat");
        givenUser(userId, "PATIENT", null, null);
        givenDoc(docId, uid("owner"), uid("D"), "病历");
        // The returned perm_id is kept so the ticket row can be deleted directly further down.
        String permId = grant(docId, userId, Map.of());
        assertThat(evaluate(userId, docId, null).path("allowed").asBoolean()).isTrue();

        // Deleting through JDBC leaves the Redis key in place. The next view is therefore still
        // allowed from the stored answer.
        jdbc.update("DELETE FROM doc_permissions WHERE perm_id = ?", permId);
        assertThat(redis.hasKey(cacheKey(userId, docId))).isTrue();
        assertThat(evaluate(userId, docId, null).path("allowed").asBoolean()).isTrue();
        // 缓存的查看结果不代答下载
        assertThat(data(json(post("/internal/perm/evaluate"), Map.of("userId", userId, "docId", docId,
                "action", "DOC_DOWNLOAD"))).path("allowed").asBoolean()).isFalse();

        // With the key gone, evaluate finds no ticket and now denies.
        redis.delete(cacheKey(userId, docId));
        assertThat(evaluate(userId, docId, null).path("allowed").asBoolean()).isFalse();
    }
}
