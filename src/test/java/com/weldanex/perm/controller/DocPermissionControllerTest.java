/*
 * Drives one permission record through its whole CRUD lifecycle under /permission, and checks that
 * a create missing required fields gets HTTP 400. The lifecycle test uses the permId returned by
 * create for every later call. Records are found by a random doc id and grantee id, so counts of
 * exactly one hold whatever other data exists.
 */
package com.weldanex.perm.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldanex.perm.IntegrationTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 授权记录管理 CRUD
 */
class DocPermissionControllerTest extends IntegrationTestBase {

    @Test
    void createdRecordIsReadPagedFoundUpdatedAndDeleted() throws Exception {
        String docId = uid("doc");
        String granteeId = uid("user");
        JsonNode created = data(json(post("/permission/create"), Map.of(
                "docId", docId, "granteeId", granteeId, "granteeType", "USER", "authSource", "APPLY",
                "canRead", true, "envLimit", Map.of("must_vpn", true), "visiblePages", List.of(1, 3))));
        String permId = created.path("permId").asText();

        JsonNode read = data(get("/permission/" + permId));
        assertThat(read.path("docId").asText()).isEqualTo(docId);
        assertThat(read.path("envLimit").path("must_vpn").asBoolean()).isTrue();
        // envLimit and visiblePages are sent as a map and a list and must come back in the same
        // shape.
        assertThat(read.path("visiblePages")).hasToString("[1,3]");

        JsonNode page = data(get("/permission/page").param("docId", docId).param("pageSize", "5"));
        assertThat(page.path("total").asLong()).isEqualTo(1);
        assertThat(data(get("/permission/doc/" + docId))).hasSize(1);
        assertThat(data(get("/permission/grantee/" + granteeId))).hasSize(1);

        // The update sends only permId and canDownload, and the returned record must reflect the
        // change.
        JsonNode updated = data(json(put("/permission/update"), Map.of("permId", permId, "canDownload", true)));
        assertThat(updated.path("canDownload").asBoolean()).isTrue();

        data(delete("/permission/" + permId));
        // After delete, the doc lookup returns an empty array rather than failing.
        assertThat(data(get("/permission/doc/" + docId))).isEmpty();
    }

    @Test
    void createWithoutRequiredFieldsIsRejected() throws Exception {
        // Only docId is sent, with granteeId, granteeType and the rest absent. The 400 status is
        // asserted directly, without going through data().
        mvc.perform(json(post("/permission/create"), Map.of("docId", uid("doc"))))
                .andExpect(status().isBadRequest());
    }
}
