/*
 * Sends an in-site message to the person a document was shared with, naming the sharer, the
 * document and any share note. The sender comes from the share record and is overridden by the
 * current user context. The send is skipped with a warning if no sender id is left. Content is
 * capped at 200 characters, and any remote failure or exception is logged, never thrown.
 */
package com.weldanex.perm.service;

import com.weldanex.api.client.MessageFeignClient;
import com.weldanex.api.dto.MessageSendDTO;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.result.Result;
import com.weldanex.common.util.UserContextHeaderCodec;
import com.weldanex.perm.entity.DocPermission;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 患者分享文档后向被分享人发送站内消息。
 */
@Component
public class DocShareMessageNotifier {

    private static final Logger log = LoggerFactory.getLogger(DocShareMessageNotifier.class);

    private static final int MESSAGE_TYPE_BUSINESS = 2;
    private static final int MAX_CONTENT_LEN = 200;

    private final MessageFeignClient messageFeignClient;

    public DocShareMessageNotifier(MessageFeignClient messageFeignClient) {
        this.messageFeignClient = messageFeignClient;
    }

    /**
     * Returns with no effect when the share is null or its grantee id is blank.
     */
    public void notifyPatientShare(DocPermission share) {
        if (share == null || !StringUtils.hasText(share.getGranteeId())) {
            return;
        }
        // The record's sharer id and name are only defaults; blank values become an empty id and a
        // fixed default name.
        String senderId = StringUtils.hasText(share.getSharerId()) ? share.getSharerId().trim() : "";
        String senderName = StringUtils.hasText(share.getSharerName()) ? share.getSharerName().trim() : "患者";
        // A non-blank user id or real name from the current context replaces the record value,
        // each field on its own.
        UserContext ctx = UserContextHolder.getContext();
        if (ctx != null) {
            if (StringUtils.hasText(ctx.getUserId())) {
                senderId = ctx.getUserId().trim();
            }
            if (StringUtils.hasText(ctx.getRealName())) {
                senderName = ctx.getRealName().trim();
            }
        }
        // An empty sender id stops the send here, for example when neither the record nor the
        // context carries one.
        if (!StringUtils.hasText(senderId)) {
            log.warn("患者分享站内消息跳过：分享人ID为空, permId={}", share.getPermId());
            return;
        }

        // The label falls back from the trimmed title to the untrimmed doc id and then to a fixed
        // placeholder.
        String docLabel = StringUtils.hasText(share.getDocTitle()) ? share.getDocTitle().trim()
                : (StringUtils.hasText(share.getDocId()) ? share.getDocId() : "未知文档");
        StringBuilder content = new StringBuilder()
                .append(senderName).append(" 向您分享了文档：").append(docLabel);
        // The note is appended only when it is non-blank, so content without a note ends right
        // after the document label.
        if (StringUtils.hasText(share.getShareMessage())) {
            content.append("。留言：").append(share.getShareMessage().trim());
        }

        MessageSendDTO dto = new MessageSendDTO();
        dto.setType(MESSAGE_TYPE_BUSINESS);
        dto.setIsInteraction(0);
        dto.setUserIds(Collections.singletonList(share.getGranteeId().trim()));
        dto.setTitle("收到文档分享");
        // Truncation runs on the whole text, so a long note is cut off, e.g. 210 chars of content
        // become the first 200.
        dto.setContent(truncate(content.toString()));

        // Any exception from the client is caught below, so a failed send never reaches the caller
        // of notifyPatientShare.
        try {
            Result<Void> result = messageFeignClient.sendMessage(senderId,
                    UserContextHeaderCodec.encodeUserDisplayName(senderName), dto);
            if (result != null && result.isSuccess()) {
                log.info("患者分享站内消息已发送: permId={}, targetUser={}", share.getPermId(), share.getGranteeId());
            } else {
                log.warn("患者分享站内消息发送失败: permId={}, targetUser={}, code={}, msg={}",
                        share.getPermId(), share.getGranteeId(),
                        result != null ? result.getCode() : null,
                        result != null ? result.getMsg() : null);
            }
        } catch (Exception e) {
            log.warn("患者分享站内消息发送异常: permId={}, targetUser={}, err={}",
                    share.getPermId(), share.getGranteeId(), e.getMessage());
        }
    }

    /**
     * Returns null or blank input unchanged; otherwise keeps at most the first 200 chars.
     */
    private static String truncate(String value) {
        if (!StringUtils.hasText(value)) {
            return value;
        }
        return value.length() <= MAX_CONTENT_LEN ? value : value.substring(0, MAX_CONTENT_LEN);
    }
}
