/*
 * Passes data-scope requests to DataScopeCalculator and action checks to PermissionEngine. Any
 * exception they throw is logged and turned into the most restrictive answer: an empty
 * DataScopeDTO or a deny decision. A user's cached scope entry is removed from the "perm:scope"
 * cache through the CacheManager. The class holds no state beyond its injected collaborators.
 */
package com.weldanex.perm.service.impl;

import com.weldanex.perm.engine.core.PermissionEngine;
import com.weldanex.perm.engine.scope.DataScopeCalculator;
import com.weldanex.perm.model.dto.ActionContext;
import com.weldanex.perm.model.dto.AuthDecision;
import com.weldanex.perm.model.dto.DataScopeDTO;
import com.weldanex.perm.model.dto.ScopeRequestDTO;
import com.weldanex.perm.service.PermFacadeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

/**
 * 权限门面服务实现
 */
@Service
public class PermFacadeServiceImpl implements PermFacadeService {

    private static final Logger log = LoggerFactory.getLogger(PermFacadeServiceImpl.class);

    private final DataScopeCalculator dataScopeCalculator;
    private final PermissionEngine permissionEngine;
    private final CacheManager cacheManager;

    // 数据范围缓存名称
    private static final String SCOPE_CACHE_NAME = "perm:scope";

    public PermFacadeServiceImpl(DataScopeCalculator dataScopeCalculator,
                                    PermissionEngine permissionEngine,
                                    CacheManager cacheManager) {
        this.dataScopeCalculator = dataScopeCalculator;
        this.permissionEngine = permissionEngine;
        this.cacheManager = cacheManager;
    }

    /**
     * The request must not be null: its userId is read for the debug log outside the try, where a
     * NullPointerException would not be caught.
     */
    @Override
    public DataScopeDTO getDataScope(ScopeRequestDTO request) {
        log.debug("获取数据范围: userId={}", request.getUserId());

        try {
            // Catches every Exception from the calculator, not just known failures.
            return dataScopeCalculator.calculate(request);
        } catch (Exception e) {
            log.error("数据范围计算异常: userId={}", request.getUserId(), e);
            // 发生异常时，返回空范围（安全优先）
            return new DataScopeDTO();
        }
    }

    /**
     * The log arguments are evaluated before the try whatever the log level, so a null context
     * throws uncaught. Exceptions from decide() become a deny decision.
     */
    @Override
    public AuthDecision evaluateAction(ActionContext context) {
        log.debug("实时动作鉴权: userId={}, docId={}, action={}",
                context.getUserId(), context.getDocId(), context.getRequestedAction());

        try {
            return permissionEngine.decide(context);
        } catch (Exception e) {
            log.error("权限决策异常: userId={}, docId={}", context.getUserId(), context.getDocId(), e);
            // 发生异常时，返回拒绝（安全优先）
            return AuthDecision.deny("系统异常，拒绝访问");
        }
    }

    @Override
    public void clearScopeCache(String userId) {
        log.info("清除用户数据范围缓存: userId={}", userId);
        // 直接通过 CacheManager 清除缓存
        Cache cache = cacheManager.getCache(SCOPE_CACHE_NAME);
        if (cache != null) {
            cache.evict(userId);
        }
    }
}
