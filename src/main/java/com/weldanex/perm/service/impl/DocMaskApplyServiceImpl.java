/*
 * Runs the lifecycle of mask-configuration requests in doc_mask_apply: submitApply inserts a
 * PENDING record, and approve, reject and withdraw each act only on a PENDING one, while
 * directConfig, for admins, inserts a record that is already APPROVED. Both approval paths pass
 * the chosen DocMaskConfigDTO to applyMaskConfig, which creates or updates the config tied to the
 * record's permId through IDocMaskConfigService. They then store the returned config and its
 * configId on the record. Configs travel as DTOs but are kept on the entity as maps, converted
 * with the injected ObjectMapper.
 */
package com.weldanex.perm.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.api.dto.DocMaskConfigDTO;
import com.weldanex.api.dto.MaskApplyActionDTO;
import com.weldanex.api.dto.MaskApplyDTO;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.dto.PageResult;
import com.weldanex.perm.entity.DocMaskApply;
import com.weldanex.perm.mapper.DocMaskApplyMapper;
import com.weldanex.perm.model.enums.MaskApplyStatus;
import com.weldanex.perm.model.enums.MaskApplyType;
import com.weldanex.perm.service.IDocMaskApplyService;
import com.weldanex.perm.service.IDocMaskConfigService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 遮掩配置申请Service实现类
 * <p>
 * 申请审批通过或管理员直接配置时，通过 IDocMaskConfigService 为对应权限记录创建（或更新）遮掩配置。
 */
@Service
public class DocMaskApplyServiceImpl implements IDocMaskApplyService {

    private static final Logger log = LoggerFactory.getLogger(DocMaskApplyServiceImpl.class);

    private final DocMaskApplyMapper docMaskApplyMapper;
    private final IDocMaskConfigService docMaskConfigService;
    /**
     * The injected, application-wide mapper; used for every conversion between DocMaskConfigDTO
     * and the maps stored on entities.
     */
    private final ObjectMapper objectMapper;

    public DocMaskApplyServiceImpl(
            DocMaskApplyMapper docMaskApplyMapper,
            IDocMaskConfigService docMaskConfigService,
            ObjectMapper objectMapper) {
        this.docMaskApplyMapper = docMaskApplyMapper;
        this.docMaskConfigService = docMaskConfigService;
        this.objectMapper = objectMapper;
    }

    // ==================== 申请提交 ====================

    /**
     * 提交遮掩配置申请：状态 PENDING，待管理员审批
     */
    @Override
    @Transactional
    public MaskApplyDTO submitApply(MaskApplyDTO dto) {
        // The applicant id is taken from the dto, not from the login context; a null dto passes a
        // null applicant, but buildEntity rejects the null dto first.
        DocMaskApply entity = buildEntity(dto, dto != null ? dto.getApplicantUserId() : null);
        entity.setApplyType(MaskApplyType.APPLY_APPROVE.name());
        entity.setStatus(MaskApplyStatus.PENDING.name());
        // applyId is still null before this call; the insert generates it through ASSIGN_UUID, so
        // the log and the returned DTO carry the new id.
        docMaskApplyMapper.insert(entity);
        log.info("提交遮掩配置申请: applyId={}, applicant={}, docId={}, permId={}",
                entity.getApplyId(), entity.getApplicantUserId(), entity.getDocId(), entity.getPermId());
        return convertToDTO(entity);
    }

    /**
     * 管理员直接配置遮掩：立即写入遮掩配置，并记录一条 APPROVED 的 DIRECT_CONFIG 申请
     */
    @Override
    @Transactional
    public MaskApplyDTO directConfig(MaskApplyDTO dto) {
        if (!UserContextHolder.isAdmin()) {
            throw new SecurityException("越权操作：仅管理员可直接配置遮掩");
        }
        // The applicant falls back to the logged-in user only when the dto names none; a null dto
        // also reaches this point, and buildEntity then throws.
        String operatorId = dto != null && dto.getApplicantUserId() != null
                ? dto.getApplicantUserId() : UserContextHolder.getUserId();
        DocMaskApply entity = buildEntity(dto, operatorId);
        // A name missing from the request is taken from the login context; the same name is then
        // used for the approver, since applicant and approver are the one operator.
        if (entity.getApplicantUserName() == null && UserContextHolder.getContext() != null) {
            entity.setApplicantUserName(UserContextHolder.getContext().getRealName());
        }
        entity.setApplyType(MaskApplyType.DIRECT_CONFIG.name());
        entity.setStatus(MaskApplyStatus.APPROVED.name());
        entity.setApproverUserId(operatorId);
        entity.setApproverUserName(entity.getApplicantUserName());
        entity.setApproveTime(LocalDateTime.now());

        // dto is known to be non-null here, because buildEntity would have thrown. The mask config
        // is written before the apply record is inserted, and both happen within this method's
        // transaction.
        DocMaskConfigDTO applied = applyMaskConfig(entity, dto.getMaskConfig());
        entity.setCreatedConfigId(applied.getConfigId());
        // Stores the config the service returned, with its configId; requestMaskConfig was already
        // copied into a map in buildEntity, before applyMaskConfig changed docId, permId and
        // configId on the dto.
        entity.setApprovedMaskConfig(toMap(applied));

        docMaskApplyMapper.insert(entity);
        log.info("管理员直接配置遮掩: applyId={}, operator={}, docId={}, permId={}, configId={}",
                entity.getApplyId(), operatorId, entity.getDocId(), entity.getPermId(), entity.getCreatedConfigId());
        return convertToDTO(entity);
    }

    // ==================== 审批操作 ====================

    /**
     * 审批通过：以审批时传入的配置为准，未传则沿用申请的配置，创建或更新该权限的遮掩配置
     */
    @Override
    @Transactional
    public MaskApplyDTO approve(MaskApplyActionDTO actionDto) {
        DocMaskApply entity = getPendingApply(actionDto, "审批");

        // Example: with no approver config, the stored request map is converted back into a DTO
        // and applied unchanged except for the docId, permId and configId that applyMaskConfig
        // sets.
        DocMaskConfigDTO finalConfig = actionDto.getApprovedMaskConfig() != null
                ? actionDto.getApprovedMaskConfig()
                : objectMapper.convertValue(entity.getRequestMaskConfig(), DocMaskConfigDTO.class);
        DocMaskConfigDTO applied = applyMaskConfig(entity, finalConfig);

        // The record is changed only after the config write has returned, so a failed write throws
        // before this point and the record stays PENDING.
        entity.setStatus(MaskApplyStatus.APPROVED.name());
        entity.setApproverUserId(actionDto.getApproverUserId());
        entity.setApproverUserName(actionDto.getApproverUserName());
        entity.setApproveTime(LocalDateTime.now());
        entity.setApprovedMaskConfig(toMap(applied));
        entity.setCreatedConfigId(applied.getConfigId());
        docMaskApplyMapper.updateById(entity);
        log.info("审批通过遮掩配置申请: applyId={}, approver={}, configId={}",
                entity.getApplyId(), entity.getApproverUserId(), entity.getCreatedConfigId());
        return convertToDTO(entity);
    }

    /**
     * 审批拒绝：必须填写拒绝原因
     */
    @Override
    @Transactional
    public MaskApplyDTO reject(MaskApplyActionDTO actionDto) {
        DocMaskApply entity = getPendingApply(actionDto, "拒绝");
        // Checked after the status check, so a record that is no longer PENDING reports its state
        // even when the reason is blank; a reason of only spaces counts as blank.
        if (actionDto.getRejectReason() == null || actionDto.getRejectReason().isBlank()) {
            throw new IllegalArgumentException("拒绝原因不能为空");
        }

        // No mask config is created or changed on rejection; only the record's own fields are
        // updated.
        entity.setStatus(MaskApplyStatus.REJECTED.name());
        entity.setApproverUserId(actionDto.getApproverUserId());
        entity.setApproverUserName(actionDto.getApproverUserName());
        entity.setApproveTime(LocalDateTime.now());
        entity.setRejectReason(actionDto.getRejectReason());
        docMaskApplyMapper.updateById(entity);
        log.info("拒绝遮掩配置申请: applyId={}, approver={}, reason={}",
                entity.getApplyId(), entity.getApproverUserId(), entity.getRejectReason());
        return convertToDTO(entity);
    }

    // ==================== 申请撤回 ====================

    @Override
    @Transactional
    public MaskApplyDTO withdraw(String applyId, String userId) {
        // A null applyId skips the lookup and fails as not found, with null in the message.
        DocMaskApply entity = applyId != null ? docMaskApplyMapper.selectById(applyId) : null;
        if (entity == null) {
            throw new IllegalArgumentException("申请记录不存在: " + applyId);
        }
        // 仅申请人本人可撤回（请求中的申请人与当前登录用户均须一致）
        String loginUserId = UserContextHolder.getUserId();
        // Example: stored applicant u1, request userId u1 and logged-in user u2 give a
        // SecurityException; with no login context the second test is skipped and only the stored
        // applicant must match. This runs before the status check, so a non-owner gets the
        // SecurityException whatever the status.
        if (!entity.getApplicantUserId().equals(userId) || (loginUserId != null && !loginUserId.equals(userId))) {
            throw new SecurityException("越权操作：只有申请人本人可以撤回申请");
        }
        // Only a PENDING record can be withdrawn; APPROVED, REJECTED and WITHDRAWN records all
        // fail here.
        if (!MaskApplyStatus.PENDING.name().equals(entity.getStatus())) {
            throw new IllegalStateException("只有待审批的申请可以撤回: " + entity.getStatus());
        }

        entity.setStatus(MaskApplyStatus.WITHDRAWN.name());
        docMaskApplyMapper.updateById(entity);
        log.info("撤回遮掩配置申请: applyId={}, applicant={}", applyId, userId);
        return convertToDTO(entity);
    }

    // ==================== 查询操作 ====================

    @Override
    public MaskApplyDTO getApplyById(String applyId) {
        DocMaskApply entity = docMaskApplyMapper.selectById(applyId);
        return entity != null ? convertToDTO(entity) : null;
    }

    @Override
    public List<MaskApplyDTO> getAppliesByApplicant(String applicantUserId) {
        return toDTOList(docMaskApplyMapper.findByApplicantUserId(applicantUserId));
    }

    /**
     * The requested pageNum and pageSize are echoed into the result beside the total. Example:
     * pageNum 2 and pageSize 10 read rows 11 to 20. A null pageNum or pageSize throws
     * NullPointerException when unboxed for the Page constructor.
     */
    @Override
    public PageResult<MaskApplyDTO> getAppliesByApplicantPage(String applicantUserId, Integer pageNum, Integer pageSize) {
        // MyBatis-Plus分页插件使用1-based页码
        Page<DocMaskApply> resultPage = docMaskApplyMapper.findByApplicantUserIdPage(
                new Page<>(pageNum, pageSize), applicantUserId);
        List<MaskApplyDTO> dtoList = resultPage.getRecords().stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
        return PageResult.of(resultPage.getTotal(), pageNum, pageSize, dtoList);
    }

    @Override
    public List<MaskApplyDTO> getAppliesByDocId(String docId) {
        return toDTOList(docMaskApplyMapper.findByDocId(docId));
    }

    @Override
    public List<MaskApplyDTO> getPendingApplies() {
        return toDTOList(docMaskApplyMapper.findPendingApplies());
    }

    // ==================== 实体转换 ====================

    @Override
    public MaskApplyDTO convertToDTO(DocMaskApply entity) {
        if (entity == null) return null;
        MaskApplyDTO dto = new MaskApplyDTO();
        dto.setApplyId(entity.getApplyId());
        dto.setApplicantUserId(entity.getApplicantUserId());
        dto.setApplicantUserName(entity.getApplicantUserName());
        dto.setDocId(entity.getDocId());
        dto.setPermId(entity.getPermId());
        dto.setDocTitle(entity.getDocTitle());
        dto.setApplyType(entity.getApplyType());
        dto.setApplyReason(entity.getApplyReason());
        dto.setStatus(entity.getStatus());
        dto.setApproverUserId(entity.getApproverUserId());
        dto.setApproverUserName(entity.getApproverUserName());
        dto.setApproveTime(entity.getApproveTime());
        dto.setRejectReason(entity.getRejectReason());
        dto.setCreatedConfigId(entity.getCreatedConfigId());
        dto.setCreateTime(entity.getCreateTime());
        dto.setUpdateTime(entity.getUpdateTime());
        // requestMaskConfig becomes the DTO's maskConfig and approvedMaskConfig its
        // approvedMaskConfig; each is converted only when present, so a PENDING record has a null
        // approved config.
        if (entity.getRequestMaskConfig() != null) {
            dto.setMaskConfig(objectMapper.convertValue(entity.getRequestMaskConfig(), DocMaskConfigDTO.class));
        }
        if (entity.getApprovedMaskConfig() != null) {
            dto.setApprovedMaskConfig(objectMapper.convertValue(entity.getApprovedMaskConfig(), DocMaskConfigDTO.class));
        }
        return dto;
    }

    // ==================== 私有方法 ====================

    /**
     * 校验必填项并构建申请实体（docId、permId、申请人、遮掩配置必填）
     */
    private DocMaskApply buildEntity(MaskApplyDTO dto, String applicantUserId) {
        // The checks run in the order docId, permId, applicant, mask config, and the first failure
        // is thrown. Empty strings are rejected, but a string of spaces passes.
        if (dto == null || dto.getDocId() == null || dto.getDocId().isEmpty()) {
            throw new IllegalArgumentException("文档ID不能为空");
        }
        if (dto.getPermId() == null || dto.getPermId().isEmpty()) {
            throw new IllegalArgumentException("权限ID不能为空");
        }
        if (applicantUserId == null || applicantUserId.isEmpty()) {
            throw new IllegalArgumentException("申请人ID不能为空");
        }
        if (dto.getMaskConfig() == null) {
            throw new IllegalArgumentException("遮掩配置不能为空");
        }
        DocMaskApply entity = new DocMaskApply();
        entity.setApplicantUserId(applicantUserId);
        entity.setApplicantUserName(dto.getApplicantUserName());
        entity.setDocId(dto.getDocId());
        entity.setPermId(dto.getPermId());
        entity.setDocTitle(dto.getDocTitle());
        entity.setApplyReason(dto.getApplyReason());
        // The config is converted into a new map at this point, so later changes to the DTO do not
        // alter the stored request.
        entity.setRequestMaskConfig(toMap(dto.getMaskConfig()));
        return entity;
    }

    /**
     * 取待审批申请，非 PENDING 状态不可审批/拒绝
     */
    private DocMaskApply getPendingApply(MaskApplyActionDTO actionDto, String action) {
        if (actionDto == null || actionDto.getApplyId() == null) {
            throw new IllegalArgumentException("申请ID不能为空");
        }
        DocMaskApply entity = docMaskApplyMapper.selectById(actionDto.getApplyId());
        if (entity == null) {
            throw new IllegalArgumentException("申请记录不存在: " + actionDto.getApplyId());
        }
        // The action name passed in by approve or reject goes into this message, so both share one
        // state check.
        if (!MaskApplyStatus.PENDING.name().equals(entity.getStatus())) {
            throw new IllegalStateException("申请状态不是待审批，无法" + action + ": " + entity.getStatus());
        }
        return entity;
    }

    /**
     * 为申请对应的权限记录写入遮掩配置：已有生效配置则更新，否则新建
     */
    private DocMaskConfigDTO applyMaskConfig(DocMaskApply entity, DocMaskConfigDTO config) {
        if (config == null) {
            throw new IllegalArgumentException("遮掩配置不能为空");
        }
        // Overwrites docId and permId on the passed DTO with the record's values, so the config
        // always targets the permission the request names; the caller's object is changed in
        // place.
        config.setDocId(entity.getDocId());
        config.setPermId(entity.getPermId());
        DocMaskConfigDTO existing = docMaskConfigService.getMaskConfigByPermId(entity.getPermId());
        // An existing config for this permId keeps its id and is updated, so this path never adds
        // a second config for a permission that already has one.
        if (existing != null) {
            config.setConfigId(existing.getConfigId());
            return docMaskConfigService.updateMaskConfig(config);
        }
        // Clears any configId sent by the client, so the create does not reuse it.
        config.setConfigId(null);
        return docMaskConfigService.createMaskConfig(config);
    }

    private Map<String, Object> toMap(DocMaskConfigDTO config) {
        // Converts through the injected mapper into a plain Map, the type JsonbTypeHandler stores
        // for the entity's config fields.
        return objectMapper.convertValue(config, new TypeReference<Map<String, Object>>() {});
    }

    private List<MaskApplyDTO> toDTOList(List<DocMaskApply> applies) {
        return applies.stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }
}
