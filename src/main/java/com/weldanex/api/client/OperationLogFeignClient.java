package com.weldanex.api.client;

import com.weldanex.api.dto.OperationLogDTO;
import com.weldanex.common.result.Result;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * med-operation-log 内部接口客户端
 */
@FeignClient(name = "med-operation-log", contextId = "operationLogFeignClient")
public interface OperationLogFeignClient {

    /**
     * 保存操作日志
     */
    @PostMapping("/internal/operation-log/save")
    Result<Void> saveOperationLog(@RequestBody OperationLogDTO dto);
}
