/*
 * Integration tests for mask-config CRUD: create by POST, read by permId, by document and user, or
 * by document, update by PUT, and delete by id. They check that nested lists (keywords, OFD areas,
 * custom tags) survive the round trip through JSONB storage, that a partial update keeps stored
 * watermark and print values, that omitted fields take defaults on create, and that the
 * document-and-user lookup follows only the user's unexpired grant. Each test first grants the
 * document to a reader with ADMIN_SHARE as the source, because configs hang off a permId.
 */
package com.weldanex.perm.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldanex.perm.IntegrationTestBase;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 遮掩配置（mask-config 增改查删，JSONB 往返）
 */
class MaskConfigTest extends IntegrationTestBase {

    private static final String BASE = "/internal/perm/mask-config";

    /**
     * Map.of rejects null values, so the body is copied into a HashMap and expireTime is added
     * only when one is given.
     */
    private String grant(String docId, String userId, String expireTime) throws Exception {
        Map<String, Object> body = new HashMap<>(Map.of(
                "docId", docId, "granteeId", userId, "granteeType", "USER", "authSource", "ADMIN_SHARE"));
        if (expireTime != null) {
            body.put("expireTime", expireTime);
        }
        return data(json(as(post("/internal/perm/grant"), uid("admin"), "ADMIN"), body)).asText();
    }

    /**
     * A lookup that finds nothing may come back as JSON null or as a missing node; both count as
     * absent.
     */
    private static boolean absent(JsonNode node) {
        return node.isNull() || node.isMissingNode();
    }

    @Test
    void configRoundTripsThroughJsonbAndIsFoundUpdatedAndDeleted() throws Exception {
        String docId = numericDocId();
        String user = uid("reader");
        String permId = grant(docId, user, null);

        // A HashMap, because this body has fifteen entries and Map.of takes at most ten pairs.
        Map<String, Object> config = new HashMap<>();
        config.put("permId", permId);
        config.put("docId", docId);
        config.put("keywordMaskEnabled", true);
        config.put("keywordList", List.of("张三", "13800000000"));
        config.put("ofdAreaMaskEnabled", true);
        // One area on page 2 with a boundary box, checked field by field after it is read back.
        config.put("ofdAreaList", List.of(Map.of("pageIndex", 2,
                "boundary", Map.of("x", 10, "y", 20, "w", 100, "h", 30), "color", "#000000")));
        config.put("ofdCustomTagMaskEnabled", true);
        config.put("ofdCustomTagList", List.of(Map.of("tagName", "PatientName", "pageIndex", 1)));
        config.put("watermarkEnabled", true);
        config.put("watermarkText", "{userName} 仅供阅读");
        config.put("watermarkOpacity", 0.5);
        config.put("watermarkFontSize", 24);
        config.put("watermarkRotation", 45);
        config.put("printEnabled", false);
        config.put("visiblePages", "1-3,5");
        String configId = data(json(post(BASE), config)).path("configId").asText();
        assertThat(configId).isNotBlank();

        JsonNode read = data(get(BASE + "/perm/" + permId));
        assertThat(read.path("configId").asText()).isEqualTo(configId);
        // The keyword order is kept through storage.
        assertThat(read.path("keywordList")).hasToString("[\"张三\",\"13800000000\"]");
        JsonNode area = read.path("ofdAreaList").get(0);
        assertThat(area.path("pageIndex").asInt()).isEqualTo(2);
        assertThat(area.path("boundary").path("w").asInt()).isEqualTo(100);
        assertThat(area.path("color").asText()).isEqualTo("#000000");
        assertThat(read.path("ofdCustomTagList").get(0).path("tagName").asText()).isEqualTo("PatientName");
        assertThat(read.path("watermarkText").asText()).isEqualTo("{userName} 仅供阅读");
        // isEqualByComparingTo ignores scale, so 0.5 and 0.50 both pass.
        assertThat(read.path("watermarkOpacity").decimalValue()).isEqualByComparingTo("0.5");
        assertThat(read.path("watermarkFontSize").asInt()).isEqualTo(24);
        assertThat(read.path("watermarkRotation").asInt()).isEqualTo(45);
        assertThat(read.path("printEnabled").asBoolean()).isFalse();
        assertThat(read.path("visiblePages").asText()).isEqualTo("1-3,5");
        // visiblePages is stored verbatim in visible_pages; after the direct UPDATE to "[1,2]",
        // that text comes back unchanged through the API.
        assertThat(jdbc.queryForObject("SELECT visible_pages FROM doc_mask_config WHERE config_id = ?",
                String.class, configId)).isEqualTo("1-3,5");
        jdbc.update("UPDATE doc_mask_config SET visible_pages = '[1,2]' WHERE config_id = ?", configId);
        assertThat(data(get(BASE + "/perm/" + permId)).path("visiblePages").asText()).isEqualTo("[1,2]");

        // The document-and-user lookup resolves through the user's grant to the same config.
        assertThat(data(get(BASE + "/doc/" + docId + "/user/" + user)).path("configId").asText()).isEqualTo(configId);
        assertThat(data(get(BASE + "/doc/" + docId))).hasSize(1);

        // The update leaves out the OFD area list, yet the response still has one area and the
        // original permId, so omitted fields keep their stored values.
        JsonNode updated = data(json(put(BASE), Map.of("configId", configId, "keywordList", List.of("李四"),
                "watermarkText", "内部资料", "watermarkOpacity", 0.2, "watermarkFontSize", 24,
                "watermarkRotation", 45, "printEnabled", false)));
        assertThat(updated.path("keywordList")).hasToString("[\"李四\"]");
        assertThat(updated.path("watermarkText").asText()).isEqualTo("内部资料");
        assertThat(updated.path("ofdAreaList")).hasSize(1);
        assertThat(updated.path("permId").asText()).isEqualTo(permId);

        // After the delete, all three lookups come back empty.
        data(delete(BASE + "/" + configId));
        assertThat(absent(data(get(BASE + "/perm/" + permId)))).isTrue();
        assertThat(absent(data(get(BASE + "/doc/" + docId + "/user/" + user)))).isTrue();
        assertThat(data(get(BASE + "/doc/" + docId))).isEmpty();
    }

    @Test
    void partialUpdateKeepsStoredWatermarkAndPrint() throws Exception {
        String docId = numericDocId();
        String permId = grant(docId, uid("reader"), null);
        // The stored print flag and watermark numbers differ from the create defaults checked
        // below, so a partial update that kept them is visible.
        String configId = data(json(post(BASE), Map.of("permId", permId, "docId", docId, "printEnabled", false,
                "watermarkOpacity", 0.5, "watermarkFontSize", 20, "watermarkRotation", 45))).path("configId").asText();

        // Only keywordList is sent.
        JsonNode updated = data(json(put(BASE), Map.of("configId", configId, "keywordList", List.of("姓名"))));

        assertThat(updated.path("keywordList")).hasToString("[\"姓名\"]");
        assertThat(updated.path("printEnabled").asBoolean()).isFalse();
        assertThat(updated.path("watermarkOpacity").decimalValue()).isEqualByComparingTo("0.5");
        assertThat(updated.path("watermarkFontSize").asInt()).isEqualTo(20);
        assertThat(updated.path("watermarkRotation").asInt()).isEqualTo(45);
    }

    @Test
    void unsetWatermarkAndPrintTakeDefaultsAndUpdateNeedsConfigId() throws Exception {
        String docId = numericDocId();
        String permId = grant(docId, uid("reader"), null);

        // Created without watermark or print fields, the config gets opacity 0.30, font size 30,
        // rotation 15 and printing allowed.
        JsonNode created = data(json(post(BASE), Map.of("permId", permId, "docId", docId,
                "keywordMaskEnabled", true, "keywordList", List.of("住址"))));
        assertThat(created.path("watermarkOpacity").decimalValue()).isEqualByComparingTo("0.30");
        assertThat(created.path("watermarkFontSize").asInt()).isEqualTo(30);
        assertThat(created.path("watermarkRotation").asInt()).isEqualTo(15);
        assertThat(created.path("printEnabled").asBoolean()).isTrue();

        // An update without configId is refused, and the stored keyword list stays as created.
        assertThat(refusal(json(put(BASE), Map.of("permId", permId, "keywordList", List.of("x")))))
                .contains("配置ID不能为空");
        assertThat(data(get(BASE + "/perm/" + permId)).path("keywordList")).hasToString("[\"住址\"]");
    }

    @Test
    void docUserLookupOnlyFollowsTheUsersUnexpiredTicket() throws Exception {
        String docId = numericDocId();
        String expiredUser = uid("expired");
        // An expiry two days in the past, written in the "yyyy-MM-dd HH:mm:ss" form given to the
        // grant endpoint.
        String past = LocalDateTime.now().minusDays(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String permId = grant(docId, expiredUser, past);
        data(json(post(BASE), Map.of("permId", permId, "docId", docId, "keywordList", List.of("病历号"))));

        // By permId the config is still found, but the document-and-user lookup returns nothing
        // for the expired grantee, just as for a user with no grant.
        assertThat(absent(data(get(BASE + "/perm/" + permId)))).isFalse();
        assertThat(absent(data(get(BASE + "/doc/" + docId + "/user/" + expiredUser)))).isTrue();
        assertThat(absent(data(get(BASE + "/doc/" + docId + "/user/" + uid("stranger"))))).isTrue();
    }
}
