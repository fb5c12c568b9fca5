/*
 * Decides whether a user may perform an action on a document, and returns an allow or a deny with
 * either a reason or an optional masking map. decide runs its checks as a fixed chain that stops
 * at the first failure. An emergency flag short-circuits to an audited allow. Otherwise the user's
 * data scope is computed and a matching ACTIVE policy is looked up, then that policy's expiry,
 * JSON action list, JSON environment constraints and JSON masking instruction are checked in turn.
 * Policy lookup tries a per-document CROSS_DOC grant before department-based LOCAL_DEPT grants,
 * which need the document's department resolved through the index service and the department
 * table.
 */
package com.weldanex.perm.engine.core;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.api.client.IndexFeignClient;
import com.weldanex.api.dto.DocMetaDTO;
import com.weldanex.common.result.Result;
import com.weldanex.perm.engine.env.AbacEnvEvaluator;
import com.weldanex.perm.engine.scope.DataScopeCalculator;
import com.weldanex.perm.entity.AuthPermPolicyReadOnly;
import com.weldanex.perm.entity.SysDeptReadOnly;
import com.weldanex.perm.mapper.AuthPermPolicyReadOnlyMapper;
import com.weldanex.perm.mapper.SysDeptReadOnlyMapper;
import com.weldanex.perm.model.dto.ActionContext;
import com.weldanex.perm.model.dto.AuthDecision;
import com.weldanex.perm.model.dto.DataScopeDTO;
import com.weldanex.perm.model.dto.ScopeRequestDTO;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 通用权限判定引擎
 * <p>
 * 判定流程:
 * 1. 调用 DataScopeCalculator 进行数据边界校验
 * 2. 查询 ACTIVE 策略并校验有效期
 * 3. 校验动作权限 (actions 字段)
 * 4. 调用 AbacEnvEvaluator 进行 ABAC 环境属性校验
 * 5. 返回 AuthDecision (含 maskInstruction)
 */
@Component
public class PermissionEngine {

    private static final Logger log = LoggerFactory.getLogger(PermissionEngine.class);

    /**
     * All collaborators are constructor-injected and never reassigned, and the engine keeps no
     * per-request state in fields.
     */
    private final DataScopeCalculator dataScopeCalculator;
    private final AbacEnvEvaluator abacEnvEvaluator;
    private final AuthPermPolicyReadOnlyMapper policyMapper;
    private final ObjectMapper objectMapper;
    private final IndexFeignClient indexFeignClient;
    private final SysDeptReadOnlyMapper deptMapper;

    public PermissionEngine(DataScopeCalculator dataScopeCalculator,
                           AbacEnvEvaluator abacEnvEvaluator,
                           AuthPermPolicyReadOnlyMapper policyMapper,
                           ObjectMapper objectMapper,
                           IndexFeignClient indexFeignClient,
                           SysDeptReadOnlyMapper deptMapper) {
        this.dataScopeCalculator = dataScopeCalculator;
        this.abacEnvEvaluator = abacEnvEvaluator;
        this.policyMapper = policyMapper;
        this.objectMapper = objectMapper;
        this.indexFeignClient = indexFeignClient;
        this.deptMapper = deptMapper;
    }

    /**
     * 综合判定是否允许访问指定文档
     *
     * @param context 动作上下文 (含用户意图、环境信息)
     * @return 判定结果 (含 maskInstruction)
     */
    public AuthDecision decide(ActionContext context) {
        log.debug("开始权限决策: userId={}, docId={}, action={}",
                context.getUserId(), context.getDocId(), context.getRequestedAction());

        // 1. 紧急越权检查 (优先级最高)
        if (context.isEmergencyBreak()) {
            // The audit line is written before returning, with the client IP partly masked; on
            // this path no scope, policy, expiry, action or environment check runs.
            logEmergencyEscalation(context);
            return AuthDecision.emergencyAllow();
        }

        // 2. 数据边界校验 - DataScopeCalculator
        ScopeRequestDTO scopeRequest = new ScopeRequestDTO();
        // The scope request carries only the user id, so the computed scope does not depend on the
        // document or the action.
        scopeRequest.setUserId(context.getUserId());
        DataScopeDTO dataScope = dataScopeCalculator.calculate(scopeRequest);

        // 检查文档是否在可见范围内 (通过查询 ACTIVE 策略验证)
        AuthPermPolicyReadOnly policy = findMatchingPolicy(context, dataScope);
        // A null here covers both "no grant at all" and "document outside the visible
        // departments", and both get the same message.
        if (policy == null) {
            log.warn("数据边界校验失败: userId={}, docId={}",
                    context.getUserId(), context.getDocId());
            return AuthDecision.deny("无权访问该数据");
        }

        // 3. 策略有效期校验
        if (policy.getExpireTime() != null && policy.getExpireTime().isBefore(LocalDateTime.now())) {
            log.warn("策略已过期: policyId={}, expireTime={}",
                    policy.getPolicyId(), policy.getExpireTime());
            return AuthDecision.deny("共享授权已过期");
        }

        // 4. 动作权限校验
        List<String> allowedActions = parseActionsJson(policy.getActions());
        // Matching is an exact, case-sensitive comparison against the policy's JSON array:
        // ["VIEW","DOWNLOAD"] allows "VIEW" but not "view". An absent, empty or unparsable array
        // denies every action.
        if (allowedActions.isEmpty() || !allowedActions.contains(context.getRequestedAction())) {
            log.warn("动作权限不足: userId={}, requestedAction={}",
                    context.getUserId(), context.getRequestedAction());
            return AuthDecision.deny("无此操作权限");
        }

        // 5. ABAC 环境属性校验
        String envConstraintsJson = policy.getEnvConstraints();
        // A null or empty constraint string skips environment checks entirely; otherwise the JSON
        // object is parsed into a map and handed to the evaluator, and a parse error denies.
        if (envConstraintsJson != null && !envConstraintsJson.isEmpty()) {
            try {
                Map<String, Object> envConstraints = objectMapper.readValue(envConstraintsJson,
                        new TypeReference<Map<String, Object>>() {});
                boolean envOk = abacEnvEvaluator.evaluate(envConstraints, context);
                if (!envOk) {
                    // The reason is read straight after evaluate on the same request thread, since
                    // the default evaluator stores it per thread; the generic message is used when
                    // none was recorded.
                    String reason = abacEnvEvaluator.getDenyReason();
                    log.warn("环境校验失败: userId={}, reason={}",
                            context.getUserId(), reason);
                    return AuthDecision.deny(reason != null ? reason : "不满足网络/终端/时间要求");
                }
            } catch (JsonProcessingException e) {
                log.error("环境约束JSON解析异常: policyId={}",
                        policy.getPolicyId(), e);
                return AuthDecision.deny("系统权限策略配置异常，已拒绝访问");
            }
        }

        // 6. 获取脱敏指令 (若有)
        Map<String, Object> maskInstruction = null;
        // Masking is parsed only after all checks pass; with no instruction the allow carries a
        // null map.
        String maskInstructionJson = policy.getMaskInstruction();
        if (maskInstructionJson != null && !maskInstructionJson.isEmpty()) {
            try {
                maskInstruction = objectMapper.readValue(maskInstructionJson,
                        new TypeReference<Map<String, Object>>() {});
            } catch (JsonProcessingException e) {
                log.error("脱敏指令JSON解析异常: policyId={}",
                        policy.getPolicyId(), e);
                // 脱敏指令解析失败时拒绝，避免无脱敏放行
                return AuthDecision.deny("系统权限策略配置异常，已拒绝访问");
            }
        }

        log.debug("权限决策通过: userId={}, docId={}",
                context.getUserId(), context.getDocId());
        return AuthDecision.allow(maskInstruction);
    }

    /**
     * 查找与上下文匹配的 ACTIVE 策略
     */
    private AuthPermPolicyReadOnly findMatchingPolicy(ActionContext context, DataScopeDTO dataScope) {
        // Returns the CROSS_DOC grant when the document is explicitly listed in the scope and such
        // a grant exists, otherwise falls back to LOCAL_DEPT grants, and returns null when neither
        // applies.
        String docId = context.getDocId();
        String userId = context.getUserId();

        // 优先查询 CROSS_DOC 类型策略
        if (dataScope.getExplicitDocIds().contains(docId)) {
            // The query pins target, grantee, grantee type, resource type and status, so it
            // expects at most one row per user and document.
            AuthPermPolicyReadOnly crossDocPolicy = policyMapper.selectOne(
                    new LambdaQueryWrapper<AuthPermPolicyReadOnly>()
                            .eq(AuthPermPolicyReadOnly::getTargetId, docId)
                            .eq(AuthPermPolicyReadOnly::getGranteeId, userId)
                            .eq(AuthPermPolicyReadOnly::getGranteeType, "USER")
                            .eq(AuthPermPolicyReadOnly::getResourceType, "CROSS_DOC")
                            .eq(AuthPermPolicyReadOnly::getStatus, "ACTIVE")
            );
            if (crossDocPolicy != null) {
                return crossDocPolicy;
            }
        }

        // 查询 LOCAL_DEPT 类型策略 (按部门匹配：文档所属科室须在可见科室范围内)
        List<AuthPermPolicyReadOnly> localDeptPolicies = policyMapper.selectList(
                new LambdaQueryWrapper<AuthPermPolicyReadOnly>()
                        .eq(AuthPermPolicyReadOnly::getGranteeId, userId)
                        .eq(AuthPermPolicyReadOnly::getGranteeType, "USER")
                        .eq(AuthPermPolicyReadOnly::getResourceType, "LOCAL_DEPT")
                        .eq(AuthPermPolicyReadOnly::getStatus, "ACTIVE")
        );
        // Checking for department grants before resolving the document's department avoids the
        // remote metadata call when the user has none.
        if (localDeptPolicies.isEmpty()) {
            return null;
        }
        String docDeptId = resolveDocDeptId(docId);
        // The document's own department must be visible; a department that cannot be resolved
        // (null) also denies.
        if (docDeptId == null || !dataScope.getVisibleDeptIds().contains(docDeptId)) {
            return null;
        }

        // The first grant whose target department is visible wins, in the order the mapper returns
        // rows. Example: visible {D1,D2}, document in D1, grants targeting D3 then D2 returns the
        // D2 grant.
        for (AuthPermPolicyReadOnly policy : localDeptPolicies) {
            if (dataScope.getVisibleDeptIds().contains(policy.getTargetId())) {
                return policy;
            }
        }

        return null;
    }

    /**
     * 解析文档所属科室ID：med-index 文档科室编码 → sys_dept 科室ID，无法解析时返回 null
     */
    private String resolveDocDeptId(String docId) {
        Result<DocMetaDTO> meta;
        try {
            // A non-numeric id such as "abc" resolves to null, so the department path denies;
            // other failures of the remote call are not caught here and propagate out of decide.
            meta = indexFeignClient.getDocMeta(Long.parseLong(docId));
        } catch (NumberFormatException e) {
            return null;
        }
        // A failed or empty response, or metadata without a department code, yields null.
        if (meta == null || !meta.isSuccess() || meta.getData() == null || meta.getData().getDeptCode() == null) {
            return null;
        }
        // The index service's department code is mapped to a department id through an
        // active-department lookup, because the scope's visible set is compared against department
        // ids.
        SysDeptReadOnly dept = deptMapper.selectActiveByCode(meta.getData().getDeptCode());
        return dept != null ? dept.getDeptId() : null;
    }

    /**
     * 解析 actions JSON 字段
     */
    private List<String> parseActionsJson(String actionsJson) {
        // Never returns null, so callers can test isEmpty directly; parse errors are logged with
        // the raw JSON.
        if (actionsJson == null || actionsJson.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            return objectMapper.readValue(actionsJson, new TypeReference<List<String>>() {});
        } catch (JsonProcessingException e) {
            log.error("解析actions JSON失败: {}", actionsJson, e);
            return Collections.emptyList();
        }
    }

    /**
     * 紧急越权审计日志
     */
    private void logEmergencyEscalation(ActionContext context) {
        log.warn("[SECURITY_AUDIT] 紧急越权访问: userId={}, docId={}, action={}, clientIp={}",
                context.getUserId(),
                context.getDocId(),
                context.getRequestedAction(),
                maskIp(context.getClientIp()));
    }

    /**
     * IP地址脱敏（只保留前两段）
     */
    private String maskIp(String ip) {
        if (ip == null || ip.length() < 7) {
            return "***";
        }
        String[] parts = ip.split("\\.");
        if (parts.length == 4) {
            return parts[0] + "." + parts[1] + ".*.*";
        }
        return ip.substring(0, 3) + "***";
    }
}
