/*
 * Integration tests drive the internal grant, batch-grant and revoke endpoints through MockMvc,
 * then check the doc_permissions rows with JDBC, the user's Redis document set and the cached
 * evaluate result. Each test sets up its own users and documents, grants, checks access through
 * the evaluate endpoint, and revokes what it granted so no rows are left behind. Evaluate is the
 * read side: it returns the "allowed" flag, and a successful call is expected to leave a
 * perm:check key in Redis that revoke and regrant must remove.
 */
package com.weldanex.perm.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.weldanex.perm.IntegrationTestBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 授权写入（grant / batch-grant / revoke）与 Redis 用户文档集合、验票缓存同步
 */
class GrantWriteTest extends IntegrationTestBase {

    /**
     * Shorthand for evaluate with the DOC_VIEW action, for checks that only concern viewing.
     */
    private boolean evaluate(String userId, String docId) throws Exception {
        return evaluate(userId, docId, "DOC_VIEW");
    }

    private boolean evaluate(String userId, String docId, String action) throws Exception {
        return data(json(post("/internal/perm/evaluate"),
                Map.of("userId", userId, "docId", docId, "action", action))).path("allowed").asBoolean();
    }

    /**
     * Counts rows for one document and grantee whatever their status, so zero after revoke means
     * the row was deleted, not merely marked.
     */
    private int rows(String docId, String granteeId) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM doc_permissions WHERE doc_id = ? AND grantee_id = ?",
                Integer.class, docId, granteeId);
    }

    /**
     * Smallest valid USER grant body, with authSource APPLY; Map.of is immutable, so a caller that
     * needs extra fields copies it into a HashMap.
     */
    private static Map<String, Object> grant(String docId, String granteeId) {
        return Map.of("docId", docId, "granteeId", granteeId, "granteeType", "USER", "authSource", "APPLY");
    }

    @Test
    void grantThenRevokeClearsRowUserDocEntryAndCachedCheck() throws Exception {
        String docId = numericDocId();
        String user = uid("u");
        String other = uid("u");
        givenUser(user, "PATIENT", List.of(), List.of());
        givenDoc(docId, uid("owner"), "D1", "病历");
        // These keys must match the service's layout: the user's document set and the cached
        // evaluate answer for this user and document.
        String userDocs = "perm:user:" + user + ":docs";
        String check = "perm:check:" + user + ":" + docId;

        String permId = data(json(post("/internal/perm/grant"), grant(docId, user))).asText();
        // A second grantee on the same document lets the test show that revoke removes only the
        // named grantee's row.
        data(json(post("/internal/perm/grant"), grant(docId, other)));
        // The SQL concatenation folds grantee type, auth source and the default ACTIVE status into
        // one string, so a single comparison checks all three.
        assertThat(jdbc.queryForObject("SELECT grantee_type || auth_source || status FROM doc_permissions WHERE perm_id = ?",
                String.class, permId)).isEqualTo("USERAPPLYACTIVE");
        assertThat(evaluate(user, docId)).isTrue();
        // The first evaluate fills the check cache; asserting the key exists here makes its later
        // absence a real eviction, not a key that was never written.
        assertThat(redis.hasKey(check)).isTrue();
        // /grant 本身不写用户文档集合（分享/审批写入），这里预置该条目以验证 revoke 只移除本文档
        redis.opsForSet().add(userDocs, docId, "keep-" + docId);

        data(delete("/internal/perm/revoke").param("docId", docId).param("granteeId", user));

        assertThat(rows(docId, user)).isZero();
        assertThat(rows(docId, other)).isEqualTo(1);
        assertThat(redis.hasKey(check)).isFalse();
        // Only the sibling entry survives, so revoke removed this document's id from the set
        // rather than deleting the whole key.
        assertThat(redis.opsForSet().members(userDocs)).containsExactly("keep-" + docId);
        assertThat(evaluate(user, docId)).isFalse();
        // Cleanup: the set was seeded by the test, and revoking the second grantee leaves the
        // document with no rows.
        redis.delete(userDocs);
        data(delete("/internal/perm/revoke").param("docId", docId).param("granteeId", other));
    }

    @Test
    void regrantEvictsCachedCheckAndReactivatesARevokedRow() throws Exception {
        String docId = numericDocId();
        String user = uid("u");
        givenUser(user, "PATIENT", List.of(), List.of());
        givenDoc(docId, uid("owner"), "D1", "病历");
        // Copied into a HashMap because canDownload is changed between the grant calls.
        Map<String, Object> grant = new HashMap<>(grant(docId, user));
        grant.put("canDownload", true);
        String permId = data(json(post("/internal/perm/grant"), grant)).asText();
        assertThat(evaluate(user, docId, "DOC_DOWNLOAD")).isTrue();

        // Regranting with canDownload false must flip the answer at once, which only holds if the
        // grant evicts the check cached by the previous true evaluate.
        grant.put("canDownload", false);
        data(json(post("/internal/perm/grant"), grant));
        assertThat(evaluate(user, docId, "DOC_DOWNLOAD")).isFalse();

        // Marks the row REVOKED directly in the database; the next grant is expected to reactivate
        // the same permId instead of adding a row.
        jdbc.update("UPDATE doc_permissions SET status = 'REVOKED' WHERE perm_id = ?", permId);
        data(json(post("/internal/perm/grant"), grant));
        assertThat(jdbc.queryForObject("SELECT status FROM doc_permissions WHERE perm_id = ?", String.class, permId))
                .isEqualTo("ACTIVE");
        data(delete("/internal/perm/revoke").param("docId", docId).param("granteeId", user));
    }

    @Test
    void grantRejectsUnknownGranteeTypeAndMissingAuthSource() throws Exception {
        // The document need not exist: both requests fail validation before any write, which the
        // zero count at the end confirms.
        String docId = uid("doc");
        String user = uid("u");
        assertThat(refusal(json(post("/internal/perm/grant"),
                Map.of("docId", docId, "granteeId", user, "granteeType", "GROUP", "authSource", "APPLY"))))
                .contains("USER/ROLE/DEPT");
        assertThat(refusal(json(post("/internal/perm/grant"),
                Map.of("docId", docId, "granteeId", user, "granteeType", "USER"))))
                .contains("授权来源不能为空");
        assertThat(rows(docId, user)).isZero();
    }

    @Test
    void batchGrantWritesEveryRowAndRollsBackWholeBatchOnABadItem() throws Exception {
        String docA = uid("doc");
        String docB = uid("doc");
        String user = uid("u");
        String dept = uid("dept");
        // One batch mixes two USER grants and a DEPT grant with AUTO_DEPT source, so all three
        // rows should exist afterwards.
        data(json(post("/internal/perm/batch-grant"), List.of(grant(docA, user), grant(docB, user),
                Map.of("docId", docA, "granteeId", dept, "granteeType", "DEPT", "authSource", "AUTO_DEPT"))));
        assertThat(rows(docA, user)).isEqualTo(1);
        assertThat(rows(docB, user)).isEqualTo(1);
        assertThat(rows(docA, dept)).isEqualTo(1);

        String docC = uid("doc");
        // The second item has no authSource; the batch is refused and even the valid first item
        // for docC is not written, so the batch succeeds or fails as a whole.
        assertThat(refusal(json(post("/internal/perm/batch-grant"), List.of(grant(docC, user),
                Map.of("docId", docC, "granteeId", dept, "granteeType", "USER"))))).contains("授权来源不能为空");
        assertThat(rows(docC, user)).isZero();

        // Each pair is a docId and a grantee; revoking all three leaves no rows from this test.
        for (String[] p : new String[][] {{docA, user}, {docB, user}, {docA, dept}}) {
            data(delete("/internal/perm/revoke").param("docId", p[0]).param("granteeId", p[1]));
        }
    }
}
