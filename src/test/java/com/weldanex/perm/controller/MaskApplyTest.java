/*
 * Integration tests for the mask-config application flow: a doctor submits a request tied to a
 * grant (permId) with the masking they want, and an admin approves, rejects or configures
 * directly, while the applicant may withdraw. Each test first creates a USER grant as an admin so
 * a permId exists, then checks the apply record (status, applyType, stored configs) and the config
 * read back by permId. The admin, applicant and docId fields are built from uid and numericDocId
 * when the test instance is created, so lookups by applicant or document find only that instance's
 * applies.
 */
package com.weldanex.perm.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldanex.perm.IntegrationTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 遮掩配置申请（提交、直接配置、审批、拒绝、撤回、查询）
 */
class MaskApplyTest extends IntegrationTestBase {

    private static final String BASE = "/internal/perm/mask-apply";

    private final String admin = uid("admin");
    private final String applicant = uid("doctor");
    private final String docId = numericDocId();

    /**
     * Grants the applicant access to docId as an ADMIN caller and returns the new permId, which
     * applies and configs refer to.
     */
    private String grant() throws Exception {
        return data(json(as(post("/internal/perm/grant"), admin, "ADMIN"), Map.of("docId", docId,
                "granteeId", applicant, "granteeType", "USER", "authSource", "APPLY"))).asText();
    }

    /**
     * Submits as the applicant with keyword masking on, the given keywords and printing off, and
     * returns the apply record.
     */
    private JsonNode submit(String permId, List<String> keywords) throws Exception {
        return data(json(as(post(BASE + "/submit"), applicant, "DOCTOR"), Map.of(
                "applicantUserId", applicant, "applicantUserName", "王医生", "docId", docId, "permId", permId,
                "docTitle", "出院小结", "applyReason", "隐去身份信息",
                "maskConfig", Map.of("keywordMaskEnabled", true, "keywordList", keywords, "printEnabled", false))));
    }

    /**
     * Builds an admin-authenticated POST to a sub-path of BASE, used for approve, reject and
     * direct.
     */
    private MockHttpServletRequestBuilder action(String path, Map<String, Object> body) throws Exception {
        return json(as(post(BASE + path), admin, "ADMIN"), body);
    }

    /**
     * A JSON null node in the result means the grant has no mask config yet.
     */
    private JsonNode configOf(String permId) throws Exception {
        return data(get("/internal/perm/mask-config/perm/" + permId));
    }

    private String status(String applyId) throws Exception {
        return data(get(BASE + "/" + applyId)).path("status").asText();
    }

    @Test
    void submittedApplyIsListedAndApprovalCreatesTheConfig() throws Exception {
        String permId = grant();
        JsonNode submitted = submit(permId, List.of("身份证号"));
        String applyId = submitted.path("applyId").asText();
        assertThat(submitted.path("status").asText()).isEqualTo("PENDING");
        assertThat(submitted.path("applyType").asText()).isEqualTo("APPLY_APPROVE");

        // The requested maskConfig is stored on the apply and read back unchanged before any
        // decision.
        assertThat(data(get(BASE + "/" + applyId)).path("maskConfig").path("keywordList"))
                .hasToString("[\"身份证号\"]");
        assertThat(data(get(BASE + "/pending")).findValuesAsText("applyId")).contains(applyId);
        // The total is 1 because only this test submits under this applicant id.
        assertThat(data(get(BASE + "/applicant/" + applicant)).path("total").asLong()).isEqualTo(1);
        assertThat(data(get(BASE + "/doc/" + docId))).hasSize(1);
        // Submitting alone creates no config; one exists only after approval.
        assertThat(configOf(permId).isNull()).isTrue();

        JsonNode approved = data(action("/approve", Map.of("applyId", applyId,
                "approverUserId", admin, "approverUserName", "管理员")));
        assertThat(approved.path("status").asText()).isEqualTo("APPROVED");
        // The approve response carries the id of the config it created, which must match the
        // config later found by permId.
        String configId = approved.path("createdConfigId").asText();

        JsonNode config = configOf(permId);
        assertThat(config.path("configId").asText()).isEqualTo(configId);
        assertThat(config.path("docId").asText()).isEqualTo(docId);
        assertThat(config.path("keywordList")).hasToString("[\"身份证号\"]");
        assertThat(config.path("printEnabled").asBoolean()).isFalse();
        // An approved apply no longer appears in the pending list.
        assertThat(data(get(BASE + "/pending")).findValuesAsText("applyId")).doesNotContain(applyId);
    }

    @Test
    void directConfigNeedsAnAdminAndUpdatesTheExistingConfig() throws Exception {
        String permId = grant();
        Map<String, Object> body = Map.of("docId", docId, "permId", permId,
                "maskConfig", Map.of("keywordList", List.of("A")));

        // The same body sent by a DOCTOR is refused as admin-only and leaves no config.
        assertThat(refusal(json(as(post(BASE + "/direct"), applicant, "DOCTOR"), body))).contains("仅管理员");
        assertThat(configOf(permId).isNull()).isTrue();

        // A direct config is recorded as an apply of type DIRECT_CONFIG that is already APPROVED,
        // with the admin as applicant.
        JsonNode first = data(action("/direct", body));
        assertThat(first.path("applyType").asText()).isEqualTo("DIRECT_CONFIG");
        assertThat(first.path("status").asText()).isEqualTo("APPROVED");
        assertThat(first.path("applicantUserId").asText()).isEqualTo(admin);
        assertThat(configOf(permId).path("keywordList")).hasToString("[\"A\"]");

        // A second direct config for the same permId reuses the existing config id and replaces
        // its keywords, so the document still has exactly one config.
        JsonNode second = data(action("/direct", Map.of("docId", docId, "permId", permId,
                "maskConfig", Map.of("keywordList", List.of("B")))));
        assertThat(second.path("createdConfigId").asText()).isEqualTo(first.path("createdConfigId").asText());
        assertThat(configOf(permId).path("keywordList")).hasToString("[\"B\"]");
        assertThat(data(get("/internal/perm/mask-config/doc/" + docId))).hasSize(1);
    }

    @Test
    void approverConfigWinsAndOnlyPendingAppliesMove() throws Exception {
        String permId = grant();
        String applyId = submit(permId, List.of("requested")).path("applyId").asText();
        // The approver's approvedMaskConfig overrides the request: the config holds "approved"
        // rather than "requested", and the apply keeps the approved version.
        data(action("/approve", Map.of("applyId", applyId, "approverUserId", admin,
                "approvedMaskConfig", Map.of("keywordList", List.of("approved"), "printEnabled", true))));
        assertThat(configOf(permId).path("keywordList")).hasToString("[\"approved\"]");
        assertThat(data(get(BASE + "/" + applyId)).path("approvedMaskConfig").path("keywordList"))
                .hasToString("[\"approved\"]");

        // Once approved, approve and reject are refused as not pending and withdraw as
        // only-pending, and neither the status nor the config changes.
        assertThat(refusal(action("/approve", Map.of("applyId", applyId, "approverUserId", admin))))
                .contains("不是待审批");
        assertThat(refusal(action("/reject", Map.of("applyId", applyId, "rejectReason", "晚了"))))
                .contains("不是待审批");
        assertThat(refusal(json(as(post(BASE + "/withdraw"), applicant, "DOCTOR"),
                Map.of("applyId", applyId, "applicantUserId", applicant)))).contains("只有待审批");
        assertThat(status(applyId)).isEqualTo("APPROVED");
        assertThat(configOf(permId).path("keywordList")).hasToString("[\"approved\"]");
    }

    @Test
    void rejectNeedsAReasonAndWithdrawIsForTheApplicantOnly() throws Exception {
        String permId = grant();
        String toReject = submit(permId, List.of("r")).path("applyId").asText();
        // A reason of only whitespace counts as empty; the apply stays PENDING after the refusal.
        assertThat(refusal(action("/reject", Map.of("applyId", toReject, "rejectReason", " "))))
                .contains("拒绝原因不能为空");
        assertThat(status(toReject)).isEqualTo("PENDING");
        JsonNode rejected = data(action("/reject", Map.of("applyId", toReject, "rejectReason", "理由不足")));
        assertThat(rejected.path("status").asText()).isEqualTo("REJECTED");
        assertThat(rejected.path("rejectReason").asText()).isEqualTo("理由不足");
        // Rejection creates no config for the grant.
        assertThat(configOf(permId).isNull()).isTrue();

        String toWithdraw = submit(permId, List.of("w")).path("applyId").asText();
        String other = uid("other");
        // Refused both when another user names themselves and when they name the real applicant in
        // the body, so the check follows the caller's identity, not just the body field.
        assertThat(refusal(json(as(post(BASE + "/withdraw"), other, "DOCTOR"),
                Map.of("applyId", toWithdraw, "applicantUserId", other)))).contains("只有申请人本人");
        assertThat(refusal(json(as(post(BASE + "/withdraw"), other, "DOCTOR"),
                Map.of("applyId", toWithdraw, "applicantUserId", applicant)))).contains("只有申请人本人");
        assertThat(status(toWithdraw)).isEqualTo("PENDING");
        // Only the applicant, calling as themselves, moves the apply to WITHDRAWN.
        JsonNode withdrawn = data(json(as(post(BASE + "/withdraw"), applicant, "DOCTOR"),
                Map.of("applyId", toWithdraw, "applicantUserId", applicant)));
        assertThat(withdrawn.path("status").asText()).isEqualTo("WITHDRAWN");
    }
}
