/*
 * Exposes the internal HTTP endpoints under /internal/perm for permission checks, grant writing
 * and revoking, mask configuration, the global policy, mask and read-access applications with
 * their approvals, document sharing, foreign-document tokens and clearing the scope cache. Nearly
 * every handler passes its validated body or parameters to one of the injected services and wraps
 * the return value with Result.success. The controller keeps no state beyond those service
 * references and a configured token. Several handlers take the caller's identity from
 * UserContextHolder instead of from the request. Only the patient share path does more work after
 * the service call: it reports an outgoing operation through ProcessFeignClient and swallows any
 * failure so the share result is still returned.
 */
package com.weldanex.perm.controller;

import com.weldanex.api.client.ProcessFeignClient;
import com.weldanex.api.dto.ApplyTreeNodeVO;
import com.weldanex.api.dto.ApproveByApplyKeyRequest;
import com.weldanex.api.dto.BatchPermActionResult;
import com.weldanex.api.dto.BatchPermApplyRequest;
import com.weldanex.api.dto.BatchPermApproveRequest;
import com.weldanex.api.dto.BatchPermRejectRequest;
import com.weldanex.api.dto.BatchShareResult;
import com.weldanex.api.dto.DocMaskConfigDTO;
import com.weldanex.api.dto.DocPermApplyActionDTO;
import com.weldanex.api.dto.DocPermApplyAdminPageDTO;
import com.weldanex.api.dto.DocPermApplyDTO;
import com.weldanex.api.dto.DocPermissionGrantDTO;
import com.weldanex.api.dto.DocShareDTO;
import com.weldanex.api.dto.GlobalPolicyDTO;
import com.weldanex.api.dto.MaskApplyActionDTO;
import com.weldanex.api.dto.MaskApplyDTO;
import com.weldanex.api.dto.PermEvaluateRequest;
import com.weldanex.api.dto.PermEvaluateVO;
import com.weldanex.api.dto.RecordOutgoingOperationRequest;
import com.weldanex.api.dto.RejectByApplyKeyRequest;
import com.weldanex.api.dto.ShareGroupDetailDTO;
import com.weldanex.api.dto.ShareTreeNodeVO;
import com.weldanex.api.dto.WithdrawApplyRequest;
import com.weldanex.common.audit.OperLog;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.Result;
import com.weldanex.perm.model.dto.ActionContext;
import com.weldanex.perm.model.dto.AuthDecision;
import com.weldanex.perm.model.dto.DataScopeDTO;
import com.weldanex.perm.model.dto.ScopeRequestDTO;
import com.weldanex.perm.service.IDocMaskApplyService;
import com.weldanex.perm.service.IDocMaskConfigService;
import com.weldanex.perm.service.IDocPermApplyService;
import com.weldanex.perm.service.IDocPermissionGrantService;
import com.weldanex.perm.service.IDocShareService;
import com.weldanex.perm.service.IGlobalPolicyService;
import com.weldanex.perm.service.IPermEvaluateService;
import com.weldanex.perm.service.IPermissionRedisService;
import com.weldanex.perm.service.PermFacadeService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * med-perm 统一权限接口 — 服务唯一入口
 * <p>
 * 所有授权来源（AUTO_DEPT/CONSULT/FOREIGN/APPLY/CROSS_DEPT/ADMIN_SHARE/PATIENT_SHARE）
 * 写入 doc_permissions 的记录均通过 /evaluate 统一校验。
 * <p>
 * 接口分类：
 * - 权限验票（evaluate / evaluate-anonymous）：基于doc_permissions票据表校验
 * - 实时动作与环境鉴权（evaluate-legacy）：下载/打印按钮实时校验
 * - 授权写入（grant/batch-grant/revoke）：分享/审批通过后调用，写入doc_permissions
 * - 数据边界范围（scope）：供ES搜索使用
 * - 遮挡配置（mask-config CRUD）：精细化遮挡管理
 * - 全局策略（global-policy）
 * - 遮挡审批（mask-apply）：遮挡配置变更申请
 * - 文档借阅审批（perm-apply）：阅读权限申请
 * - 分享管理（share）：创建/撤销/查询分享
 * - 跨院令牌与缓存（foreign/cache）
 */
@RestController
@RequestMapping("/internal/perm")
@Tag(name = "统一权限接口", description = "med-perm服务唯一入口，包含验票/授权/遮掩/申请审批/分享全部接口")
public class InternalPermController {

    /**
     * Used only by notifyOutgoingOperation, to record a warning when the outgoing-operation report
     * fails. No handler logs on its normal path.
     */
    private static final Logger log = LoggerFactory.getLogger(InternalPermController.class);

    /**
     * Backs the real-time action check, the search scope lookup and scope cache clearing. Each of
     * the other service fields covers its own group of endpoints.
     */
    private final PermFacadeService permFacadeService;
    /**
     * Backs both ticket-based evaluation endpoints: the logged-in one takes a full request body
     * and the anonymous one takes only a document ID.
     */
    private final IPermEvaluateService permEvaluateService;
    /**
     * Used only by the single grant, batch grant and revoke endpoints. The share and application
     * endpoints reach their own services instead.
     */
    private final IDocPermissionGrantService docPermissionGrantService;
    /**
     * Read only by getForeignToken.
     */
    private final IPermissionRedisService permissionRedisService;
    /**
     * Serves the six mask-config endpoints: create, update, three lookups and delete.
     */
    private final IDocMaskConfigService docMaskConfigService;
    /**
     * Serves the mask application endpoints, including the direct configuration path that skips
     * approval.
     */
    private final IDocMaskApplyService docMaskApplyService;
    /**
     * Serves the read-access application endpoints, both single and batch, including the tree
     * views and lazy child loading.
     */
    private final IDocPermApplyService docPermApplyService;
    /**
     * Serves single shares, batch shares, shareKey group lookups and revocation, and the share
     * tree views.
     */
    private final IDocShareService docShareService;
    /**
     * Serves the read and save endpoints for the single global policy record.
     */
    private final IGlobalPolicyService globalPolicyService;
    /**
     * Used only by notifyOutgoingOperation, after a patient share succeeds.
     */
    private final ProcessFeignClient processFeignClient;

    /**
     * The placeholder has a default, so startup does not fail when the property is unset.
     * resolveAuthHeaderForProcess treats a value without text as absent and falls back to the
     * caller's Authorization header.
     */
    @Value("${PROCESS_INTERNAL_AUTH_TOKEN:}")
    private String processInternalAuthToken;

    /**
     * Constructor injection of all ten collaborators. Every collaborator field is final and set
     * once here. The token field is the only non-final field and is filled by property injection.
     */
    public InternalPermController(
            PermFacadeService permFacadeService,
            IPermEvaluateService permEvaluateService,
            IDocPermissionGrantService docPermissionGrantService,
            IPermissionRedisService permissionRedisService,
            IDocMaskConfigService docMaskConfigService,
            IDocMaskApplyService docMaskApplyService,
            IDocPermApplyService docPermApplyService,
            IDocShareService docShareService,
            IGlobalPolicyService globalPolicyService,
            ProcessFeignClient processFeignClient) {
        this.permFacadeService = permFacadeService;
        this.permEvaluateService = permEvaluateService;
        this.docPermissionGrantService = docPermissionGrantService;
        this.permissionRedisService = permissionRedisService;
        this.docMaskConfigService = docMaskConfigService;
        this.docMaskApplyService = docMaskApplyService;
        this.docPermApplyService = docPermApplyService;
        this.docShareService = docShareService;
        this.globalPolicyService = globalPolicyService;
        this.processFeignClient = processFeignClient;
    }

    // ====================== 核心门面接口 ======================

    /**
     * 权限验票：基于doc_permissions票据表进行统一权限校验
     * <p>
     * 所有 auth_source (AUTO_DEPT/CONSULT/FOREIGN/APPLY/CROSS_DEPT/ADMIN_SHARE/PATIENT_SHARE)
     * 写入 doc_permissions 表的记录均通过此接口校验，返回遮挡配置和可见页码。
     */
    @PostMapping("/evaluate")
    @Operation(summary = "权限验票接口",
            description = "基于doc_permissions票据表进行统一权限校验。所有授权来源(AUTO_DEPT/CONSULT/FOREIGN/APPLY/"
                    + "CROSS_DEPT/ADMIN_SHARE/PATIENT_SHARE)写入的记录均通过此接口校验。"
                    + "返回遮掩配置和可见页码。")
    public Result<PermEvaluateVO> evaluatePermission(@Valid @RequestBody PermEvaluateRequest request) {
        // Because of @Valid, a body that fails its constraints is rejected before this call. The
        // service result is passed to Result.success unchanged.
        PermEvaluateVO result = permEvaluateService.evaluatePermission(request);
        return Result.success(result);
    }

    /**
     * 匿名权限评估接口：查询文档中granteeId='*'的通配授权记录
     * <p>
     * 用于未登录用户访问文档时的权限判断，返回对应的权限和遮挡配置。
     */
    @GetMapping("/evaluate-anonymous")
    @Operation(summary = "匿名权限评估接口",
            description = "查询文档中granteeId='*'的通配授权记录，返回对应的权限和遮掩配置。"
                    + "用于未登录用户访问文档的场景。")
    public Result<PermEvaluateVO> evaluateAnonymousPermission(@RequestParam("docId") String docId) {
        // docId is a required query parameter, so a request without it is rejected by Spring
        // before this line. No caller identity is read here, unlike the handlers that consult
        // UserContextHolder.
        PermEvaluateVO result = permEvaluateService.evaluateAnonymousPermission(docId);
        return Result.success(result);
    }

    /**
     * 实时动作与环境鉴权：供下载/打印按钮使用
     * <p>
     * 每次点击必须穿透计算，绝对禁止缓存。
     */
    @PostMapping("/evaluate-legacy")
    @Operation(summary = "实时动作与环境鉴权",
            description = "供下载/打印按钮使用，每次点击必须穿透计算，绝对禁止缓存")
    public Result<AuthDecision> evaluateAction(@Valid @RequestBody ActionContext context) {
        // Goes through the facade rather than the ticket service, so this check follows a
        // different path from /evaluate. The controller itself stores no decision between calls.
        AuthDecision decision = permFacadeService.evaluateAction(context);
        return Result.success(decision);
    }

    // ====================== 授权写入接口（分享/审批通过后调用）======================

    /**
     * 授权记录写入：往doc_permissions表写入授权记录
     * <p>
     * 分享/审批通过后调用此接口创建授权。
     * 支持可见页码(visiblePages)和环境限制(envLimit)。
     */
    @PostMapping("/grant")
    @OperLog(title = "文档授权写入", businessType = "INSERT")
    @Operation(summary = "授权记录写入",
            description = "往doc_permissions表写入授权记录。支持可见页码(visiblePages)和环境限制(envLimit)。"
                    + "分享/审批通过后内部调用此接口创建授权。")
    public Result<String> grantPermission(
            @Valid @RequestBody DocPermissionGrantDTO permission) {
        // The only payload of the response is the ID string the service returns for the written
        // record.
        String permId = docPermissionGrantService.grantPermission(permission);
        return Result.success(permId);
    }

    /**
     * 批量授权记录写入
     */
    @PostMapping("/batch-grant")
    @OperLog(title = "文档批量授权", businessType = "INSERT")
    @Operation(summary = "批量授权记录写入", description = "发证方调用，批量写入授权记录")
    public Result<Void> batchGrantPermission(
            @Valid @RequestBody List<DocPermissionGrantDTO> permissions) {
        // The whole list goes to the service in one call. The response has no per-item outcome, so
        // a caller sees either overall success or the error the service raises.
        docPermissionGrantService.batchGrantPermission(permissions);
        return Result.success();
    }

    /**
     * 撤销授权
     */
    @DeleteMapping("/revoke")
    @OperLog(title = "撤销文档授权", businessType = "DELETE")
    @Operation(summary = "撤销授权", description = "撤销指定文档对指定用户的授权，同步清除Redis缓存")
    public Result<Void> revokePermission(
            @RequestParam String docId,
            @RequestParam String granteeId) {
        // Both parameters are required query parameters. The pair selects the grant to remove, and
        // the service alone decides what happens when nothing matches.
        docPermissionGrantService.revokePermission(docId, granteeId);
        return Result.success();
    }

    // ====================== 数据边界范围接口 ======================

    /**
     * 数据边界范围查询
     * <p>
     * 供ES搜索使用，返回用户可见的科室ID、文档ID、科研库ID列表。
     */
    @PostMapping("/scope")
    @Operation(summary = "获取数据边界范围", description = "供ES搜索使用，返回用户可见的科室ID、文档ID、科研库ID列表")
    public Result<DataScopeDTO> getDataScope(@Valid @RequestBody ScopeRequestDTO request) {
        // Pairs with clearCache below, which calls clearScopeCache on the same facade for one user
        // ID.
        DataScopeDTO scope = permFacadeService.getDataScope(request);
        return Result.success(scope);
    }

    // ====================== 遮挡配置管理接口 ======================

    /**
     * 创建文档遮挡配置
     */
    @PostMapping("/mask-config")
    @OperLog(title = "创建文档遮掩配置", businessType = "INSERT")
    @Operation(summary = "创建遮掩配置", description = "为指定权限记录创建精细化遮掩配置")
    public Result<DocMaskConfigDTO> createMaskConfig(
            @Valid @RequestBody DocMaskConfigDTO dto) {
        // Returns the DTO produced by the service rather than echoing the request body, so the
        // caller reads back what was stored.
        DocMaskConfigDTO created = docMaskConfigService.createMaskConfig(dto);
        return Result.success(created);
    }

    /**
     * 更新文档遮挡配置
     */
    @PutMapping("/mask-config")
    @OperLog(title = "更新文档遮掩配置", businessType = "UPDATE")
    @Operation(summary = "更新遮掩配置", description = "更新指定遮掩配置的遮掩规则、水印设置、打印权限等")
    public Result<DocMaskConfigDTO> updateMaskConfig(
            @Valid @RequestBody DocMaskConfigDTO dto) {
        // Uses the same DTO type as creation. The mapping has no path ID, so the record to update
        // is identified only by fields inside the body.
        DocMaskConfigDTO updated = docMaskConfigService.updateMaskConfig(dto);
        return Result.success(updated);
    }

    /**
     * 按权限ID查询遮挡配置
     */
    @GetMapping("/mask-config/perm/{permId}")
    @Operation(summary = "按权限ID查询遮掩配置", description = "根据权限记录ID查询关联的遮掩配置")
    public Result<DocMaskConfigDTO> getMaskConfigByPermId(
            @PathVariable("permId") String permId) {
        // The permission ID comes from the path. This GET under /mask-config/perm and the DELETE
        // on /mask-config/{configId} differ in HTTP method and segment count, so they never
        // collide.
        DocMaskConfigDTO config = docMaskConfigService.getMaskConfigByPermId(permId);
        return Result.success(config);
    }

    /**
     * 按文档ID和用户ID查询遮挡配置
     * <p>
     * 根据文档ID和用户ID查询该用户对指定文档的遮挡配置，供reader服务调用。
     */
    @GetMapping("/mask-config/doc/{docId}/user/{userId}")
    @Operation(summary = "按文档和用户查询遮掩配置",
            description = "根据文档ID和用户ID查询对应的遮掩配置，供reader服务调用")
    public Result<DocMaskConfigDTO> getMaskConfigByDocIdAndUserId(
            @PathVariable("docId") String docId,
            @PathVariable("userId") String userId) {
        // Both the document and the user come from path segments, not from UserContextHolder. The
        // extra /user/{userId} segments keep this route apart from the by-document list route.
        DocMaskConfigDTO config = docMaskConfigService.getMaskConfigByDocIdAndUserId(docId, userId);
        return Result.success(config);
    }

    /**
     * 按文档ID查询所有遮挡配置
     */
    @GetMapping("/mask-config/doc/{docId}")
    @Operation(summary = "按文档ID查询所有遮掩配置", description = "查询指定文档的所有遮掩配置列表")
    public Result<List<DocMaskConfigDTO>> getMaskConfigsByDocId(
            @PathVariable("docId") String docId) {
        // Unpaged: every configuration the service returns for the document comes back in one
        // response.
        List<DocMaskConfigDTO> configs = docMaskConfigService.getMaskConfigsByDocId(docId);
        return Result.success(configs);
    }

    /**
     * 删除遮挡配置
     */
    @DeleteMapping("/mask-config/{configId}")
    @OperLog(title = "删除文档遮掩配置", businessType = "DELETE")
    @Operation(summary = "删除遮掩配置", description = "逻辑删除指定遮掩配置")
    public Result<Void> deleteMaskConfig(
            @PathVariable("configId") String configId) {
        // Deletion is keyed by the configuration ID alone, unlike the lookups above, which key by
        // permission, document or user.
        docMaskConfigService.deleteMaskConfig(configId);
        return Result.success();
    }

    // ====================== 全局策略接口 ======================

    /**
     * 查询全局策略（供管理员编辑）
     * <p>验票兜底只用已激活行。</p>
     */
    @GetMapping("/global-policy")
    @Operation(summary = "查询全局策略", description = "回显全局单行GLOBAL_DEFAULT，供管理员编辑。验票兜底只用已激活行。")
    public Result<GlobalPolicyDTO> getGlobalPolicy() {
        // Takes no parameters because the policy is a single global record. The admin-oriented
        // getter is the only service method this handler uses.
        GlobalPolicyDTO dto = globalPolicyService.getGlobalPolicyForAdmin();
        return Result.success(dto);
    }

    /**
     * 保存全局策略（管理员调用）
     * <p>upsert全局单行并清验票缓存。仅兜底无个人配置的验票，不覆盖个人显式配置。</p>
     */
    @PutMapping("/global-policy")
    @OperLog(title = "保存全局显示策略", businessType = "UPDATE")
    @Operation(summary = "保存全局策略", description = "upsert全局单行并清验票缓存。仅兜底无个人配置的验票，不覆盖个人显式配置。")
    public Result<GlobalPolicyDTO> saveGlobalPolicy(@Valid @RequestBody GlobalPolicyDTO dto) {
        // Returns the record the service saved, not the request body, so the caller sees what was
        // persisted after the upsert.
        GlobalPolicyDTO saved = globalPolicyService.saveGlobalPolicy(dto);
        return Result.success(saved);
    }

    // ====================== 遮挡配置申请审批接口 ======================

    /**
     * 提交遮挡配置申请
     * <p>
     * 用户已有阅读权限后，申请调整遮挡配置，需管理员审批后生效。
     */
    @PostMapping("/mask-apply/submit")
    @OperLog(title = "提交遮掩配置申请", businessType = "INSERT")
    @Operation(summary = "提交遮掩配置申请", description = "用户已有阅读权限后，申请调整遮掩配置，需管理员审批后生效")
    public Result<MaskApplyDTO> submitMaskApply(
            @Valid @RequestBody MaskApplyDTO dto) {
        // The applicant and target fields come from the body as sent. Unlike the share endpoints,
        // nothing is filled in from UserContextHolder here.
        MaskApplyDTO result = docMaskApplyService.submitApply(dto);
        return Result.success(result);
    }

    /**
     * 管理员直接配置遮挡
     * <p>
     * 管理员直接配置遮挡规则，无需审批，立即生效。
     */
    @PostMapping("/mask-apply/direct")
    @OperLog(title = "管理员直接配置遮掩", businessType = "UPDATE")
    @Operation(summary = "管理员直接配置遮掩", description = "管理员直接配置遮掩规则，无需审批，立即生效")
    public Result<MaskApplyDTO> directConfig(
            @Valid @RequestBody MaskApplyDTO dto) {
        // Same DTO and validation as submit. The two endpoints differ only in which service method
        // handles the body.
        MaskApplyDTO result = docMaskApplyService.directConfig(dto);
        return Result.success(result);
    }

    /**
     * 审批通过遮挡申请
     */
    @PostMapping("/mask-apply/approve")
    @OperLog(title = "审批通过遮掩申请", businessType = "UPDATE")
    @Operation(summary = "审批通过遮掩配置申请", description = "管理员审批通过申请，可调整最终遮掩配置，审批通过后自动创建遮掩配置")
    public Result<MaskApplyDTO> approveMaskApply(
            @Valid @RequestBody MaskApplyActionDTO actionDTO) {
        // Approve and reject both take MaskApplyActionDTO. The service method chosen decides the
        // outcome, so the same body shape can be posted to either path.
        MaskApplyDTO result = docMaskApplyService.approve(actionDTO);
        return Result.success(result);
    }

    /**
     * 拒绝遮挡申请
     */
    @PostMapping("/mask-apply/reject")
    @OperLog(title = "拒绝遮掩申请", businessType = "UPDATE")
    @Operation(summary = "拒绝遮掩配置申请", description = "管理员拒绝申请，需填写拒绝理由")
    public Result<MaskApplyDTO> rejectMaskApply(
            @Valid @RequestBody MaskApplyActionDTO actionDTO) {
        // Returns the application as updated by the service, so the caller can read its new state.
        MaskApplyDTO result = docMaskApplyService.reject(actionDTO);
        return Result.success(result);
    }

    /**
     * 撤回遮挡申请
     */
    @PostMapping("/mask-apply/withdraw")
    @OperLog(title = "撤回遮掩申请", businessType = "UPDATE")
    @Operation(summary = "撤回遮掩配置申请", description = "申请人撤回自己的待审批申请")
    public Result<MaskApplyDTO> withdrawMaskApply(@Valid @RequestBody WithdrawApplyRequest request) {
        // The request fields are passed positionally, application ID first and then applicant user
        // ID. The same WithdrawApplyRequest shape is used by the read-access withdrawal further
        // down.
        MaskApplyDTO result = docMaskApplyService.withdraw(request.getApplyId(), request.getApplicantUserId());
        return Result.success(result);
    }

    /**
     * 查询遮挡配置申请详情
     */
    @GetMapping("/mask-apply/{applyId}")
    @Operation(summary = "查询遮掩配置申请详情", description = "根据申请ID查询申请详情")
    public Result<MaskApplyDTO> getMaskApplyById(
            @PathVariable("applyId") String applyId) {
        // The literal GET path /mask-apply/pending is more specific than this template and is
        // matched first by Spring, so the word pending is never read as an application ID.
        MaskApplyDTO result = docMaskApplyService.getApplyById(applyId);
        return Result.success(result);
    }

    /**
     * 查询用户的遮挡配置申请列表
     */
    @GetMapping("/mask-apply/applicant/{userId}")
    @Operation(summary = "查询用户的遮掩配置申请列表", description = "分页查询指定用户提交的所有遮掩配置申请")
    public Result<PageResult<MaskApplyDTO>> getMaskAppliesByApplicant(
            @PathVariable("userId") String userId,
            @RequestParam(value = "page", defaultValue = "1") Integer page,
            @RequestParam(value = "pageSize", defaultValue = "10") Integer pageSize) {
        // page and pageSize default to 1 and 10 when omitted and are forwarded without range
        // checks, so values such as 0 reach the service unchanged. The user comes from the path.
        PageResult<MaskApplyDTO> results = docMaskApplyService.getAppliesByApplicantPage(userId, page, pageSize);
        return Result.success(results);
    }

    /**
     * 查询文档的遮挡配置申请列表
     */
    @GetMapping("/mask-apply/doc/{docId}")
    @Operation(summary = "查询文档的遮掩配置申请列表", description = "查询指定文档的所有遮掩配置申请")
    public Result<List<MaskApplyDTO>> getMaskAppliesByDocId(
            @PathVariable("docId") String docId) {
        // Unpaged, unlike the applicant list above: every application for the document is returned
        // together.
        List<MaskApplyDTO> results = docMaskApplyService.getAppliesByDocId(docId);
        return Result.success(results);
    }

    /**
     * 查询待审批的遮挡配置申请列表
     */
    @GetMapping("/mask-apply/pending")
    @Operation(summary = "查询待审批的遮掩配置申请列表", description = "查询所有待审批的遮掩配置申请，供管理员审批使用")
    public Result<List<MaskApplyDTO>> getPendingMaskApplies() {
        // No parameters: which applications count as pending is decided entirely inside
        // getPendingApplies, and the result is not paged.
        List<MaskApplyDTO> results = docMaskApplyService.getPendingApplies();
        return Result.success(results);
    }

    // ====================== 文档权限申请审批接口（核心审批流程）======================

    /**
     * 提交文档阅读权限申请
     * <p>
     * 医生向管理员申请阅读文件，需管理员审批后生效；审批通过后写入doc_permissions表。
     */
    @PostMapping("/perm-apply/submit")
    @OperLog(title = "提交文档借阅申请", businessType = "INSERT")
    @Operation(summary = "提交文档阅读权限申请",
            description = "医生向管理员申请阅读文件，需管理员审批后生效。支持细粒度权限：基础权限(读/下载/打印/批注)、可见页码(visiblePages)、遮掩配置(maskConfig)、环境限制(envLimit)。审批通过后写入doc_permissions表，通过POST /internal/perm/evaluate统一校验。")
    public Result<DocPermApplyDTO> submitPermApply(
            @Valid @RequestBody DocPermApplyDTO dto) {
        // Only the application is created at this step. This handler makes no grant-service call
        // of its own.
        DocPermApplyDTO result = docPermApplyService.submitApply(dto);
        return Result.success(result);
    }

    /**
     * 批量提交文档阅读权限申请
     * <p>
     * 医生一次选择多个文档批量申请阅读权限。申请人信息、申请理由、默认权限统一在批次级填写，
     * 单文档只需传docId。自动跳过已存在PENDING状态的申请，避免重复提交。
     */
    @PostMapping("/perm-apply/batch-submit")
    @OperLog(title = "批量提交文档借阅申请", businessType = "INSERT")
    @Operation(summary = "批量提交文档阅读权限申请",
            description = "医生一次选择多个文档批量申请阅读权限。申请人信息、申请理由、默认权限统一在批次级填写，单文档只需传docId。自动跳过已存在PENDING状态的申请，避免重复提交。")
    public Result<List<DocPermApplyDTO>> batchSubmitPermApply(
            @Valid @RequestBody BatchPermApplyRequest request) {
        // The whole batch goes to one service call. The returned list is whatever batchSubmitApply
        // produced for the submitted documents.
        List<DocPermApplyDTO> results = docPermApplyService.batchSubmitApply(request);
        return Result.success(results);
    }

    /**
     * 审批通过文档借阅申请
     * <p>
     * 审批通过后，自动创建授权记录(doc_permissions)。
     */
    @PostMapping("/perm-apply/approve")
    @OperLog(title = "审批通过文档借阅申请", businessType = "UPDATE")
    @Operation(summary = "审批通过文档权限申请", description = "管理员审批通过申请，可调整最终权限。审批通过后自动创建授权记录，通过evaluate接口统一校验。")
    public Result<DocPermApplyDTO> approvePermApply(
            @Valid @RequestBody DocPermApplyActionDTO actionDTO) {
        // Grant creation happens inside approve. This handler makes no direct call to the grant
        // service.
        DocPermApplyDTO result = docPermApplyService.approve(actionDTO);
        return Result.success(result);
    }

    /**
     * 拒绝文档借阅申请
     */
    @PostMapping("/perm-apply/reject")
    @OperLog(title = "拒绝文档借阅申请", businessType = "UPDATE")
    @Operation(summary = "拒绝文档权限申请", description = "管理员拒绝申请，需填写拒绝理由(rejectReason)")
    public Result<DocPermApplyDTO> rejectPermApply(
            @Valid @RequestBody DocPermApplyActionDTO actionDTO) {
        // The rejection reason travels in the same DocPermApplyActionDTO type used for approval.
        DocPermApplyDTO result = docPermApplyService.reject(actionDTO);
        return Result.success(result);
    }

    /**
     * 批量审批通过文档借阅申请
     * <p>
     * 管理员一次勾选多个 PENDING 申请，使用同一组审批参数批量通过。
     * <p>
     * 采用「部分成功模型」：单个申请处理失败不影响其他申请，
     * 返回结果含 successItems（成功明细）和 failedItems（失败明细）。
     * <p>
     * 成功处理的申请写入相同的 approveBatchId，便于审计追踪。
     */
    @PostMapping("/perm-apply/batch-approve")
    @OperLog(title = "批量审批通过文档借阅申请", businessType = "UPDATE")
    @Operation(summary = "批量审批通过文档权限申请",
            description = "管理员一次勾选多个PENDING申请，使用同一组审批参数批量通过。" +
                    "采用部分成功模型，即使个别申请处理失败也不影响其他；" +
                    "返回结果含successItems成功明细和failedItems失败明细。" +
                    "成功处理的申请会写入相同的approveBatchId便于审计追踪。")
    public Result<BatchPermActionResult> batchApprovePermApply(
            @Valid @RequestBody BatchPermApproveRequest request) {
        // Failures of individual items are reported inside the returned result, which is still
        // wrapped with Result.success. A caller must inspect the failed items rather than rely on
        // the outer result alone.
        BatchPermActionResult result = docPermApplyService.batchApprove(request);
        return Result.success(result);
    }

    /**
     * 批量审批拒绝文档借阅申请
     * <p>
     * 管理员一次勾选多个 PENDING 申请，使用统一的拒绝理由批量拒绝。
     * <p>
     * 采用「部分成功模型」：单个申请处理失败不影响其他申请，
     * 成功处理的申请写入相同的 approveBatchId 便于审计追踪。
     */
    @PostMapping("/perm-apply/batch-reject")
    @OperLog(title = "批量审批拒绝文档借阅申请", businessType = "UPDATE")
    @Operation(summary = "批量审批拒绝文档权限申请",
            description = "管理员一次勾选多个PENDING申请，使用统一的拒绝理由批量拒绝。" +
                    "采用部分成功模型；" +
                    "成功处理的申请写入相同的approveBatchId便于审计追踪。")
    public Result<BatchPermActionResult> batchRejectPermApply(
            @Valid @RequestBody BatchPermRejectRequest request) {
        // Reports per-item outcomes the same way as batch approval, so the failed items need the
        // same inspection by the caller.
        BatchPermActionResult result = docPermApplyService.batchReject(request);
        return Result.success(result);
    }

    /**
     * 按applyKey整组一键审批通过
     * <p>
     * TableTree 父节点点击「整组通过」：按applyKey查出所有PENDING申请，
     * 使用同一组审批权限参数一次性处理。采用部分成功模型，返回的batchId与applyKey一致。
     */
    @PostMapping("/perm-apply/approve-by-apply-key")
    @OperLog(title = "整组审批通过文档借阅申请", businessType = "UPDATE")
    @Operation(summary = "按applyKey整组一键审批通过",
            description = "管理员在TableTree父节点点击「整组通过」：按applyKey查出所有PENDING申请，使用同一组审批权限参数一次性处理。" +
                    "采用部分成功模型；返回batchId与applyKey一致，便于审计。")
    public Result<BatchPermActionResult> approveByApplyKey(
            @Valid @RequestBody ApproveByApplyKeyRequest request) {
        // The set of applications is chosen on the server from the applyKey, unlike batch-approve,
        // where the caller lists the applications itself.
        BatchPermActionResult result = docPermApplyService.approveByApplyKey(request);
        return Result.success(result);
    }

    /**
     * 按applyKey整组一键审批拒绝文档借阅申请
     * <p>
     * TableTree 父节点点击「整组拒绝」：统一使用同一拒绝理由批量处理该applyKey下所有PENDING申请。
     * 采用部分成功模型，返回batchId与applyKey一致。
     */
    @PostMapping("/perm-apply/reject-by-apply-key")
    @OperLog(title = "整组审批拒绝文档借阅申请", businessType = "UPDATE")
    @Operation(summary = "按applyKey整组一键审批拒绝",
            description = "管理员在TableTree父节点点击「整组拒绝」：统一使用同一拒绝理由批量处理该applyKey下所有PENDING申请。" +
                    "采用部分成功模型；返回batchId与applyKey一致。")
    public Result<BatchPermActionResult> rejectByApplyKey(
            @Valid @RequestBody RejectByApplyKeyRequest request) {
        // Mirrors approveByApplyKey. Only the service method and the request type differ.
        BatchPermActionResult result = docPermApplyService.rejectByApplyKey(request);
        return Result.success(result);
    }

    /**
     * 分页查询审批列表（管理员端借阅审批，TableTree树形视图）
     * <p>
     * 分页单元=【applyKey分组+独立申请】，分组父节点isGroup=true并内嵌children子节点。
     * 可选过滤：status按业务状态过滤、keyword模糊搜索文档标题或申请人。
     * 返回statusCounts为全表各状态计数（不受过滤影响），供Tab徽标。
     */
    @GetMapping("/perm-apply/tree-list")
    @Operation(summary = "分页查询审批列表（TableTree树形视图）",
            description = "管理员端借阅审批的树形展示主接口。" +
                    "分页单元=【applyKey分组+独立申请】（确保分页体验与扁平列表一致）。" +
                    "父节点isGroup=true内嵌children（&le;50条时一次性返回，超过则懒加载）。" +
                    "可选过滤：status按业务状态过滤、keyword模糊搜索文档标题或申请人。" +
                    "返回statusCounts为全表各状态计数（不受过滤影响，供Tab徽标）。")
    public Result<IDocPermApplyService.ApplyTreePageResult> getApplyTreeList(
            @RequestParam(value = "page", defaultValue = "1") Integer page,
            @RequestParam(value = "pageSize", defaultValue = "10") Integer pageSize,
            @RequestParam(value = "status", required = false) String status,
            @RequestParam(value = "keyword", required = false) String keyword) {
        // status and keyword are optional and arrive as null when absent. page and pageSize
        // default to 1 and 10. All four are forwarded to the service without change.
        IDocPermApplyService.ApplyTreePageResult result = docPermApplyService.getApplyTreeList(page, pageSize, status, keyword);
        return Result.success(result);
    }

    /**
     * 医生端「我的申请」树形列表（TableTree树形视图）
     * <p>
     * 以 applyKey 分组展示父节点（isGroup=true），子节点为该批次下各个文档，
     * 与管理员审批列表的树形结构一致。
     * <p>
     * 可选过滤：status 按业务状态过滤、keyword 模糊匹配。
     */
    @GetMapping("/perm-apply/applicant/my/tree-list")
    @Operation(summary = "医生端我的申请（TableTree树形视图）",
            description = "医生端查看自己提交的申请列表，按 applyKey 分组树状展示。" +
                    "结构与管理员审批列表完全一致（isGroup=true父节点+isGroup=false子节点）。" +
                    "数据范围自动限定为当前登录医生，无需传申请人ID。")
    public Result<IDocPermApplyService.ApplyTreePageResult> getMyApplyTreeList(
            @RequestParam(value = "page", defaultValue = "1") Integer page,
            @RequestParam(value = "pageSize", defaultValue = "10") Integer pageSize,
            @RequestParam(value = "status", required = false) String status,
            @RequestParam(value = "keyword", required = false) String keyword) {
        // Takes the same parameters and defaults as the admin tree list and forwards them to
        // getApplyTreeList in the same order.
        IDocPermApplyService.ApplyTreePageResult result = docPermApplyService.getApplyTreeList(page, pageSize, status, keyword);
        return Result.success(result);
    }

    /**
     * TableTree 懒加载：查询某个 applyKey 分组的子节点
     * <p>
     * 超大型分组（文档数 > 50）时，前端点击父节点展开图标后调用此接口单独加载子节点。
     * 若 applyKey 不存在或该组无任何申请，返回空数组 []。
     */
    @GetMapping("/perm-apply/group-children")
    @Operation(summary = "TableTree懒加载：查询applyKey分组的子节点",
            description = "超大型分组（文档数>50）时，前端点击父节点展开图标后调用此接口单独加载子节点。" +
                    "applyKey不存在或该组无任何申请时返回空数组[]。")
    public Result<List<ApplyTreeNodeVO>> getApplyGroupChildren(
            @RequestParam("applyKey") String applyKey) {
        // applyKey is a required query parameter. The child nodes are returned as a flat list,
        // with no paging at this level.
        List<ApplyTreeNodeVO> children = docPermApplyService.getApplyGroupChildren(applyKey);
        return Result.success(children);
    }

    /**
     * 撤回文档借阅申请（仅PENDING状态可撤回）
     */
    @PostMapping("/perm-apply/withdraw")
    @OperLog(title = "撤回文档借阅申请", businessType = "UPDATE")
    @Operation(summary = "撤回文档权限申请", description = "申请人撤回自己的待审批申请，仅PENDING状态可撤回")
    public Result<DocPermApplyDTO> withdrawPermApply(@Valid @RequestBody WithdrawApplyRequest request) {
        // Same request shape and positional unpacking as the mask withdrawal endpoint, but handled
        // by the read-access application service.
        DocPermApplyDTO result = docPermApplyService.withdraw(request.getApplyId(), request.getApplicantUserId());
        return Result.success(result);
    }

    /**
     * 查询文档权限申请详情
     */
    @GetMapping("/perm-apply/{applyId}")
    @Operation(summary = "查询文档权限申请详情", description = "根据申请ID查询详情，包含精细化权限参数")
    public Result<DocPermApplyDTO> getPermApplyById(
            @PathVariable("applyId") String applyId) {
        // The literal GET paths /perm-apply/pending, /perm-apply/tree-list and
        // /perm-apply/group-children are matched ahead of this template, so those names are never
        // taken as an application ID.
        DocPermApplyDTO result = docPermApplyService.getApplyById(applyId);
        return Result.success(result);
    }

    /**
     * 查询指定用户的文档权限申请列表
     */
    @GetMapping("/perm-apply/applicant/{userId}")
    @Operation(summary = "查询用户的文档权限申请列表", description = "查询指定医生提交的所有文档权限申请")
    public Result<List<DocPermApplyDTO>> getPermAppliesByApplicant(
            @PathVariable("userId") String userId) {
        // Returns an unpaged list for a user given in the path. The overload below shares this
        // method name but has its own mapping and paging.
        List<DocPermApplyDTO> results = docPermApplyService.getAppliesByApplicant(userId);
        return Result.success(results);
    }

    /**
     * 分页查询当前登录用户的文档权限申请列表
     */
    @GetMapping("/perm-apply/applicant/my")
    @Operation(summary = "查询用户的文档权限申请列表", description = "分页查询当前登录用户提交的所有文档权限申请")
    public Result<PageResult<DocPermApplyDTO>> getPermAppliesByApplicant(
            @RequestParam(value = "page", defaultValue = "1") Integer page,
            @RequestParam(value = "pageSize", defaultValue = "10") Integer pageSize) {
        // The literal path /applicant/my is matched ahead of /applicant/{userId}, so my is never
        // read as a user ID. The ID comes from the login context instead.
        String userId = UserContextHolder.getUserId();
        // Uses the paged service method with defaults of page 1 and size 10.
        PageResult<DocPermApplyDTO> results = docPermApplyService.getAppliesByApplicantPage(userId, page, pageSize);
        return Result.success(results);
    }

    /**
     * 查询文档的权限申请列表
     */
    @GetMapping("/perm-apply/doc/{docId}")
    @Operation(summary = "查询文档的权限申请列表", description = "查询指定文档的所有权限申请")
    public Result<List<DocPermApplyDTO>> getPermAppliesByDocId(
            @PathVariable("docId") String docId) {
        // Unpaged: every read-access application for the document comes back in one list.
        List<DocPermApplyDTO> results = docPermApplyService.getAppliesByDocId(docId);
        return Result.success(results);
    }

    /**
     * 管理员端借阅审批列表（分页）。
     * <p>
     * 返回分页列表 + statusCounts（全表各状态计数，供 Tab 徽标使用）。
     * status 可选：按状态过滤；keyword 可选：模糊搜索文档标题或申请人。
     */
    @GetMapping("/perm-apply/pending")
    @Operation(summary = "分页查询文档权限申请列表",
            description = "管理员端借阅审批主接口。返回分页列表 + 全表各状态数量统计角标statusCounts。"
                    + "可选参数：status按状态过滤(PENDING/APPROVED/REJECTED/WITHDRAWN)，"
                    + "keyword模糊匹配文档标题或申请人姓名。两个参数均向后兼容。")
    public Result<DocPermApplyAdminPageDTO> getPendingPermApplies(
            @RequestParam(value = "page", defaultValue = "1") Integer page,
            @RequestParam(value = "pageSize", defaultValue = "10") Integer pageSize,
            @RequestParam(value = "status", required = false) String status,
            @RequestParam(value = "keyword", required = false) String keyword) {
        // The path reads pending, but the status filter is an optional parameter passed straight
        // to getAllPage. When no status is sent, the service decides which states are included.
        DocPermApplyAdminPageDTO results = docPermApplyService.getAllPage(page, pageSize, status, keyword);
        return Result.success(results);
    }

    // ====================== 文档分享管理接口 ======================

    /**
     * 管理员分享文档
     * <p>
     * 管理员主动向指定医生分享文件，立即生效。
     * 后台自动创建 doc_permissions 授权记录（authSource=ADMIN_SHARE），
     * 权限包通过 POST /internal/perm/evaluate 统一校验。
     * 支持可见页码(visiblePages)、遮挡配置(maskConfig)、环境限制(envLimit)等细粒度权限参数。
     */
    @PostMapping("/share/admin")
    @OperLog(title = "管理员分享文档", businessType = "INSERT")
    @Operation(summary = "管理员分享文档",
            description = "管理员主动向指定医生分享文件，立即生效。自动创建doc_permissions授权记录(authSource=ADMIN_SHARE)，"
                    + "通过evaluate接口统一校验。支持细粒度权限：基础权限、可见页码(visiblePages)、遮掩配置(maskConfig)、环境限制(envLimit)。")
    public Result<DocShareDTO> shareByAdmin(@Valid @RequestBody DocShareDTO dto) {
        // Overwrites any sharerType the client sent, so this endpoint always records an ADMIN
        // share, whatever the body carried.
        dto.setSharerType("ADMIN");
        // The sharer is always the logged-in user. A sharerId in the request body is discarded
        // before the service sees the DTO.
        dto.setSharerId(UserContextHolder.getUserId());
        // The DTO now carries the overwritten sharer fields. The single-share service method
        // receives them together with the client's permission parameters.
        DocShareDTO result = docShareService.shareByAdmin(dto);
        return Result.success(result);
    }

    /**
     * 患者分享文档
     * <p>
     * 患者主动向其他用户分享文件，可设置不同访问权限。
     * 后台自动创建 doc_permissions 授权记录（authSource=PATIENT_SHARE），
     * 权限包通过 POST /internal/perm/evaluate 统一校验。
     * 默认部分脱敏(PARTIAL)，默认30天有效期。分享成功后上报外发操作记录。
     */
    @PostMapping("/share/patient")
    @OperLog(title = "患者分享文档", businessType = "INSERT")
    @Operation(summary = "患者分享文档",
            description = "患者主动向其他用户分享文件，可设置不同访问权限。自动创建doc_permissions授权记录(authSource=PATIENT_SHARE)，"
                    + "通过evaluate接口统一校验。安全策略：默认部分脱敏(PARTIAL)、默认30天有效期。")
    public Result<DocShareDTO> shareByPatient(@Valid @RequestBody DocShareDTO dto, HttpServletRequest request) {
        // Same overwrite as the admin path, but the sharer type is PATIENT, which selects the
        // patient default settings described above.
        dto.setSharerType("PATIENT");
        dto.setSharerId(UserContextHolder.getUserId());
        // Reporting only happens after this returns. If shareByPatient throws, no outgoing record
        // is sent and the error propagates.
        DocShareDTO result = docShareService.shareByPatient(dto);
        // notifyOutgoingOperation catches its own exceptions, so a reporting failure never changes
        // the response built on the next line.
        notifyOutgoingOperation(result, request);
        return Result.success(result);
    }

    /**
     * Builds a RecordOutgoingOperationRequest from the share result and sends it through
     * ProcessFeignClient. Every exception inside is caught and logged, so nothing propagates back
     * to shareByPatient.
     */
    private void notifyOutgoingOperation(DocShareDTO result, HttpServletRequest request) {
        try {
            // Skips reporting when the service returned nothing or the result has no sharer ID
            // with text. Only the returned DTO is checked, not the input DTO set earlier.
            if (result == null || !StringUtils.hasText(result.getSharerId())) {
                return;
            }
            RecordOutgoingOperationRequest body = new RecordOutgoingOperationRequest();
            // Trimmed because hasText also accepts IDs with surrounding spaces. For example, " u1
            // " passes the check above and is sent as "u1".
            body.setUserId(result.getSharerId().trim());
            // The ability code is fixed for this path, since the only caller is the patient share
            // handler.
            body.setAbilityCode("PATIENT_SHARE");
            // Uses the title as the file summary and falls back to the document ID when the title
            // is null, empty or only whitespace. For example, a title of two spaces sends the
            // docId.
            body.setFileSummary(StringUtils.hasText(result.getDocTitle()) ? result.getDocTitle() : result.getDocId());
            body.setResultSummary("患者分享文档成功");
            // Built by string concatenation. docId d1, targetUserId u2 and shareId s3 give
            // {"docId":"d1","targetUserId":"u2","shareId":"s3"}, and a null field is written as
            // the text null inside its quotes.
            body.setResponseData("{\"docId\":\"" + result.getDocId()
                    + "\",\"targetUserId\":\"" + result.getTargetUserId()
                    + "\",\"shareId\":\"" + result.getShareId() + "\"}");

            // Resolved on each call, so a configured token always wins over the patient's own
            // header. The value may be null when neither exists, and the call is still made with
            // it.
            String auth = resolveAuthHeaderForProcess(request);
            // Any exception from the remote call falls to the catch below and becomes a warning
            // log. The share response is unaffected.
            processFeignClient.recordOutgoingOperation(body, auth);
        } catch (Exception e) {
            // 外发上报失败不影响分享主链路，仅记录警告。
            log.warn("上报外发操作记录失败: {}", e.getMessage());
        }
    }

    /**
     * 优先使用配置的内部令牌，否则透传当前请求的 Authorization 头。
     */
    private String resolveAuthHeaderForProcess(HttpServletRequest request) {
        // When a token is configured, it is trimmed and prefixed with Bearer, and the incoming
        // header is ignored entirely.
        if (StringUtils.hasText(processInternalAuthToken)) {
            return "Bearer " + processInternalAuthToken.trim();
        }
        // A null request is tolerated and simply yields no header to forward.
        String auth = request != null ? request.getHeader("Authorization") : null;
        // The incoming header is forwarded trimmed but otherwise unchanged, including its scheme.
        // A blank or missing header gives null rather than an empty string.
        return StringUtils.hasText(auth) ? auth.trim() : null;
    }

    /**
     * 撤销分享
     * <p>
     * 撤销指定分享记录后，同时撤销对应的授权记录。
     * 通过 evaluate 接口校验时会返回 deny。
     */
    @DeleteMapping("/share/revoke/{shareId}")
    @OperLog(title = "撤销文档分享", businessType = "DELETE")
    @Operation(summary = "撤销分享",
            description = "撤销指定的分享记录，同时撤销授权记录。撤销后evaluate校验返回deny。")
    public Result<Void> revokeShare(@PathVariable("shareId") String shareId) {
        // Revokes one share by its path ID. The shareKey endpoint further down revokes a whole
        // group and reports a count instead.
        docShareService.revokeShare(shareId);
        return Result.success();
    }

    /**
     * 查询分享详情
     */
    @GetMapping("/share/{shareId}")
    @Operation(summary = "查询分享详情", description = "根据分享ID查询分享记录详情，包含精细化权限参数")
    public Result<DocShareDTO> getShareById(
            @PathVariable("shareId") String shareId) {
        // The literal GET paths /share/sharer, /share/by-share-key and /share/share-key-children
        // are matched ahead of this template, so those words are never read as share IDs.
        DocShareDTO result = docShareService.getShareById(shareId);
        return Result.success(result);
    }

    /**
     * 查询分享人的分享列表
     * <p>
     * 后端自动获取当前登录用户ID，并按是否管理员确定分享类型（ADMIN/PATIENT），
     * 无需前端传 sharerId/sharerType。
     */
    @GetMapping("/share/sharer")
    @Operation(summary = "查询分享人的分享列表",
            description = "查询当前登录用户发起的所有有效分享记录。后端自动获取登录用户ID和角色，无需前端传参。")
    public Result<List<DocShareDTO>> getSharesBySharer() {
        // Taken from the login context. The client cannot list another user's shares through this
        // endpoint.
        String sharerId = UserContextHolder.getUserId();
        // Derives the type from isAdmin. The value matches what shareByAdmin and shareByPatient
        // stamp on new shares: ADMIN for admins and PATIENT for everyone else.
        String sharerType = UserContextHolder.isAdmin() ? "ADMIN" : "PATIENT";
        // Both values go to the service together, so the selection depends on the pair of user ID
        // and sharer type.
        List<DocShareDTO> results = docShareService.getSharesBySharer(sharerId, sharerType);
        return Result.success(results);
    }

    /**
     * 查询当前用户的所有分享列表（分页，全状态）
     * <p>
     * 返回当前登录用户发起的所有分享记录，包括 ACTIVE 和 REVOKED 状态。
     */
    @GetMapping("/share/sharer/my")
    @Operation(summary = "查询当前用户的所有分享列表", description = "分页查询当前登录用户发起的所有分享记录，包含ACTIVE和REVOKED状态")
    public Result<PageResult<DocShareDTO>> getMyShares(
            @RequestParam(value = "page", defaultValue = "1") Integer page,
            @RequestParam(value = "pageSize", defaultValue = "10") Integer pageSize) {
        // Unlike /share/sharer, no sharer type is derived. Only the user ID is passed to the paged
        // query.
        String userId = UserContextHolder.getUserId();
        // Defaults to page 1 and size 10 when the parameters are omitted.
        PageResult<DocShareDTO> results = docShareService.getAllSharesBySharerPage(userId, page, pageSize);
        return Result.success(results);
    }

    /**
     * 查询用户收到的分享列表
     */
    @GetMapping("/share/received/{targetUserId}")
    @Operation(summary = "查询用户收到的分享列表", description = "查询指定用户收到的所有有效分享记录")
    public Result<List<DocShareDTO>> getSharesByTargetUser(
            @PathVariable("targetUserId") String targetUserId) {
        // The target user comes from the path, and the list is unpaged. The /received/my route
        // below is a literal path that Spring matches first.
        List<DocShareDTO> results = docShareService.getSharesByTargetUser(targetUserId);
        return Result.success(results);
    }

    /**
     * 查询我收到的分享列表（分页）
     * <p>
     * 分页查询当前登录用户收到的有效分享记录。
     * 后端自动从 UserContextHolder 获取登录用户ID，无需前端传 targetUserId。
     */
    @GetMapping("/share/received/my")
    @Operation(summary = "查询我收到的分享列表",
            description = "分页查询当前登录用户收到的所有有效分享记录。后端自动获取登录用户ID，无需前端传targetUserId。")
    public Result<PageResult<DocShareDTO>> getSharesByTargetUserMy(
            @RequestParam(value = "page", defaultValue = "1") Integer page,
            @RequestParam(value = "pageSize", defaultValue = "20") Integer pageSize) {
        // The identity comes from the login context. The default page size on this endpoint is 20,
        // unlike the 10 used by the other paged endpoints in this controller.
        String userId = UserContextHolder.getUserId();
        // The paged variant of the received-share lookup, given the current user instead of a path
        // ID.
        PageResult<DocShareDTO> results = docShareService.getSharesByTargetUserPage(userId, page, pageSize);
        return Result.success(results);
    }

    /**
     * 查询文档的分享列表
     */
    @GetMapping("/share/doc/{docId}")
    @Operation(summary = "查询文档的分享列表", description = "查询指定文档的所有有效分享记录")
    public Result<List<DocShareDTO>> getSharesByDocId(
            @PathVariable("docId") String docId) {
        // Unpaged: every share of the document that the service returns comes back together.
        List<DocShareDTO> results = docShareService.getSharesByDocId(docId);
        return Result.success(results);
    }

    // ====================== 批量分享接口（生成 shareKey）======================

    /**
     * 批量分享多个文档（生成 shareKey）
     * <p>
     * 一次分享多个文档给同一被分享人，所有记录共享 shareKey。
     * 后端自动根据当前登录用户角色推断分享类型（管理员→无脱敏/无过期，患者→部分脱敏/30天过期），
     * 前端无需传 routeType。
     * <p>
     * 采用「部分成功模型」，返回 BatchShareResult 含顶层 shareKey。
     */
    @PostMapping("/share/batch")
    @OperLog(title = "批量分享文档", businessType = "INSERT")
    @Operation(summary = "批量分享多个文档（生成shareKey）",
            description = "一次分享多个文档给同一被分享人，所有记录共享shareKey。后端自动根据当前登录用户角色推断分享类型（管理员→无脱敏/无过期，患者→部分脱敏/30天过期），前端无需传routeType。采用部分成功模型；返回BatchShareResult含顶层shareKey。")
    public Result<BatchShareResult> batchShareDocument(@Valid @RequestBody DocShareDTO dto) {
        // Unlike the two single-share handlers, this one sets no sharerType or sharerId.
        // batchShareDocumentAuto receives the body exactly as the client sent it.
        BatchShareResult result = docShareService.batchShareDocumentAuto(dto);
        return Result.success(result);
    }

    /**
     * 按shareKey查询分享详情（被分享人打开/share?shareKey=xxx时调用）
     * <p>
     * 返回分享详情对象，包含分享人、被分享人、权限配置等公共信息，
     * 以及documents子列表（包含该批次下所有文档的ID/标题/状态）。
     * 若shareKey无效或无可见记录，返回null。
     */
    @GetMapping("/share/by-share-key")
    @Operation(summary = "按shareKey查询分享详情",
            description = "被分享人打开/share?shareKey=xxx时调用此接口，返回分享详情对象。" +
                    "顶层包含分享人/被分享人/权限配置等公共信息，documents子列表包含各文档的ID/标题/状态。" +
                    "null表示shareKey无效或无可见记录，前端跳404或提示'分享不存在'。")
    public Result<ShareGroupDetailDTO> getShareDetailByShareKey(@RequestParam("shareKey") String shareKey) {
        // shareKey is a required query parameter. The service result, null included, is passed to
        // Result.success unchanged.
        ShareGroupDetailDTO detail = docShareService.getShareDetailByShareKey(shareKey);
        return Result.success(detail);
    }

    /**
     * 按shareKey整组一键撤销分享
     * <p>
     * 把该shareKey下所有ACTIVE状态的授权记录统一置为REVOKED，
     * 同步清理Redis缓存。后端自动获取当前登录用户作为操作人，前端无需传operatorId。
     * <p>
     * 采用「部分成功模型」，返回成功撤销的条数，0表示该shareKey下无有效记录可撤销。
     */
    @PostMapping("/share/revoke-by-share-key")
    @OperLog(title = "整组撤销分享", businessType = "DELETE")
    @Operation(summary = "按shareKey整组一键撤销分享",
            description = "把该shareKey下所有ACTIVE状态的授权记录统一置为REVOKED，同步清理Redis缓存。" +
                    "后端自动获取当前登录用户作为操作人，前端无需传operatorId。" +
                    "采用部分成功模型；返回count=成功撤销条数（0=无有效记录可撤销）。")
    public Result<Integer> revokeByShareKey(@RequestParam("shareKey") String shareKey) {
        // The count is the response data. For example, a key whose group holds three active
        // records that all revoke yields 3, and a key with none yields 0.
        int count = docShareService.revokeByShareKey(shareKey);
        return Result.success(count);
    }

    // ====================== TableTree 分享树形查询接口 ======================

    /**
     * 我的分享（TableTree树形视图）
     * <p>
     * 查看当前登录用户发起的分享列表，按 shareKey 分组树状展示。
     * 结构与审批列表一致（isGroup=true父节点+isGroup=false子节点）。
     * <p>
     * 支持管理员和患者双端调用。
     */
    @GetMapping("/share/sharer/my/tree-list")
    @Operation(summary = "我的分享（TableTree树形视图）",
            description = "查看当前登录用户发起的分享列表，按 shareKey 分组树状展示。" +
                    "结构与审批列表一致（isGroup=true父节点+isGroup=false子节点）。" +
                    "数据范围自动限定为当前登录用户发起的分享，支持管理员和患者双端调用。")
    public Result<IDocShareService.ShareTreePageResult> getMyShareTreeList(
            @RequestParam(value = "page", defaultValue = "1") Integer page,
            @RequestParam(value = "pageSize", defaultValue = "10") Integer pageSize,
            @RequestParam(value = "status", required = false) String status,
            @RequestParam(value = "keyword", required = false) String keyword) {
        // Takes the same four parameters and defaults as the application tree lists and forwards
        // them unchanged to getMyShareTreeList.
        IDocShareService.ShareTreePageResult result = docShareService.getMyShareTreeList(page, pageSize, status, keyword);
        return Result.success(result);
    }

    /**
     * TableTree 懒加载：查询某个 shareKey 分组的子节点
     * <p>
     * 超大型分享分组（文档数 > 50）时，前端点击父节点展开后调用此接口单独加载子节点。
     */
    @GetMapping("/share/share-key-children")
    @Operation(summary = "TableTree懒加载：查询shareKey分组的子节点",
            description = "超大型分享分组（文档数>50）时，前端点击父节点展开后调用此接口单独加载子节点。")
    public Result<List<ShareTreeNodeVO>> getShareGroupChildren(@RequestParam String shareKey) {
        // The lazy-load counterpart of the share tree list. It returns a flat list of child nodes
        // for the given shareKey.
        List<ShareTreeNodeVO> children = docShareService.getShareGroupChildren(shareKey);
        return Result.success(children);
    }

    // ====================== 跨院文档缓存接口 ======================

    /**
     * 获取跨院文档访问令牌
     * <p>
     * 从Redis中获取外院文档的访问令牌，供med-search调阅时使用；无令牌时返回null。
     */
    @GetMapping("/foreign/token")
    @Operation(summary = "获取跨院文档访问令牌", description = "从Redis中获取外院文档的访问令牌，供med-search调阅时使用")
    public Result<String> getForeignToken(
            @RequestParam String docId,
            @RequestParam String userId) {
        // The user comes from the query parameter, not from the login context, and both parameters
        // are required.
        String token = permissionRedisService.getForeignToken(docId, userId);
        // A non-empty token is returned as the data. Both a null token and an empty one fall
        // through to the same null response below.
        if (token != null && !token.isEmpty()) {
            return Result.success(token);
        }
        // Reached when no usable token exists. The result is still a success wrapper, so the
        // caller must check the data rather than expect an error.
        return Result.success(null);
    }

    /**
     * 清除用户数据范围缓存
     * <p>
     * 权限变更后调用，清除30秒缓存。
     */
    @DeleteMapping("/cache/{userId}")
    @Operation(summary = "清除用户数据范围缓存", description = "权限变更后调用，清除30秒缓存")
    public Result<Void> clearCache(@PathVariable("userId") String userId) {
        // Calls the same facade that computes getDataScope, for the user given in the path. The
        // response carries no data.
        permFacadeService.clearScopeCache(userId);
        return Result.success();
    }
}
