/*
 * Covers the document share routes end to end, with the caller identity sent in headers. Test
 * users are created with stubbed contexts and recorded. Documents are stubbed either as
 * patient-owned, with ownerCode set to the patient id, or as plain dept docs. After each share or
 * revoke, the test calls evaluate to show that a share grants DOC_VIEW until it is revoked. Mock
 * verifications check the outgoing-operation record and notification calls. An after-each hook
 * deletes every doc_permissions row where a recorded user is sharer or grantee, and clears that
 * user's doc-list cache.
 */
package com.weldanex.perm.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldanex.api.dto.DocMetaDTO;
import com.weldanex.common.result.Result;
import com.weldanex.perm.IntegrationTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * 文档分享（管理员/患者/批量分享、撤销、各类查询），分享票据经 evaluate 放行直至撤销
 */
class DocShareTest extends IntegrationTestBase {

    /**
     * Every id made by user is collected here so forgetShares can remove its rows. JUnit creates a
     * new instance per test, so the list starts empty each time.
     */
    private final List<String> users = new ArrayList<>();

    private String user(String type) {
        String id = uid(type.toLowerCase());
        users.add(id);
        // The type string is used both as the lowercased id prefix and as the user type; the dept
        // and role lists are empty.
        givenUser(id, type, List.of(), List.of());
        return id;
    }

    @AfterEach
    void forgetShares() {
        for (String id : users) {
            // Rows are matched on sharer or grantee, so both sides of every share made in the test
            // are removed.
            jdbc.update("DELETE FROM doc_permissions WHERE sharer_id = ? OR grantee_id = ?", id, id);
            // The per-user cached doc list is dropped along with the rows.
            redis.delete("perm:user:" + id + ":docs");
        }
    }

    /** 患者本人的文档：med-index 的 ownerCode 为患者ID */
    private String patientDoc(String patientId, String title) {
        String docId = numericDocId();
        DocMetaDTO meta = new DocMetaDTO();
        // Unlike givenDoc, only ownerCode is set. A patient sharing a doc whose ownerCode is
        // another id is refused, as shareRoutesRefuseForeignDocsAndWrongCallerType shows.
        meta.setOwnerCode(patientId);
        meta.setDocTitle(title);
        meta.setDocType("EMR");
        when(indexFeignClient.getDocMeta(Long.parseLong(docId))).thenReturn(Result.success(meta));
        return docId;
    }

    private String adminDoc(String title) {
        String docId = numericDocId();
        // Uses the fixed dept code D1 and no ownerCode, so these docs appear only on admin routes.
        givenDoc(docId, uid("owner"), "D1", title);
        return docId;
    }

    private boolean evaluate(String userId, String docId) throws Exception {
        // Always asks for DOC_VIEW and reduces the decision to its allowed flag.
        return data(json(post("/internal/perm/evaluate"),
                Map.of("userId", userId, "docId", docId, "action", "DOC_VIEW"))).path("allowed").asBoolean();
    }

    private static List<String> texts(JsonNode array, String field) {
        List<String> out = new ArrayList<>();
        // A missing field becomes an empty string through asText on a missing node.
        array.forEach(n -> out.add(n.path(field).asText()));
        return out;
    }

    @Test
    void patientShareAllowsTargetReportsAndNotifiesUntilRevoked() throws Exception {
        String patient = user("PATIENT");
        String target = user("DOCTOR");
        String docId = patientDoc(patient, "出院小结");

        // Only the doc, target and message are sent. authSource, desensitize level and expiry come
        // back filled in for a patient caller.
        JsonNode share = data(as(json(post("/internal/perm/share/patient"),
                Map.of("docId", docId, "targetUserId", target, "shareMessage", "请看")), patient, "PATIENT"));
        String shareId = share.path("shareId").asText();
        assertThat(share.path("authSource").asText()).isEqualTo("PATIENT_SHARE");
        assertThat(share.path("desensitizeLevel").asText()).isEqualTo("PARTIAL");
        assertThat(share.path("docTitle").asText()).isEqualTo("出院小结");
        // Patient shares carry an expiry, unlike the admin shares checked in the batch test.
        assertThat(share.path("expireTime").isNull()).isFalse();
        // The outgoing-operation record must name the patient and the PATIENT_SHARE ability, and
        // its response data must contain the new share id.
        verify(processFeignClient).recordOutgoingOperation(argThat(r -> patient.equals(r.getUserId())
                && "PATIENT_SHARE".equals(r.getAbilityCode()) && r.getResponseData().contains(shareId)), any());
        // The notification goes from the patient to exactly the target, and its content includes
        // the title from the stubbed metadata.
        verify(messageFeignClient).sendMessage(eq(patient), anyString(), argThat(m ->
                m.getUserIds().equals(List.of(target)) && m.getContent().contains("出院小结")));

        assertThat(evaluate(target, docId)).isTrue();
        assertThat(data(get("/internal/perm/share/" + shareId)).path("targetUserId").asText()).isEqualTo(target);
        // The same share is found by the target id, by the caller header (paged under list) and by
        // doc.
        assertThat(texts(data(get("/internal/perm/share/received/" + target)), "shareId")).containsExactly(shareId);
        assertThat(texts(data(as(get("/internal/perm/share/received/my"), target, "DOCTOR")).path("list"), "shareId"))
                .containsExactly(shareId);
        assertThat(texts(data(get("/internal/perm/share/doc/" + docId)), "shareId")).containsExactly(shareId);

        // The target cannot revoke a share it received, and the evaluate right after shows the
        // share is still in force.
        assertThat(refusal(as(delete("/internal/perm/share/revoke/" + shareId), target, "DOCTOR")))
                .contains("越权操作");
        assertThat(evaluate(target, docId)).isTrue();
        data(as(delete("/internal/perm/share/revoke/" + shareId), patient, "PATIENT"));
        // A revoke by the sharer takes effect for evaluate at once.
        assertThat(evaluate(target, docId)).isFalse();
        assertThat(data(get("/internal/perm/share/received/" + target))).isEmpty();
        // A revoked share is still readable by id with status REVOKED, but it drops out of the
        // received list above.
        assertThat(data(get("/internal/perm/share/" + shareId)).path("status").asText()).isEqualTo("REVOKED");
        // A second revoke is refused because the share is no longer active.
        assertThat(refusal(as(delete("/internal/perm/share/revoke/" + shareId), patient, "PATIENT")))
                .contains("只有有效状态的分享可以撤销");
    }

    @Test
    void shareRoutesRefuseForeignDocsAndWrongCallerType() throws Exception {
        String patient = user("PATIENT");
        String doctor = user("DOCTOR");
        String target = user("DOCTOR");
        String own = patientDoc(patient, "本人");
        String foreign = patientDoc(uid("other"), "他人");

        // A patient may not share a doc whose ownerCode is someone else.
        assertThat(refusal(as(json(post("/internal/perm/share/patient"),
                Map.of("docId", foreign, "targetUserId", target)), patient, "PATIENT"))).contains("越权操作");
        // In a mixed batch the refusal must name the foreign id. It must not contain the own id
        // followed by a parenthesis, so the allowed doc is not listed as offending.
        assertThat(refusal(as(json(post("/internal/perm/share/batch"),
                Map.of("docIds", List.of(own, foreign), "targetUserId", target)), patient, "PATIENT")))
                .contains("越权操作").contains(foreign).doesNotContain(own + "(");
        // The batch route refuses a doctor with the patient-route message.
        assertThat(refusal(as(json(post("/internal/perm/share/batch"),
                Map.of("docIds", List.of(own), "targetUserId", target)), doctor, "DOCTOR")))
                .contains("非患者不能使用患者分享路由");
        // The admin route refuses a patient both for the docIds list form and for the single docId
        // form below.
        assertThat(refusal(as(json(post("/internal/perm/share/admin"),
                Map.of("docIds", List.of(own), "targetUserId", target)), patient, "PATIENT")))
                .contains("非管理员不能使用管理员分享路由");
        assertThat(refusal(as(json(post("/internal/perm/share/admin"),
                Map.of("docId", own, "targetUserId", target)), patient, "PATIENT")))
                .contains("非管理员不能使用管理员分享路由");
        // None of the refused attempts left a share behind for the target.
        assertThat(data(get("/internal/perm/share/received/" + target))).isEmpty();
    }

    @Test
    void adminBatchShareGroupIsReadByShareKeyAndRevokedOnlyByItsSharerOrAdmin() throws Exception {
        String admin = user("ADMIN");
        String stranger = user("PATIENT");
        String target = user("DOCTOR");
        String docA = adminDoc("病历A");
        String docB = adminDoc("病历B");

        // An admin batch creates one share per doc, grouped under one shareKey.
        JsonNode batch = data(as(json(post("/internal/perm/share/batch"),
                Map.of("docIds", List.of(docA, docB), "targetUserId", target)), admin, "ADMIN"));
        String shareKey = batch.path("shareKey").asText();
        assertThat(batch.path("successCount").asInt()).isEqualTo(2);
        assertThat(texts(batch.path("records"), "authSource")).containsOnly("ADMIN_SHARE");
        // Admin defaults are ADMIN_SHARE with desensitize level NONE; no expiry is checked on the
        // first record.
        assertThat(texts(batch.path("records"), "desensitizeLevel")).containsOnly("NONE");
        assertThat(batch.path("records").get(0).path("expireTime").isNull()).isTrue();
        // Admin shares send no notification, unlike patient shares.
        verify(messageFeignClient, never()).sendMessage(anyString(), anyString(), any());
        assertThat(evaluate(target, docA)).isTrue();

        // The target reads the group with both docs and titles. The stranger, who is neither
        // sharer nor target, gets null data rather than an error.
        JsonNode detail = data(as(get("/internal/perm/share/by-share-key").param("shareKey", shareKey), target, "DOCTOR"));
        assertThat(detail.path("sharerId").asText()).isEqualTo(admin);
        assertThat(detail.path("status").asText()).isEqualTo("ACTIVE");
        assertThat(texts(detail.path("documents"), "docId")).containsExactlyInAnyOrder(docA, docB);
        assertThat(texts(detail.path("documents"), "docTitle")).containsExactlyInAnyOrder("病历A", "病历B");
        assertThat(data(as(get("/internal/perm/share/by-share-key").param("shareKey", shareKey), stranger, "PATIENT"))
                .isNull()).isTrue();
        assertThat(data(as(get("/internal/perm/share/share-key-children").param("shareKey", shareKey), admin, "ADMIN")))
                .hasSize(2);

        // A stranger's revoke by shareKey changes zero rows without an error, and the shares still
        // allow evaluate afterwards.
        assertThat(data(as(post("/internal/perm/share/revoke-by-share-key").param("shareKey", shareKey),
                stranger, "PATIENT")).asInt()).isZero();
        assertThat(evaluate(target, docB)).isTrue();
        // The admin sharer revokes both rows, so the count is 2 and both docs are denied
        // afterwards.
        assertThat(data(as(post("/internal/perm/share/revoke-by-share-key").param("shareKey", shareKey),
                admin, "ADMIN")).asInt()).isEqualTo(2);
        assertThat(evaluate(target, docA)).isFalse();
        assertThat(evaluate(target, docB)).isFalse();
        // Read without caller headers, the revoked group comes back as null.
        assertThat(data(get("/internal/perm/share/by-share-key").param("shareKey", shareKey)).isNull()).isTrue();
    }

    @Test
    void patientBatchShareUsesPatientDefaultsNotifiesEachDocAndSharerRevokesGroup() throws Exception {
        String patient = user("PATIENT");
        String target = user("DOCTOR");
        String docA = patientDoc(patient, "检验A");
        String docB = patientDoc(patient, "检验B");

        JsonNode batch = data(as(json(post("/internal/perm/share/batch"),
                Map.of("docIds", List.of(docA, docB), "targetUserId", target)), patient, "PATIENT"));
        assertThat(texts(batch.path("records"), "authSource")).containsOnly("PATIENT_SHARE");
        // A patient batch takes the patient defaults: PATIENT_SHARE, PARTIAL and an expiry.
        assertThat(texts(batch.path("records"), "desensitizeLevel")).containsOnly("PARTIAL");
        assertThat(batch.path("records").get(0).path("expireTime").isNull()).isFalse();
        // There is one notification per doc, so two in total, each addressed only to the target.
        verify(messageFeignClient, times(2)).sendMessage(eq(patient), anyString(),
                argThat(m -> m.getUserIds().equals(List.of(target))));
        assertThat(evaluate(target, docB)).isTrue();

        // The patient sharer can revoke its own batch group, which returns 2 rows.
        assertThat(data(as(post("/internal/perm/share/revoke-by-share-key")
                .param("shareKey", batch.path("shareKey").asText()), patient, "PATIENT")).asInt()).isEqualTo(2);
        assertThat(evaluate(target, docB)).isFalse();
    }

    @Test
    void sharerListsShowOnlyTheCallersShares() throws Exception {
        String admin = user("ADMIN");
        String patient = user("PATIENT");
        String target = user("DOCTOR");
        // One admin share and one patient share go to the same target, so each list must filter by
        // caller.
        String adminShare = data(as(json(post("/internal/perm/share/admin"),
                Map.of("docId", adminDoc("管理员分享"), "targetUserId", target)), admin, "ADMIN")).path("shareId").asText();
        String patientShare = data(as(json(post("/internal/perm/share/patient"),
                Map.of("docId", patientDoc(patient, "患者分享"), "targetUserId", target)), patient, "PATIENT"))
                .path("shareId").asText();

        // Each sharer sees only its own share; /sharer/my pages its result under list, while
        // /sharer returns a plain array.
        assertThat(texts(data(as(get("/internal/perm/share/sharer/my"), admin, "ADMIN")).path("list"), "shareId"))
                .containsExactly(adminShare);
        assertThat(texts(data(as(get("/internal/perm/share/sharer/my"), patient, "PATIENT")).path("list"), "shareId"))
                .containsExactly(patientShare);
        assertThat(texts(data(as(get("/internal/perm/share/sharer"), admin, "ADMIN")), "shareId"))
                .containsExactly(adminShare);
        // tree-list returns shares keyed as permId and counts them by status; the patient has one
        // active share.
        JsonNode tree = data(as(get("/internal/perm/share/sharer/my/tree-list"), patient, "PATIENT"));
        assertThat(texts(tree.path("list"), "permId")).containsExactly(patientShare);
        assertThat(tree.path("statusCounts").path("active").asLong()).isEqualTo(1);
        // The target's received total counts both shares, whoever made them.
        assertThat(data(as(get("/internal/perm/share/received/my"), target, "DOCTOR")).path("total").asLong())
                .isEqualTo(2);
    }
}
