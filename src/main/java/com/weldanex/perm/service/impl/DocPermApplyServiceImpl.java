/*
 * Stores document permission requests and moves them through their lifecycle. An applicant submits
 * either one request or a batch, and every row of a batch shares one generated applyKey. An
 * administrator then approves or rejects requests one at a time, by a list of ids, or as a whole
 * applyKey group, and the applicant may withdraw a request while it is still PENDING. Every
 * approve and reject path ends in doApproveSingle or doRejectSingle, which keep the PENDING-only
 * rule; approval also creates a grant through the grant service, refreshes the applicant's Redis
 * entries and sends a message. Read paths convert rows to DTOs, page the admin and applicant
 * lists, and build a two-level tree whose page units are applyKey groups or single requests.
 */
package com.weldanex.perm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.api.dto.ApplyTreeNodeVO;
import com.weldanex.api.dto.ApproveByApplyKeyRequest;
import com.weldanex.api.dto.BatchPermActionResult;
import com.weldanex.api.dto.BatchPermApplyItem;
import com.weldanex.api.dto.BatchPermApplyRequest;
import com.weldanex.api.dto.BatchPermApproveRequest;
import com.weldanex.api.dto.BatchPermRejectRequest;
import com.weldanex.api.dto.DocMaskConfigDTO;
import com.weldanex.api.dto.DocPermApplyActionDTO;
import com.weldanex.api.dto.DocPermApplyAdminPageDTO;
import com.weldanex.api.dto.DocPermApplyDTO;
import com.weldanex.api.dto.DocPermApplyStatusCountsDTO;
import com.weldanex.api.dto.DocPermissionGrantDTO;
import com.weldanex.api.dto.RejectByApplyKeyRequest;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.dto.PageResult;
import com.weldanex.perm.entity.DocPermApply;
import com.weldanex.perm.mapper.DocPermApplyMapper;
import com.weldanex.perm.service.DocPermApplyMessageNotifier;
import com.weldanex.perm.service.IDocPermApplyService;
import com.weldanex.perm.service.IDocPermissionGrantService;
import com.weldanex.perm.service.IPermissionRedisService;

import java.time.LocalDateTime;
import java.util.ArrayList;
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
 * 文档权限申请Service实现类
 */
@Service
public class DocPermApplyServiceImpl implements IDocPermApplyService {

    private static final Logger log = LoggerFactory.getLogger(DocPermApplyServiceImpl.class);

    /**
     * Persists and queries request rows; besides by-id CRUD it supplies the status counts, paged
     * lists and tree-unit queries used below.
     */
    private final DocPermApplyMapper docPermApplyMapper;
    /**
     * Creates the real permission record when a request is approved and returns its id, which is
     * kept on the request row as createdPermId.
     */
    private final IDocPermissionGrantService docPermissionGrantService;
    /**
     * Per-user document cache: approval adds the document to the applicant's list and evicts the
     * cached permission check for that user and document.
     */
    private final IPermissionRedisService permissionRedisService;
    /**
     * Sends approval and rejection messages to the applicant once the row update has been issued.
     */
    private final DocPermApplyMessageNotifier permApplyMessageNotifier;
    /**
     * Converts mask configs between their DTO form and the Map form stored on the entity, and
     * turns visible-page lists into JSON text and back.
     */
    private final ObjectMapper objectMapper;

    /**
     * All fields are final, so these five collaborators stay fixed for the lifetime of the bean.
     */
    public DocPermApplyServiceImpl(
            DocPermApplyMapper docPermApplyMapper,
            IDocPermissionGrantService docPermissionGrantService,
            IPermissionRedisService permissionRedisService,
            DocPermApplyMessageNotifier permApplyMessageNotifier,
            ObjectMapper objectMapper) {
        this.docPermApplyMapper = docPermApplyMapper;
        this.docPermissionGrantService = docPermissionGrantService;
        this.permissionRedisService = permissionRedisService;
        this.permApplyMessageNotifier = permApplyMessageNotifier;
        this.objectMapper = objectMapper;
    }

    // ==================== 申请提交 ====================

    /**
     * 提交文档权限申请（单条）：applicantUserId + docId 重复校验（存在 PENDING 状态则阻止）
     */
    @Override
    @Transactional
    public DocPermApplyDTO submitApply(DocPermApplyDTO dto) {
        // 重复提交校验：同一申请人同一文档已存在 PENDING 申请 → 阻止重复提交
        LambdaQueryWrapper<DocPermApply> dupCheck = new LambdaQueryWrapper<>();
        // The duplicate check matches applicant, document and status PENDING. Rows that were
        // approved, rejected or withdrawn do not block a new request for the same document.
        dupCheck.eq(DocPermApply::getApplicantUserId, dto.getApplicantUserId())
                .eq(DocPermApply::getDocId, dto.getDocId())
                .eq(DocPermApply::getStatus, "PENDING");
        List<DocPermApply> pendingList = docPermApplyMapper.selectList(dupCheck);
        if (pendingList != null && !pendingList.isEmpty()) {
            log.warn("重复提交申请: applicant={}, docId={}, 已存在PENDING状态申请applyId={}",
                    dto.getApplicantUserId(), dto.getDocId(), pendingList.get(0).getApplyId());
            // The check runs before any write, so throwing here leaves nothing behind in this
            // transaction.
            throw new IllegalStateException("您已对该文档提交过待审批的申请，请勿重复提交");
        }

        // The new row starts as PENDING with defaulted permission flags. No applyKey is set on
        // this path, so a single submission belongs to no batch group.
        DocPermApply entity = buildEntityFromDTO(dto);
        docPermApplyMapper.insert(entity);
        log.info("提交文档权限申请: applyId={}, applicant={}, docId={}",
                entity.getApplyId(), entity.getApplicantUserId(), entity.getDocId());
        return convertToDTO(entity);
    }

    /**
     * 批量提交文档权限申请
     *
     * 生成同一个 applyKey，关联批量申请的每个 item
     */
    @Override
    @Transactional
    public List<DocPermApplyDTO> batchSubmitApply(BatchPermApplyRequest request) {
        // A null request, a null item list or an empty item list returns an empty list without
        // creating a key or touching the database.
        if (request == null || request.getItems() == null || request.getItems().isEmpty()) {
            return Collections.emptyList();
        }

        // 生成批量申请编号（UUID 格式），同一次批量请求的 applyKey 相同
        String batchApplyKey = UUID.randomUUID().toString();

        // Results follow the order of the request items, and each item adds exactly one entry:
        // either the new row or the existing pending one. Without an exception, the size therefore
        // equals the item count.
        List<DocPermApplyDTO> results = new ArrayList<>();
        for (BatchPermApplyItem item : request.getItems()) {
            try {
                // 重复提交校验：同一申请人同一 item 已有待审批申请时，跳过并不再新建
                LambdaQueryWrapper<DocPermApply> dupCheck = new LambdaQueryWrapper<>();
                // The applicant comes from the request level and the document from the item. The
                // check runs in the same transaction as the earlier inserts of this loop, so a
                // docId repeated within one request finds the row just inserted and returns it
                // instead of inserting it again.
                dupCheck.eq(DocPermApply::getApplicantUserId, request.getApplicantUserId())
                        .eq(DocPermApply::getDocId, item.getDocId())
                        .eq(DocPermApply::getStatus, "PENDING");
                List<DocPermApply> pendingList = docPermApplyMapper.selectList(dupCheck);
                if (pendingList != null && !pendingList.isEmpty()) {
                    log.warn("批量提交-跳过重复申请: applicant={}, docId={}, 已有applyId={}",
                            request.getApplicantUserId(), item.getDocId(), pendingList.get(0).getApplyId());
                    // 返回已有申请的 DTO
                    results.add(convertToDTO(pendingList.get(0)));
                    continue;
                }

                // Permission flags and desensitize level come from the request level and are
                // shared by every item; visible pages, mask config and env limit come from each
                // item separately.
                DocPermApply entity = buildEntityFromRequest(request, item);
                entity.setApplyKey(batchApplyKey); // 所有 item 关联同一批量申请编号
                docPermApplyMapper.insert(entity);
                results.add(convertToDTO(entity));
                log.info("批量提交文档权限申请: applyId={}, applyKey={}, applicant={}, docId={}",
                        entity.getApplyId(), batchApplyKey, entity.getApplicantUserId(), entity.getDocId());
            } catch (Exception e) {
                // The failing docId is logged before the exception propagates, so the caller sees
                // the first failure and never receives a partial result list.
                log.error("批量提交-单个申请失败: applicant={}, docId={}, error={}",
                        request.getApplicantUserId(), item.getDocId(), e.getMessage(), e);
                throw e; // 遇错回滚整批
            }
        }
        // Rows created by this call all carry batchApplyKey, while skipped duplicates keep
        // whatever applyKey they already had.
        return results;
    }

    // ==================== 审批操作 ====================

    /**
     * 审批通过文档权限申请
     */
    @Override
    @Transactional
    public DocPermApplyDTO approve(DocPermApplyActionDTO actionDTO) {
        // Looks the row up by primary key. The PENDING check and all state changes live in
        // doApproveSingle, which throws IllegalStateException for any other status.
        DocPermApply entity = docPermApplyMapper.selectById(actionDTO.getApplyId());
        if (entity == null) {
            throw new IllegalArgumentException("申请记录不存在: " + actionDTO.getApplyId());
        }
        // A null batchId marks a one-off approval; the id is used only in the log line.
        return doApproveSingle(entity, actionDTO, null);
    }

    /**
     * 审批拒绝文档权限申请
     */
    @Override
    @Transactional
    public DocPermApplyDTO reject(DocPermApplyActionDTO actionDTO) {
        // Same flow as approve: a missing row raises IllegalArgumentException, and a non-PENDING
        // row raises IllegalStateException from doRejectSingle.
        DocPermApply entity = docPermApplyMapper.selectById(actionDTO.getApplyId());
        if (entity == null) {
            throw new IllegalArgumentException("申请记录不存在: " + actionDTO.getApplyId());
        }
        return doRejectSingle(entity, actionDTO, null);
    }

    // ==================== 批量审批（同步执行）====================

    /**
     * 批量审批通过申请（同步执行）
     *
     * 流程：
     * 1. 校验审批人一致性 + 生成 batchId
     * 2. 遍历 applyIds，依次审批
     * 3. 成功：写库 + 返回 DTO
     * 4. 失败：实时记录 failReason，继续处理下一条
     * 5. 返回 BatchPermActionResult
     *
     * 支持 ≤ 500 条申请的同步处理
     */
    @Override
    @Transactional
    public BatchPermActionResult batchApprove(BatchPermApproveRequest request) {
        // 审批人身份校验：必须与当前登录用户一致
        String loginUserId = UserContextHolder.getUserId();
        // A null approver id is refused before the comparison, so the request must name exactly
        // the logged-in user. The admin role is then checked from the same user context.
        if (request.getApproverUserId() == null || !request.getApproverUserId().equals(loginUserId)) {
            throw new SecurityException("越权操作：审批人ID与当前登录用户不一致");
        }
        // 仅管理员可审批
        if (!UserContextHolder.isAdmin()) {
            throw new SecurityException("越权操作：仅管理员可执行审批");
        }

        // 批量上限校验：单次审批最多 500 条
        if (request.getApplyIds() != null && request.getApplyIds().size() > 500) {
            // Exactly 500 ids pass, while 501 are rejected before any row is read.
            throw new IllegalArgumentException("批量审批单次上限为 500 条，请分批操作");
        }

        // 生成批量操作标识
        String batchId = UUID.randomUUID().toString();

        // A null id list is treated as empty, which gives a result with total 0 and no rows
        // processed.
        List<String> applyIds = request.getApplyIds() != null ? request.getApplyIds() : Collections.emptyList();
        int total = applyIds.size();
        // The result is created with the expected total up front, and each id later adds exactly
        // one success or one failure entry.
        BatchPermActionResult result = BatchPermActionResult.of(batchId, total);

        log.info("批量审批通过开始: batchId={}, totalCount={}", batchId, total);

        // 逐条串行处理，实时记录成功/失败
        for (String applyId : applyIds) {
            try {
                DocPermApply entity = docPermApplyMapper.selectById(applyId);
                if (entity == null) {
                    result.addFailed(applyId, "申请记录不存在");
                    continue;
                }
                // This check sits here as well as inside doApproveSingle, so a non-pending row is
                // reported with its current status as the failure reason instead of arriving as a
                // caught exception.
                if (!"PENDING".equals(entity.getStatus())) {
                    result.addFailed(applyId, "申请状态不是待审批，当前状态=" + entity.getStatus());
                    continue;
                }

                // 委托单条审批执行（传递 batchId 用于日志记录）
                DocPermApplyActionDTO actionDTO = convertBatchToSingleApproveAction(applyId, request);
                // batchId only goes into the log line and is not stored on the row.
                DocPermApplyDTO dto = doApproveSingle(entity, actionDTO, batchId);
                result.addSuccess(dto);

            } catch (Exception e) {
                log.error("批量审批通过-单条失败: batchId={}, applyId={}, error={}",
                        batchId, applyId, e.getMessage(), e);
                // Errors from grant creation, cache calls or the update are caught per row, so
                // later ids are still processed. The exception message becomes that row's failure
                // reason.
                result.addFailed(applyId, "处理异常: " + e.getMessage());
            }
        }

        log.info("批量审批通过结束: batchId={}, success={}, failed={}",
                batchId, result.getSuccessCount(), result.getFailedCount());
        return result;
    }

    /**
     * 批量审批拒绝申请（同步执行）
     */
    @Override
    @Transactional
    public BatchPermActionResult batchReject(BatchPermRejectRequest request) {
        // 审批人身份校验：必须与当前登录用户一致
        String loginUserId = UserContextHolder.getUserId();
        // Same identity, admin and 500-id checks as batchApprove, and the same rule that each id
        // yields exactly one success or failure entry.
        if (request.getApproverUserId() == null || !request.getApproverUserId().equals(loginUserId)) {
            throw new SecurityException("越权操作：审批人ID与当前登录用户不一致");
        }
        // 仅管理员可审批
        if (!UserContextHolder.isAdmin()) {
            throw new SecurityException("越权操作：仅管理员可执行审批");
        }

        // 批量上限校验：单次拒绝最多 500 条
        if (request.getApplyIds() != null && request.getApplyIds().size() > 500) {
            throw new IllegalArgumentException("批量拒绝单次上限为 500 条，请分批操作");
        }

        // 生成批量操作标识
        String batchId = UUID.randomUUID().toString();

        List<String> applyIds = request.getApplyIds() != null ? request.getApplyIds() : Collections.emptyList();
        int total = applyIds.size();
        BatchPermActionResult result = BatchPermActionResult.of(batchId, total);

        log.info("批量审批拒绝开始: batchId={}, totalCount={}", batchId, total);

        for (String applyId : applyIds) {
            try {
                DocPermApply entity = docPermApplyMapper.selectById(applyId);
                if (entity == null) {
                    result.addFailed(applyId, "申请记录不存在");
                    continue;
                }
                if (!"PENDING".equals(entity.getStatus())) {
                    result.addFailed(applyId, "申请状态不是待审批，当前状态=" + entity.getStatus());
                    continue;
                }

                // Only the approver fields and one shared reason are carried, because a rejection
                // needs no permission scope.
                DocPermApplyActionDTO actionDTO = convertBatchToSingleRejectAction(applyId, request);
                DocPermApplyDTO dto = doRejectSingle(entity, actionDTO, batchId);
                result.addSuccess(dto);

            } catch (Exception e) {
                log.error("批量审批拒绝-单条失败: batchId={}, applyId={}, error={}",
                        batchId, applyId, e.getMessage(), e);
                result.addFailed(applyId, "处理异常: " + e.getMessage());
            }
        }

        log.info("批量审批拒绝结束: batchId={}, success={}, failed={}",
                batchId, result.getSuccessCount(), result.getFailedCount());
        return result;
    }

    /**
     * 单条审批通过执行（内部方法）
     *
     * @param entity    申请实体
     * @param actionDTO 审批操作参数
     * @param batchId   批量操作标识（空表示单次审批）
     */
    private DocPermApplyDTO doApproveSingle(DocPermApply entity, DocPermApplyActionDTO actionDTO, String batchId) {
        // The guard lives here so that the single, list and group paths all refuse to decide a row
        // twice or to approve a withdrawn one.
        if (!"PENDING".equals(entity.getStatus())) {
            throw new IllegalStateException("申请状态不是待审批，无法审批: " + entity.getStatus());
        }

        // 更新审批状态
        entity.setStatus("APPROVED");
        entity.setApproverUserId(actionDTO.getApproverUserId());
        entity.setApproverUserName(actionDTO.getApproverUserName());
        // approveTime is the server clock at the moment of the call, not a value taken from the
        // request.
        entity.setApproveTime(LocalDateTime.now());

        // 确定审批后的实际授权范围（默认使用申请时的范围）
        Boolean canRead = actionDTO.getApprovedCanRead() != null ? actionDTO.getApprovedCanRead() : entity.getRequestCanRead();
        // Each approved field replaces the requested one only when it is non-null. For example,
        // approvedCanDownload null with requestCanDownload false grants no download, while
        // approvedCanDownload true grants it even though it was not requested.
        Boolean canDownload = actionDTO.getApprovedCanDownload() != null ? actionDTO.getApprovedCanDownload() : entity.getRequestCanDownload();
        Boolean canPrint = actionDTO.getApprovedCanPrint() != null ? actionDTO.getApprovedCanPrint() : entity.getRequestCanPrint();
        Boolean canAnnotate = actionDTO.getApprovedCanAnnotate() != null ? actionDTO.getApprovedCanAnnotate() : entity.getRequestCanAnnotate();
        String desensitizeLevel = actionDTO.getApprovedDesensitizeLevel() != null ? actionDTO.getApprovedDesensitizeLevel() : entity.getRequestDesensitizeLevel();
        LocalDateTime expireTime = actionDTO.getApprovedExpireTime() != null ? actionDTO.getApprovedExpireTime() : entity.getRequestExpireTime();
        // The requested pages are stored on the row as JSON text, so they are parsed back here.
        // For example, "[1,3,5]" becomes [1, 3, 5], and a null or empty string gives null.
        List<Integer> visiblePages = actionDTO.getApprovedVisiblePages() != null
                ? actionDTO.getApprovedVisiblePages()
                : visiblePagesToList(entity.getRequestVisiblePages());
        Map<String, Object> envLimit = actionDTO.getApprovedEnvLimit() != null ? actionDTO.getApprovedEnvLimit() : entity.getRequestEnvLimit();

        // 将审批后的权限范围写入申请记录表
        entity.setApprovedCanRead(canRead);
        entity.setApprovedCanDownload(canDownload);
        entity.setApprovedCanPrint(canPrint);
        entity.setApprovedCanAnnotate(canAnnotate);
        entity.setApprovedDesensitizeLevel(desensitizeLevel);
        entity.setApprovedExpireTime(expireTime);
        // The chosen page list is written back to the row as JSON text, while the grant below
        // receives the list itself.
        entity.setApprovedVisiblePages(visiblePagesToString(visiblePages));
        entity.setApprovedEnvLimit(envLimit);

        // 优先使用审批时传入的掩码配置（非 NULL 才覆盖），否则使用申请时的掩码配置
        if (actionDTO.getApprovedMaskConfig() != null) {
            // An approval-time mask config arrives as a DTO and is converted to a Map to match the
            // entity's storage form. If neither the approval nor the request has one,
            // approvedMaskConfig is left untouched.
            entity.setApprovedMaskConfig(objectMapper.convertValue(actionDTO.getApprovedMaskConfig(),
                    new TypeReference<Map<String, Object>>() {}));
        } else if (entity.getRequestMaskConfig() != null) {
            entity.setApprovedMaskConfig(entity.getRequestMaskConfig());
        }

        // 调用授权服务创建权限
        DocPermissionGrantDTO grantDTO = new DocPermissionGrantDTO();
        // The grant targets one document by id for one user. The fixed idType, docType,
        // granteeType and authSource values mark it as a user grant produced by an application.
        grantDTO.setDocId(entity.getDocId());
        grantDTO.setIdType("DOC_ID");
        grantDTO.setDocType("ALL");
        grantDTO.setGranteeId(entity.getApplicantUserId());
        grantDTO.setGranteeType("USER");
        grantDTO.setAuthSource("APPLY");
        grantDTO.setCanRead(canRead);
        grantDTO.setCanDownload(canDownload);
        grantDTO.setCanPrint(canPrint);
        grantDTO.setCanAnnotate(canAnnotate);
        grantDTO.setDesensitizeLevel(desensitizeLevel);
        grantDTO.setExpireTime(expireTime);
        grantDTO.setVisiblePages(visiblePages);
        grantDTO.setEnvLimit(envLimit);
        // 使用已确定的审批掩码配置（含申请默认）
        grantDTO.setMaskConfig(entity.getApprovedMaskConfig());

        // 创建授权记录
        String permId = docPermissionGrantService.grantPermission(grantDTO);
        // The grant is created before the row update, so the returned permId is saved together
        // with the APPROVED status. If grantPermission throws, this method stops before the
        // update.
        entity.setCreatedPermId(permId);

        // 更新用户文档缓存
        permissionRedisService.addUserDocs(entity.getApplicantUserId(), Collections.singletonList(entity.getDocId()));
        // The document is added to the user's cached list first, then the cached check for this
        // user and document is evicted, so the next check is computed again instead of using an
        // old answer.
        permissionRedisService.evictPermissionCheck(entity.getApplicantUserId(), entity.getDocId());

        // All entity changes made above are written in a single update by id.
        docPermApplyMapper.updateById(entity);
        log.info("审批通过文档权限申请: applyId={}, batchLogId={}, applyKey={}, approver={}, permId={}",
                entity.getApplyId(), batchId, entity.getApplyKey(), actionDTO.getApproverUserId(), permId);

        // 发送审批通过消息给申请人
        permApplyMessageNotifier.notifyApproved(entity, actionDTO);

        // The returned DTO shows the approved scope and the createdPermId that were just written.
        return convertToDTO(entity);
    }

    /**
     * 单条审批拒绝执行（内部方法）
     */
    private DocPermApplyDTO doRejectSingle(DocPermApply entity, DocPermApplyActionDTO actionDTO, String batchId) {
        // A rejection touches only this row: no grant is created and no cache entry is changed.
        if (!"PENDING".equals(entity.getStatus())) {
            throw new IllegalStateException("申请状态不是待审批，无法拒绝: " + entity.getStatus());
        }

        entity.setStatus("REJECTED");
        entity.setApproverUserId(actionDTO.getApproverUserId());
        entity.setApproverUserName(actionDTO.getApproverUserName());
        entity.setApproveTime(LocalDateTime.now());
        // rejectReason may be null; it is stored and logged exactly as given.
        entity.setRejectReason(actionDTO.getRejectReason());

        // The update is issued before the notifier call, so a failing update throws before any
        // message is sent.
        docPermApplyMapper.updateById(entity);
        log.info("拒绝文档权限申请: applyId={}, batchLogId={}, applyKey={}, approver={}, reason={}",
                entity.getApplyId(), batchId, entity.getApplyKey(), actionDTO.getApproverUserId(), actionDTO.getRejectReason());

        // 发送审批拒绝消息给申请人
        permApplyMessageNotifier.notifyRejected(entity, actionDTO);

        return convertToDTO(entity);
    }

    /**
     * 将批量审批请求转换为单条审批操作 DTO
     */
    private DocPermApplyActionDTO convertBatchToSingleApproveAction(String applyId, BatchPermApproveRequest request) {
        // applyId is the only per-row value; every other field is copied unchanged for each id of
        // the request.
        DocPermApplyActionDTO dto = new DocPermApplyActionDTO();
        dto.setApplyId(applyId);
        dto.setApproverUserId(request.getApproverUserId());
        dto.setApproverUserName(request.getApproverUserName());
        dto.setApprovedCanRead(request.getApprovedCanRead());
        dto.setApprovedCanDownload(request.getApprovedCanDownload());
        dto.setApprovedCanPrint(request.getApprovedCanPrint());
        dto.setApprovedCanAnnotate(request.getApprovedCanAnnotate());
        dto.setApprovedDesensitizeLevel(request.getApprovedDesensitizeLevel());
        dto.setApprovedExpireTime(request.getApprovedExpireTime());
        dto.setApprovedVisiblePages(request.getApprovedVisiblePages());
        dto.setApprovedMaskConfig(request.getApprovedMaskConfig());
        dto.setApprovedEnvLimit(request.getApprovedEnvLimit());
        return dto;
    }

    /**
     * 将批量拒绝请求转换为单条审批操作 DTO
     */
    private DocPermApplyActionDTO convertBatchToSingleRejectAction(String applyId, BatchPermRejectRequest request) {
        // No permission scope is set, because doRejectSingle reads only the approver fields and
        // the reason.
        DocPermApplyActionDTO dto = new DocPermApplyActionDTO();
        dto.setApplyId(applyId);
        dto.setApproverUserId(request.getApproverUserId());
        dto.setApproverUserName(request.getApproverUserName());
        dto.setRejectReason(request.getRejectReason());
        return dto;
    }

    // ==================== 申请撤回 ====================

    @Override
    @Transactional
    public DocPermApplyDTO withdraw(String applyId, String applicantUserId) {
        // Checks run in this order: existence, then status, then ownership. A non-owner acting on
        // a non-pending row therefore gets the status error, not the ownership error.
        DocPermApply entity = docPermApplyMapper.selectById(applyId);
        if (entity == null) {
            throw new IllegalArgumentException("申请记录不存在: " + applyId);
        }
        if (!"PENDING".equals(entity.getStatus())) {
            throw new IllegalStateException("只有待审批的申请可以撤回: " + entity.getStatus());
        }

        // ----- 权限校验：仅允许本人撤回 -----
        String loginUserId = UserContextHolder.getUserId();
        // Ownership compares the stored applicant with the logged-in user taken from the request
        // context.
        if (!entity.getApplicantUserId().equals(loginUserId)) {
            throw new SecurityException("越权操作：只有申请人本人可以撤回申请");
        }

        // No path in this class moves a row out of WITHDRAWN, because every action first requires
        // PENDING.
        entity.setStatus("WITHDRAWN");
        docPermApplyMapper.updateById(entity);
        log.info("撤回文档权限申请: applyId={}, applicant={}", applyId, loginUserId);
        return convertToDTO(entity);
    }

    // ==================== 查询操作 ====================

    @Override
    public DocPermApplyDTO getApplyById(String applyId) {
        // Returns null for an unknown id instead of throwing, unlike approve, reject and withdraw.
        DocPermApply entity = docPermApplyMapper.selectById(applyId);
        return entity != null ? convertToDTO(entity) : null;
    }

    /**
     * Unpaged list of every request, newest first by createTime.
     */
    @Override
    public List<DocPermApplyDTO> getAll() {
        LambdaQueryWrapper<DocPermApply> wrapper = new LambdaQueryWrapper<>();
        wrapper.orderByDesc(DocPermApply::getCreateTime);
        return docPermApplyMapper.selectList(wrapper)
                .stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    /**
     * Delegates with both filters set to null, so every status and keyword matches.
     */
    @Override
    public DocPermApplyAdminPageDTO getAllPage(Integer page, Integer pageSize) {
        // 无过滤条件
        return getAllPage(page, pageSize, null, null);
    }

    /**
     * Status counts cover the whole table and do not follow the status or keyword filters; a null
     * from the mapper becomes an empty counts object. Empty status or keyword strings are sent to
     * the mapper as null, so they act as no filter.
     */
    @Override
    public DocPermApplyAdminPageDTO getAllPage(Integer page, Integer pageSize, String status, String keyword) {
        // 统计各状态数量
        DocPermApplyStatusCountsDTO statusCounts = docPermApplyMapper.selectStatusCounts();
        if (statusCounts == null) {
            statusCounts = new DocPermApplyStatusCountsDTO();
        }

        // 创建分页对象（MyBatis-Plus分页插件使用1-based页码）
        Page<DocPermApply> pageParam = new Page<>(page, pageSize);

        // 查询分页数据（带过滤条件）
        Page<DocPermApply> resultPage = docPermApplyMapper.findAllPageWithFilters(pageParam, 
            (status != null && status.isEmpty()) ? null : status,
            (keyword != null && keyword.isEmpty()) ? null : keyword);

        // 转换为DTO
        List<DocPermApplyDTO> dtoList = resultPage.getRecords().stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());

        // The total comes from the filtered paged query, and page and pageSize are echoed back
        // exactly as the caller passed them.
        PageResult<DocPermApplyDTO> pageResult = PageResult.of(
                resultPage.getTotal(),
                page,
                pageSize,
                dtoList
        );

        return DocPermApplyAdminPageDTO.of(pageResult, statusCounts);
    }

    /**
     * Unpaged list for one applicant; the mapper query decides which rows are returned and in what
     * order.
     */
    @Override
    public List<DocPermApplyDTO> getAppliesByApplicant(String userId) {
        return docPermApplyMapper.findByApplicantUserId(userId)
                .stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    /**
     * Same pattern as the admin page: one paged mapper query, rows converted to DTOs, and the
     * total taken from the page result.
     */
    @Override
    public PageResult<DocPermApplyDTO> getAppliesByApplicantPage(String userId, Integer page, Integer pageSize) {
        // 创建分页对象（MyBatis-Plus分页插件使用1-based页码）
        Page<DocPermApply> pageParam = new Page<>(page, pageSize);

        // 查询分页数据
        Page<DocPermApply> resultPage = docPermApplyMapper.findByApplicantUserIdPage(pageParam, userId);

        // 转换为DTO
        List<DocPermApplyDTO> dtoList = resultPage.getRecords().stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());

        return PageResult.of(
                resultPage.getTotal(),
                page,
                pageSize,
                dtoList
        );
    }

    /**
     * Converts every row the mapper returns for the document; no status filter is applied in this
     * method.
     */
    @Override
    public List<DocPermApplyDTO> getAppliesByDocId(String docId) {
        return docPermApplyMapper.findByDocId(docId)
                .stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    /**
     * The mapper selects the pending rows; this method only converts them.
     */
    @Override
    public List<DocPermApplyDTO> getPendingApplies() {
        return docPermApplyMapper.findPendingApplies()
                .stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    // ==================== 实体转换 ====================

    @Override
    public DocPermApplyDTO convertToDTO(DocPermApply entity) {
        // A null entity gives null. Visible pages are parsed from JSON text into lists, and
        // mask-config Maps become DocMaskConfigDTO. A malformed page string turns into null
        // instead of failing the whole conversion.
        if (entity == null) return null;
        DocPermApplyDTO dto = new DocPermApplyDTO();
        dto.setApplyId(entity.getApplyId());
        dto.setApplicantUserId(entity.getApplicantUserId());
        dto.setApplicantUserName(entity.getApplicantUserName());
        dto.setApplicantOrgId(entity.getApplicantOrgId());
        dto.setApplicantDeptId(entity.getApplicantDeptId());
        dto.setDocId(entity.getDocId());
        dto.setDocTitle(entity.getDocTitle());
        dto.setApplyReason(entity.getApplyReason());

        // 申请时权限范围
        dto.setRequestCanRead(entity.getRequestCanRead());
        dto.setRequestCanDownload(entity.getRequestCanDownload());
        dto.setRequestCanPrint(entity.getRequestCanPrint());
        dto.setRequestCanAnnotate(entity.getRequestCanAnnotate());
        dto.setRequestDesensitizeLevel(entity.getRequestDesensitizeLevel());
        dto.setRequestExpireTime(entity.getRequestExpireTime());
        dto.setRequestVisiblePages(visiblePagesToList(entity.getRequestVisiblePages()));
        dto.setRequestEnvLimit(entity.getRequestEnvLimit());

        // 审批结果
        dto.setStatus(entity.getStatus());
        dto.setApproverUserId(entity.getApproverUserId());
        dto.setApproverUserName(entity.getApproverUserName());
        dto.setApproveTime(entity.getApproveTime());
        dto.setRejectReason(entity.getRejectReason());

        // 审批时权限范围
        dto.setApprovedCanRead(entity.getApprovedCanRead());
        dto.setApprovedCanDownload(entity.getApprovedCanDownload());
        dto.setApprovedCanPrint(entity.getApprovedCanPrint());
        dto.setApprovedCanAnnotate(entity.getApprovedCanAnnotate());
        dto.setApprovedDesensitizeLevel(entity.getApprovedDesensitizeLevel());
        dto.setApprovedExpireTime(entity.getApprovedExpireTime());
        dto.setApprovedVisiblePages(visiblePagesToList(entity.getApprovedVisiblePages()));
        dto.setApprovedEnvLimit(entity.getApprovedEnvLimit());

        // 生成的权限ID
        dto.setCreatedPermId(entity.getCreatedPermId());

        // 批量申请ID
        dto.setApplyKey(entity.getApplyKey());

        dto.setCreateTime(entity.getCreateTime());
        dto.setUpdateTime(entity.getUpdateTime());

        // 转换掩码配置
        if (entity.getRequestMaskConfig() != null) {
            // convertValue maps the stored Map onto the DTO type; the opposite conversion happens
            // when requests are built and approved.
            dto.setRequestMaskConfig(objectMapper.convertValue(entity.getRequestMaskConfig(), new TypeReference<DocMaskConfigDTO>() {}));
        }
        if (entity.getApprovedMaskConfig() != null) {
            dto.setApprovedMaskConfig(objectMapper.convertValue(entity.getApprovedMaskConfig(), new TypeReference<DocMaskConfigDTO>() {}));
        }

        return dto;
    }

    /**
     * Copies only the id, applicant, document, reason and requested expiry. Permission flags,
     * pages, status, mask config and env limit are left unset.
     */
    private DocPermApply convertToEntity(DocPermApplyDTO dto) {
        if (dto == null) return null;
        DocPermApply entity = new DocPermApply();
        entity.setApplyId(dto.getApplyId());
        entity.setApplicantUserId(dto.getApplicantUserId());
        entity.setApplicantUserName(dto.getApplicantUserName());
        entity.setApplicantOrgId(dto.getApplicantOrgId());
        entity.setApplicantDeptId(dto.getApplicantDeptId());
        entity.setDocId(dto.getDocId());
        entity.setDocTitle(dto.getDocTitle());
        entity.setApplyReason(dto.getApplyReason());
        entity.setRequestExpireTime(dto.getRequestExpireTime());
        return entity;
    }

    // ==================== 私有方法 ====================

    /**
     * 根据批量申请请求构建单条申请实体
     *
     * @param request 批量申请请求
     * @param item    单条申请参数
     */
    private DocPermApply buildEntityFromRequest(BatchPermApplyRequest request, BatchPermApplyItem item) {
        // Builds a new PENDING row for one item of a batch; applyKey is set by the caller
        // afterwards.
        DocPermApply entity = new DocPermApply();

        // 申请人信息
        entity.setApplicantUserId(request.getApplicantUserId());
        entity.setApplicantUserName(request.getApplicantUserName());
        entity.setApplicantOrgId(request.getApplicantOrgId());
        entity.setApplicantDeptId(request.getApplicantDeptId());
        entity.setApplyReason(request.getApplyReason());

        // 文档信息（来自 item）
        entity.setDocId(item.getDocId());
        entity.setDocTitle(item.getDocTitle());

        // 申请状态默认待审批
        entity.setStatus("PENDING");

        // 申请时权限范围（取自请求级别，未传时使用默认值）
        entity.setRequestCanRead(request.getCanRead() != null ? request.getCanRead() : true);
        // Defaults for missing request flags: read is true; download, print and annotate are
        // false; desensitize level is NONE. Expiry stays null when none is given.
        entity.setRequestCanDownload(request.getCanDownload() != null ? request.getCanDownload() : false);
        entity.setRequestCanPrint(request.getCanPrint() != null ? request.getCanPrint() : false);
        entity.setRequestCanAnnotate(request.getCanAnnotate() != null ? request.getCanAnnotate() : false);
        entity.setRequestDesensitizeLevel(request.getDesensitizeLevel() != null ? request.getDesensitizeLevel() : "NONE");
        entity.setRequestExpireTime(request.getExpireTime());
        // Pages are stored as JSON text, and a null item list stays null on the row.
        entity.setRequestVisiblePages(visiblePagesToString(item.getVisiblePages()));

        // 转换掩码配置
        if (item.getMaskConfig() != null) {
            // The item's mask config DTO is stored as a generic Map; when it is absent the field
            // is left null.
            entity.setRequestMaskConfig(objectMapper.convertValue(item.getMaskConfig(), new TypeReference<Map<String, Object>>() {}));
        }

        entity.setRequestEnvLimit(item.getEnvLimit());

        return entity;
    }

    /**
     * Uses the same defaults as the batch builder, but every value comes from the single DTO.
     * Neither applyId nor applyKey is set here.
     */
    private DocPermApply buildEntityFromDTO(DocPermApplyDTO dto) {
        DocPermApply entity = new DocPermApply();

        entity.setApplicantUserId(dto.getApplicantUserId());
        entity.setApplicantUserName(dto.getApplicantUserName());
        entity.setApplicantOrgId(dto.getApplicantOrgId());
        entity.setApplicantDeptId(dto.getApplicantDeptId());
        entity.setDocId(dto.getDocId());
        entity.setDocTitle(dto.getDocTitle());
        entity.setApplyReason(dto.getApplyReason());
        entity.setStatus("PENDING");

        // 申请时权限范围
        entity.setRequestCanRead(dto.getRequestCanRead() != null ? dto.getRequestCanRead() : true);
        // Example: a DTO with requestCanRead null and requestCanDownload true yields read true and
        // download true, with print and annotate false.
        entity.setRequestCanDownload(dto.getRequestCanDownload() != null ? dto.getRequestCanDownload() : false);
        entity.setRequestCanPrint(dto.getRequestCanPrint() != null ? dto.getRequestCanPrint() : false);
        entity.setRequestCanAnnotate(dto.getRequestCanAnnotate() != null ? dto.getRequestCanAnnotate() : false);
        entity.setRequestDesensitizeLevel(dto.getRequestDesensitizeLevel() != null ? dto.getRequestDesensitizeLevel() : "NONE");
        entity.setRequestExpireTime(dto.getRequestExpireTime());
        entity.setRequestVisiblePages(visiblePagesToString(dto.getRequestVisiblePages()));
        entity.setRequestEnvLimit(dto.getRequestEnvLimit());

        // 转换掩码配置
        if (dto.getRequestMaskConfig() != null) {
            entity.setRequestMaskConfig(objectMapper.convertValue(dto.getRequestMaskConfig(), new TypeReference<Map<String, Object>>() {}));
        }

        return entity;
    }

    /**
     * List&lt;Integer&gt; 转 JSON 字符串（用于写入 DB）
     */
    private String visiblePagesToString(List<Integer> list) {
        // Null input gives null, so an absent page list is stored as null instead of the JSON text
        // null that serializing null would produce.
        if (list == null) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(list);
        } catch (Exception e) {
            // A serialization failure is logged and returns null, so the caller carries on and the
            // page field ends up null.
            log.error("visiblePages序列化失败: input={}", list, e);
            return null;
        }
    }

    /**
     * JSON 字符串转 List&lt;Integer&gt;（用于 DTO 转换）
     */
    private List<Integer> visiblePagesToList(String json) {
        // An empty string is treated like null. For example, "[2,4]" parses to [2, 4], while text
        // that is not a JSON integer array is logged and returns null.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return objectMapper.readValue(json, new TypeReference<List<Integer>>() {});
        } catch (Exception e) {
            log.error("visiblePages反序列化失败: json={}", json, e);
            return null;
        }
    }

    // ==================== 整组审批/拒绝（按 applyKey）====================

    /**
     * 按 applyKey 整组通过审批
     *
     * 说明：
     * - 查询该 applyKey 下所有 PENDING 记录，逐条审批通过
     * - batchId 使用 applyKey（而非重新生成 UUID）
     * - 若该 applyKey 下无 PENDING 记录则直接返回空结果
     *
     * @param request approverUserId, approverUserName, applyKey, 审批参数...
     * @return BatchPermActionResult
     */
    @Override
    @Transactional
    public BatchPermActionResult approveByApplyKey(ApproveByApplyKeyRequest request) {
        // 审批人身份校验
        String loginUserId = UserContextHolder.getUserId();
        // Same identity and admin checks as the list-based batch methods. There is no 500-row
        // limit here: the group holds as many rows as the applyKey has.
        if (request.getApproverUserId() == null || !request.getApproverUserId().equals(loginUserId)) {
            throw new SecurityException("越权操作：审批人ID与当前登录用户不一致");
        }
        if (!UserContextHolder.isAdmin()) {
            throw new SecurityException("越权操作：仅管理员可执行审批");
        }

        // 校验 applyKey 格式（UUID）
        validateUUID(request.getApplyKey(), "applyKey");

        // The key was validated before any query, so a blank or malformed key fails with
        // IllegalArgumentException and nothing is read.
        String applyKey = request.getApplyKey();

        // 查询该 applyKey 下所有 PENDING 记录
        List<DocPermApply> pendingList = docPermApplyMapper.findByApplyKeyAndStatus(applyKey, "PENDING");
        // Only PENDING rows of the group are loaded, so rows already decided or withdrawn are
        // neither counted in total nor reported as failures.
        int total = pendingList == null ? 0 : pendingList.size();

        // batchId 使用 applyKey
        BatchPermActionResult result = BatchPermActionResult.of(applyKey, total);

        // The applyKey doubles as the result's batchId. An empty group still returns a result with
        // total 0 instead of an error.
        if (pendingList == null || pendingList.isEmpty()) {
            log.warn("整组审批通过-无待处理记录: applyKey={}", applyKey);
            return result;
        }

        log.info("整组审批通过开始: applyKey={}, pendingCount={}", applyKey, total);

        for (DocPermApply entity : pendingList) {
            try {
                // Each row goes to doApproveSingle as loaded, so the status guard there checks the
                // value read by the query above.
                DocPermApplyActionDTO actionDTO = buildApproveActionFromApplyKey(entity.getApplyId(), request);
                DocPermApplyDTO dto = doApproveSingle(entity, actionDTO, applyKey);
                result.addSuccess(dto);
            } catch (Exception e) {
                log.error("整组审批通过-单条失败: applyKey={}, applyId={}, error={}",
                        applyKey, entity.getApplyId(), e.getMessage(), e);
                result.addFailed(entity.getApplyId(), "处理异常: " + e.getMessage());
            }
        }

        log.info("整组审批通过结束: applyKey={}, success={}, failed={}",
                applyKey, result.getSuccessCount(), result.getFailedCount());
        return result;
    }

    /**
     * 按 applyKey 整组拒绝审批
     *
     * 说明：
     * - 同 approveByApplyKey，逐条拒绝该 applyKey 下的 PENDING 记录
     * - batchId 使用 applyKey
     * - 若该 applyKey 下无 PENDING 记录则直接返回空结果
     *
     * @param request approverUserId, approverUserName, applyKey, rejectReason
     * @return BatchPermActionResult
     */
    @Override
    @Transactional
    public BatchPermActionResult rejectByApplyKey(RejectByApplyKeyRequest request) {
        // 审批人身份校验
        String loginUserId = UserContextHolder.getUserId();
        // Mirrors approveByApplyKey: identity and admin checks, key validation, PENDING rows only,
        // and a failure recorded per row.
        if (request.getApproverUserId() == null || !request.getApproverUserId().equals(loginUserId)) {
            throw new SecurityException("越权操作：审批人ID与当前登录用户不一致");
        }
        if (!UserContextHolder.isAdmin()) {
            throw new SecurityException("越权操作：仅管理员可执行审批");
        }

        // 校验 applyKey 格式（UUID）
        validateUUID(request.getApplyKey(), "applyKey");

        String applyKey = request.getApplyKey();

        // 查询该 applyKey 下所有 PENDING 记录
        List<DocPermApply> pendingList = docPermApplyMapper.findByApplyKeyAndStatus(applyKey, "PENDING");
        int total = pendingList == null ? 0 : pendingList.size();

        BatchPermActionResult result = BatchPermActionResult.of(applyKey, total);

        if (pendingList == null || pendingList.isEmpty()) {
            log.warn("整组审批拒绝-无待处理记录: applyKey={}", applyKey);
            return result;
        }

        log.info("整组审批拒绝开始: applyKey={}, pendingCount={}", applyKey, total);

        for (DocPermApply entity : pendingList) {
            try {
                // The action is built inline because a rejection needs only the approver fields
                // and the shared reason.
                DocPermApplyActionDTO actionDTO = new DocPermApplyActionDTO();
                actionDTO.setApplyId(entity.getApplyId());
                actionDTO.setApproverUserId(request.getApproverUserId());
                actionDTO.setApproverUserName(request.getApproverUserName());
                actionDTO.setRejectReason(request.getRejectReason());

                DocPermApplyDTO dto = doRejectSingle(entity, actionDTO, applyKey);
                result.addSuccess(dto);
            } catch (Exception e) {
                log.error("整组审批拒绝-单条失败: applyKey={}, applyId={}, error={}",
                        applyKey, entity.getApplyId(), e.getMessage(), e);
                result.addFailed(entity.getApplyId(), "处理异常: " + e.getMessage());
            }
        }

        log.info("整组审批拒绝结束: applyKey={}, success={}, failed={}",
                applyKey, result.getSuccessCount(), result.getFailedCount());
        return result;
    }

    /**
     * 从 ApproveByApplyKeyRequest 构建单条审批 Action DTO
     */
    private DocPermApplyActionDTO buildApproveActionFromApplyKey(String applyId, ApproveByApplyKeyRequest req) {
        // Field-for-field the same mapping as the list-based batch, taken from the group request
        // instead.
        DocPermApplyActionDTO dto = new DocPermApplyActionDTO();
        dto.setApplyId(applyId);
        dto.setApproverUserId(req.getApproverUserId());
        dto.setApproverUserName(req.getApproverUserName());
        dto.setApprovedCanRead(req.getApprovedCanRead());
        dto.setApprovedCanDownload(req.getApprovedCanDownload());
        dto.setApprovedCanPrint(req.getApprovedCanPrint());
        dto.setApprovedCanAnnotate(req.getApprovedCanAnnotate());
        dto.setApprovedDesensitizeLevel(req.getApprovedDesensitizeLevel());
        dto.setApprovedExpireTime(req.getApprovedExpireTime());
        dto.setApprovedVisiblePages(req.getApprovedVisiblePages());
        dto.setApprovedMaskConfig(req.getApprovedMaskConfig());
        dto.setApprovedEnvLimit(req.getApprovedEnvLimit());
        return dto;
    }

    // ==================== 申请树分页查询 ====================

    /**
     * 申请树分页查询（按 applyKey 单位分页）
     *
     * 实现思路：
     * 1. 查统计数字（pending/approved/rejected/withdrawn）
     * 2. 分页查分页键列表（__SINGLE__{applyId} 与 applyKey 混合）
     * 3. 查 applyKey 组下的明细与单条记录（IN 查询）
     * 4. 按分页键顺序组装树结构
     *
     * status / keyword 只作用于分页键查询与总数统计；状态统计为全量
     */
    @Override
    public IDocPermApplyService.ApplyTreePageResult getApplyTreeList(Integer page, Integer pageSize, String status, String keyword) {
        // 兜底处理 page / pageSize
        if (page == null || page < 1) page = 1;
        // Out-of-range values are corrected rather than rejected: a page below 1 becomes 1, a
        // pageSize below 1 becomes 10, and a pageSize above 200 becomes 200.
        if (pageSize == null || pageSize < 1) pageSize = 10;
        if (pageSize > 200) pageSize = 200;

        // status 空字符串转 null（便于 mapper 层 SQL 判断）
        String st = status != null && status.isEmpty() ? null : status;
        // keyword 空字符串转 null（便于 mapper 层 SQL 判断）
        String kw = keyword != null && keyword.isEmpty() ? null : keyword;

        // ----- 权限校验开始 -----
        // 管理员可查看全部；普通医生只能查看自己提交的申请
        String loginUserId = UserContextHolder.getUserId();
        // Non-admins are limited to their own rows by passing their user id to both tree-unit
        // queries. Admins pass null and see every applicant.
        boolean isAdmin = UserContextHolder.isAdmin();
        // 申请人过滤条件：非管理员自动过滤为自己；管理员传 null 查全部
        String applicantUserIdFilter = isAdmin ? null : loginUserId;
        // 非管理员且非医生不允许访问
        if (!isAdmin && !UserContextHolder.isDoctor()) {
            throw new SecurityException("越权操作：仅管理员或医生可查看申请列表");
        }
        // ----- 权限校验结束 -----

        // ----- 查询状态统计（全量，不受筛选影响） -----
        DocPermApplyStatusCountsDTO statusCountsDTO = docPermApplyMapper.selectStatusCounts();
        IDocPermApplyService.ApplyTreePageResult result = new IDocPermApplyService.ApplyTreePageResult();

        // 转换统计 DTO → 内部 VO
        ApplyTreeStatusCountsVO countsVO = new ApplyTreeStatusCountsVO();
        // Counts are copied only when the mapper returns a row; otherwise the VO keeps its initial
        // values.
        if (statusCountsDTO != null) {
            countsVO.setPending(statusCountsDTO.getPending());
            countsVO.setApproved(statusCountsDTO.getApproved());
            countsVO.setRejected(statusCountsDTO.getRejected());
            countsVO.setWithdrawn(statusCountsDTO.getWithdrawn());
        }

        result.setStatusCounts(countsVO);

        // 先查总数（分页键数量，用于计算 totalPages），带 status + keyword 过滤作用域
        Long totalItemsObj = docPermApplyMapper.countTreeUnitsWithFilters(st, kw, applicantUserIdFilter);
        // Example: 41 units with pageSize 20 gives totalPages (41 + 19) / 20 = 3, and page 3 gives
        // offset 40, so that page holds one unit. Zero units gives zero pages.
        long totalItems = totalItemsObj == null ? 0 : totalItemsObj;
        long totalPages = totalItems == 0 ? 0 : (totalItems + pageSize - 1) / pageSize;
        int offset = (page - 1) * pageSize;

        // 查询分页键列表（applyKey / __SINGLE__{applyId}），带 status + keyword 过滤作用域
        List<String> pageKeys = docPermApplyMapper.findTreeUnitKeysPage(offset, pageSize, st, kw, applicantUserIdFilter);
        // A null key list becomes empty, and the rest of the method then yields an empty tree.
        if (pageKeys == null) pageKeys = Collections.emptyList();

        // 填充分页信息
        result.setTotal(totalItems);
        result.setTotalPages(totalPages);
        // The page and pageSize returned here are the corrected values, not the raw arguments.
        result.setPage(page);
        result.setPageSize(pageSize);

        // 分离 single 与 group 两类 key
        Set<String> applyKeySet = new HashSet<>();
        Set<String> singleApplyIds = new HashSet<>();
        // A unit key is either __SINGLE__ followed by an applyId, for a request shown on its own,
        // or a plain applyKey, for a group. For example, "__SINGLE__abc" yields the applyId "abc".
        for (String k : pageKeys) {
            if (k.startsWith("__SINGLE__")) {
                singleApplyIds.add(k.substring("__SINGLE__".length()));
            } else {
                applyKeySet.add(k);
            }
        }

        // 批量查 applyKey 下全部明细（用于组内统计 + 是否需要懒加载判断）
        Map<String, List<DocPermApply>> groupMap = new HashMap<>();
        // One IN query loads every row under all group keys of the page, filtered only by
        // applyKey. A group node therefore shows the full membership and counts of its group.
        if (!applyKeySet.isEmpty()) {
            LambdaQueryWrapper<DocPermApply> wrapper = new LambdaQueryWrapper<>();
            wrapper.in(DocPermApply::getApplyKey, applyKeySet);
            // Ascending createTime makes each group's first row its earliest, because groupingBy
            // keeps encounter order; buildGroupNode uses that row as the group header.
            wrapper.orderByAsc(DocPermApply::getCreateTime);
            List<DocPermApply> allInGroups = docPermApplyMapper.selectList(wrapper);
            if (allInGroups != null) {
                groupMap = allInGroups.stream().collect(Collectors.groupingBy(DocPermApply::getApplyKey));
            }
        }

        // 批量查 single 记录
        Map<String, DocPermApply> singleMap = new HashMap<>();
        // The singles of this page are fetched with one IN query and indexed by applyId for the
        // assembly step.
        if (!singleApplyIds.isEmpty()) {
            LambdaQueryWrapper<DocPermApply> wrapper = new LambdaQueryWrapper<>();
            wrapper.in(DocPermApply::getApplyId, singleApplyIds);
            List<DocPermApply> singles = docPermApplyMapper.selectList(wrapper);
            if (singles != null) {
                for (DocPermApply s : singles) {
                    singleMap.put(s.getApplyId(), s);
                }
            }
        }

        // 组装树节点列表：单条 + applyKey 组，顺序按 pageKeys
        List<ApplyTreeNodeVO> treeNodes = new ArrayList<>();
        // Nodes follow the mapper's key order. A key whose rows were not found is skipped, so a
        // page can hold fewer nodes than pageSize while total stays the same.
        for (String k : pageKeys) {
            if (k.startsWith("__SINGLE__")) {
                DocPermApply s = singleMap.get(k.substring("__SINGLE__".length()));
                if (s != null) {
                    treeNodes.add(buildLeafNode(s));
                }
            } else {
                List<DocPermApply> items = groupMap.get(k);
                if (items == null || items.isEmpty()) continue;
                treeNodes.add(buildGroupNode(k, items));
            }
        }

        result.setList(treeNodes);
        return result;
    }

    /**
     * 构造 applyKey 组节点：
     * - 统计该组内状态计数
     * - 取 group 第一条的 applicant 信息作为组头
     * - children 是否预填充由 items.size() 决定
     *   <=50：直接按 items 填充 children
     *   >50：children 为空列表，需单独拉取组内明细
     */
    private ApplyTreeNodeVO buildGroupNode(String applyKey, List<DocPermApply> items) {
        // The G_ prefix keeps group node keys apart from leaf node keys, which are bare applyIds.
        ApplyTreeNodeVO node = new ApplyTreeNodeVO();
        node.setIsGroup(true);
        node.setNodeKey("G_" + applyKey);
        node.setApplyKey(applyKey);

        // 统计各状态数量
        int pending = 0, approved = 0, rejected = 0, withdrawn = 0;
        // items is never empty here because the only caller skips empty groups. The first row
        // supplies the applicant, the reason and the starting createTime.
        DocPermApply first = items.get(0);
        node.setApplicantUserId(first.getApplicantUserId());
        node.setApplicantUserName(first.getApplicantUserName());
        node.setApplyReason(first.getApplyReason());
        // docCount is the full group size from the group query, whatever the page filters were.
        node.setDocCount(items.size());

        LocalDateTime minCreate = first.getCreateTime();
        for (DocPermApply it : items) {
            // A status outside the four known values still counts toward docCount but toward none
            // of the four counters.
            if ("PENDING".equals(it.getStatus())) pending++;
            else if ("APPROVED".equals(it.getStatus())) approved++;
            else if ("REJECTED".equals(it.getStatus())) rejected++;
            else if ("WITHDRAWN".equals(it.getStatus())) withdrawn++;
            // minCreate ends up as the earliest non-null createTime in the group.
            if (it.getCreateTime() != null && it.getCreateTime().isBefore(minCreate)) {
                minCreate = it.getCreateTime();
            }
        }
        node.setPendingCount(pending);
        node.setApprovedCount(approved);
        node.setRejectedCount(rejected);
        node.setWithdrawnCount(withdrawn);
        node.setCreateTime(minCreate);

        // 懒加载判断：组内文档数 > 50 不预填充 children
        if (items.size() <= 50) {
            // Example: a group of 50 rows gets 50 children, while a group of 51 gets an empty list
            // and docCount 51; the client then loads those rows through getApplyGroupChildren.
            List<ApplyTreeNodeVO> children = new ArrayList<>();
            for (DocPermApply it : items) {
                children.add(buildLeafNode(it));
            }
            node.setChildren(children);
        } else {
            node.setChildren(Collections.emptyList());
        }
        return node;
    }

    /**
     * 构造叶子节点（包括单条记录 + 懒加载的组内明细）
     */
    private ApplyTreeNodeVO buildLeafNode(DocPermApply it) {
        // A leaf carries only read, desensitize level and expiry from the requested and approved
        // scopes. Download, print, annotate, pages and mask config are not copied into the tree.
        ApplyTreeNodeVO leaf = new ApplyTreeNodeVO();
        leaf.setIsGroup(false);
        leaf.setNodeKey(it.getApplyId());
        leaf.setApplyId(it.getApplyId());
        leaf.setDocId(it.getDocId());
        leaf.setDocTitle(it.getDocTitle());
        leaf.setStatus(it.getStatus());
        leaf.setApplyKeyOfItem(it.getApplyKey());

        // 审批相关字段
        leaf.setApproverUserId(it.getApproverUserId());
        leaf.setApproverUserName(it.getApproverUserName());
        leaf.setApproveTime(it.getApproveTime());
        leaf.setRejectReason(it.getRejectReason());
        leaf.setCreatedPermId(it.getCreatedPermId());

        // 申请时权限范围
        leaf.setRequestCanRead(it.getRequestCanRead());
        leaf.setRequestDesensitizeLevel(it.getRequestDesensitizeLevel());
        leaf.setRequestExpireTime(it.getRequestExpireTime());

        // 审批时权限范围
        leaf.setApprovedCanRead(it.getApprovedCanRead());
        leaf.setApprovedDesensitizeLevel(it.getApprovedDesensitizeLevel());
        leaf.setApprovedExpireTime(it.getApprovedExpireTime());

        // leaf 不挂 children
        leaf.setChildren(null);
        return leaf;
    }

    // ==================== 申请树懒加载 ====================

    /**
     * 校验 applyKey 等 ID 字段是否符合 UUID 格式
     *
     * 长度须为 32 或 36，且须能被 UUID.fromString 解析
     * （如 "a1b2c3d4-5678-90ab-cdef-1234567890ab"）
     *
     * @param value 待校验值
     * @param fieldName 字段名（用于错误提示）
     */
    static void validateUUID(String value, String fieldName) {
        // Checks run in order: null or empty, then a length of 32 or 36, then UUID.fromString.
        // Each failure throws IllegalArgumentException naming the field.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        int len = value.length();
        if (len != 32 && len != 36) {
            throw new IllegalArgumentException(fieldName + " 格式非法：应为 UUID（如 a1b2c3d4-5678-90ab-cdef-1234567890ab）");
        }
        try {
            UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            // The parser's own exception is replaced by one with a fixed message naming the field,
            // so the caller sees the expected format instead of parser details.
            throw new IllegalArgumentException(fieldName + " 格式非法：应为 UUID（如 a1b2c3d4-5678-90ab-cdef-1234567890ab）");
        }
    }

    /**
     * 查询 applyKey 组下的子节点列表（用于树懒加载）
     *
     * 权限校验：
     * - 管理员：可查看全部
     * - 医生：只能查看自己提交的申请（applicantUserId == 当前登录用户）
     */
    @Override
    public List<ApplyTreeNodeVO> getApplyGroupChildren(String applyKey) {
        // 权限校验：仅管理员或医生可访问
        if (!UserContextHolder.isAdmin() && !UserContextHolder.isDoctor()) {
            // The role check runs before key validation and the query, so a caller with neither
            // role is refused before anything is read.
            throw new SecurityException("越权操作：仅管理员或医生可查看申请详情");
        }
        validateUUID(applyKey, "applyKey");
        List<DocPermApply> items = docPermApplyMapper.findByApplyKey(applyKey);
        if (items == null || items.isEmpty()) {
            return Collections.emptyList();
        }
        // 医生只能查看自己提交的申请
        String loginUserId = UserContextHolder.getUserId();
        // Non-admins keep only rows whose applicant is the logged-in user. With no user id in the
        // context, every row is dropped and the list is empty; an admin gets every row of the
        // group.
        if (!UserContextHolder.isAdmin()) {
            items = items.stream()
                    .filter(it -> loginUserId != null && loginUserId.equals(it.getApplicantUserId()))
                    .collect(Collectors.toList());
        }
        // Children come from the same leaf builder as the tree page, so both views show the same
        // fields.
        List<ApplyTreeNodeVO> children = new ArrayList<>();
        for (DocPermApply it : items) {
            children.add(buildLeafNode(it));
        }
        return children;
    }

    // ==================== 内部类 ====================

    /** 树状态统计 VO（继承自接口内部的 DocPermApplyStatusCountsVO） */
    private static class ApplyTreeStatusCountsVO extends IDocPermApplyService.DocPermApplyStatusCountsVO {
        private static final long serialVersionUID = 1L;
    }
}
