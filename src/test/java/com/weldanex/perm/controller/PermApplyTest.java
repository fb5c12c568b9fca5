/*
 * Integration tests for document access applies: doctors submit single or batch applies, and
 * admins approve or reject them singly, in batches, or as the group sharing one applyKey from a
 * batch submit. An approval writes a doc_permissions ticket that the evaluate endpoint then
 * honours. Tests also cover the tree list that groups batch applies under their applyKey,
 * withdrawal by the applicant, refusal to move non-pending applies, and notices sent through the
 * mocked messageFeignClient. Applicant names carry a per-instance token so keyword searches match
 * only this test's applies.
 */
package com.weldanex.perm.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldanex.perm.IntegrationTestBase;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 文档借阅申请（提交、审批、批量与整组审批、树形列表、撤回、查询、通知申请人）
 */
class PermApplyTest extends IntegrationTestBase {

    private static final String BASE = "/internal/perm/perm-apply";

    private final String admin = uid("admin");
    private final String applicant = uid("doctor");
    /**
     * Put into every applicant name, so list queries filtered by this keyword see only applies
     * made by this test instance.
     */
    private final String token = uid("tok");

    /**
     * Removes the applicant's Redis document set after each test so it does not carry into the
     * next.
     */
    @AfterEach
    void dropApplicantDocSet() {
        redis.delete("perm:user:" + applicant + ":docs");
    }

    /**
     * Submits one apply as the user with the DOCTOR role and returns its applyId; the name is
     * token-user, so a keyword search on the token finds it.
     */
    private String submit(String user, String docId) throws Exception {
        return data(json(as(post(BASE + "/submit"), user, "DOCTOR"), Map.of("applicantUserId", user,
                "applicantUserName", token + "-" + user, "docId", docId, "docTitle", "病历 " + docId,
                "applyReason", "会诊参考"))).path("applyId").asText();
    }

    /**
     * Submits several documents in one call; the response is an array with one entry per document,
     * in order.
     */
    private JsonNode batchSubmit(String user, String... docIds) throws Exception {
        return data(json(as(post(BASE + "/batch-submit"), user, "DOCTOR"), Map.of("applicantUserId", user,
                "applicantUserName", token + "-" + user, "applyReason", "批量会诊",
                "items", Stream.of(docIds).map(d -> Map.of("docId", d)).toList())));
    }

    private MockHttpServletRequestBuilder asAdmin(String path, Map<String, Object> body) throws Exception {
        return json(as(post(BASE + path), admin, "ADMIN"), body);
    }

    private String status(String applyId) throws Exception {
        return data(get(BASE + "/" + applyId)).path("status").asText();
    }

    @Test
    void approvedApplyBecomesATicketThatEvaluateAllowsAndTellsTheApplicant() throws Exception {
        String docId = numericDocId();
        givenUser(applicant, "DOCTOR", List.of(), List.of());
        givenDoc(docId, uid("patient"), uid("dept"), "出院小结");
        Map<String, Object> evaluate = Map.of("userId", applicant, "docId", docId, "action", "DOC_VIEW");
        // Before any apply, evaluate refuses viewing.
        assertThat(data(json(post("/internal/perm/evaluate"), evaluate)).path("allowed").asBoolean()).isFalse();

        // The requested print right and PARTIAL level reach the ticket when the admin approves
        // without overriding them.
        String applyId = data(json(as(post(BASE + "/submit"), applicant, "DOCTOR"), Map.of(
                "applicantUserId", applicant, "applicantUserName", token, "docId", docId, "docTitle", "出院小结",
                "applyReason", "会诊", "requestCanPrint", true, "requestDesensitizeLevel", "PARTIAL")))
                .path("applyId").asText();
        assertThat(status(applyId)).isEqualTo("PENDING");
        assertThat(data(get(BASE + "/applicant/" + applicant))).hasSize(1);
        // /applicant/my finds the same apply from the caller's own identity and answers with a
        // paged result carrying total.
        assertThat(data(as(get(BASE + "/applicant/my"), applicant, "DOCTOR")).path("total").asLong()).isEqualTo(1);
        assertThat(data(get(BASE + "/doc/" + docId)).findValuesAsText("applyId")).containsExactly(applyId);
        // Filtered by status and by the token, the pending list holds only this apply.
        JsonNode pending = data(get(BASE + "/pending").param("status", "PENDING").param("keyword", token));
        assertThat(pending.path("list").findValuesAsText("applyId")).containsExactly(applyId);

        JsonNode approved = data(asAdmin("/approve", Map.of("applyId", applyId,
                "approverUserId", admin, "approverUserName", "管理员")));
        assertThat(approved.path("status").asText()).isEqualTo("APPROVED");
        // createdPermId links the apply to its new ticket row, which holds the applicant, APPLY as
        // source and the requested level.
        String permId = approved.path("createdPermId").asText();
        Map<String, Object> ticket = jdbc.queryForMap(
                "SELECT grantee_id, auth_source, desensitize_level FROM doc_permissions WHERE perm_id = ?", permId);
        assertThat(ticket).containsEntry("grantee_id", applicant).containsEntry("auth_source", "APPLY")
                .containsEntry("desensitize_level", "PARTIAL");

        JsonNode allowed = data(json(post("/internal/perm/evaluate"), evaluate));
        assertThat(allowed.path("allowed").asBoolean()).isTrue();
        assertThat(allowed.path("desensitizeLevel").asText()).isEqualTo("PARTIAL");
        assertThat(allowed.path("canPrint").asBoolean()).isTrue();
        // The approver is the sender and the applicant the only recipient, with a title marking
        // approval; the cached evaluate key is removed afterwards.
        verify(messageFeignClient).sendMessage(eq(admin), anyString(), argThat(m ->
                m.getUserIds().equals(List.of(applicant)) && m.getTitle().contains("已通过")));
        redis.delete("perm:check:" + applicant + ":" + docId);
    }

    @Test
    void rejectKeepsTheReasonWritesNoTicketAndTellsTheApplicant() throws Exception {
        String docId = numericDocId();
        String applyId = submit(applicant, docId);
        JsonNode rejected = data(asAdmin("/reject", Map.of("applyId", applyId,
                "approverUserId", admin, "rejectReason", "用途不明")));
        assertThat(rejected.path("status").asText()).isEqualTo("REJECTED");
        assertThat(rejected.path("rejectReason").asText()).isEqualTo("用途不明");
        // Rejection writes no ticket, and the notice to the applicant carries the rejection
        // reason.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM doc_permissions WHERE doc_id = ? AND grantee_id = ?",
                Long.class, docId, applicant)).isZero();
        verify(messageFeignClient).sendMessage(eq(admin), anyString(), argThat(m ->
                m.getUserIds().contains(applicant) && m.getContent().contains("用途不明")));
    }

    @Test
    void duplicatePendingSubmitIsRefusedButBatchSubmitReusesIt() throws Exception {
        String doc1 = numericDocId();
        String doc2 = numericDocId();
        String first = submit(applicant, doc1);
        // A second single submit for a document the applicant already has a pending apply on is
        // refused as a duplicate.
        assertThat(refusal(json(as(post(BASE + "/submit"), applicant, "DOCTOR"),
                Map.of("applicantUserId", applicant, "docId", doc1)))).contains("请勿重复提交");

        // Batch submit instead returns the existing pending apply for doc1 with a null applyKey,
        // and a new apply for doc2 whose applyKey has 36 characters, the length of a UUID in its
        // usual text form.
        JsonNode batch = batchSubmit(applicant, doc1, doc2);
        assertThat(batch).hasSize(2);
        assertThat(batch.get(0).path("applyId").asText()).isEqualTo(first);
        assertThat(batch.get(0).path("applyKey").isNull()).isTrue();
        assertThat(batch.get(1).path("applyKey").asText()).hasSize(36);
    }

    @Test
    void onlyPendingMovesAndOnlyTheApplicantWithdraws() throws Exception {
        String applyId = submit(applicant, numericDocId());
        String other = uid("other");
        // A different caller is refused even when the body names the real applicant, and the
        // status stays PENDING.
        assertThat(refusal(json(as(post(BASE + "/withdraw"), other, "DOCTOR"),
                Map.of("applyId", applyId, "applicantUserId", applicant)))).contains("只有申请人本人");
        assertThat(status(applyId)).isEqualTo("PENDING");

        assertThat(data(json(as(post(BASE + "/withdraw"), applicant, "DOCTOR"),
                Map.of("applyId", applyId, "applicantUserId", applicant))).path("status").asText())
                .isEqualTo("WITHDRAWN");
        // After withdrawal, approve, reject and a second withdraw are all refused, and no message
        // is ever sent since nothing was approved or rejected.
        assertThat(refusal(asAdmin("/approve", Map.of("applyId", applyId, "approverUserId", admin))))
                .contains("不是待审批");
        assertThat(refusal(asAdmin("/reject", Map.of("applyId", applyId, "rejectReason", "x"))))
                .contains("不是待审批");
        assertThat(refusal(json(as(post(BASE + "/withdraw"), applicant, "DOCTOR"),
                Map.of("applyId", applyId, "applicantUserId", applicant)))).contains("只有待审批");
        assertThat(status(applyId)).isEqualTo("WITHDRAWN");
        verify(messageFeignClient, never()).sendMessage(anyString(), anyString(), any());
    }

    @Test
    void batchApprovalIsAdminOnlyAndSucceedsPartially() throws Exception {
        String pending = submit(applicant, numericDocId());
        String done = submit(applicant, numericDocId());
        data(asAdmin("/approve", Map.of("applyId", done, "approverUserId", admin)));
        String unknown = uid("apply");
        // One pending apply, one already approved and one unknown id, to exercise partial success.
        List<String> ids = List.of(pending, done, unknown);

        String doctor = uid("doc");
        // Refused for a DOCTOR caller, and for an admin whose approverUserId does not match the
        // caller.
        assertThat(refusal(json(as(post(BASE + "/batch-approve"), doctor, "DOCTOR"),
                Map.of("applyIds", ids, "approverUserId", doctor)))).contains("仅管理员");
        assertThat(refusal(asAdmin("/batch-approve", Map.of("applyIds", ids, "approverUserId", uid("x")))))
                .contains("不一致");

        // totalCount counts all three ids; only the pending one succeeds and takes the FULL level,
        // and the failures keep request order with reasons naming the APPROVED status or a missing
        // apply.
        JsonNode result = data(asAdmin("/batch-approve", Map.of("applyIds", ids, "approverUserId", admin,
                "approvedDesensitizeLevel", "FULL")));
        assertThat(result.path("totalCount").asInt()).isEqualTo(3);
        assertThat(result.path("successItems").findValuesAsText("applyId")).containsExactly(pending);
        assertThat(result.path("successItems").get(0).path("approvedDesensitizeLevel").asText()).isEqualTo("FULL");
        JsonNode failed = result.path("failedItems");
        assertThat(failed.findValuesAsText("applyId")).containsExactly(done, unknown);
        assertThat(failed.get(0).path("failReason").asText()).contains("APPROVED");
        assertThat(failed.get(1).path("failReason").asText()).contains("不存在");

        String another = submit(applicant, numericDocId());
        // pending was approved in the step above, so batch reject succeeds only for the new apply.
        JsonNode rejected = data(asAdmin("/batch-reject", Map.of("applyIds", List.of(another, pending),
                "approverUserId", admin, "rejectReason", "批量驳回")));
        assertThat(rejected.path("successItems").findValuesAsText("applyId")).containsExactly(another);
        assertThat(rejected.path("failedItems").findValuesAsText("applyId")).containsExactly(pending);
        assertThat(status(another)).isEqualTo("REJECTED");
    }

    @Test
    void applyKeyGroupIsApprovedOrRejectedAsAWhole() throws Exception {
        // Three documents in one batch share an applyKey; the third apply is withdrawn before the
        // group decision.
        JsonNode batch = batchSubmit(applicant, numericDocId(), numericDocId(), numericDocId());
        String applyKey = batch.get(0).path("applyKey").asText();
        String withdrawn = batch.get(2).path("applyId").asText();
        data(json(as(post(BASE + "/withdraw"), applicant, "DOCTOR"),
                Map.of("applyId", withdrawn, "applicantUserId", applicant)));

        // The group approval acts on the two still-pending applies, reports the applyKey as
        // batchId with a totalCount of 2, and both tickets get can_download from
        // approvedCanDownload.
        JsonNode result = data(asAdmin("/approve-by-apply-key", Map.of("applyKey", applyKey,
                "approverUserId", admin, "approvedCanDownload", true)));
        assertThat(result.path("batchId").asText()).isEqualTo(applyKey);
        assertThat(result.path("totalCount").asInt()).isEqualTo(2);
        assertThat(result.path("successItems")).hasSize(2);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM doc_permissions WHERE grantee_id = ? AND can_download",
                Long.class, applicant)).isEqualTo(2);
        // group-children still lists all three applies, the withdrawn one included.
        JsonNode children = data(as(get(BASE + "/group-children").param("applyKey", applyKey), admin, "ADMIN"));
        assertThat(children.findValuesAsText("status")).containsExactlyInAnyOrder("APPROVED", "APPROVED", "WITHDRAWN");

        String otherKey = batchSubmit(applicant, numericDocId(), numericDocId()).get(0).path("applyKey").asText();
        // A key not in UUID form is refused as malformed before any lookup.
        assertThat(refusal(asAdmin("/reject-by-apply-key", Map.of("applyKey", "not-a-uuid",
                "approverUserId", admin, "rejectReason", "x")))).contains("格式非法");
        JsonNode rejected = data(asAdmin("/reject-by-apply-key", Map.of("applyKey", otherKey,
                "approverUserId", admin, "rejectReason", "整组驳回")));
        assertThat(rejected.path("successItems").findValuesAsText("status")).containsExactly("REJECTED", "REJECTED");
    }

    @Test
    void treeListPagesGroupsAndSinglesAndScopesToTheCaller() throws Exception {
        String single = submit(applicant, numericDocId());
        String applyKey = batchSubmit(applicant, numericDocId(), numericDocId()).get(0).path("applyKey").asText();
        String colleague = uid("doctor");
        // Two nodes from the applicant (a single apply and a two-document group) plus a single
        // from a colleague, all carrying the token.
        submit(colleague, numericDocId());

        JsonNode all = data(as(get(BASE + "/tree-list").param("keyword", token), admin, "ADMIN"));
        // total counts top-level nodes, where a group counts once, so 3 nodes cover 4 applies.
        assertThat(all.path("total").asLong()).isEqualTo(3);
        JsonNode group = StreamSupport.stream(all.path("list").spliterator(), false)
                .filter(n -> n.path("isGroup").asBoolean()).findFirst().orElseThrow();
        assertThat(group.path("applyKey").asText()).isEqualTo(applyKey);
        assertThat(group.path("docCount").asInt()).isEqualTo(2);
        assertThat(group.path("pendingCount").asInt()).isEqualTo(2);
        assertThat(group.path("children")).hasSize(2);
        // A single node is keyed by its applyId and a group node by "G_" plus its applyKey.
        assertThat(all.path("list").findValuesAsText("nodeKey")).contains(single, "G_" + applyKey);

        // With pageSize 2, the 3 nodes span 2 pages and page 2 holds the last node.
        JsonNode page2 = data(as(get(BASE + "/tree-list").param("keyword", token)
                .param("page", "2").param("pageSize", "2"), admin, "ADMIN"));
        assertThat(page2.path("totalPages").asLong()).isEqualTo(2);
        assertThat(page2.path("list")).hasSize(1);

        // The caller-scoped tree shows only the applicant's 2 nodes, and a colleague asking for
        // the applicant's group gets an empty list rather than a refusal.
        JsonNode mine = data(as(get(BASE + "/applicant/my/tree-list").param("keyword", token), applicant, "DOCTOR"));
        assertThat(mine.path("total").asLong()).isEqualTo(2);
        assertThat(data(as(get(BASE + "/group-children").param("applyKey", applyKey), colleague, "DOCTOR")))
                .isEmpty();

        // A PATIENT caller is refused on all three tree endpoints.
        String patient = uid("patient");
        assertThat(refusal(as(get(BASE + "/tree-list"), patient, "PATIENT"))).contains("仅管理员或医生");
        assertThat(refusal(as(get(BASE + "/applicant/my/tree-list"), patient, "PATIENT"))).contains("仅管理员或医生");
        assertThat(refusal(as(get(BASE + "/group-children").param("applyKey", applyKey), patient, "PATIENT")))
                .contains("仅管理员或医生");
    }
}
