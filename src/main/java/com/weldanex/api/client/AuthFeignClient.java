package com.weldanex.api.client;

import com.weldanex.api.dto.UserContextDTO;
import com.weldanex.common.result.Result;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * med-auth 内部接口客户端
 */
@FeignClient(name = "med-auth", contextId = "authFeignClient")
public interface AuthFeignClient {

    /**
     * 查询用户上下文（角色、科室树、医生关联科室）
     */
    @GetMapping("/internal/auth/user-context/{userId}")
    Result<UserContextDTO> getUserContext(@PathVariable("userId") String userId);
}
