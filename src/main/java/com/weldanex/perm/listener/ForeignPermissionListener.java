/*
 * Consumes cross-organisation grant and revoke messages sent as JSON text and mirrors them into
 * the foreign-index table and Redis. A grant becomes an ACTIVE DocForeignIndex row, a Redis token
 * that expires with the grant, and an entry in the user's document list, and is then announced as
 * a SYNC_INDEX message. A revoke deletes the row, the cached token and the document entry.
 * Handling failures are logged and swallowed, and token values are masked before message text is
 * logged.
 */
package com.weldanex.perm.listener;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.common.mq.MessageProducer;
import com.weldanex.perm.config.RabbitMqConfig;
import com.weldanex.perm.entity.DocForeignIndex;
import com.weldanex.perm.mapper.DocForeignIndexMapper;
import com.weldanex.perm.service.IPermissionRedisService;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 跨院授权监听器
public class ForeignPermissionListener {
    private static final Logger log = LoggerFactory.getLogger(ForeignPermissionListener.class);

    private final DocForeignIndexMapper docForeignIndexMapper;
    private final IPermissionRedisService permissionRedisService;
    private final ObjectMapper objectMapper;

    private final MessageProducer messageProducer;

    /**
     * These are compared as MESSAGE_TYPE_GRANT.equals(...), so a missing or null messageType falls
     * through to the unknown-type warning instead of throwing.
     */
    private static final String MESSAGE_TYPE_GRANT = "FOREIGN_GRANT";
    private static final String MESSAGE_TYPE_REVOKE = "FOREIGN_REVOKE";

    public ForeignPermissionListener(DocForeignIndexMapper docForeignIndexMapper, 
                                    IPermissionRedisService permissionRedisService,
                                    ObjectMapper objectMapper,
                                    MessageProducer messageProducer) {
        this.docForeignIndexMapper = docForeignIndexMapper;
        this.permissionRedisService = permissionRedisService;
        this.objectMapper = objectMapper;
        this.messageProducer = messageProducer;
    }

    /**
     * Never throws for bad input, because parsing, dispatch and both handlers run inside a single
     * catch that only logs.
     */
    public void handleMessage(String message) {
        log.info("收到ESB消息: {}", maskAccessToken(message));

        try {
            // Text that is not a JSON object, such as an array or malformed JSON, makes readValue
            // throw and ends in the catch below.
            Map<String, Object> payload = objectMapper.readValue(message, Map.class);
            String messageType = (String) payload.get("messageType");

            if (MESSAGE_TYPE_GRANT.equals(messageType)) {
                handleGrantMessage(payload);
            } else if (MESSAGE_TYPE_REVOKE.equals(messageType)) {
                handleRevokeMessage(payload);
            } else {
                log.warn("未知的消息类型: {}", messageType);
            }
        } catch (Exception e) {
            log.error("处理ESB消息异常: message={}", maskAccessToken(message), e);
        }
    }

    private void handleGrantMessage(Map<String, Object> payload) {
        String targetUserId = (String) payload.get("target_user_id");
        String docId = (String) payload.get("doc_id");
        String accessToken = (String) payload.get("access_token");
        String expireTimeStr = (String) payload.get("expire_time");
        String sourceOrg = (String) payload.get("source_org");
        String docTitle = (String) payload.get("doc_title");
        String diagnosisName = (String) payload.get("diagnosis_name");

        // The other fields are optional. For example, a payload with doc_id and target_user_id but
        // no access_token is logged and dropped before anything is written.
        if (targetUserId == null || docId == null || accessToken == null) {
            log.warn("FOREIGN_GRANT消息缺少必要字段: {}", maskAccessToken(String.valueOf(payload)));
            return;
        }

        // A missing expire_time leaves expireTime null. The row is then stored without expiry and
        // no token is cached, yet the document is still added to the user's list.
        LocalDateTime expireTime = null;
        if (expireTimeStr != null) {
            try {
                // LocalDateTime.parse accepts only ISO local date-time text with no offset or
                // zone, so a value ending in Z or +08:00 fails and the whole grant is skipped.
                expireTime = LocalDateTime.parse(expireTimeStr);
            } catch (Exception e) {
                // 过期时间无法解析时不写入授权，避免成为永久有效的跨院授权
                log.warn("解析过期时间失败，忽略该授权: {}", expireTimeStr, e);
                return;
            }
        }

        DocForeignIndex foreignIndex = new DocForeignIndex();
        foreignIndex.setDocId(docId);
        foreignIndex.setSourceOrg(sourceOrg);
        foreignIndex.setTargetUserId(targetUserId);
        foreignIndex.setDocTitle(docTitle);
        foreignIndex.setDiagnosisName(diagnosisName);
        foreignIndex.setAccessToken(accessToken);
        foreignIndex.setExpireTime(expireTime);
        foreignIndex.setStatus("ACTIVE");
        // Each grant inserts a new row even when the same document and user already have one; the
        // revoke path deletes all rows for that pair.
        docForeignIndexMapper.insert(foreignIndex);

        if (expireTime != null) {
            // The count is in whole minutes, truncated: an expiry 90 seconds ahead gives 1, one 59
            // seconds ahead gives 0, and one already past gives a negative count. In the last two
            // cases no token is cached.
            long ttlMinutes = ChronoUnit.MINUTES.between(LocalDateTime.now(), expireTime);
            if (ttlMinutes > 0) {
                permissionRedisService.cacheForeignToken(docId, targetUserId, accessToken, ttlMinutes, TimeUnit.MINUTES);
            }
        }

        permissionRedisService.addUserDocs(targetUserId, Collections.singletonList(docId));

        // This runs after the database and Redis writes and catches its own failures, so a failed
        // publish leaves the grant in place.
        sendForeignDocSyncMessage(docId, sourceOrg, docTitle, diagnosisName);

        log.info("跨院授权处理完成: targetUserId={}, docId={}, sourceOrg={}", 
                targetUserId, docId, sourceOrg);
    }

    private void handleRevokeMessage(Map<String, Object> payload) {
        String targetUserId = (String) payload.get("target_user_id");
        String docId = (String) payload.get("doc_id");

        if (targetUserId == null || docId == null) {
            log.warn("FOREIGN_REVOKE消息缺少必要字段: {}", payload);
            return;
        }

        docForeignIndexMapper.delete(new LambdaQueryWrapper<DocForeignIndex>()
                .eq(DocForeignIndex::getDocId, docId)
                .eq(DocForeignIndex::getTargetUserId, targetUserId));

        // Redis is cleaned only after the delete returns; if the delete throws, the token and the
        // user's document entry are left in Redis.
        permissionRedisService.deleteForeignToken(docId, targetUserId);
        permissionRedisService.removeUserDoc(targetUserId, docId);

        log.info("跨院授权撤销完成: targetUserId={}, docId={}", targetUserId, docId);
    }

    /**
     * sourceData always carries docTitle, isForeign=true and sourceOrgId, any of which may be null
     * except isForeign, and it gains a clinical map only when a diagnosis name is present.
     */
    private void sendForeignDocSyncMessage(String docId, String sourceOrg, String docTitle, String diagnosisName) {
        try {
            Map<String, Object> sourceData = new HashMap<>();
            sourceData.put("docTitle", docTitle);
            sourceData.put("isForeign", true);
            sourceData.put("sourceOrgId", sourceOrg);
            if (diagnosisName != null) {
                Map<String, Object> clinical = new HashMap<>();
                clinical.put("diagnosisName", diagnosisName);
                sourceData.put("clinical", clinical);
            }
            
            Map<String, Object> syncMessage = new HashMap<>();
            syncMessage.put("docId", docId);
            syncMessage.put("action", "SYNC_INDEX");
            syncMessage.put("sourceData", sourceData);
            
            messageProducer.send(
                RabbitMqConfig.DOC_ARCHIVED_EXCHANGE,
                RabbitMqConfig.DOC_ARCHIVED_ROUTING_KEY,
                syncMessage
            );
            
            log.info("外院文档ES同步消息已发送: docId={}, sourceOrg={}", docId, sourceOrg);
        } catch (Exception e) {
            log.error("发送外院文档ES同步消息失败: docId={}, error={}", docId, e.getMessage(), e);
        }
    }

    // 日志输出前隐藏访问令牌
    private static String maskAccessToken(String text) {
        // For {"access_token":"ab12","doc_id":"d1"}, group 1 captures the key up to the opening
        // quote and the value stops at the next quote, giving "access_token":"***". The map form
        // access_token=ab12, doc_id=d1 becomes access_token=***, doc_id=d1, because the value
        // stops at the comma.
        return text == null ? null : text.replaceAll("(access_token\"?\\s*[:=]\\s*\"?)[^\",}]*", "$1***");
    }
}
