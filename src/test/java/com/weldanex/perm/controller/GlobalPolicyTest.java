/*
 * Tests the global display policy, which is stored as the single doc_permissions row
 * GLOBAL_DEFAULT and saved and read through /internal/perm/global-policy. Evaluate tickets must
 * take its watermark and keyword settings when the grant has no mask config of its own and the
 * policy is active. Because other tests share this row, it is snapshotted before each test.
 * Afterwards it is deactivated through the service, deleted, and reinserted column for column.
 */
package com.weldanex.perm.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldanex.perm.IntegrationTestBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 全局显示策略（GLOBAL_DEFAULT 单行 upsert，验票兜底）
 */
class GlobalPolicyTest extends IntegrationTestBase {

    /**
     * Holds zero or one row as read before the test; an empty list means no global row existed,
     * and none is restored.
     */
    private List<Map<String, Object>> savedRow;

    @BeforeEach
    void saveGlobalRow() {
        savedRow = jdbc.queryForList("SELECT * FROM doc_permissions WHERE perm_id = 'GLOBAL_DEFAULT'");
    }

    /** 先经服务停用（顺带清全局缓存与验票缓存），再按原样恢复该行 */
    @AfterEach
    void restoreGlobalRow() throws Exception {
        data(json(put("/internal/perm/global-policy"), Map.of("isActive", false)));
        // The direct delete also removes a row the service created when none existed before the
        // test.
        jdbc.update("DELETE FROM doc_permissions WHERE perm_id = 'GLOBAL_DEFAULT'");
        for (Map<String, Object> row : savedRow) {
            String columns = String.join(", ", row.keySet());
            String marks = String.join(", ", row.keySet().stream().map(c -> "?").toList());
            // Column names come from the snapshot's own keys, in the same order as its values, so
            // the row goes back unchanged.
            jdbc.update("INSERT INTO doc_permissions (" + columns + ") VALUES (" + marks + ")", row.values().toArray());
        }
    }

    private JsonNode evaluateTicket(Map<String, Object> maskConfig) throws Exception {
        String docId = numericDocId();
        String userId = uid("pat");
        // The dept and role lists are null here, not empty.
        givenUser(userId, "PATIENT", null, null);
        givenDoc(docId, uid("owner"), uid("D"), "病历");
        // Each call makes a fresh patient, doc and grant, so tickets from separate calls never
        // share a user or doc.
        Map<String, Object> grant = new HashMap<>(Map.of("docId", docId, "granteeId", userId,
                "granteeType", "USER", "authSource", "APPLY", "canRead", true));
        if (maskConfig != null) {
            grant.put("maskConfig", maskConfig);
        }
        data(json(post("/internal/perm/grant"), grant));
        JsonNode result = data(json(post("/internal/perm/evaluate"),
                Map.of("userId", userId, "docId", docId, "action", "DOC_VIEW")));
        // Clears the check cache for this user and doc so the ticket does not outlive the call.
        redis.delete("perm:check:" + userId + ":" + docId);
        return result;
    }

    @Test
    void savedPolicyIsReadBackAndFillsTicketsWithoutPersonalConfig() throws Exception {
        String text = uid("wm");
        JsonNode saved = data(json(put("/internal/perm/global-policy"), Map.of("watermarkEnabled", true,
                "watermarkText", text, "keywordMaskEnabled", true, "keywordList", List.of("身份证"), "isActive", true)));
        assertThat(saved.path("policyKey").asText()).isEqualTo("GLOBAL_DEFAULT");

        JsonNode read = data(get("/internal/perm/global-policy"));
        assertThat(read.path("watermarkText").asText()).isEqualTo(text);
        assertThat(read.path("isActive").asBoolean()).isTrue();

        // The grant has no personal maskConfig, so the ticket's watermark and keywords come from
        // the global policy.
        JsonNode mask = evaluateTicket(null).path("maskConfig");
        assertThat(mask.path("watermarkText").asText()).isEqualTo(text);
        assertThat(mask.path("keywordList")).hasToString("[\"身份证\"]");
    }

    @Test
    void adminAllowTakesGlobalWatermarkAndKeepsItsPrintFlag() throws Exception {
        // The watermark text holds a ${userName} placeholder, and printing is switched off
        // globally.
        data(json(put("/internal/perm/global-policy"), Map.of("watermarkEnabled", true,
                "watermarkText", "${userName} 内部资料", "printEnabled", false, "isActive", true)));
        String adminId = uid("admin");
        givenUser(adminId, "ADMIN", null, null);
        String docId = numericDocId();
        givenDoc(docId, uid("owner"), uid("D"), "病历");

        // No grant row exists for this admin, yet the ticket still carries the global watermark.
        JsonNode admin = data(json(post("/internal/perm/evaluate"),
                Map.of("userId", adminId, "docId", docId, "action", "DOC_VIEW")));
        // The placeholder is filled with the admin's id.
        assertThat(admin.path("maskConfig").path("watermarkText").asText()).isEqualTo(adminId + " 内部资料");
        // The global printEnabled false does not remove the admin's print flag.
        assertThat(admin.path("canPrint").asBoolean()).isTrue();
    }

    @Test
    void upsertKeepsOneRowAndBumpsVersion() throws Exception {
        // Starts with no row, so the first put creates it at version 1 and the second bumps it to
        // 2.
        jdbc.update("DELETE FROM doc_permissions WHERE perm_id = 'GLOBAL_DEFAULT'");
        JsonNode created = data(json(put("/internal/perm/global-policy"), Map.of("watermarkText", "v1")));
        JsonNode updated = data(json(put("/internal/perm/global-policy"), Map.of("watermarkText", "v2")));

        assertThat(created.path("version").asInt()).isEqualTo(1);
        assertThat(updated.path("version").asInt()).isEqualTo(2);
        assertThat(updated.path("watermarkText").asText()).isEqualTo("v2");
        // A count of one row with doc_id GLOBAL shows the second put updated the row rather than
        // inserting another.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM doc_permissions WHERE doc_id = 'GLOBAL'", Integer.class))
                .isEqualTo(1);
    }

    @Test
    void personalConfigAndInactivePolicyAreNotOverridden() throws Exception {
        String text = uid("wm");
        data(json(put("/internal/perm/global-policy"), Map.of("watermarkText", text, "isActive", true)));
        // A personal watermark on the grant wins over the active global one.
        assertThat(evaluateTicket(Map.of("watermarkText", "mine")).path("maskConfig").path("watermarkText").asText())
                .isEqualTo("mine");

        data(json(put("/internal/perm/global-policy"), Map.of("watermarkText", text, "isActive", false)));
        assertThat(data(get("/internal/perm/global-policy")).path("isActive").asBoolean()).isFalse();
        // Once the policy is inactive, its watermark no longer fills a ticket without personal
        // config, leaving null.
        assertThat(evaluateTicket(null).path("maskConfig").path("watermarkText").isNull()).isTrue();
    }
}
