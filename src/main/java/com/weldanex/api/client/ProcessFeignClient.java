package com.weldanex.api.client;

import com.weldanex.api.dto.RecordOutgoingOperationRequest;
import com.weldanex.common.result.Result;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * med-process 内部接口客户端
 */
@FeignClient(name = "med-process", contextId = "processFeignClient")
public interface ProcessFeignClient {

    /**
     * 上报外发操作记录
     */
    @PostMapping("/internal/process/outgoing-operation")
    Result<Void> recordOutgoingOperation(@RequestBody RecordOutgoingOperationRequest request,
                                         @RequestHeader(value = "Authorization", required = false) String authorization);
}
