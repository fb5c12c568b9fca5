package com.weldanex.api.client;

import com.weldanex.api.dto.DocMetaDTO;
import com.weldanex.common.result.Result;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * med-index 内部接口客户端
 */
@FeignClient(name = "med-index", contextId = "indexFeignClient")
public interface IndexFeignClient {

    /**
     * 查询文档元数据
     */
    @GetMapping("/internal/index/doc-meta/{docId}")
    Result<DocMetaDTO> getDocMeta(@PathVariable("docId") Long docId);

    /**
     * 查询分组对应的 index_group.code
     */
    @GetMapping("/internal/index/group-code/{groupId}")
    Result<String> getGroupCode(@PathVariable("groupId") Long groupId);
}
