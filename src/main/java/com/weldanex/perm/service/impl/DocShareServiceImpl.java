/*
 * Creates, revokes and lists document share grants, each stored as one DocPermission row through
 * DocPermissionMapper. Single shares run through shareByAdmin or shareByPatient, while batch
 * shares go through doBatchShare, which gives every row of one call the same random UUID share
 * key. Every create path builds its row in buildPermissionFromShareDTO and inserts it. It then
 * adds the document to the grantee's Redis document set and evicts the cached permission check.
 * Role, ownership and sharer checks read the caller from UserContextHolder, and titles and owner
 * codes come from the index service through IndexFeignClient. Read paths turn rows back into
 * DocShareDTO with convertToDTO, or into aggregated group views and a paged tree of batch and
 * single units for the sharer.
 */
package com.weldanex.perm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.api.client.IndexFeignClient;
import com.weldanex.api.dto.BatchShareResult;
import com.weldanex.api.dto.DocMaskConfigDTO;
import com.weldanex.api.dto.DocMetaDTO;
import com.weldanex.api.dto.DocShareDTO;
import com.weldanex.api.dto.ShareDocItem;
import com.weldanex.api.dto.ShareGroupDetailDTO;
import com.weldanex.api.dto.ShareTreeNodeVO;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.Result;
import com.weldanex.perm.entity.DocPermission;
import com.weldanex.perm.mapper.DocPermissionMapper;
import com.weldanex.perm.service.DocShareMessageNotifier;
import com.weldanex.perm.service.IDocShareService;
import com.weldanex.perm.service.IPermissionRedisService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 文档分享服务实现
 *
 */
@Service
public class DocShareServiceImpl implements IDocShareService {

    private static final Logger log = LoggerFactory.getLogger(DocShareServiceImpl.class);

    /**
     * The single store for share rows; every create, revoke and query method here reads or writes
     * through it.
     */
    private final DocPermissionMapper docPermissionMapper;
    /**
     * Holds per-user document sets and the permission-check cache in Redis; create paths add then
     * evict, revoke paths remove then evict.
     */
    private final IPermissionRedisService permissionRedisService;
    /**
     * Sends share notifications; only the patient single and batch paths call it, admin shares
     * never notify.
     */
    private final DocShareMessageNotifier shareMessageNotifier;
    /**
     * Converts DocMaskConfigDTO to the Map stored in the mask_config column and back again on
     * read.
     */
    private final ObjectMapper objectMapper;
    /**
     * Remote source of document title, type and owner code, reached only through fetchDocMeta.
     */
    private final IndexFeignClient indexFeignClient;

    /**
     * All five collaborators arrive through constructor injection and are kept in final fields.
     */
    public DocShareServiceImpl(DocPermissionMapper docPermissionMapper,
                               IPermissionRedisService permissionRedisService,
                               DocShareMessageNotifier shareMessageNotifier,
                               ObjectMapper objectMapper,
                               IndexFeignClient indexFeignClient) {
        this.docPermissionMapper = docPermissionMapper;
        this.permissionRedisService = permissionRedisService;
        this.shareMessageNotifier = shareMessageNotifier;
        this.objectMapper = objectMapper;
        this.indexFeignClient = indexFeignClient;
    }

    /**
     * 统一入口：兼容单文档和批量分享
     * <p>按 sharerType 路由：{@code "ADMIN"} → 管理员分享，{@code "PATIENT"} → 患者分享。</p>
     *
     * @param dto 分享参数
     * @return 批量分享时返回首条结果，单条分享时返回该条结果
     */
    @Override
    @Transactional
    public DocShareDTO shareDocument(DocShareDTO dto) {
        // The type may be null: the batch path then lets batchShareDocument pick the route from
        // the caller's role, but the single path below rejects it.
        String sharerType = dto.getSharerType();

        // 批量分享：docIds非空时使用 doBatchShare
        if (dto.getDocIds() != null && !dto.getDocIds().isEmpty()) {
            // The batch path returns only the first successful record; e.g. three docIds where the
            // first insert fails returns the record of the second document, and no successes give
            // null.
            List<DocShareDTO> results = batchShareDocument(dto, sharerType);
            return results.isEmpty() ? null : results.get(0);
        }

        // 单条分享：委托给 shareByAdmin / shareByPatient
        if ("ADMIN".equals(sharerType)) {
            // Single shares need an explicit ADMIN or PATIENT type; any other value, including
            // null, falls through to the exception below.
            return shareByAdmin(dto);
        } else if ("PATIENT".equals(sharerType)) {
            return shareByPatient(dto);
        }
        throw new IllegalArgumentException("不支持的分享人类型: " + sharerType);
    }

    /**
     * 管理员分享-独立API入口
     * <p>支持单条和批量分享。与 {@link #shareByPatient} 为对称关系。</p>
     */
    @Override
    @Transactional
    public DocShareDTO shareByAdmin(DocShareDTO dto) {
        // 批量分享：docIds非空时走 doBatchShare
        if (dto.getDocIds() != null && !dto.getDocIds().isEmpty()) {
            // 角色校验：仅管理员可使用管理员分享（非管理员抛 SecurityException）
            List<DocShareDTO> results = batchShareDocument(dto, "ADMIN");
            // Batch admin shares depend on doBatchShare for the admin role check and return its
            // first successful record, or null when none succeeded.
            return results.isEmpty() ? null : results.get(0);
        }

        // 单条分享：角色校验（与批量一致，非管理员抛 SecurityException）+ 校验参数
        if (!UserContextHolder.isAdmin()) {
            // The single path checks the admin role itself, because it does not pass through
            // doBatchShare.
            throw new SecurityException("越权操作：非管理员不能使用管理员分享路由");
        }
        // Validation runs after the role check, so a non-admin gets SecurityException even for
        // malformed input; here docIds is empty, so a docId is required.
        validateShareDTO(dto);

        // 补全文档标题
        fillDocMetaFromIndex(dto);

        // 管理员分享默认脱敏级别为 NONE
        String desensitizeLevel = dto.getDesensitizeLevel() != null ? dto.getDesensitizeLevel() : "NONE";
        // The chosen level is written back to the dto; admin shares get no default expiry and no
        // default mask config, so both stay as the caller sent them, possibly null.
        dto.setDesensitizeLevel(desensitizeLevel);

        // A null share key keeps this row out of any batch; desensitizeLevel and expireTime are
        // set on the entity afterwards because the builder leaves them unset.
        DocPermission perm = buildPermissionFromShareDTO(dto, "ADMIN_SHARE", null);
        // ★ 显式确保 desensitizeLevel 写入entity（buildPermissionFromShareDTO 不设置该字段）
        perm.setDesensitizeLevel(desensitizeLevel);
        // The admin expiry is copied as given; when the caller sent none, the column is stored as
        // null.
        perm.setExpireTime(dto.getExpireTime());

        log.info("[管理员分享] 准备写入doc_permissions: docId={}, targetUser={}, desensitizeLevel={}, expireTime={}, visiblePages={}, maskConfig={}",
                perm.getDocId(), perm.getGranteeId(),
                perm.getDesensitizeLevel(), perm.getExpireTime(),
                perm.getVisiblePages(),
                perm.getMaskConfig() != null ? "已设置(" + perm.getMaskConfig().size() + "字段)" : "null");

        // The read-back below and the returned DTO both rely on perm.getPermId() being filled in
        // by this insert.
        docPermissionMapper.insert(perm);

        // ★ 插入后立即查询回验证：确认JSONB字段(mask_config)是否正确持久化
        DocPermission saved = docPermissionMapper.selectById(perm.getPermId());
        // The read-back only logs: a missing row or a lost mask_config or visiblePages value is
        // reported at error level but never throws, so the transaction still commits.
        if (saved != null) {
            log.info("[管理员分享] 插入后验证: permId={}, maskConfig={}, visiblePages={}, envLimit={}, status={}",
                    saved.getPermId(),
                    saved.getMaskConfig() != null ? "已持久化(" + saved.getMaskConfig().size() + "字段)" : "null",
                    saved.getVisiblePages(), saved.getEnvLimit(), saved.getStatus());
            if (saved.getMaskConfig() == null && perm.getMaskConfig() != null) {
                log.error("[管理员分享] maskConfig持久化失败! 内存中有值但数据库中为null: permId={}", perm.getPermId());
            }
            if (saved.getVisiblePages() == null && perm.getVisiblePages() != null) {
                log.error("[管理员分享] visiblePages持久化失败! 内存中有值但数据库中为null: permId={}", perm.getPermId());
            }
        } else {
            log.error("[管理员分享] 插入后验证失败: selectById返回null, permId={}", perm.getPermId());
        }

        // 更新 Redis 用户集合
        permissionRedisService.addUserDocs(perm.getGranteeId(), Collections.singletonList(perm.getDocId()));

        // 驱逐 Redis 中该用户对此文档的权限缓存
        permissionRedisService.evictPermissionCheck(perm.getGranteeId(), perm.getDocId());

        // Before this log, the grantee's Redis set was extended and the cached check for this user
        // and document evicted, in that order, so a stale cached denial is not served afterwards.
        log.info("管理员分享文档: permId={}, shareKey={}, admin={}, targetUser={}, docId={}, desensitizeLevel={}, maskConfig={}, visiblePages={}",
                perm.getPermId(), perm.getShareKey(),
                perm.getSharerId(), perm.getGranteeId(), perm.getDocId(),
                perm.getDesensitizeLevel(),
                perm.getMaskConfig() != null ? "已设置" : "null",
                perm.getVisiblePages());

        // 管理员分享不发送分享通知
        return convertToDTO(perm);
    }

    /**
     * 患者分享自己的文档-独立API入口
     * <p>支持单条和批量分享。与 {@link #shareByAdmin} 为对称关系。</p>
     */
    @Override
    @Transactional
    public DocShareDTO shareByPatient(DocShareDTO dto) {
        // 批量分享：docIds非空时走 doBatchShare
        if (dto.getDocIds() != null && !dto.getDocIds().isEmpty()) {
            // Batch patient shares return the first successful record, or null when nothing was
            // created; doBatchShare checks ownership of every document before any insert.
            List<DocShareDTO> results = batchShareDocument(dto, "PATIENT");
            return results.isEmpty() ? null : results.get(0);
        }

        // 单条分享：校验基础参数
        validateShareDTO(dto);

        // ---- 区别于管理员：新增/强化以下校验 ----
        String loginUserId = UserContextHolder.getUserId();

        // 1. 校验文档归属：文档的owner_code必须 = 当前登录患者
        DocMetaDTO meta = fetchDocMeta(dto.getDocId());
        // fetchDocMeta returns null for any failure, including a non-numeric docId or a remote
        // error, so all of those are reported as a missing document.
        if (meta == null) {
            throw new IllegalArgumentException("文档不存在: docId=" + dto.getDocId());
        }
        // Ownership compares the index owner code with the login user id exactly; a null owner
        // code always fails, so a patient cannot share a document without an owner code.
        if (meta.getOwnerCode() == null || !meta.getOwnerCode().equals(loginUserId)) {
            throw new SecurityException("越权操作：文档不属于当前患者，无权分享: docId=" + dto.getDocId()
                    + ", ownerCode=" + meta.getOwnerCode());
        }

        // 2. 补全文档标题
        if (meta.getDocTitle() != null) {
            // The index title replaces any title the caller sent, while the type is taken from the
            // index only when the caller sent none.
            dto.setDocTitle(meta.getDocTitle());
        }
        if (meta.getDocType() != null && dto.getDocType() == null) {
            dto.setDocType(meta.getDocType());
        }

        // 3. 默认脱敏等级：PARTIAL
        String desensitizeLevel = dto.getDesensitizeLevel() != null ? dto.getDesensitizeLevel() : "PARTIAL";
        // PARTIAL is the patient default, against NONE on the admin path.
        dto.setDesensitizeLevel(desensitizeLevel);

        // 4. 默认有效期30天（如未指定）
        if (dto.getExpireTime() == null) {
            // The default expiry is 30 calendar days after the server clock's current time,
            // keeping the same local time of day.
            dto.setExpireTime(LocalDateTime.now().plusDays(30));
        }

        // 5. 默认脱敏配置：当maskConfig未显式设置时，按脱敏等级生成
        //    - NONE：不生成 mask_config（不脱敏，全量查看）
        //    - PARTIAL/FULL：按等级生成默认脱敏策略（关键词+水印+禁打印）
        if (dto.getMaskConfig() == null && !"NONE".equals(desensitizeLevel)) {
            // A caller-supplied maskConfig is kept as is, even with every flag off; the NONE level
            // never gets a default, so a NONE share without maskConfig stores a null mask_config.
            DocMaskConfigDTO defaultMask = buildDefaultMaskConfig(desensitizeLevel);
            dto.setMaskConfig(defaultMask);
            log.info("[患者分享] 根据脱敏级别生成默认maskConfig: desensitizeLevel={}, keywordMaskEnabled={}, ofdAreaMaskEnabled={}, watermarkEnabled={}",
                    desensitizeLevel, defaultMask.getKeywordMaskEnabled(),
                    defaultMask.getOfdAreaMaskEnabled(), defaultMask.getWatermarkEnabled());
        }

        // Same builder as the admin path; only authSource differs, PATIENT_SHARE instead of
        // ADMIN_SHARE.
        DocPermission perm = buildPermissionFromShareDTO(dto, "PATIENT_SHARE", null);
        // ★ 显式确保 desensitizeLevel 写入entity（buildPermissionFromShareDTO 不设置该字段）
        perm.setDesensitizeLevel(desensitizeLevel);
        // ★ 确保 expireTime 写入entity
        perm.setExpireTime(dto.getExpireTime());

        log.info("[患者分享] 准备写入doc_permissions: docId={}, targetUser={}, desensitizeLevel={}, expireTime={}, visiblePages={}, maskConfig={}",
                perm.getDocId(), perm.getGranteeId(),
                perm.getDesensitizeLevel(), perm.getExpireTime(),
                perm.getVisiblePages(),
                perm.getMaskConfig() != null ? "已设置(" + perm.getMaskConfig().size() + "字段)" : "null");

        // Unlike the admin path, expireTime is never null here because of the default above.
        docPermissionMapper.insert(perm);

        // ★ 插入后立即查询回验证：确认JSONB字段(mask_config)是否正确持久化
        DocPermission saved = docPermissionMapper.selectById(perm.getPermId());
        // Same log-only read-back as the admin path.
        if (saved != null) {
            log.info("[患者分享] 插入后验证: permId={}, maskConfig={}, visiblePages={}, envLimit={}, status={}",
                    saved.getPermId(),
                    saved.getMaskConfig() != null ? "已持久化(" + saved.getMaskConfig().size() + "字段)" : "null",
                    saved.getVisiblePages(), saved.getEnvLimit(), saved.getStatus());
            if (saved.getMaskConfig() == null && perm.getMaskConfig() != null) {
                log.error("[患者分享] maskConfig持久化失败! 内存中有值但数据库中为null: permId={}", perm.getPermId());
            }
            if (saved.getVisiblePages() == null && perm.getVisiblePages() != null) {
                log.error("[患者分享] visiblePages持久化失败! 内存中有值但数据库中为null: permId={}", perm.getPermId());
            }
        } else {
            log.error("[患者分享] 插入后验证失败: selectById返回null, permId={}", perm.getPermId());
        }

        // 更新 Redis 用户集合
        permissionRedisService.addUserDocs(perm.getGranteeId(), Collections.singletonList(perm.getDocId()));

        // 驱逐 Redis 中该用户对此文档的权限缓存
        permissionRedisService.evictPermissionCheck(perm.getGranteeId(), perm.getDocId());

        log.info("患者分享文档: permId={}, shareKey={}, patient={}, targetUser={}, docId={}, desensitizeLevel={}, maskConfig={}, visiblePages={}",
                perm.getPermId(), perm.getShareKey(),
                perm.getSharerId(), perm.getGranteeId(), perm.getDocId(),
                perm.getDesensitizeLevel(),
                perm.getMaskConfig() != null ? "已设置" : "null",
                perm.getVisiblePages());

        // 发送分享通知
        shareMessageNotifier.notifyPatientShare(perm);

        // The notifier call above runs inside the transaction; an unchecked exception from it
        // propagates, Spring rolls back the insert, and the Redis changes made just before are not
        // part of that rollback.
        return convertToDTO(perm);
    }

    // ============================================================
    // 批量分享：统一核心引擎
    // ============================================================

    /**
     * 批量分享文档
     * <p>
     * 内部通过 {@link #doBatchShare} 统一引擎处理，外部保留 routeType 参数
     * 用于显式角色隔离：
     * <ul>
     *   <li>ADMIN: 非管理员抛 SecurityException</li>
     *   <li>PATIENT: 非患者抛 SecurityException</li>
     * </ul>
     * routeType 为空时按当前登录身份自动选择。
     * </p>
     */
    @Override
    @Transactional
    public List<DocShareDTO> batchShareDocument(DocShareDTO dto, String routeType) {
        String effectiveRouteType = routeType;
        if (effectiveRouteType == null || effectiveRouteType.isEmpty()) {
            // A null or empty routeType falls back to the caller's role: admins take ADMIN and
            // everyone else PATIENT, and a user who is neither then fails the PATIENT role check
            // in doBatchShare.
            effectiveRouteType = UserContextHolder.isAdmin() ? "ADMIN" : "PATIENT";
        }
        // An explicit routeType passes through unchanged; doBatchShare rejects anything other than
        // ADMIN or PATIENT.
        return doBatchShare(dto, effectiveRouteType);
    }

    /**
     * 批量分享文档（自动识别身份）<p>
     * 实际从 {@link UserContextHolder} 获取用户身份，内部委托给 {@link #doBatchShare}
     * 使用 routeType 参数进行角色隔离校验。
     */
    @Override
    @Transactional
    public BatchShareResult batchShareDocumentAuto(DocShareDTO dto) {
        // 从用户上下文识别身份
        String routeType = UserContextHolder.isAdmin() ? "ADMIN" : "PATIENT";
        // The route is taken only from the caller's role here, never from the dto's sharerType.
        List<DocShareDTO> records = doBatchShare(dto, routeType);

        BatchShareResult result = new BatchShareResult();
        // Share key, name and message come from the first successful record; doBatchShare writes
        // the same batch values into every row.
        result.setShareKey(records.isEmpty() ? null : records.get(0).getShareKey());
        // When the record has no share name, the default is rebuilt from sharer name and type,
        // e.g. an empty sharer name with type PATIENT gives 患者分享.
        result.setShareName(records.isEmpty() ? null :
                (records.get(0).getShareName() != null ? records.get(0).getShareName()
                        : buildShareName(records.get(0).getSharerName(), records.get(0).getSharerType())));
        result.setShareMessage(records.isEmpty() ? null : records.get(0).getShareMessage());
        // The counts expose per-document failures that doBatchShare logged and skipped: 5 docIds
        // with 2 failed inserts give successCount 3 and totalCount 5, and a repeated docId is
        // counted each time.
        result.setSuccessCount(records.size());
        result.setTotalCount(dto.getDocIds() != null ? dto.getDocIds().size() : 0);
        result.setRecords(records);
        return result;
    }

    // ============================================================
    // 批量分享核心引擎
    // ============================================================

    /**
     * 批量分享核心引擎：接受 DTO params + routeType 控制隔离性
     * <p>
     * 不调用 shareByAdmin/shareByPatient，而是直接处理每条分享。
     * routeType 用于生成 authSource 和 desensitizeLevel 默认值，
     * 必须与调用API的身份一致，否则抛 SecurityException。
     * </p>
     */
    private List<DocShareDTO> doBatchShare(DocShareDTO dto, String routeType) {
        // 1. 角色控制
        if (!"ADMIN".equals(routeType) && !"PATIENT".equals(routeType)) {
            // Anything but the two route names is rejected before any role lookup.
            throw new IllegalArgumentException("不支持的routeType: " + routeType + "（仅允许 ADMIN 或 PATIENT）");
        }

        // The login user id is the owner that patient documents must match; the builder also
        // stores it as sharerId on every row.
        String loginUserId = UserContextHolder.getUserId();

        // 2. 角色隔离校验（routeType 必须与调用API一致，否则抛 SecurityException）
        if ("ADMIN".equals(routeType) && !UserContextHolder.isAdmin()) {
            // Each route needs its matching role, so an admin who is not also a patient cannot
            // take the PATIENT route.
            throw new SecurityException("越权操作：非管理员不能使用管理员分享路由");
        }
        if ("PATIENT".equals(routeType) && !UserContextHolder.isPatient()) {
            throw new SecurityException("越权操作：非患者不能使用患者分享路由");
        }

        // 4. 空列表快速返回
        if (dto.getDocIds() == null || dto.getDocIds().isEmpty()) {
            // Empty input returns an empty list only after the role checks, so a caller without
            // the role still gets SecurityException.
            return Collections.emptyList();
        }

        // One random UUID per call groups every row of this batch; revokeByShareKey,
        // getSharesByShareKey and the group views find the rows by it, and it has the 36-character
        // form validateUUID accepts.
        String batchShareKey = UUID.randomUUID().toString();
        // Metadata is fetched next, one remote call per docId, for both routes; admin batches use
        // it only for titles, patient batches also for ownership.
        log.info("批量分享开始: routeType={}, shareKey={}, docCount={}, sharer={}, target={}",
                routeType, batchShareKey, dto.getDocIds().size(), loginUserId, dto.getTargetUserId());

        // 6. 批量查询文档元数据（复用 fetchDocMeta 的转换后返回）
        Map<String, DocMetaDTO> docMetaMap = batchFetchDocMeta(dto.getDocIds());

        // 7. ownerCode 校验：患者分享时，校验每个文档是否属于当前用户
        if ("PATIENT".equals(routeType)) {
            // Ownership is all-or-nothing: every docId is checked first, and one missing or
            // foreign document throws before any row is inserted, with each offender listed in the
            // message.
            List<String> notOwnedDocs = new ArrayList<>();
            for (String docId : dto.getDocIds()) {
                DocMetaDTO meta = docMetaMap.get(docId);
                if (meta == null) {
                    // A document the index could not return counts as not owned, since fetch
                    // failures and absent documents look the same here.
                    notOwnedDocs.add(docId + "(文档不存在)");
                } else if (meta.getOwnerCode() == null || !meta.getOwnerCode().equals(loginUserId)) {
                    notOwnedDocs.add(docId + "(非本人文档, ownerCode=" + meta.getOwnerCode() + ")");
                }
            }
            if (!notOwnedDocs.isEmpty()) {
                throw new SecurityException("越权操作：以下文档不属于当前患者，无权分享: "
                        + String.join(", ", notOwnedDocs));
            }
        }

        // 8. 构建基础分享参数（提取公共配置）
        DocShareDTO base = new DocShareDTO();
        // base gathers the values shared by all rows; sharerType is set to the route, not the
        // dto's type, and the batch path never calls validateShareDTO, so targetUserId may be null
        // here.
        base.setSharerId(loginUserId);
        base.setSharerName(dto.getSharerName());
        base.setShareName(dto.getShareName());
        base.setSharerType(routeType);
        base.setTargetUserId(dto.getTargetUserId());
        base.setTargetUserName(dto.getTargetUserName());
        base.setShareMessage(dto.getShareMessage());
        base.setCanRead(dto.getCanRead());
        base.setCanDownload(dto.getCanDownload());
        base.setCanPrint(dto.getCanPrint());
        base.setCanAnnotate(dto.getCanAnnotate());
        base.setVisiblePages(dto.getVisiblePages());
        base.setEnvLimit(dto.getEnvLimit());
        base.setMaskConfig(dto.getMaskConfig());
        base.setDesensitizeLevel(dto.getDesensitizeLevel());
        base.setExpireTime(dto.getExpireTime());

        // 9. 根据 routeType 设置默认脱敏级别与授权来源
        String authSource;
        if ("ADMIN".equals(routeType)) {
            if (base.getDesensitizeLevel() == null) {
                // Admin batches default to NONE and get no expiry or mask defaults, matching
                // shareByAdmin.
                base.setDesensitizeLevel("NONE");
            }
            authSource = "ADMIN_SHARE";
        } else if ("PATIENT".equals(routeType)) {
            if (base.getDesensitizeLevel() == null) {
                base.setDesensitizeLevel("PARTIAL");
            }
            if (base.getExpireTime() == null) {
                // Patient defaults match shareByPatient: PARTIAL, 30 days from now, and a
                // generated mask config unless the level is NONE; the expiry is computed once, so
                // every row of the batch gets the same instant.
                base.setExpireTime(LocalDateTime.now().plusDays(30));
            }
            if (base.getMaskConfig() == null && !"NONE".equals(base.getDesensitizeLevel())) {
                base.setMaskConfig(buildDefaultMaskConfig(base.getDesensitizeLevel()));
            }
            authSource = "PATIENT_SHARE";
        } else {
            throw new IllegalArgumentException("不支持的routeType: " + routeType);
        }

        // 10. 为每条文档逐条构建 DocPermission 并写入
        List<DocShareDTO> results = new ArrayList<>();
        // Only docIds whose insert succeeded are collected, so Redis is updated only for rows that
        // exist.
        List<String> sharedDocIds = new ArrayList<>();

        for (int i = 0; i < dto.getDocIds().size(); i++) {
            String docId = dto.getDocIds().get(i);
            // Each document has its own try block: an exception is logged and that document
            // skipped while the loop goes on, and because it is caught it does not by itself roll
            // back rows already inserted.
            try {
                // 逐条构建独立的分享参数（避免共享引用污染）
                DocShareDTO perDoc = new DocShareDTO();
                // A fresh dto per document keeps docId and docTitle from carrying over to the next
                // iteration; maskConfig is the same object for all, but the builder converts it
                // into a new Map per row.
                perDoc.setSharerId(base.getSharerId());
                perDoc.setSharerName(base.getSharerName());
                perDoc.setShareName(base.getShareName());
                perDoc.setSharerType(base.getSharerType());
                perDoc.setTargetUserId(base.getTargetUserId());
                perDoc.setTargetUserName(base.getTargetUserName());
                perDoc.setShareMessage(base.getShareMessage());
                perDoc.setCanRead(base.getCanRead());
                perDoc.setCanDownload(base.getCanDownload());
                perDoc.setCanPrint(base.getCanPrint());
                perDoc.setCanAnnotate(base.getCanAnnotate());
                perDoc.setVisiblePages(base.getVisiblePages());
                perDoc.setEnvLimit(base.getEnvLimit());
                perDoc.setMaskConfig(base.getMaskConfig());
                perDoc.setDesensitizeLevel(base.getDesensitizeLevel());
                perDoc.setExpireTime(base.getExpireTime());
                perDoc.setDocId(docId);

                // 补全文档标题
                DocMetaDTO meta = docMetaMap.get(docId);
                // Missing metadata falls back to the docId as title, e.g. docId 42 with a failed
                // lookup is stored with title 42.
                String title = (meta != null && meta.getDocTitle() != null)
                        ? meta.getDocTitle() : docId;
                perDoc.setDocTitle(title);

                // 构建实体 + 批量key覆盖
                DocPermission perm = buildPermissionFromShareDTO(perDoc, authSource, batchShareKey);
                // The builder leaves these two fields unset, so they are copied from base right
                // after building.
                perm.setDesensitizeLevel(base.getDesensitizeLevel());
                perm.setExpireTime(base.getExpireTime());

                docPermissionMapper.insert(perm);
                sharedDocIds.add(perm.getDocId());

                // Results follow docIds order and leave out the failed documents.
                results.add(convertToDTO(perm));

                log.info("批量分享-单条成功: shareKey={}, permId={}, docId={}",
                        batchShareKey, perm.getPermId(), docId);

                // 患者分享发通知（与单条分享行为一致）
                if ("PATIENT".equals(routeType)) {
                    // A notifier exception is caught by the same block; by then the row is already
                    // inserted and already in results and sharedDocIds.
                    shareMessageNotifier.notifyPatientShare(perm);
                }
            } catch (Exception e) {
                log.error("批量分享-单条失败: shareKey={}, docId={}, error={}",
                        batchShareKey, docId, e.getMessage(), e);
            }
        }

        // 11. 更新Redis
        if (!sharedDocIds.isEmpty() && dto.getTargetUserId() != null) {
            // Redis is updated once after the loop for all inserted documents and skipped when the
            // target user is null or nothing was inserted; each document's cached check is then
            // evicted.
            permissionRedisService.addUserDocs(dto.getTargetUserId(), sharedDocIds);
            for (String docId : sharedDocIds) {
                permissionRedisService.evictPermissionCheck(dto.getTargetUserId(), docId);
            }
        }

        log.info("批量分享结束: shareKey={}, success={}, totalIn={}",
                batchShareKey, results.size(), dto.getDocIds().size());
        return results;
    }

    // ============================================================
    // 批量整组撤销
    // ============================================================

    /**
     * 按批分享键撤销子项目（整组撤销） <p>
     * 权限校验：
     * <ul>
     *   <li>管理员 → 可撤销任意 shareKey 的批次</li>
     *   <li>患者/用户 → 只能撤销自己创建的批次（sharer_id=当前用户）</li>
     * </ul>
     * <p>未授权的数据静默跳过（WARN日志 + continue），不抛异常。</p>
     *
     * @param shareKey 批次标识
     * @return 成功撤销条数
     */
    @Override
    @Transactional
    public int revokeByShareKey(String shareKey) {
        String loginUserId = UserContextHolder.getUserId();

        // shareKey UUID 格式校验（不能为空，且必须为合法UUID）
        validateUUID(shareKey, "shareKey");

        // 仅撤销 status=ACTIVE 的子项目
        List<DocPermission> actives = docPermissionMapper.findByShareKeyAndStatus(shareKey, "ACTIVE");
        // Only ACTIVE rows are loaded, so revoked rows are neither counted nor touched and a
        // repeated call returns 0.
        if (actives == null || actives.isEmpty()) {
            log.warn("整组撤销分享-无有效记录: shareKey={}", shareKey);
            return 0;
        }
        // 权限校验：管理员可全量撤销；患者只能撤销自己创建的批次
        // 区别于管理员：患者不能通过整组撤销越权撤销他人的分享
        boolean isAdmin = UserContextHolder.isAdmin();
        List<DocPermission> allowRevoke = new ArrayList<>();
        for (DocPermission perm : actives) {
            // Admins may revoke every row, others only rows whose sharerId equals their own id;
            // foreign rows are logged and skipped instead of failing the whole call.
            if (isAdmin || (perm.getSharerId() != null && perm.getSharerId().equals(loginUserId))) {
                allowRevoke.add(perm);
            } else {
                log.warn("整组撤销分享-跳过无权操作记录: shareKey={}, permId={}, sharer={}, operator={}",
                        shareKey, perm.getPermId(), perm.getSharerId(), loginUserId);
            }
        }
        if (allowRevoke.isEmpty()) {
            return 0;         // 实际无操作，返回0而非actives.size()
        }
        log.info("整组撤销分享开始: shareKey={}, operator={}, activeCount={}, allowedRevoke={}",
                shareKey, loginUserId, actives.size(), allowRevoke.size());

        int success = 0;
        for (DocPermission perm : allowRevoke) {
            // Per-row try: a failed update is logged and the rest continue; success counts only
            // updates that did not throw, e.g. 4 allowed rows with one failure return 3.
            try {
                // The status is changed on the loaded entity, and updateById writes it back.
                perm.setStatus("REVOKED");
                docPermissionMapper.updateById(perm);
                success++;

                // Redis同步
                if ("USER".equals(perm.getGranteeType())) {
                    // Redis is touched only for USER grantees, the only grantee type this service
                    // writes: the document leaves the grantee's set, then the cached check is
                    // dropped.
                    permissionRedisService.removeUserDoc(perm.getGranteeId(), perm.getDocId());
                    permissionRedisService.evictPermissionCheck(perm.getGranteeId(), perm.getDocId());
                }

                log.info("整组撤销分享-单条成功: permId={}, docId={}, grantee={}",
                        perm.getPermId(), perm.getDocId(), perm.getGranteeId());
            } catch (Exception e) {
                log.error("整组撤销分享-单条失败: permId={}, docId={}, error={}",
                        perm.getPermId(), perm.getDocId(), e.getMessage(), e);
            }
        }

        // The final log compares successes with all active rows of the key, not only the permitted
        // ones.
        log.info("整组撤销分享结束: shareKey={}, success={}/{}",
                shareKey, success, actives.size());
        return success;
    }

    /**
     * 按批分享键查询该批次下所有子项目 <p>
     * 区别于管理员：
     * <ul>
     *   <li>管理员 → 可查询任意 shareKey 的批次（含他人的）</li>
     *   <li>患者/用户 → 只能查询自己创建的批次或授权给自己的批次</li>
     * </ul>
     *
     * @param shareKey 批次标识
     * @return 该批次下所有子项目列表（无权限返回空列表）
     */
    @Override
    public List<DocShareDTO> getSharesByShareKey(String shareKey) {
        // Validation comes first, so a malformed key throws IllegalArgumentException instead of
        // returning an empty list.
        validateUUID(shareKey, "shareKey");
        String loginUserId = UserContextHolder.getUserId();
        boolean isAdmin = UserContextHolder.isAdmin();

        // Rows of every status are loaded; the filter below decides what the caller sees.
        List<DocPermission> list = docPermissionMapper.findByShareKey(shareKey);
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        // 权限过滤：管理员可见全量，患者只能见自己创建或授权给自己的
        List<DocPermission> visible = new ArrayList<>();
        for (DocPermission perm : list) {
            boolean isSharer = perm.getSharerId() != null && perm.getSharerId().equals(loginUserId);
            boolean isGrantee = "USER".equals(perm.getGranteeType())
                    && perm.getGranteeId() != null && perm.getGranteeId().equals(loginUserId);
            // Admins and the sharer see every row, revoked ones included; a grantee sees only
            // ACTIVE rows granted to their user id, and a non-USER grantee type never matches.
            if (isAdmin || isSharer) {
                visible.add(perm);
            } else if (isGrantee && "ACTIVE".equals(perm.getStatus())) {
                // 被分享人 → 只返回授权给自己的有效记录
                visible.add(perm);
            }
            // 其他情况静默跳过
        }
        // Results keep the order the mapper returned.
        return visible.stream().map(this::convertToDTO).collect(Collectors.toList());
    }

    /**
     * 分享组详情（聚合视图）
     * <p>按 shareKey 查询该批次下状态为 ACTIVE 的记录，
     * 聚合为 {@link ShareGroupDetailDTO}。管理员可见全部，其他用户只可见自己创建或授权给自己的记录。</p>
     */
    @Override
    public ShareGroupDetailDTO getShareDetailByShareKey(String shareKey) {
        validateUUID(shareKey, "shareKey");
        String loginUserId = UserContextHolder.getUserId();
        boolean isAdmin = UserContextHolder.isAdmin();
        // Returns null rather than an empty object when the key has no rows or none is visible to
        // the caller.
        List<DocPermission> list = docPermissionMapper.findByShareKey(shareKey);
        if (list == null || list.isEmpty()) {
            return null;
        }
        List<DocPermission> visible = new ArrayList<>();

        for (DocPermission perm : list) {
            boolean isSharer = perm.getSharerId() != null && perm.getSharerId().equals(loginUserId);
            boolean isGrantee = "USER".equals(perm.getGranteeType())
                    && perm.getGranteeId() != null && perm.getGranteeId().equals(loginUserId);
            // Only ACTIVE rows pass, for admins, sharer and grantee alike, unlike
            // getSharesByShareKey, where admins and sharers also see revoked rows.
            if ("ACTIVE".equals(perm.getStatus()) && (isAdmin || isSharer || isGrantee)) {
                visible.add(perm);
            }
        }

        if (visible.isEmpty()) {
            return null;
        }

        // --- 分享级别字段（取第一条，同批次同配置） ---
        DocPermission first = visible.get(0);
        // Share-level fields come from the first visible row; rows written by one doBatchShare
        // call carry identical share settings and differ only per document.
        ShareGroupDetailDTO detail = new ShareGroupDetailDTO();
        detail.setShareKey(shareKey);
        detail.setSharerId(first.getSharerId());
        detail.setSharerName(first.getSharerName());
        // A missing share name is rebuilt from sharer name and type with buildShareName.
        detail.setShareName(first.getShareName() != null ? first.getShareName()
                : buildShareName(first.getSharerName(), first.getSharerType()));
        detail.setSharerType(first.getSharerType());
        // The target user id is read from granteeId, as in convertToDTO.
        detail.setTargetUserId(first.getGranteeId());
        detail.setTargetUserName(first.getTargetUserName());
        detail.setShareMessage(first.getShareMessage());
        detail.setAuthSource(first.getAuthSource());
        detail.setCreateTime(first.getCreateTime());

        // --- 权限 ---
        detail.setCanRead(first.getCanRead());
        detail.setCanDownload(first.getCanDownload());
        detail.setCanPrint(first.getCanPrint());
        detail.setCanAnnotate(first.getCanAnnotate());

        // --- 脱敏 ---
        detail.setDesensitizeLevel(first.getDesensitizeLevel());
        detail.setExpireTime(first.getExpireTime());

        // --- 可见页码 ---
        detail.setVisiblePages(first.getVisiblePages());

        // --- 遮罩配置 ---
        detail.setMaskConfig(first.getMaskConfig());
        detail.setEnvLimit(first.getEnvLimit());

        // --- 子项目列表 ---
        List<ShareDocItem> docs = new ArrayList<>();
        int activeCount = 0;
        LocalDateTime latestUpdateTime = null;

        // One item per visible row, in mapper order, while the active count and latest update time
        // are gathered in the same pass.
        for (DocPermission perm : visible) {
            ShareDocItem item = new ShareDocItem();
            item.setDocId(perm.getDocId());
            item.setDocTitle(perm.getDocTitle());
            item.setDocType(perm.getDocType());
            item.setPermId(perm.getPermId());
            item.setStatus(perm.getStatus());
            item.setCreateTime(perm.getCreateTime());
            docs.add(item);

            if ("ACTIVE".equals(perm.getStatus())) {
                activeCount++;
            }
            // A null time never replaces a known one, but a non-null time replaces a leading null;
            // e.g. times null, t1, t2 with t2 after t1 end at t2.
            if (latestUpdateTime == null
                    || (perm.getUpdateTime() != null && perm.getUpdateTime().isAfter(latestUpdateTime))) {
                latestUpdateTime = perm.getUpdateTime();
            }
        }

        detail.setDocuments(docs);
        detail.setTotalDocCount(docs.size());
        detail.setActiveDocCount(activeCount);
        detail.setUpdateTime(latestUpdateTime);

        // Group status comes from the counts over the listed rows: ACTIVE when all are active,
        // REVOKED when none is, PARTIAL otherwise.
        if (activeCount == docs.size()) {
            detail.setStatus("ACTIVE");
        } else if (activeCount == 0) {
            detail.setStatus("REVOKED");
        } else {
            detail.setStatus("PARTIAL");
        }

        return detail;
    }

    /**
     * 根据脱敏级别生成默认脱敏配置
     * <p>
     * 用于患者分享（PATIENT_SHARE）中，当调用方未显式指定maskConfig时，
     * 按 desensitizeLevel 自动生成默认脱敏策略，
     * 不会出现"脱敏级别为PARTIAL但无任何脱敏配置"的情况。
     * </p>
     * <p>
     * 默认策略说明：
     * <ul>
     *   <li>PARTIAL — 启用关键词遮罩（常见敏感词）+ 水印 + 禁止打印</li>
     *   <li>FULL — PARTIAL的所有策略 + 关闭OFD区域遮罩与自定义标签遮罩</li>
     * </ul>
     * </p>
     *
     * @param desensitizeLevel 脱敏级别（PARTIAL 或 FULL）
     * @return 默认脱敏配置（mask_config），其他级别返回未设置任何策略的空配置
     */
    private DocMaskConfigDTO buildDefaultMaskConfig(String desensitizeLevel) {
        // Starts from a new config; for levels other than PARTIAL and FULL, null included, it is
        // returned with none of the setters below called.
        DocMaskConfigDTO config = new DocMaskConfigDTO();

        // PARTIAL and FULL share this base: three keyword entries, a watermark with fixed text,
        // opacity, font size and rotation, and printing turned off.
        if ("PARTIAL".equals(desensitizeLevel) || "FULL".equals(desensitizeLevel)) {
            // ---- 关键词遮罩：常见敏感词 ----
            config.setKeywordMaskEnabled(true);
            config.setKeywordList(Arrays.asList("身份证号", "手机号", "家庭住址"));

            // ---- 水印 ----
            config.setWatermarkEnabled(true);
            config.setWatermarkText("患者分享文档");
            config.setWatermarkOpacity(new BigDecimal("0.30"));
            config.setWatermarkFontSize(30);
            config.setWatermarkRotation(15);

            // ---- 打印控制：默认禁止打印 ----
            config.setPrintEnabled(false);
        }

        // FULL differs from PARTIAL only in explicitly setting the two OFD mask flags to false;
        // PARTIAL leaves them unset.
        if ("FULL".equals(desensitizeLevel)) {
            // FULL级别：显式关闭OFD区域遮罩与自定义标签遮罩
            config.setOfdAreaMaskEnabled(false);
            config.setOfdCustomTagMaskEnabled(false);
        }

        log.debug("[分享-默认遮掩] 生成默认maskConfig: desensitizeLevel={}, keywordMaskEnabled={}, watermarkEnabled={}, printEnabled={}",
                desensitizeLevel, config.getKeywordMaskEnabled(),
                config.getWatermarkEnabled(), config.getPrintEnabled());

        return config;
    }

    /**
     * Revokes one row by its permId, checking in order: a missing id throws
     * IllegalArgumentException, a non-admin who is not the sharer gets SecurityException, a row
     * that is not ACTIVE gets IllegalStateException.
     */
    @Override
    @Transactional
    public void revokeShare(String shareId) {
        DocPermission perm = docPermissionMapper.selectById(shareId);
        if (perm == null) {
            throw new IllegalArgumentException("分享记录不存在: " + shareId);
        }
        // 权限校验：管理员可撤销任意分享；其他用户只能撤销自己创建的分享
        if (!UserContextHolder.isAdmin() && (perm.getSharerId() == null
                || !perm.getSharerId().equals(UserContextHolder.getUserId()))) {
            throw new SecurityException("越权操作：只能撤销自己创建的分享: " + shareId);
        }
        // The ownership check runs before this status check, so a caller without rights learns
        // only that the row exists, not its state.
        if (!"ACTIVE".equals(perm.getStatus())) {
            throw new IllegalStateException("只有有效状态的分享可以撤销: " + perm.getStatus());
        }
        // Only the status changes; the row stays, so reads by id, sharer or grantee still return
        // it as REVOKED.
        perm.setStatus("REVOKED");
        docPermissionMapper.updateById(perm);

        // 更新 Redis 用户集合
        if ("USER".equals(perm.getGranteeType())) {
            // Same Redis sequence as revokeByShareKey, set removal then cache eviction, only for
            // USER grantees.
            permissionRedisService.removeUserDoc(perm.getGranteeId(), perm.getDocId());
            // 驱逐 Redis 中该用户对此文档的权限缓存
            permissionRedisService.evictPermissionCheck(perm.getGranteeId(), perm.getDocId());
        }

        log.info("撤销文档分享: permId={}, docId={}, targetUser={}",
                shareId, perm.getDocId(), perm.getGranteeId());
    }

    /**
     * Looks up one row by permId without checking the caller; a missing id returns null instead of
     * throwing.
     */
    @Override
    public DocShareDTO getShareById(String shareId) {
        DocPermission perm = docPermissionMapper.selectById(shareId);
        return perm != null ? convertToDTO(perm) : null;
    }

    /**
     * Both filters go straight to the mapper, and every row returned is converted.
     */
    @Override
    public List<DocShareDTO> getSharesBySharer(String sharerId, String sharerType) {
        return docPermissionMapper.findBySharerIdAndType(sharerId, sharerType)
                .stream().map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    /**
     * 获取指定用户的所有分享记录（不分页版本）
     */
    @Override
    public List<DocShareDTO> getAllSharesBySharer(String sharerId) {
        // Same as getSharesBySharer but with no sharer-type filter.
        return docPermissionMapper.findAllBySharerId(sharerId)
                .stream().map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    /**
     * 获取指定用户的所有分享记录（分页版本）
     */
    @Override
    public PageResult<DocShareDTO> getAllSharesBySharerPage(String sharerId, Integer page, Integer pageSize) {
        // page and pageSize reach Page unchecked, unlike getMyShareTreeList, which clamps them;
        // the PageResult echoes the requested values with the mapper's total.
        Page<DocPermission> pageParam = new Page<>(page, pageSize);
        Page<DocPermission> resultPage = docPermissionMapper.findAllBySharerIdPage(pageParam, sharerId);

        List<DocShareDTO> dtoList = resultPage.getRecords().stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());

        return PageResult.of(resultPage.getTotal(), page, pageSize, dtoList);
    }

    @Override
    public List<DocShareDTO> getSharesByTargetUser(String targetUserId) {
        // Rows granted to targetUserId, converted one by one with no status filter in this method.
        return docPermissionMapper.findByTargetUserId(targetUserId)
                .stream().map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    /**
     * 获取被分享给我的文档列表（分页版本）
     */
    @Override
    public PageResult<DocShareDTO> getSharesByTargetUserPage(String targetUserId, Integer page, Integer pageSize) {
        // Same paging flow as getAllSharesBySharerPage, keyed by grantee instead of sharer.
        Page<DocPermission> pageParam = new Page<>(page, pageSize);
        Page<DocPermission> resultPage = docPermissionMapper.findByTargetUserIdPage(pageParam, targetUserId);

        List<DocShareDTO> dtoList = resultPage.getRecords().stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());

        return PageResult.of(resultPage.getTotal(), page, pageSize, dtoList);
    }

    @Override
    public List<DocShareDTO> getSharesByDocId(String docId) {
        // Rows without a sharerId are dropped, so only rows that record a sharer are returned.
        return docPermissionMapper.findByDocId(docId).stream()
                .filter(p -> p.getSharerId() != null)
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    /**
     * 实体转DTO
     */
    @Override
    public DocShareDTO convertToDTO(DocPermission perm) {
        if (perm == null) {
            return null;
        }

        DocShareDTO dto = new DocShareDTO();
        // permId is exposed both as shareId and, further down, as createdPermId.
        dto.setShareId(perm.getPermId());
        dto.setDocId(perm.getDocId());
        dto.setDocTitle(perm.getDocTitle());
        dto.setSharerId(perm.getSharerId());
        dto.setSharerName(perm.getSharerName());
        dto.setSharerType(perm.getSharerType());
        // The entity's granteeId becomes targetUserId, because DocShareDTO uses target naming
        // where the entity uses grantee naming.
        dto.setTargetUserId(perm.getGranteeId());
        dto.setTargetUserName(perm.getTargetUserName());
        dto.setCanRead(perm.getCanRead());
        dto.setCanDownload(perm.getCanDownload());
        dto.setCanPrint(perm.getCanPrint());
        dto.setCanAnnotate(perm.getCanAnnotate());
        dto.setDesensitizeLevel(perm.getDesensitizeLevel());
        dto.setExpireTime(perm.getExpireTime());
        dto.setShareMessage(perm.getShareMessage());
        dto.setShareName(perm.getShareName());

        // 可见页码（直接透传）
        dto.setVisiblePages(perm.getVisiblePages());

        // 环境限制
        dto.setEnvLimit(perm.getEnvLimit());

        dto.setStatus(perm.getStatus());
        dto.setIdType(perm.getIdType());
        dto.setDocType(perm.getDocType());
        dto.setGranteeType(perm.getGranteeType());
        dto.setAuthSource(perm.getAuthSource());
        dto.setCreatedPermId(perm.getPermId());
        dto.setShareKey(perm.getShareKey());
        // 时间字段
        dto.setCreateTime(perm.getCreateTime());
        dto.setUpdateTime(perm.getUpdateTime());

        // 脱敏配置映射（mask_config JSONB → DocMaskConfigDTO）
        if (perm.getMaskConfig() != null) {
            // mask_config is held as a Map and turned back into DocMaskConfigDTO by Jackson; a
            // null map leaves maskConfig null on the DTO.
            dto.setMaskConfig(objectMapper.convertValue(perm.getMaskConfig(), new TypeReference<DocMaskConfigDTO>() {}));
        }

        return dto;
    }

    // ============================================================
    // 患者专用：我的分享（分享树）
    // ============================================================

    @Override
    public ShareTreePageResult getMyShareTreeList(Integer page, Integer pageSize,
                                                  String status, String keyword) {
        // 参数校验
        if (page == null || page < 1) page = 1;
        // page is clamped to at least 1 and pageSize to 1..200, default 10; e.g. page 0 and
        // pageSize 500 become page 1 and pageSize 200.
        if (pageSize == null || pageSize < 1) pageSize = 10;
        if (pageSize > 200) pageSize = 200;

        // status过滤：NULL或空字符串→不过滤；传入值→原样使用去查库
        String filterStatus = (status != null && !status.isEmpty()) ? status : null;

        // keyword过滤：NULL或空字符串→不过滤
        String filterKeyword = (keyword != null && !keyword.isEmpty()) ? keyword : null;
        // Only the caller's own shares are listed; this method has no admin override.
        String loginUserId = UserContextHolder.getUserId();

        // ---- 计算全局状态计数（不受status/keyword过滤影响） ----
        Long activeCountObj = docPermissionMapper.countShareActiveBySharerId(loginUserId);
        Long revokedCountObj = docPermissionMapper.countShareRevokedBySharerId(loginUserId);

        ShareTreePageResult result = new ShareTreePageResult();
        ShareStatusCountsVO counts = new ShareStatusCountsVO();
        // Status counts cover all the caller's shares, ignoring the status and keyword filters,
        // and null counts show as 0.
        counts.setActive(activeCountObj != null ? activeCountObj : 0L);
        counts.setRevoked(revokedCountObj != null ? revokedCountObj : 0L);
        result.setStatusCounts(counts);

        // ---- 带过滤条件的行数查询（SQL层面COUNT，避免全量加载到内存） ----
        Long totalItemsObj = docPermissionMapper.countShareTreeUnitsWithFilters(loginUserId,
                filterStatus, filterKeyword);
        long totalItems = (totalItemsObj == null) ? 0L : totalItemsObj;
        // Ceiling division: 21 units with pageSize 10 give (21 + 9) / 10 = 3 pages, and zero units
        // give zero pages.
        long totalPages = (totalItems == 0) ? 0L : (totalItems + pageSize - 1) / pageSize;

        // ---- 当前页的轻量 key 列表 ----
        int offset = (page - 1) * pageSize;
        // The offset is (page - 1) * pageSize, e.g. page 3 of size 10 skips 20 units; each key is
        // one tree unit, either a batch share key or a single row's permId prefixed with
        // __SINGLE__.
        List<String> pageKeys = docPermissionMapper.findShareTreeUnitKeysPage(
                offset, pageSize, loginUserId, filterStatus, filterKeyword);
        // A null key list is treated as an empty page.
        if (pageKeys == null) pageKeys = Collections.emptyList();

        // ---- 设置分页字段 ----
        result.setTotal(totalItems);
        result.setTotalPages(totalPages);
        result.setPage(page);
        result.setPageSize(pageSize);

        // ---- 分离 batch key 和 single key ----
        Set<String> shareKeySet = new HashSet<>();
        Set<String> singlePermIds = new HashSet<>();
        for (String k : pageKeys) {
            // Prefixed keys are stripped down to the permId; all other keys are share keys.
            if (k.startsWith("__SINGLE__")) {
                singlePermIds.add(k.substring("__SINGLE__".length()));
            } else {
                shareKeySet.add(k);
            }
        }

        // ---- 批量加载 batch 详情 ----
        Map<String, List<DocPermission>> groupMap = new HashMap<>();
        if (!shareKeySet.isEmpty()) {
            // All rows of this page's batches load in one query, limited to the caller as sharer
            // and ordered by creation time; groupingBy keeps that order, so each group's first row
            // is its earliest.
            LambdaQueryWrapper<DocPermission> wrapper = new LambdaQueryWrapper<>();
            wrapper.in(DocPermission::getShareKey, shareKeySet);
            wrapper.eq(DocPermission::getSharerId, loginUserId);
            wrapper.orderByAsc(DocPermission::getCreateTime);
            List<DocPermission> allInGroups = docPermissionMapper.selectList(wrapper);
            if (allInGroups != null) {
                groupMap = allInGroups.stream()
                        .collect(Collectors.groupingBy(DocPermission::getShareKey));
            }
        }

        // ---- 加载 single 详情 ----
        Map<String, DocPermission> singleMap = new HashMap<>();
        if (!singlePermIds.isEmpty()) {
            LambdaQueryWrapper<DocPermission> wrapper = new LambdaQueryWrapper<>();
            // Single rows load by permId only; those ids came from the key page, which was already
            // filtered for the caller.
            wrapper.in(DocPermission::getPermId, singlePermIds);
            List<DocPermission> singles = docPermissionMapper.selectList(wrapper);
            if (singles != null) {
                for (DocPermission s : singles) {
                    singleMap.put(s.getPermId(), s);
                }
            }
        }

        // ---- 按 keys 顺序构建树节点 ----
        List<ShareTreeNodeVO> treeNodes = new ArrayList<>();
        // Nodes follow pageKeys order; a key whose rows did not load is dropped, so a page can
        // hold fewer nodes than pageKeys.
        for (String k : pageKeys) {
            if (k.startsWith("__SINGLE__")) {
                DocPermission s = singleMap.get(k.substring("__SINGLE__".length()));
                if (s != null) {
                    treeNodes.add(buildShareLeafNode(s));
                }
            } else {
                List<DocPermission> items = groupMap.get(k);
                if (items != null && !items.isEmpty()) {
                    treeNodes.add(buildShareGroupNode(k, items));
                }
            }
        }

        result.setList(treeNodes);
        return result;
    }

    @Override
    public List<ShareTreeNodeVO> getShareGroupChildren(String shareKey) {
        // Serves the children that buildShareGroupNode leaves empty for large groups; admins see
        // every row and others only rows they shared, of any status.
        validateUUID(shareKey, "shareKey");
        List<DocPermission> list = docPermissionMapper.findByShareKey(shareKey);
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        String loginUserId = UserContextHolder.getUserId();
        boolean isAdmin = UserContextHolder.isAdmin();
        List<ShareTreeNodeVO> children = new ArrayList<>();
        for (DocPermission perm : list) {
            if (isAdmin || (perm.getSharerId() != null && perm.getSharerId().equals(loginUserId))) {
                children.add(buildShareLeafNode(perm));
            }
        }
        return children;
    }

    /**
     * 构建分享批次组节点（含 children，≤50条时展开）。
     */
    private ShareTreeNodeVO buildShareGroupNode(String shareKey, List<DocPermission> items) {
        ShareTreeNodeVO node = new ShareTreeNodeVO();
        node.setIsGroup(true);
        // Group node keys carry a G_ prefix, while leaf node keys are bare permIds, which keeps
        // the two kinds apart in the tree.
        node.setNodeKey("G_" + shareKey);
        node.setShareKey(shareKey);

        // 取第一条记录的共享属性
        DocPermission first = items.get(0);
        // Shared attributes come from the first row, which in the tree query is the earliest
        // created.
        node.setSharerId(first.getSharerId());
        node.setSharerName(first.getSharerName());
        node.setShareName(first.getShareName() != null
                ? first.getShareName() : buildShareName(first.getSharerName(), first.getSharerType()));
        node.setSharerType(first.getSharerType());
        node.setTargetUserId(first.getGranteeId());
        node.setTargetUserName(first.getTargetUserName());
        node.setShareMessage(first.getShareMessage());

        // 聚合统计
        node.setDocCount(items.size());
        // docCount counts every row, but statuses other than ACTIVE and REVOKED add to neither
        // counter, so active plus revoked can be below docCount.
        int active = 0;
        int revoked = 0;
        // The earliest creation time wins and null times are skipped, e.g. 10:05, 10:01 and null
        // give 10:01.
        LocalDateTime minCreate = first.getCreateTime();
        for (DocPermission it : items) {
            if ("ACTIVE".equals(it.getStatus())) active++;
            else if ("REVOKED".equals(it.getStatus())) revoked++;
            if (it.getCreateTime() != null && it.getCreateTime().isBefore(minCreate)) {
                minCreate = it.getCreateTime();
            }
        }
        node.setActiveCount(active);
        node.setRevokedCount(revoked);
        node.setCreateTime(minCreate);

        // children：≤50条时直接展开，>50条返回空list（懒加载模式）
        if (items.size() <= 50) {
            // Groups of up to 50 rows are expanded inline: 50 rows give 50 children, while 51 give
            // an empty list that getShareGroupChildren fills on demand.
            List<ShareTreeNodeVO> children = new ArrayList<>();
            for (DocPermission it : items) {
                children.add(buildShareLeafNode(it));
            }
            node.setChildren(children);
        } else {
            node.setChildren(Collections.emptyList());
        }

        return node;
    }

    /**
     * 构建分享叶子节点（单条分享或批次中的子项目）。
     */
    private ShareTreeNodeVO buildShareLeafNode(DocPermission it) {
        ShareTreeNodeVO leaf = new ShareTreeNodeVO();
        leaf.setIsGroup(false);
        // The leaf key is the permId; shareKeyOfItem holds the batch key, which is null for single
        // shares.
        leaf.setNodeKey(it.getPermId());
        leaf.setPermId(it.getPermId());
        leaf.setDocId(it.getDocId());
        leaf.setDocTitle(it.getDocTitle());
        leaf.setStatus(it.getStatus());
        leaf.setShareKeyOfItem(it.getShareKey());
        leaf.setDesensitizeLevel(it.getDesensitizeLevel());
        leaf.setExpireTime(it.getExpireTime());
        leaf.setCanRead(it.getCanRead());
        leaf.setCanDownload(it.getCanDownload());
        leaf.setCanPrint(it.getCanPrint());
        leaf.setCanAnnotate(it.getCanAnnotate());
        return leaf;
    }

    // ==================== 私有方法 ====================

    /**
     * 从 DTO 构建 DocPermission 实体
     *
     * @param dto       分享参数（单条或批量中的单条）
     * @param authSource 权限来源标识（ADMIN_SHARE / PATIENT_SHARE）
     * @param shareKey   批次分享key（批量分享时使用同一UUID，单条时为null）
     */
    private DocPermission buildPermissionFromShareDTO(DocShareDTO dto, String authSource, String shareKey) {
        DocPermission perm = new DocPermission();

        // 文档标识
        perm.setDocId(dto.getDocId());
        // Each share row is a per-document grant: id type DOC_ID, doc type ALL and grantee type
        // USER are fixed here whatever the dto holds.
        perm.setIdType("DOC_ID");
        perm.setDocType("ALL");

        // 被授权人（granteeId 为核心查询字段）
        perm.setGranteeId(dto.getTargetUserId());
        perm.setGranteeType("USER");
        // authSource records which route created the row; the four permission flags below default
        // to read allowed and download, print and annotate denied when the dto leaves them null.
        perm.setAuthSource(authSource);

        // 权限控制
        perm.setCanRead(dto.getCanRead() != null ? dto.getCanRead() : true);
        perm.setCanDownload(dto.getCanDownload() != null ? dto.getCanDownload() : false);
        perm.setCanPrint(dto.getCanPrint() != null ? dto.getCanPrint() : false);
        perm.setCanAnnotate(dto.getCanAnnotate() != null ? dto.getCanAnnotate() : false);

        // 批次分享key（单条分享时为null）
        perm.setShareKey(shareKey);

        // 可见页码
        perm.setVisiblePages(dto.getVisiblePages());
        log.info("[分享-构建实体] visiblePages: dto传入={}, 设置后={}", dto.getVisiblePages(), perm.getVisiblePages());

        // 环境限制
        perm.setEnvLimit(dto.getEnvLimit());
        log.info("[分享-构建实体] envLimit: dto传入={}, 设置后={}", dto.getEnvLimit(), perm.getEnvLimit());

        // 冗余字段（方便查询展示）
        perm.setSharerId(UserContextHolder.getUserId());
        // The sharerId set above comes from the login context, not from the dto, so a dto sharerId
        // only serves validation; name and type are copied from the dto.
        perm.setSharerName(dto.getSharerName());
        perm.setSharerType(dto.getSharerType());
        perm.setTargetUserName(dto.getTargetUserName());
        perm.setDocTitle(dto.getDocTitle());
        perm.setShareMessage(dto.getShareMessage());
        // A null or empty share name is replaced by buildShareName, so every row gets a non-null
        // name.
        perm.setShareName(dto.getShareName() != null && !dto.getShareName().isEmpty()
                ? dto.getShareName() : buildShareName(dto.getSharerName(), dto.getSharerType()));

        // 状态
        perm.setStatus("ACTIVE");
        // Every new row starts ACTIVE and non-global.
        perm.setIsGlobal(false);

        // 脱敏配置 JSONB — 直接使用已处理的 dto.getMaskConfig()（支持单条+批量）
        if (dto.getMaskConfig() != null) {
            // The DTO is converted by Jackson into a Map<String, Object> for the JSONB column;
            // convertToDTO reverses this on read.
            DocMaskConfigDTO mc = dto.getMaskConfig();
            log.info("[分享-构建实体] maskConfig DTO详情: keywordMaskEnabled={}, keywordList={}, ofdAreaMaskEnabled={}, ofdAreaList={}, ofdCustomTagMaskEnabled={}, ofdCustomTagList={}, watermarkEnabled={}, watermarkText={}, printEnabled={}, visiblePages={}",
                    mc.getKeywordMaskEnabled(), mc.getKeywordList(),
                    mc.getOfdAreaMaskEnabled(), mc.getOfdAreaList() != null ? mc.getOfdAreaList().size() + "项" : null,
                    mc.getOfdCustomTagMaskEnabled(), mc.getOfdCustomTagList() != null ? mc.getOfdCustomTagList().size() + "项" : null,
                    mc.getWatermarkEnabled(), mc.getWatermarkText(), mc.getPrintEnabled(), mc.getVisiblePages());
            // ★ 将DTO完整转换为Map后写入JSONB字段
            Map<String, Object> maskConfigMap = objectMapper.convertValue(mc, new TypeReference<Map<String, Object>>() {});
            perm.setMaskConfig(maskConfigMap);
            log.info("[分享-构建实体] maskConfig已转换并设置: map.keys={}, map.size={}", maskConfigMap != null ? maskConfigMap.keySet() : "null", maskConfigMap != null ? maskConfigMap.size() : 0);
        } else {
            // A null maskConfig occurs for NONE-level patient shares and for admin shares sent
            // without one; it is only logged as a warning.
            log.warn("[分享-构建实体] dto.getMaskConfig()为null，perm.maskConfig将为null: docId={}, authSource={}", dto.getDocId(), authSource);
        }

        log.info("[分享-构建实体] 实体构建完成: docId={}, granteeId={}, authSource={}, shareKey={}, desensitizeLevel={}, expireTime={}, visiblePages={}, maskConfig={}, envLimit={}",
                perm.getDocId(), perm.getGranteeId(), perm.getAuthSource(), perm.getShareKey(),
                perm.getDesensitizeLevel(), perm.getExpireTime(),
                perm.getVisiblePages(), perm.getMaskConfig() != null ? "已设置(" + perm.getMaskConfig().size() + "字段)" : "null",
                perm.getEnvLimit());

        // desensitizeLevel and expireTime are still unset on the returned entity; each caller sets
        // them right after building.
        return perm;
    }

    /**
     * 静态校验 UUID 格式（无 Spring 依赖）。
     * <p>合法格式：标准 UUID 带连字符（如 a1b2c3d4-5678-90ab-cdef-1234567890ab）</p>
     * <p>空值直接抛 IllegalArgumentException。</p>
     */
    static void validateUUID(String value, String fieldName) {
        // Null or empty input fails first, with a not-empty message naming the field.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        int len = value.length();
        // Lengths other than 32 or 36 are rejected before any parsing.
        if (len != 32 && len != 36) {
            throw new IllegalArgumentException(fieldName + " 格式非法：应为 UUID"
                    + "（如 a1b2c3d4-5678-90ab-cdef-1234567890ab）");
        }
        try {
            // UUID.fromString does the actual parse; its exception is replaced by one carrying the
            // field-specific message.
            UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(fieldName + " 格式非法：应为 UUID"
                    + "（如 a1b2c3d4-5678-90ab-cdef-1234567890ab）");
        }
    }

    /**
     * 调用 med-index 内部接口获取单份文档元数据（带异常容错，返回null，后续抛异常由调用方决定）
     *
     * @param docId 文档ID（String类型，内部转Long调med-index）
     * @return 文档元数据DTO，查询失败返回null
     */
    private DocMetaDTO fetchDocMeta(String docId) {
        try {
            // The id must parse as a long for the index call: 12345 works, while abc goes to the
            // NumberFormatException branch and yields null.
            Long fileId = Long.parseLong(docId);
            Result<DocMetaDTO> result = indexFeignClient.getDocMeta(fileId);
            // Only a non-null, successful result with data counts; anything else is logged and
            // becomes null.
            if (result != null && result.isSuccess() && result.getData() != null) {
                return result.getData();
            }
            log.warn("[分享-文档元数据] 获取失败: docId={}", docId);
        } catch (NumberFormatException e) {
            log.warn("[分享-文档元数据] docId无法解析为数字: docId={}", docId);
        } catch (Exception e) {
            // Any other failure, such as a remote call error, is also logged and turned into null
            // instead of propagating.
            log.warn("[分享-文档元数据] 调用med-index异常: docId={}", docId, e);
        }
        return null;
    }

    /**
     * 调 med-index 内部接口补全文档元数据（用于管理员分享场景）
     * <p>通过 DocMetaDTO 拿到 docTitle/docType 并设置到 DocShareDTO 上，
     * 内部调用 {@link #fetchDocMeta(String)} 获取数据。</p>
     *
     * @param dto 分享参数（填补标题和类型字段）
     */
    private void fillDocMetaFromIndex(DocShareDTO dto) {
        // A null docId skips the lookup, and a failed lookup leaves the dto unchanged.
        if (dto.getDocId() == null) return;
        DocMetaDTO meta = fetchDocMeta(dto.getDocId());
        if (meta != null) {
            if (meta.getDocTitle() != null) {
                // The index title overwrites the dto title, but the type is filled in only when
                // the dto has none.
                dto.setDocTitle(meta.getDocTitle());
            }
            if (meta.getDocType() != null && dto.getDocType() == null) {
                dto.setDocType(meta.getDocType());
            }
        }
    }

    /**
     * 批量查询文档元数据（逐条调用 {@link #fetchDocMeta}，返回 docId → DocMetaDTO Map）
     * <p>单条查询失败不影响其他条，失败的文档不返回在Map中。</p>
     *
     * @param docIds 文档ID列表
     * @return docId → DocMetaDTO 的映射表
     */
    private Map<String, DocMetaDTO> batchFetchDocMeta(List<String> docIds) {
        Map<String, DocMetaDTO> map = new HashMap<>();
        // One sequential remote call per docId; a repeated docId is fetched again and overwrites
        // the same key.
        for (String docId : docIds) {
            // fetchDocMeta already catches its own exceptions, so this catch only guards anything
            // thrown outside it.
            try {
                DocMetaDTO meta = fetchDocMeta(docId);
                if (meta != null) {
                    map.put(docId, meta);
                }
            } catch (Exception e) {
                log.warn("[分享-批量文档元数据] 单条异常: docId={}", docId, e);
            }
        }
        log.info("[分享-批量文档元数据] 查询完成: 请求{}条, 成功{}条", docIds.size(), map.size());
        return map;
    }

    /**
     * 构建默认分享名称
     * <p>sharerName非空时为"sharerName的分享"；否则 ADMIN→"管理员分享"，PATIENT→"患者分享"，默认→"文档分享"。</p>
     */
    private String buildShareName(String sharerName, String sharerType) {
        // Examples: a sharer name X gives X的分享; an empty name with ADMIN gives 管理员分享, with PATIENT
        // 患者分享, and with any other type 文档分享, so the result is never null.
        if (sharerName != null && !sharerName.isEmpty()) {
            return sharerName + "的分享";
        }
        if ("ADMIN".equals(sharerType)) return "管理员分享";
        if ("PATIENT".equals(sharerType)) return "患者分享";
        return "文档分享";
    }

    /**
     * 校验分享参数（支持单条docId和批量docIds）
     */
    private void validateShareDTO(DocShareDTO dto) {
        // docId或docIds二选一校验
        boolean hasDocIds = dto.getDocIds() != null && !dto.getDocIds().isEmpty();
        // Either docIds or docId must be present; the single paths reach this only with empty
        // docIds, so for them the docId is what gets checked.
        boolean hasDocId = dto.getDocId() != null && !dto.getDocId().isEmpty();
        if (!hasDocIds && !hasDocId) {
            throw new IllegalArgumentException("文档ID不能为空（docId单条或docIds批量二选一）");
        }
        // A sharerId must be sent even though the stored sharer is taken from the login context.
        if (dto.getSharerId() == null || dto.getSharerId().isEmpty()) {
            throw new IllegalArgumentException("分享人ID不能为空");
        }
        if (dto.getTargetUserId() == null || dto.getTargetUserId().isEmpty()) {
            throw new IllegalArgumentException("被分享人ID不能为空");
        }
        if (dto.getSharerType() == null || dto.getSharerType().isEmpty()) {
            throw new IllegalArgumentException("分享人类型不能为空");
        }
        // The type must be exactly ADMIN or PATIENT, case included, so admin in lower case fails.
        if (!Arrays.asList("ADMIN", "PATIENT").contains(dto.getSharerType())) {
            throw new IllegalArgumentException("分享人类型必须是 ADMIN/PATIENT");
        }
    }
}
