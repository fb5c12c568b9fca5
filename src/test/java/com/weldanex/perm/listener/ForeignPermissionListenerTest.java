/*
 * Integration tests for the listener on the foreign-permission queue. Messages go to the default
 * exchange with the queue name as routing key. Their effects are then checked in
 * doc_foreign_index, in Redis (a per-document token key and a per-user document set), and through
 * the foreign token and scope endpoints. A grant must also publish a SYNC_INDEX message on the
 * doc-archived exchange, which the test catches with a temporary queue. Since the listener runs
 * asynchronously, checks poll with a 10 second deadline.
 */
package com.weldanex.perm.listener;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.weldanex.perm.IntegrationTestBase;
import com.weldanex.perm.config.RabbitMqConfig;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.AnonymousQueue;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * 跨院授权（ESB 消息 FOREIGN_GRANT / FOREIGN_REVOKE 与跨院令牌查询）
 */
class ForeignPermissionListenerTest extends IntegrationTestBase {

    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private AmqpAdmin amqpAdmin;
    @Value("${perm.foreign.queue}")
    private String foreignQueue;

    private final String user = uid("fu");

    @AfterEach
    void cleanUp() throws Exception {
        jdbc.update("DELETE FROM doc_foreign_index WHERE target_user_id = ?", user);
        redis.delete("perm:user:" + user + ":docs");
        data(delete("/internal/perm/cache/" + user));
    }

    @Test
    void grantAddsRowTokenScopeAndSyncMessageAndRevokeRemovesThem() throws Exception {
        String docId = numericDocId();
        String token = uid("tok");
        // Nanoseconds are dropped so the string comparison with the stored expire_time can match.
        // LocalDateTime.toString puts a 'T' where the database string has a space.
        LocalDateTime expire = LocalDateTime.now().plusHours(2).withNano(0);
        // A server-named queue is bound with the archived routing key so this test receives its
        // own copy of the sync message. It is deleted in the finally block.
        AnonymousQueue syncQueue = new AnonymousQueue();
        amqpAdmin.declareQueue(syncQueue);
        amqpAdmin.declareBinding(BindingBuilder.bind(syncQueue)
                .to(new DirectExchange(RabbitMqConfig.DOC_ARCHIVED_EXCHANGE)).with(RabbitMqConfig.DOC_ARCHIVED_ROUTING_KEY));
        try {
            Map<String, Object> grant = grant(docId, token, expire.toString());
            // An extra diagnosis_name field must reach the sync message as
            // sourceData.clinical.diagnosisName.
            grant.put("diagnosis_name", "肺炎");
            // The empty exchange name is RabbitMQ's default exchange, which routes by queue name.
            rabbitTemplate.convertAndSend("", foreignQueue, grant);

            JsonNode sync = awaitSyncMessage(syncQueue.getName(), docId);
            assertThat(sync.path("action").asText()).isEqualTo("SYNC_INDEX");
            assertThat(sync.path("sourceData").path("isForeign").asBoolean()).isTrue();
            assertThat(sync.path("sourceData").path("sourceOrgId").asText()).isEqualTo("ORG-A");
            assertThat(sync.path("sourceData").path("clinical").path("diagnosisName").asText()).isEqualTo("肺炎");
        } finally {
            amqpAdmin.deleteQueue(syncQueue.getName());
        }
        Map<String, Object> row = jdbc.queryForMap(
                "SELECT * FROM doc_foreign_index WHERE doc_id = ? AND target_user_id = ?", docId, user);
        assertThat(row.get("status")).isEqualTo("ACTIVE");
        assertThat(row.get("source_org")).isEqualTo("ORG-A");
        assertThat(row.get("expire_time").toString()).startsWith(expire.toString().replace('T', ' '));
        assertThat(tokenOf(docId).asText()).isEqualTo(token);
        // The expiry is two hours ahead, so the token's TTL is at most 7200 seconds. The lower
        // bound of 60 allows for processing time.
        assertThat(redis.getExpire("perm:foreign:token:" + docId + ":" + user)).isBetween(60L, 7200L);
        assertThat(redis.opsForSet().isMember("perm:user:" + user + ":docs", docId)).isTrue();
        // The scope is expected to hold this document as its only foreign entry.
        assertThat(scope().path("foreignDocIds")).hasToString("[\"" + docId + "\"]");

        rabbitTemplate.convertAndSend("", foreignQueue, Map.of(
                "messageType", "FOREIGN_REVOKE", "target_user_id", user, "doc_id", docId));
        // Revoke is handled asynchronously, so the test polls until the row, the token and the set
        // entry are all gone.
        await(() -> rowCount(docId) == 0 && tokenOf(docId).isNull()
                && !redis.opsForSet().isMember("perm:user:" + user + ":docs", docId));
        // The scope answer is cached in Redis, so it must be evicted before the emptied list can
        // be seen.
        data(delete("/internal/perm/cache/" + user));
        assertThat(scope().path("foreignDocIds")).isEmpty();
    }

    @Test
    void grantWithoutTargetUserOrReadableExpiryAndUnknownMessageTypeChangeNothing() throws Exception {
        String docId = numericDocId();
        // Three bad messages for one document: one with no target user, one with an unknown type,
        // and one whose expiry "2030/01/01" is not in ISO form.
        Map<String, Object> noTarget = grant(docId, uid("tok"), LocalDateTime.now().plusHours(1).toString());
        noTarget.remove("target_user_id");
        Map<String, Object> unknown = grant(docId, uid("tok"), LocalDateTime.now().plusHours(1).toString());
        unknown.put("messageType", "FOREIGN_UPDATE");
        rabbitTemplate.convertAndSend("", foreignQueue, noTarget);
        rabbitTemplate.convertAndSend("", foreignQueue, unknown);
        rabbitTemplate.convertAndSend("", foreignQueue, grant(docId, uid("tok"), "2030/01/01"));

        // 之后发送的有效消息生效，说明前三条已被消费
        String sentinelDoc = numericDocId();
        rabbitTemplate.convertAndSend("", foreignQueue,
                grant(sentinelDoc, uid("tok"), LocalDateTime.now().plusHours(1).toString()));
        await(() -> rowCount(sentinelDoc) == 1 && !tokenOf(sentinelDoc).isNull());
        // After the sentinel is seen, this pause leaves extra time before the checks that nothing
        // else happened.
        Thread.sleep(1000);

        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM doc_foreign_index WHERE doc_id = ?",
                Integer.class, docId)).isZero();
        assertThat(tokenOf(docId).isNull()).isTrue();
        // The user's set holds only the sentinel, so none of the three bad messages added an
        // entry.
        assertThat(redis.opsForSet().members("perm:user:" + user + ":docs")).containsExactly(sentinelDoc);
        // The sentinel's token key is removed by hand; cleanUp deletes only the rows, the document
        // set and the scope cache.
        redis.delete("perm:foreign:token:" + sentinelDoc + ":" + user);
    }

    private Map<String, Object> grant(String docId, String token, String expireTime) {
        Map<String, Object> message = new HashMap<>();
        message.put("messageType", "FOREIGN_GRANT");
        message.put("target_user_id", user);
        message.put("doc_id", docId);
        message.put("access_token", token);
        message.put("expire_time", expireTime);
        message.put("source_org", "ORG-A");
        message.put("doc_title", "外院病历");
        return message;
    }

    /**
     * Receives with a 1 second wait for up to 10 seconds. Messages for other documents are
     * consumed and skipped.
     */
    private JsonNode awaitSyncMessage(String queue, String docId) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            Message message = rabbitTemplate.receive(queue, 1000);
            if (message != null) {
                JsonNode body = objectMapper.readTree(message.getBody());
                if (docId.equals(body.path("docId").asText())) {
                    return body;
                }
            }
        }
        throw new AssertionError("no doc.archived message for " + docId);
    }

    /**
     * The checked exception is wrapped so the call can be used inside a BooleanSupplier lambda.
     */
    private JsonNode tokenOf(String docId) {
        try {
            return data(get("/internal/perm/foreign/token").param("docId", docId).param("userId", user));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private int rowCount(String docId) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM doc_foreign_index WHERE doc_id = ? AND target_user_id = ?",
                Integer.class, docId, user);
    }

    private JsonNode scope() throws Exception {
        return data(json(post("/internal/perm/scope"), Map.of("userId", user)));
    }

    /**
     * Checks the condition every 100 ms. Once the deadline has passed and the condition is still
     * false, an AssertionError is thrown.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 10 s");
            }
            Thread.sleep(100);
        }
    }
}
