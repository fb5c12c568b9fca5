package com.weldanex.perm.engine.scope;

import com.weldanex.perm.model.dto.DataScopeDTO;
import com.weldanex.perm.model.dto.ScopeRequestDTO;

/**
 * 数据范围计算器接口
 * 负责计算用户可见的科室、文档、科研ID等范围
 */
public interface DataScopeCalculator {
    
    /**
     * 计算用户的数据访问范围
     * @param request 数据范围请求
     * @return 数据范围DTO
     */
    DataScopeDTO calculate(ScopeRequestDTO request);
    
    /**
     * 刷新科室树缓存
     */
    void refreshCache();
}
