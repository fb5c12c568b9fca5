/*
 * Checks the scheduled cleanup of expired cross-organization grants against a real database and
 * Redis, both reached through the base class. Each test seeds grants in three places: a
 * doc_foreign_index row, a per-document token key and the user's document set. It then calls
 * cleanupExpiredForeignPermissions once and asserts that an expired grant is gone from all three
 * places, while a grant that expires later or never is kept in all three.
 */
package com.weldanex.perm.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.weldanex.perm.IntegrationTestBase;

import java.time.LocalDateTime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 过期跨院授权清理（每小时定时任务）
 */
class ForeignPermissionCleanupTaskTest extends IntegrationTestBase {

    @Autowired
    private ForeignPermissionCleanupTask cleanupTask;

    /**
     * Every row and key the tests create is tied to this user id, so cleanUp can remove them by it
     * alone.
     */
    private final String user = uid("cu");

    @AfterEach
    void cleanUp() {
        jdbc.update("DELETE FROM doc_foreign_index WHERE target_user_id = ?", user);
        // Token keys are not deleted here: the cleanup is expected to remove the expired one, and
        // the kept ones are deleted inside the second test.
        redis.delete("perm:user:" + user + ":docs");
    }

    @Test
    void expiredGrantRowTokenAndUserDocAreRemoved() {
        // Five minutes in the past, so the grant is already expired when the task runs.
        String docId = grantedDoc(LocalDateTime.now().minusMinutes(5));

        cleanupTask.cleanupExpiredForeignPermissions();

        assertThat(rowCount(docId)).isZero();
        assertThat(redis.hasKey(tokenKey(docId))).isFalse();
        assertThat(redis.opsForSet().isMember(docsKey(), docId)).isFalse();
    }

    @Test
    void unexpiredAndOpenEndedGrantsAreKept() {
        String future = grantedDoc(LocalDateTime.now().plusHours(1));
        // A null expire_time is an open-ended grant, which the cleanup must keep.
        String openEnded = grantedDoc(null);

        cleanupTask.cleanupExpiredForeignPermissions();

        for (String docId : new String[] {future, openEnded}) {
            assertThat(rowCount(docId)).isEqualTo(1);
            assertThat(redis.hasKey(tokenKey(docId))).isTrue();
            assertThat(redis.opsForSet().isMember(docsKey(), docId)).isTrue();
            // Removes the surviving token, since cleanUp deletes only the row and the document
            // set.
            redis.delete(tokenKey(docId));
        }
    }

    /** 模拟一条已落库的跨院授权：表记录 + Redis 令牌 + 用户文档集合 */
    private String grantedDoc(LocalDateTime expireTime) {
        String docId = numericDocId();
        // Status is ACTIVE, so only expire_time separates the expired grant from the grants that
        // must be kept.
        jdbc.update("INSERT INTO doc_foreign_index (doc_id, source_org, target_user_id, access_token, expire_time,"
                + " status) VALUES (?, 'ORG-A', ?, 'tok', ?, 'ACTIVE')", docId, user, expireTime);
        redis.opsForValue().set(tokenKey(docId), "tok");
        redis.opsForSet().add(docsKey(), docId);
        return docId;
    }

    private int rowCount(String docId) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM doc_foreign_index WHERE doc_id = ? AND target_user_id = ?",
                Integer.class, docId, user);
    }

    private String tokenKey(String docId) {
        return "perm:foreign:token:" + docId + ":" + user;
    }

    private String docsKey() {
        return "perm:user:" + user + ":docs";
    }
}
