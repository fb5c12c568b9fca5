package com.weldanex.api.client;

import com.weldanex.api.dto.MessageSendDTO;
import com.weldanex.common.result.Result;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * med-message 内部接口客户端
 */
@FeignClient(name = "med-message", contextId = "messageFeignClient")
public interface MessageFeignClient {

    /**
     * 发送站内消息（发送人身份放在请求头，姓名需 URL 编码）
     */
    @PostMapping("/internal/message/send")
    Result<Void> sendMessage(@RequestHeader("X-User-Id") String senderId,
                             @RequestHeader("X-User-Name") String encodedSenderName,
                             @RequestBody MessageSendDTO dto);
}
