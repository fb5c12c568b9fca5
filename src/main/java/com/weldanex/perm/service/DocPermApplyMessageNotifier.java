/*
 * Sends an in-site message to the applicant after a document borrowing request is approved or
 * rejected. Both public methods lead into one private send. It picks the sender identity, composes
 * a title and a content line capped at 200 characters, and calls the message client. Delivery is
 * best effort: unusable input returns silently, and remote failures or exceptions are only logged.
 */
package com.weldanex.perm.service;

import com.weldanex.api.client.MessageFeignClient;
import com.weldanex.api.dto.DocPermApplyActionDTO;
import com.weldanex.api.dto.MessageSendDTO;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.result.Result;
import com.weldanex.common.util.UserContextHeaderCodec;
import com.weldanex.perm.entity.DocPermApply;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 文档借阅审批操作后向申请人发送站内消息。
 */
@Component
public class DocPermApplyMessageNotifier {

    private static final Logger log = LoggerFactory.getLogger(DocPermApplyMessageNotifier.class);

    /**
     * Sent as the message type on every notification from this class; the share notifier sends the
     * same value.
     */
    private static final int MESSAGE_TYPE_PERM_APPLY = 2;
    /**
     * Upper bound, counted in Java chars, that truncate applies to the message content; titles are
     * never truncated.
     */
    private static final int MAX_CONTENT_LEN = 200;

    private final MessageFeignClient messageFeignClient;

    public DocPermApplyMessageNotifier(MessageFeignClient messageFeignClient) {
        this.messageFeignClient = messageFeignClient;
    }

    public void notifyApproved(DocPermApply apply, DocPermApplyActionDTO action) {
        send(apply, action, true);
    }

    public void notifyRejected(DocPermApply apply, DocPermApplyActionDTO action) {
        send(apply, action, false);
    }

    /**
     * Returns with no effect when apply or action is null or the applicant id is blank, since
     * there is no recipient.
     */
    private void send(DocPermApply apply, DocPermApplyActionDTO action, boolean approved) {
        if (apply == null || action == null || !StringUtils.hasText(apply.getApplicantUserId())) {
            return;
        }
        // The action DTO gives the first sender values; without them the id becomes an empty
        // string and the name a fixed default.
        String approverId = StringUtils.hasText(action.getApproverUserId())
                ? action.getApproverUserId().trim() : "";
        String approverName = StringUtils.hasText(action.getApproverUserName())
                ? action.getApproverUserName().trim() : "管理员";
        // A non-blank user id or real name on the current context overrides the DTO value, each
        // field on its own.
        UserContext ctx = UserContextHolder.getContext();
        if (ctx != null) {
            if (StringUtils.hasText(ctx.getUserId())) {
                approverId = ctx.getUserId().trim();
            }
            if (StringUtils.hasText(ctx.getRealName())) {
                approverName = ctx.getRealName().trim();
            }
        }

        // The label falls back from the trimmed title to the doc id, which is not trimmed, and
        // then to a fixed placeholder.
        String docLabel = StringUtils.hasText(apply.getDocTitle()) ? apply.getDocTitle().trim()
                : (StringUtils.hasText(apply.getDocId()) ? apply.getDocId() : "未知文档");

        MessageSendDTO dto = new MessageSendDTO();
        dto.setType(MESSAGE_TYPE_PERM_APPLY);
        dto.setIsInteraction(0);
        dto.setUserIds(Collections.singletonList(apply.getApplicantUserId().trim()));

        if (approved) {
            dto.setTitle("借阅申请已通过");
            dto.setContent(truncate("您的文档借阅申请已通过。文档：" + docLabel
                    + "，审批人：" + approverName));
        } else {
            // A blank reject reason is shown as fixed placeholder text rather than being left out
            // of the content.
            String reason = StringUtils.hasText(apply.getRejectReason()) ? apply.getRejectReason().trim() : "未说明";
            dto.setTitle("借阅申请未通过");
            dto.setContent(truncate("您的文档借阅申请未通过。文档：" + docLabel
                    + "，审批人：" + approverName + "，原因：" + reason));
        }

        // The sender id and encoded display name go beside the DTO; approverId can still be an
        // empty string at this point.
        try {
            Result<Void> result = messageFeignClient.sendMessage(
                    approverId,
                    UserContextHeaderCodec.encodeUserDisplayName(approverName),
                    dto);
            // A null result counts as a failure, and its code and message are then logged as null.
            if (result != null && result.isSuccess()) {
                log.info("借阅审批站内消息已发送: applyId={}, applicant={}, approved={}",
                        apply.getApplyId(), apply.getApplicantUserId(), approved);
            } else {
                log.warn("借阅审批站内消息发送失败: applyId={}, applicant={}, code={}, msg={}",
                        apply.getApplyId(), apply.getApplicantUserId(),
                        result != null ? result.getCode() : null,
                        result != null ? result.getMsg() : null);
            }
        } catch (Exception e) {
            // Only the exception message is logged, so callers of notifyApproved and
            // notifyRejected never see a delivery failure.
            log.warn("借阅审批站内消息发送异常: applyId={}, applicant={}, err={}",
                    apply.getApplyId(), apply.getApplicantUserId(), e.getMessage());
        }
    }

    private static String truncate(String value) {
        if (!StringUtils.hasText(value)) {
            return value;
        }
        // Keeps the first 200 chars, e.g. a 230-char content keeps chars 0 to 199; null or blank
        // input is returned unchanged.
        return value.length() <= MAX_CONTENT_LEN ? value : value.substring(0, MAX_CONTENT_LEN);
    }
}
