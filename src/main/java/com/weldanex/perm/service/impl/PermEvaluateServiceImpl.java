/*
 * Decides whether a user may view, download or print a document and, when access is allowed, which
 * masking, watermark, print and visible-page settings apply. evaluatePermission runs a fixed
 * chain. It reads a Redis entry keyed by user, document and a field built from the action and the
 * environment. It then fetches the user context from the auth client and the document metadata
 * from the index client. After that come the admin pass, the doctor department-scope pass, a
 * multi-dimension ticket query filtered by action, the empty-docId view channel, and finally time
 * and environment checks on each ticket. Every allowing path goes through applyGlobalFallback or
 * buildResultFromPermission, so global policy fills in settings that were left unset. The
 * department-scope, view-channel and ticket-validation results are written back to the cache, and
 * anonymous requests only consider tickets whose grantee is the wildcard.
 */
package com.weldanex.perm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.api.client.AuthFeignClient;
import com.weldanex.api.client.IndexFeignClient;
import com.weldanex.api.dto.DocMaskConfigDTO;
import com.weldanex.api.dto.DocMetaDTO;
import com.weldanex.api.dto.GlobalPolicyDTO;
import com.weldanex.api.dto.PermEvaluateRequest;
import com.weldanex.api.dto.PermEvaluateVO;
import com.weldanex.api.dto.UserContextDTO;
import com.weldanex.common.result.Result;
import com.weldanex.perm.entity.DocPermission;
import com.weldanex.perm.entity.SysDeptReadOnly;
import com.weldanex.perm.mapper.DocPermissionMapper;
import com.weldanex.perm.mapper.SysDeptReadOnlyMapper;
import com.weldanex.perm.service.IDocMaskConfigService;
import com.weldanex.perm.service.IGlobalPolicyService;
import com.weldanex.perm.service.IPermEvaluateService;
import com.weldanex.perm.service.IPermissionRedisService;
import com.weldanex.perm.util.IpMatchUtil;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 权限核验引擎实现类
 *
 * <p>验票流程：
 * <ol>
 *   <li>查缓存</li>
 *   <li>调用med-auth（Feign）查用户上下文（角色、科室树、医生关联科室）</li>
 *   <li>调用med-index（Feign）查文档元数据（ownerCode/groupId/deptCode/docType）</li>
 *   <li>管理员直接放行</li>
 *   <li>医生科室范围保底判断</li>
 *   <li>多维度查询授权票据</li>
 *   <li>无票据时尝试跨院通道</li>
 *   <li>逐条校验票据有效期及环境限制 → 构建响应VO</li>
 * </ol>
 *
 * <p>科室范围保底判断（在查票据之前）：
 * 如果用户是医生角色，且userContext包含doctorDeptIds/doctorDeptCodes，
 * 则自动将doctorDeptCode与docMeta中的deptCode/groupId→index_group.code比对，
 * 本科室文档直接放行，无需配置票据。
 *
 * <p>跨院通道：
 * docId为空且action为DOC_VIEW时放行（部分脱敏、不允许打印）。
 *
 * <p>匿名用户：
 * 仅基于granteeId='*'的通配授权评估。
 *
 * @see IPermEvaluateService 接口契约
 * @see PermEvaluateVO 权限核验结果（含maskInstruction策略描述）
 */
@Service
public class PermEvaluateServiceImpl implements IPermEvaluateService {

    private static final Logger log = LoggerFactory.getLogger(PermEvaluateServiceImpl.class);

    private final AuthFeignClient authFeignClient;
    private final IndexFeignClient indexFeignClient;
    private final DocPermissionMapper docPermissionMapper;
    /**
     * Used in two places: to convert a ticket's stored maskConfig map into DocMaskConfigDTO, and
     * to serialize and re-read IP whitelists that are not already Lists.
     */
    private final ObjectMapper objectMapper;
    /**
     * Step 1 reads from this cache and cacheAndLog writes to it, both with the same userId, docId
     * and cacheField key, so the two must stay in step.
     */
    private final IPermissionRedisService permissionRedisService;
    private final IDocMaskConfigService docMaskConfigService;
    private final IGlobalPolicyService globalPolicyService;
    /**
     * Read-only department rows, used to map doctor department ids to codes and document codes
     * back to ids.
     */
    private final SysDeptReadOnlyMapper sysDeptReadOnlyMapper;

    // ==================== 系统动作常量 ====================
    /** 系统动作枚举：文档查看 */
    private static final String ACTION_VIEW = "DOC_VIEW";
    /** 系统动作枚举：文档下载 */
    private static final String ACTION_DOWNLOAD = "DOC_DOWNLOAD";
    /** 系统动作枚举：文档打印 */
    private static final String ACTION_PRINT = "DOC_PRINT";

    /**
     * Passed to cachePermissionCheck together with TimeUnit.MINUTES, so a stored verdict is
     * requested to live for five minutes after it was computed.
     */
    private static final long CACHE_TTL_MINUTES = 5;

    /**
     * 构造方法 — 注入所有依赖
     *
     * @param authFeignClient       med-auth Feign客户端
     * @param indexFeignClient      med-index Feign客户端
     * @param docPermissionMapper   权限票据Mapper
     * @param objectMapper          JSON序列化工具
     * @param permissionRedisService 缓存服务
     */
    public PermEvaluateServiceImpl(
            AuthFeignClient authFeignClient,
            IndexFeignClient indexFeignClient,
            DocPermissionMapper docPermissionMapper,
            ObjectMapper objectMapper,
            IPermissionRedisService permissionRedisService,
            IDocMaskConfigService docMaskConfigService,
            IGlobalPolicyService globalPolicyService,
            SysDeptReadOnlyMapper sysDeptReadOnlyMapper) {
        this.authFeignClient = authFeignClient;
        this.indexFeignClient = indexFeignClient;
        this.docPermissionMapper = docPermissionMapper;
        this.objectMapper = objectMapper;
        this.permissionRedisService = permissionRedisService;
        this.docMaskConfigService = docMaskConfigService;
        this.globalPolicyService = globalPolicyService;
        this.sysDeptReadOnlyMapper = sysDeptReadOnlyMapper;
    }

    // ==================== 验票流程 ====================

    /**
     * 权限核验核心方法 — 完整验票流程
     *
     * <p>请求参数说明：
     * <ul>
     *   <li>userId — 用户ID（必须，非匿名请求）</li>
     *   <li>docId — 文档ID（可为空，如跨院场景）</li>
     *   <li>action — 业务动作（DOC_VIEW/DOC_DOWNLOAD/DOC_PRINT）</li>
     *   <li>docDeptCode — 文档所属科室编码（可选）</li>
     *   <li>context — 操作环境上下文（可选，VPN/IP校验）</li>
     * </ul>
     *
     * <p>响应VO说明：
     * <ul>
     *   <li>allowed — 是否允许访问</li>
     *   <li>denyReason — 拒绝原因</li>
     *   <li>desensitizeLevel — 脱敏等级：NONE/PARTIAL/FULL</li>
     *   <li>canPrint — 是否允许打印</li>
     *   <li>maskConfig — 脱敏精细配置</li>
     *   <li>visiblePages — 可见页码，逗号分隔</li>
     *   <li>maskInstruction — 策略描述</li>
     * </ul>
     *
     * @param request 权限核验请求体
     * @return 权限核验结果VO
     */
    @Override
    public PermEvaluateVO evaluatePermission(PermEvaluateRequest request) {
        log.info("╔══════════════════════════════════════════════════════════════╗");
        log.info("║                    开始权限验票                                ║");
        log.info("╚══════════════════════════════════════════════════════════════╝");
        log.info("[请求参数] userId={}, docId={}, action={}, docDeptCode={}, hasContext={}",
                request.getUserId(), request.getDocId(), request.getAction(),
                request.getDocDeptCode(), request.getContext() != null ? "是" : "否");

        // ========== 步骤1: 查Redis缓存 ==========
        PermEvaluateVO cachedResult = permissionRedisService
                .getCachedPermissionCheck(request.getUserId(), request.getDocId(), cacheField(request));
        // A hit returns before any remote call. Changes to tickets, user roles or global policy
        // are therefore not seen until the cache service drops the entry. Because the cache field
        // contains the action and environment, a DOC_VIEW hit never answers a DOC_PRINT request.
        if (cachedResult != null) {
            log.info("[步骤1-缓存] ✅ 命中缓存: userId={}, docId={}, allowed={}, desensitizeLevel={}",
                    request.getUserId(), request.getDocId(),
                    cachedResult.getAllowed(), cachedResult.getDesensitizeLevel());
            return cachedResult;
        }
        log.info("[步骤1-缓存] 未命中缓存，继续验票流程");

        // ========== 步骤2: 调用med-auth获取UserContextDTO ==========
        UserContextDTO userContext = fetchUserContext(request.getUserId());
        // A missing user context denies at once. Unlike document metadata, no later step can run
        // without it: the admin check, the doctor scope and ticket grantee matching all read from
        // it. This deny is not cached.
        if (userContext == null) {
            log.warn("[步骤2-用户上下文] ❌ 获取失败，拒绝访问: userId={}", request.getUserId());
            return PermEvaluateVO.deny("用户身份信息获取失败");
        }
        log.info("[步骤2-用户上下文] ✅ 获取成功: userId={}, userType={}, deptId={}, roleIds={}, deptTreeIds={}, doctorDeptIds={}, doctorDeptCodes={}",
                userContext.getUserId(), userContext.getUserType(),
                userContext.getDeptId(), userContext.getRoleIds(),
                userContext.getDeptTreeIds(), userContext.getDoctorDeptIds(),
                userContext.getDoctorDeptCodes());

        // ========== 步骤3: 调用med-index查文档元数据 ==========
        DocMetaDTO docMeta = fetchDocMeta(request.getDocId());
        // Metadata is optional. When it is null, the owner and group query dimensions and the
        // metadata-based department lookup are switched off, which leaves docId matching and the
        // request's docDeptCode.
        if (docMeta != null) {
            log.info("[步骤3-文档元数据] ✅ 获取成功: docId={}, ownerId={}, ownerCode={}, groupId={}, deptCode={}, docTitle={}",
                    request.getDocId(), docMeta.getOwnerId(), docMeta.getOwnerCode(),
                    docMeta.getGroupId(), docMeta.getDeptCode(), docMeta.getDocTitle());
        } else {
            log.warn("[步骤3-文档元数据] ⚠️ 获取失败或文档不存在: docId={}", request.getDocId());
        }

        // ========== 获取文档类型 ==========
        String docType = fetchDocType(request.getDocId(), docMeta);
        log.info("[步骤3-文档类型] docType={}", docType);

        // ========== 步骤4: 管理员身份豁免校验（admin全开） ==========
        // 管理员角色跳过所有业务科室范围校验，直接放行
        if (userContext.isAdminRole()) {
            log.info("[步骤4-管理员判断] ✅ 用户是管理员，直接放行: userId={}", request.getUserId());
            // The admin result skips department scope and tickets and is returned without being
            // cached, so every admin request repeats steps 2 and 3.
            PermEvaluateVO adminResult = PermEvaluateVO.allow("NONE", true);
            // 管理员放行后仍应用全局兜底策略（补充个人配置缺失的默认值）
            return applyGlobalFallback(adminResult, request.getUserId(), request.getDocId());
        }

        log.info("[步骤4-管理员判断] 用户非管理员，继续执行科室范围判断");

        // ========== 步骤5: 科室范围保底判断（在票据校验之前） ==========
        // 用户医生角色 → 比对doctorDeptCode与文档deptCode/groupId→code → 匹配则直接放行
        log.info("[步骤5-科室范围判断] 开始执行医生科室范围判断...");
        // A non-null return always means access is allowed, because the department-scope method
        // never builds a deny. Null covers three cases: the user is not a doctor, there is no
        // department data, or nothing matched. In each of these the flow falls through to tickets.
        PermEvaluateVO doctorScopeResult = evaluateDoctorDeptScope(request, userContext, docMeta);
        if (doctorScopeResult != null) {
            log.info("[步骤5-科室范围判断] ✅ 科室范围判断有结果: allowed={}, desensitizeLevel={}, canPrint={}",
                    doctorScopeResult.getAllowed(), doctorScopeResult.getDesensitizeLevel(),
                    doctorScopeResult.getCanPrint());
            // 科室范围判断放行后，也应用全局兜底策略
            doctorScopeResult = applyGlobalFallback(doctorScopeResult, request.getUserId(), request.getDocId());
            // The result is stored under the same userId, docId and cacheField key that step 1
            // reads.
            cacheAndLog(request, doctorScopeResult, "步骤5");
            return doctorScopeResult;
        }
        log.info("[步骤5-科室范围判断] 科室范围判断无结果（非医生/科室不匹配/无科室信息），降级到票据校验");

        // ========== 步骤6: 查询授权票据 ==========
        log.info("[步骤6-票据查询] 开始多维度票据查询...");
        // The list is already filtered by action. It is empty both when no ticket matched any
        // dimension or identity and when matching tickets exist but none allows the requested
        // action.
        List<DocPermission> tickets = queryCandidateTickets(request, userContext, docMeta, docType);

        if (tickets == null || tickets.isEmpty()) {
            log.info("[步骤6-票据查询] ❌ 未查询到任何授权票据: userId={}, docId={}",
                    request.getUserId(), request.getDocId());

            // ========== 步骤7: 跨院快速通道 ==========
            log.info("[步骤7-跨院验票] 尝试跨院文档令牌校验...");
            // Reached only when no ticket survived. It returns non-null only for an empty docId
            // with action DOC_VIEW. In that case fetchDocMeta has already returned null, because
            // an empty docId cannot be parsed as a number.
            PermEvaluateVO foreignResult = evaluateForeignPermission(request);
            if (foreignResult != null) {
                log.info("[步骤7-跨院验票] ✅ 跨院验票通过: userId={}, docId={}",
                        request.getUserId(), request.getDocId());
                foreignResult = applyGlobalFallback(foreignResult, request.getUserId(), request.getDocId());
                cacheAndLog(request, foreignResult, "步骤7");
                return foreignResult;
            }

            // 两条路径都无结果 → 拒绝
            log.warn("[步骤7-跨院验票] ❌ 跨院验票也无结果，最终拒绝: userId={}, docId={}",
                    request.getUserId(), request.getDocId());
            // This final deny is not cached, so a grant added later takes effect on the very next
            // request.
            return PermEvaluateVO.deny("无访问授权记录");
        }
        log.info("[步骤6-票据查询] ✅ 查询到 {} 条候选授权票据", tickets.size());

        // ========== 步骤8: 逐条校验票据 ==========
        log.info("[步骤8-票据校验] 开始逐条校验票据...");
        // Only reached with a non-empty list, so the result always carries either the first
        // passing ticket's settings or the reason from the last ticket that failed.
        PermEvaluateVO result = validateTickets(tickets, request);
        log.info("[步骤8-票据校验] 校验完成: userId={}, docId={}, allowed={}, denyReason={}, desensitizeLevel={}, canPrint={}",
                request.getUserId(), request.getDocId(), result.getAllowed(),
                result.getDenyReason(), result.getDesensitizeLevel(), result.getCanPrint());

        // Allow and deny results from ticket validation are both cached, so a deny for an expired
        // ticket or a missing VPN is replayed until the entry expires, even if the client's
        // environment changes without changing the cache field.
        cacheAndLog(request, result, "步骤8");
        log.info("╔══════════════════════════════════════════════════════════════╗");
        log.info("║                    权限验票完成                                 ║");
        log.info("╚══════════════════════════════════════════════════════════════╝");
        return result;
    }

    /**
     * 匿名用户权限评估
     *
     * <p>仅基于granteeId='*'的通配授权评估。跳过：
     * <ul>
     *   <li>med-auth用户信息查询（无需用户上下文）</li>
     *   <li>科室范围保底判断（无需医生身份）</li>
     *   <li>多维度票据查询（仅查通配授权）</li>
     * </ul>
     *
     * @param docId 目标文档ID
     * @return 权限核验结果VO，无通配授权时返回null
     */
    @Override
    public PermEvaluateVO evaluateAnonymousPermission(String docId) {
        log.info("[匿名验票] 开始匿名权限评估: docId={}", docId);

        // 仅查通配授权，评估匿名用户可访问权限
        PermEvaluateVO result = evaluateAnonymousFromPermissions(docId);
        // Anonymous evaluation uses no cache and no user context; every call queries tickets for
        // the docId again.
        if (result != null) {
            log.info("[匿名验票] ✅ 命中通配授权: docId={}, allowed={}, desensitizeLevel={}",
                    docId, result.getAllowed(), result.getDesensitizeLevel());
            return result;
        }

        log.info("[匿名验票] ❌ 文档无匿名访问授权: docId={}", docId);
        // Returns null rather than a deny VO, so the caller decides how a missing anonymous grant
        // is reported.
        return null;
    }

    // ==================== 科室范围保底判断（步骤5） ====================

    /**
     * 科室范围保底判断 — 用户是医生角色时，比对doctorDeptCode与文档科室→code
     *
     * <p>判断逻辑：
     * <ol>
     *   <li>检查用户是否是医生角色，且存在doctorDeptIds/doctorDeptCodes</li>
     *   <li>获取文档科室编码：
     *     <ul>
     *       <li>优先从docMeta获取groupId → Feign查询index_group.code</li>
     *       <li>其次从docMeta获取deptCode</li>
     *       <li>最后从请求参数获取docDeptCode</li>
     *     </ul>
     *   </li>
     *   <li>比对doctorDeptCodes中是否包含文档科室编码</li>
     *   <li>编码不匹配时，反查文档科室deptId，与doctorDeptIds比对</li>
     *   <li>匹配成功 → 直接放行（NONE脱敏 + canPrint=true）</li>
     *   <li>匹配失败 → 返回null，降级到票据校验流程</li>
     * </ol>
     *
     * <p>注意：本方法只管科室范围判断，不处理管理员豁免（管理员已在步骤4提前放行）。
     *
     * @param request      权限验证请求
     * @param userContext  目标用户上下文
     * @param docMeta      文档元数据（含groupId/deptCode，可为null）
     * @return 匹配时返回放行结果VO；非医生/科室不匹配返回null；无科室信息返回null
     */
    private PermEvaluateVO evaluateDoctorDeptScope(PermEvaluateRequest request,
                                                    UserContextDTO userContext,
                                                    DocMetaDTO docMeta) {
        // 检查用户是否是医生角色
        if (!userContext.isDoctor()) {
            // The user type decides; a user who is not a doctor never reaches the code comparison,
            // whatever departments it belongs to.
            log.info("[科室范围-1] 用户类型={}，非医生角色，跳过: userId={}",
                    userContext.getUserType(), request.getUserId());
            return null;
        }
        log.info("[科室范围-2] 用户是医生角色，开始科室范围判断: userId={}", request.getUserId());

        // doctorDeptCodes were filled in fetchUserContext from ACTIVE sys_dept rows for
        // doctorDeptIds. The two lists can differ in length, for example when a listed department
        // is inactive or has no code.
        List<String> doctorDeptIds = userContext.getDoctorDeptIds();
        List<String> doctorDeptCodes = userContext.getDoctorDeptCodes();

        // 如果doctorDeptIds和doctorDeptCodes都为空，说明userContext没有医生科室信息
        if ((doctorDeptIds == null || doctorDeptIds.isEmpty())
                && (doctorDeptCodes == null || doctorDeptCodes.isEmpty())) {
            // With neither ids nor codes there is nothing to compare with, so ticket checking
            // decides.
            log.warn("[科室范围-3] 医生无关联科室列表(doctorDeptIds和doctorDeptCodes均为空)，跳过: userId={}", request.getUserId());
            return null;
        }
        log.info("[科室范围-3] 医生关联科室: userId={}, doctorDeptIds={}, doctorDeptCodes={}",
                request.getUserId(), doctorDeptIds, doctorDeptCodes);

        // 获取文档科室编码 — 优先从docMeta.groupId查询index_group.code
        String docDeptCode = null;
        String matchSource = null;

        // The source order is fixed, and groupId wins whenever it is present. If the group code
        // lookup then fails, docDeptCode stays null and neither docMeta.deptCode nor the request's
        // docDeptCode is tried; the branch below then falls back to resolving the groupId again.
        if (docMeta != null && docMeta.getGroupId() != null) {
            matchSource = "groupId→index_group.code";
            log.info("[科室范围-4] 通过Feign查询index_group.code: groupId={}", docMeta.getGroupId());
            docDeptCode = fetchGroupCode(docMeta.getGroupId());
        } else if (docMeta != null && StringUtils.hasLength(docMeta.getDeptCode())) {
            matchSource = "docMeta.deptCode";
            docDeptCode = docMeta.getDeptCode();
            log.info("[科室范围-4] 使用文档deptCode: deptCode={}", docDeptCode);
        } else if (StringUtils.hasLength(request.getDocDeptCode())) {
            matchSource = "requestDeptCode";
            docDeptCode = request.getDocDeptCode();
            log.info("[科室范围-4] 使用请求传入deptCode: deptCode={}", docDeptCode);
        }

        // This fallback branch runs when no document code was found or the doctor has no codes.
        // With a code, the code's ACTIVE department id is used; without one, the groupId goes
        // through index_group.code to a department id. Example: the code is null, groupId 7
        // resolves to a code whose department id is 1001, and doctorDeptIds is ["1001"], so access
        // is allowed.
        if (docDeptCode == null || doctorDeptCodes == null || doctorDeptCodes.isEmpty()) {
            // 文档无科室编码 或 医生无科室编码列表 → 尝试用deptId匹配（降级方案）
            String docDeptId = null;
            if (docDeptCode != null) {
                docDeptId = resolveDeptIdByCode(docDeptCode);
            } else if (docMeta != null && docMeta.getGroupId() != null) {
                docDeptId = resolveDeptIdByGroupId(docMeta.getGroupId());
            }

            if (docDeptId != null && doctorDeptIds != null && doctorDeptIds.contains(docDeptId)) {
                log.info("[科室范围-6] ✅ deptId匹配成功！docDeptId={}, doctorDeptIds={}, userId={}, docId={}",
                        docDeptId, doctorDeptIds, request.getUserId(), request.getDocId());
                // Grants the same full allow as a code match: level NONE with printing enabled, as
                // passed to PermEvaluateVO.allow.
                return PermEvaluateVO.allow("NONE", true);
            }

            log.info("[科室范围-6] ❌ 科室不匹配: docCode={}, docDeptId={}, doctorCodes={}, doctorDeptIds={}, 来源={}, 降级到票据校验",
                    docDeptCode, docDeptId, doctorDeptCodes, doctorDeptIds, matchSource);
            return null;
        }

        // 比对 — doctorDeptCodes中是否包含文档科室编码
        boolean matchByCode = doctorDeptCodes.contains(docDeptCode);
        // List.contains compares the strings exactly and case-sensitively, so "cardio" does not
        // match "CARDIO".
        if (matchByCode) {
            log.info("[科室范围-5] ✅ code匹配成功！文档code={}, 医生codes={}, 来源={}, userId={}, docId={}",
                    docDeptCode, doctorDeptCodes, matchSource, request.getUserId(), request.getDocId());
            return PermEvaluateVO.allow("NONE", true);
        }

        // code不匹配，尝试deptId匹配（降级方案）
        log.info("[科室范围-5] code不匹配，尝试deptId匹配: docCode={}, doctorCodes={}, 来源={}",
                docDeptCode, doctorDeptCodes, matchSource);

        // 反查文档科室编码的deptId
        String docDeptId = resolveDeptIdByCode(docDeptCode);
        // Second chance: the department id found for the document code is looked up in
        // doctorDeptIds. resolveDeptIdByCode runs its database query outside any try, so a query
        // failure leaves this method as an exception.
        if (docDeptId != null && doctorDeptIds != null && doctorDeptIds.contains(docDeptId)) {
            log.info("[科室范围-6] ✅ deptId匹配成功！docDeptId={}, doctorDeptIds={}, userId={}, docId={}",
                    docDeptId, doctorDeptIds, request.getUserId(), request.getDocId());
            return PermEvaluateVO.allow("NONE", true);
        }

        // 两者都不匹配 → 降级到票据校验流程
        log.info("[科室范围-6] ❌ 科室不匹配: docCode={}, docDeptId={}, doctorCodes={}, doctorDeptIds={}, 来源={}, 降级到票据校验",
                docDeptCode, docDeptId, doctorDeptCodes, doctorDeptIds, matchSource);
        // Never a deny here; null hands the decision to the ticket query.
        return null;
    }

    // ==================== 内部方法：票据查询（步骤6） ====================

    /**
     * 步骤6: 多维度票据查询 — 查询候选授权票据
     *
     * <p>一次查询覆盖三个维度：
     * <ul>
     *   <li>维度1: doc_id=docId，id_type=DOC_ID或为NULL</li>
     *   <li>维度2: doc_id=ownerCode，id_type=OWNER_ID（ownerCode为空时不启用）</li>
     *   <li>维度3: doc_id=groupId，id_type=GROUP_ID（groupId为空时不启用）</li>
     * </ul>
     * 身份匹配：grantee_id=userId或'*'，或匹配用户角色/科室树。
     * 查询结果再按action过滤（canRead/canDownload/canPrint）。
     * 查询结果为空时分维度打印排查日志，并返回空列表。
     *
     * @param request    权限核验请求
     * @param userContext 用户上下文
     * @param docMeta    文档元数据（可为null）
     * @param docType    文档类型（可为null）
     * @return 候选授权票据列表
     */
    private List<DocPermission> queryCandidateTickets(PermEvaluateRequest request,
                                                       UserContextDTO userContext,
                                                       DocMetaDTO docMeta,
                                                       String docType) {
        String docId = request.getDocId();
        // The userId comes from the auth context rather than the request, and it is the value
        // matched against grantee_id.
        String userId = userContext.getUserId();
        List<String> roleIds = userContext.getRoleIds();
        List<String> deptIds = userContext.getDeptTreeIds(); // 查询全科室树

        // 获取docMeta中的ownerCode和groupId
        String ownerCode = docMeta != null ? docMeta.getOwnerCode() : null;
        // Metadata holds groupId as a Long, but the mapper and the diagnostic lookups receive it
        // as text; for example, 42 becomes "42".
        String groupId = docMeta != null && docMeta.getGroupId() != null
                ? String.valueOf(docMeta.getGroupId()) : null;

        // ===== 日志详情：查询条件总览 =====
        log.info("╔══════════════════════════════════════════════════════════════╗");
        log.info("║              多维度票据查询                                    ║");
        log.info("╚══════════════════════════════════════════════════════════════╝");
        log.info("[票据查询-参数] docId={}, ownerCode={}, groupId={}, docType={}",
                docId, ownerCode, groupId, docType);
        log.info("[票据查询-参数] userId={}, roleIds={}, deptTreeIds={}",
                userId, roleIds, deptIds);

        log.info("[票据查询-维度分析]");
        log.info("  维度1(DOC_ID):     doc_id={} AND (id_type='DOC_ID' OR id_type IS NULL) → 始终启用", docId);
        log.info("  维度2(OWNER_ID):   doc_id={} AND id_type='OWNER_ID' → {}",
                ownerCode, ownerCode != null ? "启用" : "禁用(ownerCode为空)");
        log.info("  维度3(GROUP_ID):   doc_id={} AND id_type='GROUP_ID' → {}",
                groupId, groupId != null ? "启用" : "禁用(groupId为空)");
        log.info("[票据查询-身份匹配] USER(grantee_id={} OR grantee_id='*'), ROLE({}), DEPT({})",
                userId, roleIds != null ? roleIds : "[]",
                deptIds != null ? deptIds : "[]");

        // All matching by dimension, grantee identity and docType happens inside this one mapper
        // query. ownerCode, groupId, docType, roleIds and deptIds may each be null when passed in.
        List<DocPermission> allTickets = docPermissionMapper.findMultiDimensionTickets(
                docId, ownerCode, groupId, docType, userId, roleIds, deptIds);

        // The per-dimension lookups below only write logs. This branch always returns an empty
        // list, whatever they find.
        if (allTickets == null || allTickets.isEmpty()) {
            log.warn("[票据查询] ❌ 多维度查询结果为空: docId={}, ownerCode={}, groupId={}",
                    docId, ownerCode, groupId);

            // ===== 调试信息：分别按不同维度查询，帮助排查 =====
            log.info("[票据查询-调试] 开始分维度排查...");

            // 维度1: 按docId查询
            log.info("[票据查询-调试] 维度1: 查询 docId={} 的所有ACTIVE票据...", docId);
            // findByDocId is called with the raw docId here and with ownerCode and groupId further
            // down, because, as the dimension log lines show, those dimensions keep the owner code
            // or group id in the same doc_id field.
            List<DocPermission> allByDocId = docPermissionMapper.findByDocId(docId);
            if (allByDocId != null && !allByDocId.isEmpty()) {
                log.info("[票据查询-调试] docId={} 存在{}条ACTIVE票据:", docId, allByDocId.size());
                // For each ticket only the first mismatch found is logged. A ticket that passes
                // these local checks gets no reason line, and its absence then comes from
                // conditions such as docType that are not checked here.
                for (DocPermission t : allByDocId) {
                    log.info("[票据查询-调试]   → permId={}, docId={}, idType={}, granteeId={}, granteeType={}, authSource={}, canRead={}, docType={}",
                            t.getPermId(), t.getDocId(), t.getIdType(), t.getGranteeId(),
                            t.getGranteeType(), t.getAuthSource(), t.getCanRead(), t.getDocType());
                    // 分析为什么这条票据没命中
                    if (!"DOC_ID".equals(t.getIdType()) && t.getIdType() != null) {
                        log.info("[票据查询-调试]     不匹配原因: idType={} 不是DOC_ID", t.getIdType());
                    } else if ("USER".equals(t.getGranteeType()) && !userId.equals(t.getGranteeId())
                            && !"*".equals(t.getGranteeId())) {
                        log.info("[票据查询-调试]     不匹配原因: granteeId={} 不等于 userId={} 且不是通配符*",
                                t.getGranteeId(), userId);
                    } else if ("ROLE".equals(t.getGranteeType()) && (roleIds == null || !roleIds.contains(t.getGranteeId()))) {
                        log.info("[票据查询-调试]     不匹配原因: granteeId={} 不在用户角色列表中", t.getGranteeId());
                    } else if ("DEPT".equals(t.getGranteeType()) && (deptIds == null || !deptIds.contains(t.getGranteeId()))) {
                        log.info("[票据查询-调试]     不匹配原因: granteeId={} 不在用户科室列表中", t.getGranteeId());
                    }
                }
            } else {
                log.info("[票据查询-调试] docId={} 无任何ACTIVE票据", docId);
            }

            // 维度2: 按ownerCode查询
            if (ownerCode != null) {
                log.info("[票据查询-调试] 维度2: 查询 ownerCode={} 的所有ACTIVE票据...", ownerCode);
                List<DocPermission> allByOwnerCode = docPermissionMapper.findByDocId(ownerCode);
                if (allByOwnerCode != null && !allByOwnerCode.isEmpty()) {
                    log.info("[票据查询-调试] ownerCode={} 存在{}条ACTIVE票据:", ownerCode, allByOwnerCode.size());
                    for (DocPermission t : allByOwnerCode) {
                        log.info("[票据查询-调试]   → permId={}, docId={}, idType={}, granteeId={}, granteeType={}, authSource={}, canRead={}",
                                t.getPermId(), t.getDocId(), t.getIdType(), t.getGranteeId(),
                                t.getGranteeType(), t.getAuthSource(), t.getCanRead());
                        // Only idType is checked for the owner and group dimensions; mismatches of
                        // grantee identity are not analysed for them.
                        if (!"OWNER_ID".equals(t.getIdType())) {
                            log.info("[票据查询-调试]     不匹配原因: idType={} 不是OWNER_ID", t.getIdType());
                        }
                    }
                } else {
                    log.info("[票据查询-调试] ownerCode={} 无任何ACTIVE票据", ownerCode);
                }
            }

            // 维度3: 按groupId查询
            if (groupId != null) {
                log.info("[票据查询-调试] 维度3: 查询 groupId={} 的所有ACTIVE票据...", groupId);
                List<DocPermission> allByGroupId = docPermissionMapper.findByDocId(groupId);
                if (allByGroupId != null && !allByGroupId.isEmpty()) {
                    log.info("[票据查询-调试] groupId={} 存在{}条ACTIVE票据:", groupId, allByGroupId.size());
                    for (DocPermission t : allByGroupId) {
                        log.info("[票据查询-调试]   → permId={}, docId={}, idType={}, granteeId={}, granteeType={}, authSource={}, canRead={}",
                                t.getPermId(), t.getDocId(), t.getIdType(), t.getGranteeId(),
                                t.getGranteeType(), t.getAuthSource(), t.getCanRead());
                        if (!"GROUP_ID".equals(t.getIdType())) {
                            log.info("[票据查询-调试]     不匹配原因: idType={} 不是GROUP_ID", t.getIdType());
                        }
                    }
                } else {
                    log.info("[票据查询-调试] groupId={} 无任何ACTIVE票据", groupId);
                }
            }

            return Collections.emptyList();
        }

        // ===== 记录每个候选票据的匹配详情 =====
        log.info("[票据查询] ✅ 多维度查询到 {} 条候选票据", allTickets.size());
        // Logging only: the labels below do not affect which tickets are returned.
        for (DocPermission t : allTickets) {
            // 判定匹配的维度
            String matchDimension;
            if ("DOC_ID".equals(t.getIdType()) || t.getIdType() == null) {
                matchDimension = "维度1(DOC_ID)";
            } else if ("OWNER_ID".equals(t.getIdType())) {
                matchDimension = "维度2(OWNER_ID)";
            } else if ("GROUP_ID".equals(t.getIdType())) {
                matchDimension = "维度3(GROUP_ID)";
            } else {
                matchDimension = "未知维度";
            }
            // 判定匹配的身份类型
            String matchIdentity;
            // The wildcard check comes before the grantee type, so a USER ticket whose granteeId
            // is "*" is logged as a wildcard grant.
            if ("*".equals(t.getGranteeId())) {
                matchIdentity = "通配授权(*)";
            } else if ("USER".equals(t.getGranteeType())) {
                matchIdentity = "USER精确匹配";
            } else if ("ROLE".equals(t.getGranteeType())) {
                matchIdentity = "ROLE角色匹配";
            } else if ("DEPT".equals(t.getGranteeType())) {
                matchIdentity = "DEPT科室匹配";
            } else {
                matchIdentity = "未知";
            }
            log.info("[票据查询] 票据详情: permId={}, 匹配维度={}, 匹配身份={}, docId={}, idType={}, granteeId={}, granteeType={}, authSource={}, canRead={}, canDownload={}, canPrint={}, desensitizeLevel={}, docType={}, status={}, expireTime={}",
                    t.getPermId(), matchDimension, matchIdentity,
                    t.getDocId(), t.getIdType(), t.getGranteeId(),
                    t.getGranteeType(), t.getAuthSource(), t.getCanRead(),
                    t.getCanDownload(), t.getCanPrint(), t.getDesensitizeLevel(),
                    t.getDocType(), t.getStatus(), t.getExpireTime());
        }

        // 按action过滤（canRead/canDownload/canPrint）
        List<DocPermission> matched = allTickets.stream()
                .filter(ticket -> matchAction(ticket, request.getAction()))
                .collect(Collectors.toUnmodifiableList());

        // matched is unmodifiable. matchAction returns false for a null or unknown action, so such
        // a request empties the list and ends in the deny that follows the view-channel check.
        log.info("[票据查询] 按action={}过滤后剩余 {} 条匹配票据", request.getAction(), matched.size());
        if (matched.isEmpty()) {
            // 记录为什么每条票据没通过action过滤
            for (DocPermission t : allTickets) {
                log.info("[票据查询] 票据未匹配action: permId={}, action={}, canRead={}, canDownload={}, canPrint={}",
                        t.getPermId(), request.getAction(), t.getCanRead(), t.getCanDownload(), t.getCanPrint());
            }
        }
        // An empty result here sends evaluatePermission to the empty-docId view channel, exactly
        // as when the query found nothing.
        return matched;
    }

    // ==================== 内部方法：票据校验（步骤8） ====================

    /**
     * 步骤8: 逐条校验票据
     *
     * <p>校验每条候选票据的以下条件：
     * <ol>
     *   <li>时间校验：当前时间在有效期内</li>
     *   <li>环境校验：操作环境上下文满足envLimit要求</li>
     * </ol>
     *
     * <p>规则：逐条校验，第一条通过即放行；全部失败则返回最后一条的拒绝原因
     *
     * @param tickets 候选授权票据列表
     * @param request 权限核验请求
     * @return 构建完成的VO
     */
    private PermEvaluateVO validateTickets(List<DocPermission> tickets, PermEvaluateRequest request) {
        // This default is never returned from evaluatePermission, because that method does not
        // call this one with an empty list.
        String finalDenyReason = "无有效授权";

        log.info("[票据校验] 开始校验 {} 条票据: userId={}, docId={}",
                tickets.size(), request.getUserId(), request.getDocId());

        // The list's order decides which ticket's desensitize level, masking and print settings
        // apply when several tickets would pass.
        for (int i = 0; i < tickets.size(); i++) {
            DocPermission ticket = tickets.get(i);
            log.info("[票据校验] ─── 校验第 {}/{} 条 ───", i + 1, tickets.size());
            log.info("[票据校验] 票据信息: permId={}, docId={}, idType={}, granteeId={}, granteeType={}, authSource={}, desensitizeLevel={}, canRead={}, canPrint={}, status={}, expireTime={}, envLimit={}",
                    ticket.getPermId(), ticket.getDocId(), ticket.getIdType(),
                    ticket.getGranteeId(), ticket.getGranteeType(), ticket.getAuthSource(),
                    ticket.getDesensitizeLevel(), ticket.getCanRead(), ticket.getCanPrint(),
                    ticket.getStatus(), ticket.getExpireTime(), ticket.getEnvLimit());

            // 时间校验
            String timeDenyReason = checkTimeValidity(ticket);
            // A failed time check skips the environment check for that ticket. Example: ticket 1
            // has expired and ticket 2 fails the VPN check, so the returned reason is the VPN
            // text, because later failures overwrite earlier ones.
            if (timeDenyReason != null) {
                log.info("[票据校验] ❌ 时间校验失败: permId={}, reason={}", ticket.getPermId(), timeDenyReason);
                finalDenyReason = timeDenyReason;
                continue;
            }
            log.info("[票据校验] ✅ 时间校验通过: permId={}", ticket.getPermId());

            // 环境校验
            String envDenyReason = checkEnvConstraints(ticket, request);
            // The first ticket that passes both checks ends the loop; later tickets are never
            // examined, even ones with looser masking.
            if (envDenyReason == null) {
                // 第一条通过即放行
                log.info("[票据校验] ✅ 环境校验通过: permId={}", ticket.getPermId());
                log.info("[票据校验] ✅✅ 票据校验全部通过，授权访问! permId={}, authSource={}, granteeType={}, userId={}, docId={}, desensitizeLevel={}, canPrint={}",
                        ticket.getPermId(), ticket.getAuthSource(), ticket.getGranteeType(),
                        request.getUserId(), request.getDocId(), ticket.getDesensitizeLevel(),
                        ticket.getCanPrint());
                // 构建VO并返回
                return buildResultFromPermission(ticket, request.getUserId());
            }
            // 环境校验失败，记录并继续检查下一条
            log.info("[票据校验] ❌ 环境校验失败: permId={}, reason={}", ticket.getPermId(), envDenyReason);
            // The reason is overwritten rather than collected, so only the last failing ticket's
            // reason reaches the caller.
            finalDenyReason = envDenyReason;
        }

        log.warn("[票据校验] ❌ 所有 {} 条票据均校验失败: userId={}, docId={}, finalDenyReason={}",
                tickets.size(), request.getUserId(), request.getDocId(), finalDenyReason);
        // 全部失败 → 返回最后一条的拒绝原因
        return PermEvaluateVO.deny(finalDenyReason);
    }

    /**
     * 校验票据的时间有效性
     *
     * <p>从expireTime字段判断：
     * <ul>
     *   <li>expireTime为null → 表示永久有效，通过</li>
     *   <li>当前时间 <= expireTime → 通过</li>
     *   <li>当前时间 > expireTime → 授权已过期</li>
     * </ul>
     *
     * @param ticket 待校验的授权票据
     * @return 拒绝原因字符串；通过时返回null
     */
    private String checkTimeValidity(DocPermission ticket) {
        // A null expireTime means the ticket never expires.
        if (ticket.getExpireTime() == null) {
            log.info("[时间校验] 票据无过期时间，永久有效: permId={}", ticket.getPermId());
            return null;
        }
        // isBefore is strict, so a ticket whose expireTime equals the current moment still passes.
        if (ticket.getExpireTime().isBefore(LocalDateTime.now())) {
            log.info("[时间校验] ❌ 已过期: permId={}, expireTime={}, currentTime={}",
                    ticket.getPermId(), ticket.getExpireTime(), LocalDateTime.now());
            return "授权已过期";
        }
        // toMinutes truncates, so a ticket with 119 seconds left logs 1 minute.
        long remainingMinutes = Duration.between(LocalDateTime.now(), ticket.getExpireTime()).toMinutes();
        log.info("[时间校验] ✅ 未过期: permId={}, expireTime={}, 剩余={}分钟", ticket.getPermId(), ticket.getExpireTime(), remainingMinutes);
        return null;
    }

    /**
     * 校验票据的环境限制（must_vpn和ip_white_list）
     *
     * <p>校验逻辑：
     * <ol>
     *   <li>如果envLimit为空或null → 无环境限制，通过</li>
     *   <li>请求未提供环境上下文 → 拒绝</li>
     *   <li>如果envLimit.must_vpn=true → 检查请求上下文的isVpnConnected</li>
     *   <li>如果envLimit.ip_white_list非空 → 检查请求上下文的clientIp是否在白名单中</li>
     *   <li>全部通过 → 返回null（通过）；任一失败 → 返回拒绝原因</li>
     * </ol>
     *
     * @param ticket  待校验的授权票据
     * @param request 权限核验请求（含context字段）
     * @return 拒绝原因字符串；通过时返回null
     */
    private String checkEnvConstraints(DocPermission ticket, PermEvaluateRequest request) {
        // The limit is a free-form map read from the ticket. Only the keys must_vpn and
        // ip_white_list are interpreted below.
        Map<String, Object> envLimit = ticket.getEnvLimit();

        // 无环境限制 → 通过
        if (envLimit == null || envLimit.isEmpty()) {
            log.info("[环境校验] 票据无环境限制，直接通过: permId={}", ticket.getPermId());
            return null;
        }
        log.info("[环境校验] 票据存在环境限制: permId={}, envLimit={}", ticket.getPermId(), envLimit);

        // 从请求中获取操作环境上下文
        PermEvaluateRequest.ActionContext context = request.getContext();
        // Any non-empty envLimit needs a context, even one holding only unrelated keys. For
        // example, {"foo":1} with no context is denied here.
        if (context == null) {
            log.warn("[环境校验] ❌ 请求未提供环境上下文，但票据有环境限制: permId={}", ticket.getPermId());
            return "缺少环境上下文信息";
        }
        log.info("[环境校验] 请求环境上下文: clientIp={}, isVpnConnected={}, deviceFingerprint={}",
                context.getClientIp(), context.getIsVpnConnected(), context.getDeviceFingerprint());

        // 校验must_vpn
        String vpnDeny = checkVpnRequirement(envLimit, context);
        // VPN is checked before IP, so a ticket that fails both reports only the VPN reason.
        if (vpnDeny != null) {
            log.info("[环境校验] ❌ VPN校验失败: permId={}, reason={}", ticket.getPermId(), vpnDeny);
            return vpnDeny;
        }
        log.info("[环境校验] ✅ VPN校验通过: permId={}", ticket.getPermId());

        // 校验ip_white_list
        String ipDeny = checkIpWhitelist(envLimit, context);
        if (ipDeny != null) {
            log.info("[环境校验] ❌ IP白名单校验失败: permId={}, reason={}", ticket.getPermId(), ipDeny);
            return ipDeny;
        }
        log.info("[环境校验] ✅ IP白名单校验通过: permId={}", ticket.getPermId());

        // Keys other than must_vpn and ip_white_list never block access once a context is present.
        return null;
    }

    /**
     * 校验VPN要求（must_vpn字段）
     *
     * <p>envLimit.must_vpn语义：
     * <ul>
     *   <li>must_vpn=true（Boolean或字符串"true"） → 客户端必须连接院内安全VPN才能访问</li>
     *   <li>其他值或缺省 → 不要求VPN</li>
     * </ul>
     *
     * @param envLimit 环境限制Map
     * @param context  操作环境上下文（含isVpnConnected）
     * @return 拒绝原因；通过时返回null
     */
    private String checkVpnRequirement(Map<String, Object> envLimit,
                                        PermEvaluateRequest.ActionContext context) {
        // A missing key means no VPN requirement. An explicit false or any non-"true" value has
        // the same effect once it is evaluated below.
        Object mustVpn = envLimit.get("must_vpn");
        if (mustVpn == null) {
            log.info("[VPN校验] 票据无VPN要求，跳过");
            return null;
        }

        // 支持Boolean类型和String类型的"true"
        boolean requireVpn = Boolean.TRUE.equals(mustVpn) || "true".equalsIgnoreCase(String.valueOf(mustVpn));
        log.info("[VPN校验] 票据要求VPN: must_vpn={}, requireVpn={}, 实际isVpnConnected={}", mustVpn, requireVpn, context.getIsVpnConnected());
        // Boolean true or the text "true" in any case requires VPN. For example, "TRUE" requires
        // it, while false or "yes" does not.
        if (requireVpn && !context.isVpnConnected()) {
            return "未连接院内安全VPN";
        }
        return null;
    }

    /**
     * 校验IP白名单（ip_white_list字段）
     *
     * <p>envLimit.ip_white_list语义：
     * <ul>
     *   <li>未配置或空列表 → 无IP限制，放行</li>
     *   <li>非空列表 → 客户端IP必须匹配白名单（由IpMatchUtil判断）</li>
     * </ul>
     *
     * <p>白名单为List时逐项转为字符串；否则先序列化为JSON再按List<String>解析，
     * 解析失败则拒绝访问。
     *
     * @param envLimit 环境限制Map
     * @param context  操作环境上下文（含clientIp）
     * @return 拒绝原因；通过时返回null
     */
    private String checkIpWhitelist(Map<String, Object> envLimit,
                                     PermEvaluateRequest.ActionContext context) {
        // An explicit null and an absent key are treated the same: no IP restriction.
        Object ipWhitelistObj = envLimit.get("ip_white_list");

        // null=无配置→跳过IP校验(通过)；[]=空列表=无限制→跳过；有具体IP→校验
        if (ipWhitelistObj == null) {
            log.info("[IP校验] 票据无IP白名单限制，跳过");
            return null;
        }

        // The client IP is read before the whitelist is parsed but only checked for emptiness
        // after an empty whitelist has already passed, so a missing IP only matters when entries
        // exist.
        String clientIp = context.getClientIp();
        log.info("[IP校验] 票据存在IP白名单: ip_white_list={}, 实际clientIp={}", ipWhitelistObj, clientIp);

        // 解析白名单列表
        List<String> ipWhitelist;
        try {
            // List entries are turned into text with String.valueOf, so numbers keep their digits
            // and null entries become "null".
            if (ipWhitelistObj instanceof List) {
                ipWhitelist = ((List<?>) ipWhitelistObj).stream()
                        .map(String::valueOf)
                        .toList();
            } else {
                // 序列化为JSON后按字符串列表解析
                String json = objectMapper.writeValueAsString(ipWhitelistObj);
                // Other values are serialized and read back as List<String>. A plain string
                // serializes to a JSON string, which parses as a list only if the injected mapper
                // accepts single values as arrays; otherwise the exception branch denies.
                ipWhitelist = objectMapper.readValue(json, new TypeReference<List<String>>() {});
            }
        } catch (JsonProcessingException e) {
            log.error("[IP校验] IP白名单解析失败: {}", ipWhitelistObj, e);
            // A whitelist that cannot be parsed denies access instead of skipping the check.
            return "环境策略配置异常，拒绝访问";
        }

        // 空列表=无限制→跳过校验放行
        if (ipWhitelist.isEmpty()) {
            // [] behaves like a missing key, so clearing the list removes the IP restriction.
            log.info("[IP校验] IP白名单为空列表，视为无限制，通过");
            return null;
        }

        // 校验clientIp是否在白名单中
        if (clientIp == null || clientIp.isEmpty()) {
            log.warn("[IP校验] ❌ 客户端IP为空，无法校验");
            return "无法获取客户端IP地址";
        }
        // Exact addresses, ranges or masks are accepted only in the forms that IpMatchUtil.matchIp
        // understands; this method adds no matching rules of its own.
        if (!IpMatchUtil.matchIp(clientIp, ipWhitelist)) {
            log.info("[IP校验] ❌ IP不在白名单: clientIp={}, whitelist={}", clientIp, ipWhitelist);
            return "当前IP不在允许范围内";
        }
        log.info("[IP校验] ✅ IP白名单校验通过: clientIp={}", clientIp);

        return null;
    }

    // ==================== 内部方法：跨院快速通道（步骤7） ====================

    /**
     * 跨院文档权限快速通道（步骤7）
     *
     * <p>仅当docId为空且action为DOC_VIEW时生效，
     * 返回允许访问 + 部分脱敏 + 不允许打印的结果。
     *
     * @param request 权限核验请求
     * @return 跨院通行结果VO，非跨院场景返回null
     */
    private PermEvaluateVO evaluateForeignPermission(PermEvaluateRequest request) {
        // The userId is used only in logging; this channel's decision depends on the docId and the
        // action alone.
        String docId = request.getDocId();
        String userId = request.getUserId();
        String action = request.getAction();

        log.info("[跨院验票] 开始: userId={}, docId={}, action={}", userId, docId, action);

        // 仅在docId为空时走跨院通道
        if (StringUtils.hasLength(docId)) {
            // Any non-empty docId ends the channel, so documents with an id can only be opened
            // through department scope or tickets.
            log.info("[跨院验票] docId不为空，非跨院场景，跳过: docId={}", docId);
            return null;
        }

        // 跨院文档仅支持VIEW操作
        if (!ACTION_VIEW.equals(action)) {
            log.info("[跨院验票] 跨院文档仅支持DOC_VIEW，当前action={}，跳过", action);
            return null;
        }

        // 返回允许+部分脱敏+不允许打印
        log.info("[跨院验票] ✅ 跨院文档验票通过(令牌有效): userId={}, docId={}", userId, docId);
        // A fixed result: no ticket, user data or document data is consulted, and the caller still
        // applies the global fallback and caches it.
        return PermEvaluateVO.allow("PARTIAL", false);
    }

    // ==================== 内部方法：匿名验票 ====================

    /**
     * 匿名用户权限评估
     *
     * <p>查询匹配docId的票据，筛选granteeId='*'、ACTIVE、未过期且可读的通配授权，
     * 取第一条无环境限制的票据构建结果。
     *
     * <p>匿名用户的权限评估不依赖UserContextDTO，
     * 也不执行科室范围保底判断。
     *
     * @param docId 文档ID
     * @return 匹配的授权VO，未命中返回null
     */
    private PermEvaluateVO evaluateAnonymousFromPermissions(String docId) {
        // 查询通配授权票据（granteeId='*'）
        List<DocPermission> wildcardTickets = docPermissionMapper.findByDocId(docId).stream()
                .filter(p -> "*".equals(p.getGranteeId()))
                .filter(p -> "ACTIVE".equals(p.getStatus()))
                .filter(p -> p.getExpireTime() == null || p.getExpireTime().isAfter(LocalDateTime.now()))
                .filter(p -> Boolean.TRUE.equals(p.getCanRead()))
                .toList();

        // The in-memory filters require a wildcard grantee, ACTIVE status, expiry strictly after
        // now, and canRead. The action is never considered, so any result here reflects read
        // permission.
        if (wildcardTickets.isEmpty()) {
            return null;
        }

        // 第一条无环境限制的通配授权即通过
        for (DocPermission ticket : wildcardTickets) {
            // 匿名用户无context可校验，有环境限制的跳过
            if (ticket.getEnvLimit() != null && !ticket.getEnvLimit().isEmpty()) {
                // An anonymous caller has no context to satisfy must_vpn or a whitelist, so any
                // non-empty envLimit excludes the ticket.
                log.debug("[匿名验票] 通配授权存在环境限制，匿名用户无法满足: permId={}", ticket.getPermId());
                continue;
            }
            // A null userId leaves the ${userName} placeholder unexpanded in any watermark text
            // copied from global policy.
            return buildResultFromPermission(ticket, null);
        }

        // Reached when every wildcard ticket carries an environment limit.
        return null;
    }

    // ==================== 内部方法：结果构建 ====================

    /**
     * 从单条票据构建完整的权限核验结果VO
     *
     * <p>结果组装逻辑：
     * <ul>
     *   <li>allowed = true</li>
     *   <li>denyReason = null</li>
     *   <li>desensitizeLevel = 票据字段值，为空时取FULL</li>
     *   <li>canPrint = maskConfig.printEnabled，为空时取票据字段值</li>
     *   <li>maskConfig = 票据配置与permId维度配置合并，无个人配置时以全局策略兜底</li>
     *   <li>visiblePages = 可见页列表按逗号拼接</li>
     *   <li>maskInstruction = 按脱敏等级生成的策略描述</li>
     * </ul>
     *
     * @param ticket 已通过校验的授权票据
     * @param userId 用户ID（用于全局水印文本展开，匿名时为null）
     * @return 构建完成的VO
     */
    private PermEvaluateVO buildResultFromPermission(DocPermission ticket, String userId) {
        PermEvaluateVO result = new PermEvaluateVO();
        result.setAllowed(true);
        result.setDenyReason(null);
        // A ticket without a level falls back to FULL, the strictest level listed in the response
        // contract.
        result.setDesensitizeLevel(ticket.getDesensitizeLevel() != null ? ticket.getDesensitizeLevel() : "FULL");
        // Provisional value; it is overwritten below once printEnabled has been settled in the
        // merged configuration.
        result.setCanPrint(ticket.getCanPrint());

        // 可见页：从List<Integer>转换为逗号分隔的字符串（票据级兜底）
        result.setVisiblePages(visiblePagesListToString(ticket.getVisiblePages()));

        // 策略描述
        result.setMaskInstructionJson(PermEvaluateVO.buildMaskInstruction(result.getDesensitizeLevel()));

        // ==================== maskConfig合并逻辑 ====================
        //
        // 数据来源：
        // 1. ticket.getMaskConfig() — 票据中的脱敏配置
        // 2. docMaskConfigService.getMaskConfigByPermId(ticket.getPermId()) — permId维度的脱敏配置
        //
        // 合并规则：
        // - 票据配置中的非null字段覆盖permId维度配置
        // - 票据配置中没有的字段，保留permId维度配置的值

        // 1. 先从票据自身解析maskConfig
        DocMaskConfigDTO ticketMaskConfig = null;
        // convertValue maps the ticket's raw config into the DTO. A failed conversion is logged
        // and treated as having no ticket-level config, so it never denies access.
        if (ticket.getMaskConfig() != null) {
            try {
                ticketMaskConfig = objectMapper.convertValue(ticket.getMaskConfig(), DocMaskConfigDTO.class);
            } catch (Exception e) {
                log.error("[结果构建] 解析票据maskConfig失败: permId={}", ticket.getPermId(), e);
            }
        }

        // 2. 获取permId维度的maskConfig
        DocMaskConfigDTO finalMaskConfig = ticketMaskConfig;
        // Ticket fields override this per-permId config field by field; a null return leaves the
        // ticket config, possibly null, as final.
        DocMaskConfigDTO permMaskConfig = docMaskConfigService.getMaskConfigByPermId(ticket.getPermId());

        if (permMaskConfig != null) {
            // 3. 合并：票据级配置覆盖permId维度的配置
            finalMaskConfig = mergeMaskConfig(permMaskConfig, ticketMaskConfig);
        }

        // 4. 全局策略自动兜底：如果无任何个人配置，从全局策略补充默认值
        boolean hasPersonalConfig = hasAnyPersonalConfig(ticketMaskConfig) || hasAnyPersonalConfig(permMaskConfig);
        // Global values are merged only when neither source sets anything. Once any field is set,
        // fields left null stay null. For example, a ticket that sets only watermarkText gets no
        // global printEnabled or keyword list.
        if (!hasPersonalConfig) {
            finalMaskConfig = applyGlobalToMaskConfig(finalMaskConfig, ticket.getPermId(), userId);
        }

        // applyGlobalToMaskConfig returns its null input when there is no global policy, so an
        // empty DTO guarantees that the setters below have a target.
        if (finalMaskConfig == null) {
            finalMaskConfig = new DocMaskConfigDTO();
        }

        // 5. 补充visiblePages到maskConfig
        if (ticket.getVisiblePages() != null) {
            // Ticket visiblePages and canPrint are written last, so they override both the
            // per-permId and the global values.
            finalMaskConfig.setVisiblePages(visiblePagesListToString(ticket.getVisiblePages()));
        }
        // 补充printEnabled到maskConfig
        if (ticket.getCanPrint() != null) {
            finalMaskConfig.setPrintEnabled(ticket.getCanPrint());
        }

        // Since a non-null ticket canPrint was copied into printEnabled, a per-permId or global
        // printEnabled only decides canPrint when the ticket's flag is null. For example, a null
        // ticket flag with global false gives canPrint false.
        result.setMaskConfig(finalMaskConfig);

        // 覆盖canPrint：maskConfig中的printEnabled优先
        result.setCanPrint(finalMaskConfig.getPrintEnabled() != null ? finalMaskConfig.getPrintEnabled() : ticket.getCanPrint());

        // 覆盖visiblePages：maskConfig中的visiblePages优先
        if (finalMaskConfig.getVisiblePages() != null) {
            result.setVisiblePages(finalMaskConfig.getVisiblePages());
        }

        log.info("[结果构建] 构建完成: permId={}, desensitizeLevel={}, canPrint={}, visiblePages={}",
                ticket.getPermId(), result.getDesensitizeLevel(), result.getCanPrint(),
                result.getVisiblePages());
        return result;
    }

    // ==================== maskConfig合并工具方法 ====================

    /**
     * 合并两个maskConfig — source中的非null字段覆盖base，返回base
     *
     * <p>合并优先级：
     * <ul>
     *   <li>source中的非null字段 >> base字段</li>
     *   <li>source中null字段保留base值</li>
     *   <li>任一为null时直接返回另一个</li>
     * </ul>
     *
     * @param base   被覆盖的脱敏配置DTO
     * @param source 覆盖来源的脱敏配置DTO
     * @return 合并后的DocMaskConfigDTO
     */
    private DocMaskConfigDTO mergeMaskConfig(DocMaskConfigDTO base, DocMaskConfigDTO source) {
        // Either side may be null, and the other is returned as is. Otherwise base is modified in
        // place and returned, not copied.
        if (source == null) return base;
        if (base == null) return source;

        // 以base为基础，source中非null的字段覆盖base
        if (source.getKeywordMaskEnabled() != null) {
            base.setKeywordMaskEnabled(source.getKeywordMaskEnabled());
        }
        if (source.getKeywordList() != null) {
            // A non-null but empty list from source still replaces the base list, because only
            // null counts as unset here.
            base.setKeywordList(source.getKeywordList());
        }
        if (source.getOfdAreaMaskEnabled() != null) {
            base.setOfdAreaMaskEnabled(source.getOfdAreaMaskEnabled());
        }
        if (source.getOfdAreaList() != null) {
            base.setOfdAreaList(source.getOfdAreaList());
        }
        if (source.getOfdCustomTagMaskEnabled() != null) {
            base.setOfdCustomTagMaskEnabled(source.getOfdCustomTagMaskEnabled());
        }
        if (source.getOfdCustomTagList() != null) {
            base.setOfdCustomTagList(source.getOfdCustomTagList());
        }
        if (source.getPrintEnabled() != null) {
            base.setPrintEnabled(source.getPrintEnabled());
        }
        if (source.getWatermarkEnabled() != null) {
            base.setWatermarkEnabled(source.getWatermarkEnabled());
        }
        if (source.getWatermarkText() != null) {
            base.setWatermarkText(source.getWatermarkText());
        }
        if (source.getWatermarkOpacity() != null) {
            base.setWatermarkOpacity(source.getWatermarkOpacity());
        }
        if (source.getWatermarkFontSize() != null) {
            base.setWatermarkFontSize(source.getWatermarkFontSize());
        }
        if (source.getWatermarkRotation() != null) {
            base.setWatermarkRotation(source.getWatermarkRotation());
        }
        if (source.getVisiblePages() != null) {
            base.setVisiblePages(source.getVisiblePages());
        }

        // Returns the same instance that was passed in as base.
        return base;
    }

    /**
     * 对放行结果应用全局兜底策略
     *
     * <p>仅处理允许访问的结果；若结果已带个人配置（maskConfig中有个人配置，
     * 或已设置visiblePages），则跳过全局策略。放行结果自带的canPrint优先于全局打印设置。
     *
     * @param result 权限核验结果
     * @param userId 用户ID（用于水印文本展开）
     * @param docId  文档ID
     * @return 应用全局策略后的结果
     */
    private PermEvaluateVO applyGlobalFallback(PermEvaluateVO result, String userId, String docId) {
        // Denied or null results pass through untouched.
        if (result != null && Boolean.TRUE.equals(result.getAllowed())) {
            boolean hasPersonal = result.getMaskConfig() != null && hasAnyPersonalConfig(result.getMaskConfig());
            // visiblePages already set on the result count as personal configuration even when
            // maskConfig is null.
            if (!hasPersonal && result.getVisiblePages() != null) {
                hasPersonal = true;
            }
            if (hasPersonal) {
                log.info("[全局兜底] 存在个人配置，跳过全局: userId={}, docId={}", userId, docId);
                return result;
            }
            // permId is null here because this path has no ticket; it only affects logging.
            DocMaskConfigDTO merged = applyGlobalToMaskConfig(result.getMaskConfig(), null, userId);
            if (merged == null) {
                // Null only when there is no global policy or it cannot be read and the result had
                // no maskConfig; the result is then returned unchanged.
                return result;
            }
            result.setMaskConfig(merged);
            // The result's own canPrint beats the global print setting. For admin, department and
            // view-channel allows it is whatever PermEvaluateVO.allow stored.
            if (result.getCanPrint() != null) {
                merged.setPrintEnabled(result.getCanPrint());
            } else if (merged.getPrintEnabled() != null) {
                result.setCanPrint(merged.getPrintEnabled());
            }
            if (merged.getVisiblePages() != null) {
                result.setVisiblePages(merged.getVisiblePages());
            }
            log.info("[全局兜底] ✅ 已应用全局策略: userId={}, docId={}, watermark={}, print={}",
                    userId, docId, merged.getWatermarkText(), merged.getPrintEnabled());
            return result;
        }
        return result;
    }

    /**
     * 判断脱敏配置中是否存在任何个人配置项
     *
     * @param config 脱敏配置DTO（可为null）
     * @return 存在任一已开启的开关、非空列表/文本或已设置的数值时返回true
     */
    private boolean hasAnyPersonalConfig(DocMaskConfigDTO config) {
        // A null config counts as having nothing personal.
        if (config == null) {
            return false;
        }
        // An explicit false switch does not count, but any non-null number or printEnabled does,
        // even false. For example, {keywordMaskEnabled:false} gives false, while
        // {printEnabled:false} gives true.
        return Boolean.TRUE.equals(config.getKeywordMaskEnabled())
                || config.getKeywordList() != null && !config.getKeywordList().isEmpty()
                || Boolean.TRUE.equals(config.getOfdAreaMaskEnabled())
                || config.getOfdAreaList() != null && !config.getOfdAreaList().isEmpty()
                || Boolean.TRUE.equals(config.getOfdCustomTagMaskEnabled())
                || config.getOfdCustomTagList() != null && !config.getOfdCustomTagList().isEmpty()
                || Boolean.TRUE.equals(config.getWatermarkEnabled())
                || config.getWatermarkText() != null && !config.getWatermarkText().isEmpty()
                || config.getWatermarkOpacity() != null || config.getWatermarkFontSize() != null
                || config.getWatermarkRotation() != null || config.getPrintEnabled() != null
                || config.getVisiblePages() != null && !config.getVisiblePages().isEmpty();
    }

    /**
     * 用全局策略补全脱敏配置中缺失的字段
     *
     * <p>读取全局策略失败或无全局策略时原样返回base；
     * base为null时新建配置再补全。
     *
     * @param base   待补全的脱敏配置（可为null）
     * @param permId 票据ID（仅用于日志）
     * @param userId 用户ID（用于水印文本展开，可为null）
     * @return 补全后的脱敏配置
     */
    private DocMaskConfigDTO applyGlobalToMaskConfig(DocMaskConfigDTO base, String permId, String userId) {
        GlobalPolicyDTO global;
        try {
            // Any exception from the policy service is caught and logged, and base is returned as
            // if there were no global policy.
            global = globalPolicyService.getGlobalPolicy();
        } catch (Exception e) {
            log.warn("[全局兜底] 读取全局策略异常，按无全局处理: permId={}, error={}", permId, e.getMessage());
            return base;
        }
        if (global == null) {
            return base;
        }
        // Per-field rule: Boolean and numeric fields take the global value only when they are
        // null; list and text fields take it only when they are null or empty and the global value
        // is non-empty. A null global Boolean or number leaves the field null.
        DocMaskConfigDTO target = base != null ? base : new DocMaskConfigDTO();
        if (target.getKeywordMaskEnabled() == null) {
            target.setKeywordMaskEnabled(global.getKeywordMaskEnabled());
        }
        if ((target.getKeywordList() == null || target.getKeywordList().isEmpty())
                && global.getKeywordList() != null && !global.getKeywordList().isEmpty()) {
            target.setKeywordList(global.getKeywordList());
        }
        if (target.getOfdAreaMaskEnabled() == null) {
            target.setOfdAreaMaskEnabled(global.getOfdAreaMaskEnabled());
        }
        if ((target.getOfdAreaList() == null || target.getOfdAreaList().isEmpty())
                && global.getOfdAreaList() != null && !global.getOfdAreaList().isEmpty()) {
            target.setOfdAreaList(global.getOfdAreaList());
        }
        if (target.getOfdCustomTagMaskEnabled() == null) {
            target.setOfdCustomTagMaskEnabled(global.getOfdCustomTagMaskEnabled());
        }
        if ((target.getOfdCustomTagList() == null || target.getOfdCustomTagList().isEmpty())
                && global.getOfdCustomTagList() != null && !global.getOfdCustomTagList().isEmpty()) {
            target.setOfdCustomTagList(global.getOfdCustomTagList());
        }
        if (target.getWatermarkEnabled() == null) {
            target.setWatermarkEnabled(global.getWatermarkEnabled());
        }
        if ((target.getWatermarkText() == null || target.getWatermarkText().isEmpty())
                && global.getWatermarkText() != null && !global.getWatermarkText().isEmpty()) {
            // Placeholders are expanded only when the text is copied from global policy; text that
            // is already set is left as it is.
            target.setWatermarkText(expandWatermarkText(global.getWatermarkText(), userId));
        }
        if (target.getWatermarkOpacity() == null) {
            target.setWatermarkOpacity(global.getWatermarkOpacity());
        }
        if (target.getWatermarkFontSize() == null) {
            target.setWatermarkFontSize(global.getWatermarkFontSize());
        }
        if (target.getWatermarkRotation() == null) {
            target.setWatermarkRotation(global.getWatermarkRotation());
        }
        if (target.getPrintEnabled() == null) {
            target.setPrintEnabled(global.getPrintEnabled());
        }
        if ((target.getVisiblePages() == null || target.getVisiblePages().isEmpty())
                && global.getVisiblePages() != null && !global.getVisiblePages().isEmpty()) {
            target.setVisiblePages(global.getVisiblePages());
        }
        // Never null past this point, because a null base was replaced by a new DTO.
        return target;
    }

    /**
     * 展开水印模板中的占位符：${userName} → userId（userId非空时），${time} → 当前日期
     *
     * @param template 水印模板
     * @param userId   用户ID（可为null）
     * @return 展开后的水印文本，模板为null时返回null
     */
    private String expandWatermarkText(String template, String userId) {
        if (template == null) {
            return null;
        }
        String result = template;
        // Without a userId the ${userName} placeholder stays in the text.
        if (userId != null) {
            result = result.replace("${userName}", userId);
        }
        if (result.contains("${time}")) {
            // Example: "Viewed by ${userName} on ${time}" with userId u01 gives "Viewed by u01 on
            // " followed by today's local date in ISO yyyy-MM-dd form.
            result = result.replace("${time}", LocalDate.now().format(DateTimeFormatter.ISO_DATE));
        }
        return result;
    }

    /**
     * 将visiblePages从List<Integer>转换为逗号分隔的字符串
     * 例如：[1, 2, 3, 5] → "1,2,3,5"
     *
     * @param visiblePages 可见页码列表
     * @return 逗号分隔的页码字符串，列表为空时返回null
     */
    private String visiblePagesListToString(List<Integer> visiblePages) {
        // An empty list becomes null, not an empty string, so callers' null checks treat it as
        // unset.
        if (visiblePages == null || visiblePages.isEmpty()) {
            return null;
        }
        // Entries are joined in list order without sorting or removing duplicates, so [3, 1, 3]
        // becomes "3,1,3".
        return visiblePages.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    // ==================== 内部方法：辅助查询 ====================

    /**
     * 判断票据是否允许请求的动作（DOC_VIEW→canRead，DOC_DOWNLOAD→canDownload，DOC_PRINT→canPrint）
     *
     * @param ticket 授权票据
     * @param action 业务动作
     * @return 票据允许该动作时返回true；action为null或未知时返回false
     */
    private boolean matchAction(DocPermission ticket, String action) {
        // Switching on a null string would throw, so null is rejected first.
        if (action == null) {
            return false;
        }
        boolean matches;
        // Case labels must be compile-time constants, which the static final action strings are. A
        // null flag counts as not allowed because only Boolean.TRUE passes.
        switch (action) {
            case ACTION_VIEW:
                matches = Boolean.TRUE.equals(ticket.getCanRead());
                break;
            case ACTION_DOWNLOAD:
                matches = Boolean.TRUE.equals(ticket.getCanDownload());
                break;
            case ACTION_PRINT:
                matches = Boolean.TRUE.equals(ticket.getCanPrint());
                break;
            default:
                matches = false;
                break;
        }
        return matches;
    }

    /**
     * 将核验结果写入缓存并记录日志
     *
     * @param request  权限核验请求
     * @param result   核验结果
     * @param stepName 步骤名称（仅用于日志）
     */
    private void cacheAndLog(PermEvaluateRequest request, PermEvaluateVO result, String stepName) {
        // The same key fields used in step 1 must be passed here, or written entries will never be
        // found.
        permissionRedisService.cachePermissionCheck(request.getUserId(), request.getDocId(), cacheField(request),
                result, CACHE_TTL_MINUTES, TimeUnit.MINUTES);
        log.info("[{}] 结果已写入缓存: userId={}, docId={}", stepName, request.getUserId(), request.getDocId());
    }

    /**
     * 验票缓存字段：同一用户同一文档的结果按动作及环境（客户端IP、VPN）分别缓存
     *
     * @param request 权限核验请求
     * @return 缓存字段
     */
    private String cacheField(PermEvaluateRequest request) {
        // String.valueOf turns a null action into the text "null" instead of failing.
        String action = String.valueOf(request.getAction());
        PermEvaluateRequest.ActionContext context = request.getContext();
        return context == null ? action : action + ":" + context.getClientIp() + ":" + context.isVpnConnected();
    }

    /**
     * 通过Feign查询groupId对应的index_group.code
     *
     * @param groupId 文件夹ID
     * @return code，查不到或调用异常时返回null
     */
    private String fetchGroupCode(Long groupId) {
        try {
            Result<String> result = indexFeignClient.getGroupCode(groupId);
            // A successful call with an empty string counts as having no code.
            if (result != null && result.isSuccess() && result.getData() != null
                    && !result.getData().isEmpty()) {
                log.info("[code解析] groupId={} → code={}", groupId, result.getData());
                return result.getData();
            }
            log.warn("[code解析] ❌ groupId={} 未获取到code: result={}", groupId, result);
        } catch (Exception e) {
            // Any Feign failure becomes null, so the department check continues without a document
            // code.
            log.error("[code解析] ❌ Feign异常: groupId={}, error={}", groupId, e.getMessage(), e);
        }
        return null;
    }

    /**
     * 调用med-auth获取用户上下文DTO
     *
     * <p>调用med-auth的Feign接口获取：
     * <ul>
     *   <li>userId, userType, deptId</li>
     *   <li>roleIds — 用户角色列表</li>
     *   <li>deptTreeIds — 用户所在科室树</li>
     *   <li>doctorDeptIds — 医生关联科室列表</li>
     * </ul>
     * 医生用户的doctorDeptCodes由doctorDeptIds在本地解析填充。
     * 调用失败时返回null（由调用方走降级策略）
     *
     * @param userId 用户ID
     * @return 用户上下文DTO，调用失败或用户不存在返回null
     */
    private UserContextDTO fetchUserContext(String userId) {
        log.info("[用户上下文] 调用auth服务: userId={}", userId);
        try {
            // A null Result, a failure Result, a null payload and an exception all turn into null,
            // and evaluatePermission turns that into a deny.
            Result<UserContextDTO> result = authFeignClient.getUserContext(userId);
            if (result == null) {
                log.warn("[用户上下文] ❌ auth服务返回null: userId={}", userId);
                return null;
            }
            if (!result.isSuccess()) {
                log.warn("[用户上下文] ❌ auth服务返回失败: userId={}, code={}, msg={}",
                        userId, result.getCode(), result.getMsg());
                return null;
            }
            if (result.getData() == null) {
                log.warn("[用户上下文] ❌ auth服务返回成功但data为null: userId={}", userId);
                return null;
            }
            log.info("[用户上下文] ✅ 获取成功: userId={}", userId);

            // ===== 解析医生科室编码 =====
            UserContextDTO context = result.getData();
            // Codes are resolved locally from doctorDeptIds and replace whatever codes auth
            // returned. For non-doctors, or doctors without ids, the doctorDeptCodes delivered by
            // auth are kept.
            if (context.isDoctor() && context.getDoctorDeptIds() != null
                    && !context.getDoctorDeptIds().isEmpty()) {
                List<String> deptCodes = resolveDeptCodesByIds(context.getDoctorDeptIds());
                context.setDoctorDeptCodes(deptCodes);
                log.info("[用户上下文] 解析医生科室编码: doctorDeptIds={} → doctorDeptCodes={}",
                        context.getDoctorDeptIds(), deptCodes);
            }

            return context;
        } catch (Exception e) {
            // This also catches exceptions from the sys_dept query in resolveDeptCodesByIds, so a
            // database failure there denies the request as an identity failure.
            log.error("[用户上下文] ❌ 调用auth服务异常: userId={}", userId, e);
            return null;
        }
    }

    /**
     * 调用med-index获取文档元数据
     *
     * <p>返回DocMetaDTO包含：
     * <ul>
     *   <li>ownerId</li>
     *   <li>ownerCode — 三维度查询的维度2关键字段</li>
     *   <li>groupId — 三维度查询的维度3关键字段</li>
     *   <li>deptCode — 文档所属科室编码</li>
     *   <li>docType — 文档类型</li>
     * </ul>
     * docId不是数字、调用失败或文档不存在时返回null（查票逻辑中只用docId维度）
     *
     * @param docId 文档ID
     * @return 文档元数据DTO，调用失败或文档不存在返回null
     */
    private DocMetaDTO fetchDocMeta(String docId) {
        try {
            // Long.parseLong throws NumberFormatException for null, empty or non-numeric ids, so
            // the empty-docId view case always leaves metadata null.
            Long fileId = Long.parseLong(docId);
            log.info("[文档元数据] 调用 med-index Feign接口: fileId={}", fileId);
            Result<DocMetaDTO> result = indexFeignClient.getDocMeta(fileId);
            if (result == null) {
                log.warn("[文档元数据] ❌ med-index返回null: fileId={}", fileId);
                return null;
            }
            if (!result.isSuccess()) {
                log.warn("[文档元数据] ❌ med-index返回失败: fileId={}, code={}, msg={}",
                        fileId, result.getCode(), result.getMsg());
                return null;
            }
            DocMetaDTO meta = result.getData();
            if (meta == null) {
                log.warn("[文档元数据] ❌ med-index返回成功但data为null（文档不存在）: fileId={}", fileId);
                return null;
            }
            log.info("[文档元数据] ✅ 获取成功: fileId={}, ownerId={}, ownerCode={}, groupId={}, deptCode={}",
                    fileId, meta.getOwnerId(), meta.getOwnerCode(), meta.getGroupId(),
                    meta.getDeptCode());
            return meta;
        } catch (NumberFormatException e) {
            // A non-numeric docId is not treated as an error; ticket queries still run with the
            // raw docId.
            log.warn("[文档元数据] ❌ docId无法解析为数字: docId={}", docId);
            return null;
        } catch (Exception e) {
            // Any other failure, including one from the Feign client, is logged and treated as
            // missing metadata.
            log.warn("[文档元数据] ❌ 调用med-index异常: docId={}", docId, e);
            return null;
        }
    }

    /**
     * 获取文档类型
     *
     * <p>从传入的docMeta中提取，不可用时返回null（不过滤docType）。
     *
     * @param docId   文档ID
     * @param docMeta 文档元数据（包含docType，可为null）
     * @return 文档类型字符串，不可用时返回null
     */
    private String fetchDocType(String docId, DocMetaDTO docMeta) {
        // 从docMeta获取docType
        if (docMeta != null && docMeta.getDocType() != null && !docMeta.getDocType().isEmpty()) {
            // Null or empty both mean no docType, which is passed to the ticket query as null.
            return docMeta.getDocType();
        }
        log.info("[文档类型] 文档元数据中无docType，返回null（不过滤）: docId={}", docId);
        return null;
    }

    // ==================== 科室编码解析工具方法 ====================

    /**
     * 批量将科室ID列表解析为科室编码列表
     *
     * <p>查询ACTIVE状态的科室，取非空的科室编码。
     * 在获取UserContextDTO时调用，将doctorDeptIds解析为doctorDeptCodes。
     *
     * @param deptIds 科室ID列表
     * @return 科室编码列表（无匹配或deptIds为空时返回空列表）
     */
    private List<String> resolveDeptCodesByIds(List<String> deptIds) {
        // Also called only with a non-empty list from fetchUserContext, so this guard covers other
        // callers.
        if (deptIds == null || deptIds.isEmpty()) {
            return Collections.emptyList();
        }

        // 使用MyBatis-Plus批量查询科室
        List<SysDeptReadOnly> depts = sysDeptReadOnlyMapper.selectList(
                new LambdaQueryWrapper<SysDeptReadOnly>()
                        .in(SysDeptReadOnly::getDeptId, deptIds)
                        // 只取ACTIVE状态的科室
                        .eq(SysDeptReadOnly::getStatus, "ACTIVE")
        );

        // Codes keep the query's order, and inactive or codeless departments drop out. For
        // example, ids [1001, 1002] with 1002 inactive yield one code.
        List<String> codes = new ArrayList<>();
        for (SysDeptReadOnly dept : depts) {
            if (dept.getDeptCode() != null && !dept.getDeptCode().isEmpty()) {
                codes.add(dept.getDeptCode());
            }
        }

        log.info("[科室编码解析] deptIds={} → deptCodes={}", deptIds, codes);
        return codes;
    }

    // ==================== groupId → index_group.code 解析 ====================

    /**
     * 通过groupId解析对应的科室ID
     *
     * <p>流程：groupId → Feign查询index_group.code → resolveDeptIdByCode(code)
     *
     * <p>在evaluateDoctorDeptScope中作为deptId级别的降级匹配方案使用。
     *
     * @param groupId 文件夹ID
     * @return 科室ID，查不到或调用异常时返回null
     */
    private String resolveDeptIdByGroupId(Long groupId) {
        log.info("[科室解析] 通过Feign查询index_group.code: groupId={}", groupId);

        // 通过Feign调用med-index查询index_group.code
        try {
            // The same Feign call as fetchGroupCode, repeated here when the department-scope
            // branch needs an id rather than a code.
            Result<String> result = indexFeignClient.getGroupCode(groupId);
            if (result == null || !result.isSuccess()) {
                log.warn("[科室解析] ❌ Feign调用getGroupCode失败: groupId={}, result={}",
                        groupId, result);
                return null;
            }

            String groupCode = result.getData();
            if (groupCode == null || groupCode.isEmpty()) {
                log.warn("[科室解析] ❌ index_group.code为空或无此记录: groupId={}", groupId);
                return null;
            }
            log.info("[科室解析] 从index_group获取code成功: groupId={}, code={}", groupId, groupCode);

            // 通过code反查deptId
            return resolveDeptIdByCode(groupCode);
        } catch (Exception e) {
            // This also catches database exceptions from resolveDeptIdByCode, because that call
            // runs inside the try.
            log.error("[科室解析] ❌ Feign调用getGroupCode异常: groupId={}, error={}",
                    groupId, e.getMessage(), e);
            return null;
        }
    }

    /**
     * 通过deptCode（科室编码）解析对应的deptId（科室ID）
     *
     * <p>即：deptCode → 匹配ACTIVE状态科室的编码 → 返回其deptId
     *
     * <p>因为doctorDeptIds存的是科室ID（如"1001"），而文档的deptCode是科室编码（如"CARDIO"），
     * 两者需要进行deptId级别的匹配。
     *
     * @param deptCode 科室编码（如"CARDIO"）
     * @return 科室ID（如"1001"），查不到时返回null
     */
    private String resolveDeptIdByCode(String deptCode) {
        log.info("[科室解析] 通过deptCode查询sys_dept表: deptCode={}", deptCode);

        // Not wrapped in a try: a database error here propagates to the caller, whereas a missing
        // row returns null.
        SysDeptReadOnly dept = sysDeptReadOnlyMapper.selectActiveByCode(deptCode);

        if (dept == null) {
            log.warn("[科室解析] ❌ sys_dept表未找到匹配: deptCode={}, status=ACTIVE", deptCode);
            return null;
        }

        log.info("[科室解析] ✅ 查询成功: deptCode={}, deptId={}, deptName={}",
                deptCode, dept.getDeptId(), dept.getDeptName());
        // The result is the id of the single ACTIVE row the mapper returned for this code.
        return dept.getDeptId();
    }
}
