/*
 * Creates, updates and revokes document permission records, and keeps the permission caches behind
 * IPermissionRedisService in step for USER grantees. grantPermission is the single write path: it
 * validates the request, looks for a non-global record with the same document and grantee, and
 * then either merges the request into that record or inserts a new one with defaults. Batch
 * grants, department auto-grants and cross-department grants all build DTOs and pass them through
 * grantPermission. Revocation has two forms: revokePermission deletes the matching rows, while
 * revokePermissionById marks one row REVOKED, which a later grant to the same pair turns back to
 * ACTIVE. Cache calls are made only for USER grantees.
 */
package com.weldanex.perm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.api.dto.DocPermissionGrantDTO;
import com.weldanex.common.util.IdGenerator;
import com.weldanex.perm.entity.DocPermission;
import com.weldanex.perm.entity.DocPermissionIndex;
import com.weldanex.perm.mapper.DocPermissionIndexMapper;
import com.weldanex.perm.mapper.DocPermissionMapper;
import com.weldanex.perm.service.IDocPermissionGrantService;
import com.weldanex.perm.service.IPermissionRedisService;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 文档权限授权服务实现
 * 
 * @description 实现文档权限授权/撤销逻辑，支持统一idType/docType模型
 */
@Service
public class DocPermissionGrantServiceImpl implements IDocPermissionGrantService {

    private static final Logger log = LoggerFactory.getLogger(DocPermissionGrantServiceImpl.class);

    private final DocPermissionMapper docPermissionMapper;
    private final DocPermissionIndexMapper docPermissionIndexMapper;
    /**
     * Cache-side counterpart used here to remove a document from a user's set, add documents to
     * it, and evict cached permission-check results for a user and document pair.
     */
    private final IPermissionRedisService permissionRedisService;

    public DocPermissionGrantServiceImpl(
            DocPermissionMapper docPermissionMapper,
            DocPermissionIndexMapper docPermissionIndexMapper,
            IPermissionRedisService permissionRedisService) {
        this.docPermissionMapper = docPermissionMapper;
        this.docPermissionIndexMapper = docPermissionIndexMapper;
        this.permissionRedisService = permissionRedisService;
    }

    // ==================== 核心授权方法 ====================

    /**
     * 授予文档权限
     * 支持统一idType/docType模型
     * 
     * @param dto 授权信息，包含docId/idType/docType等
     * @return 权限记录ID
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String grantPermission(DocPermissionGrantDTO dto) {
        // 1. 参数校验
        validateGrantDTO(dto);

        // 2. 检查是否已存在相同授权
        DocPermission existing = findExistingPermission(dto.getDocId(), dto.getGranteeId());
        // When a non-global record already exists, the request is merged into it instead of
        // inserted. Repeated grants to the same document and grantee therefore keep one row and
        // one permId.
        if (existing != null) {
            log.info("授权记录已存在，更新记录: permId={}", existing.getPermId());
            // 更新已有授权
            updatePermission(existing, dto);
            docPermissionMapper.updateById(existing);
            // 授权内容已变更，驱逐该用户对此文档的验票缓存
            if ("USER".equals(existing.getGranteeType())) {
                permissionRedisService.evictPermissionCheck(existing.getGranteeId(), existing.getDocId());
            }
            return existing.getPermId();
        }

        // 3. 创建新权限记录
        DocPermission permission = new DocPermission();
        // Each new row gets a fresh UUID. With the defaults below, a minimal request (docId,
        // grantee and source) produces a read-only, non-desensitized, ACTIVE grant on all doc
        // types, keyed by DOC_ID.
        permission.setPermId(IdGenerator.uuid());
        permission.setDocId(dto.getDocId());
        permission.setIdType(dto.getIdType() != null ? dto.getIdType() : "DOC_ID");
        permission.setDocType(dto.getDocType() != null ? dto.getDocType() : "ALL");
        permission.setGranteeId(dto.getGranteeId());
        permission.setGranteeType(dto.getGranteeType());
        permission.setAuthSource(dto.getAuthSource());

        // 权限位
        permission.setCanRead(dto.getCanRead() != null ? dto.getCanRead() : true);
        permission.setCanDownload(dto.getCanDownload() != null ? dto.getCanDownload() : false);
        permission.setCanPrint(dto.getCanPrint() != null ? dto.getCanPrint() : false);
        permission.setCanAnnotate(dto.getCanAnnotate() != null ? dto.getCanAnnotate() : false);

        // 脱敏等级
        permission.setDesensitizeLevel(dto.getDesensitizeLevel() != null ? dto.getDesensitizeLevel() : "NONE");

        // 约束条件
        permission.setExpireTime(dto.getExpireTime());
        permission.setEnvLimit(dto.getEnvLimit());
        permission.setVisiblePages(dto.getVisiblePages());

        // 分享关联字段
        permission.setSharerId(dto.getSharerId());
        permission.setSharerName(dto.getSharerName());
        permission.setSharerType(dto.getSharerType());
        permission.setTargetUserName(dto.getTargetUserName());

        // 分享元数据
        permission.setDocTitle(dto.getDocTitle());
        permission.setShareMessage(dto.getShareMessage());
        permission.setMaskConfig(dto.getMaskConfig());
        // Status defaults to ACTIVE, and isGlobal is then fixed to false. That keeps the new row
        // inside the non-global filter used by findExistingPermission and revokePermission, so
        // later grants and revokes find it.
        permission.setStatus(dto.getStatus() != null ? dto.getStatus() : "ACTIVE");

        // 是否全院可见
        permission.setIsGlobal(false);

        // 4. 保存权限记录
        docPermissionMapper.insert(permission);
        
        log.info("授权记录创建成功: permId={}, docId={}, idType={}, docType={}, granteeId={}, granteeType={}, authSource={}",
                permission.getPermId(), permission.getDocId(), permission.getIdType(), permission.getDocType(),
                permission.getGranteeId(), permission.getGranteeType(), permission.getAuthSource());

        // The new-record path makes no cache calls; only the update path above evicts.
        return permission.getPermId();
    }

    /**
     * 批量授予文档权限
     * 
     * @param dtos 授权信息列表
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchGrantPermission(List<DocPermissionGrantDTO> dtos) {
        // A null or empty list does nothing and raises no error.
        if (dtos == null || dtos.isEmpty()) {
            return;
        }

        log.info("批量授权开始: count={}", dtos.size());

        // Each item goes through grantPermission inside this method's transaction, so an exception
        // from any item rolls back every record the batch has written.
        for (DocPermissionGrantDTO dto : dtos) {
            grantPermission(dto);
        }

        log.info("批量授权完成: count={}", dtos.size());
    }

    /**
     * 撤销文档权限
     * 
     * @param docId     文档ID
     * @param granteeId 被授权人ID
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void revokePermission(String docId, String granteeId) {
        // 1. 先查询权限记录，获取授权类型
        LambdaQueryWrapper<DocPermission> wrapper = new LambdaQueryWrapper<>();
        // The read and the delete below share this filter: rows for this document and grantee
        // whose isGlobal is null or false. Global rows are never touched here.
        wrapper.eq(DocPermission::getDocId, docId)
               .eq(DocPermission::getGranteeId, granteeId)
               .and(w -> w.isNull(DocPermission::getIsGlobal).or().eq(DocPermission::getIsGlobal, false));
        // Rows are read before deletion because the grantee type decides whether user caches must
        // be cleared.
        List<DocPermission> permissions = docPermissionMapper.selectList(wrapper);

        // 2. 清理Redis缓存
        if (permissions != null && !permissions.isEmpty()) {
            for (DocPermission perm : permissions) {
                // 清理用户权限Set
                if ("USER".equals(perm.getGranteeType())) {
                    // For a user grantee, removes the document from the user's set and drops the
                    // cached check result for this pair.
                    permissionRedisService.removeUserDoc(perm.getGranteeId(), docId);
                    // 清理权限检查缓存
                    permissionRedisService.evictPermissionCheck(perm.getGranteeId(), docId);
                }
            }
        }

        // 3. 删除权限记录
        int deleted = docPermissionMapper.delete(wrapper);

        // This is a hard delete, unlike revokePermissionById. deletedCount is 0 when nothing
        // matched, and that case is logged, not treated as an error.
        log.info("授权记录撤销: docId={}, granteeId={}, deletedCount={}", docId, granteeId, deleted);
    }

    // ==================== 业务场景方法 ====================

    /**
     * 文档创建时自动授权（本科室）
     * 
     * @param docId       文档ID
     * @param creatorDept 创建者科室
     * @return 权限记录ID
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String autoGrantOnCreate(String docId, String creatorDept) {
        // Both arguments are required, and the creator's department becomes the DEPT grantee.
        if (docId == null || docId.isEmpty()) {
            throw new IllegalArgumentException("文档ID不能为空");
        }
        if (creatorDept == null || creatorDept.isEmpty()) {
            throw new IllegalArgumentException("创建者科室ID不能为空");
        }

        // 构建自动授权DTO
        DocPermissionGrantDTO dto = new DocPermissionGrantDTO();
        dto.setDocId(docId);
        dto.setIdType("DOC_ID");
        dto.setDocType("ALL"); // 自动授权默认授权所有类型
        dto.setGranteeId(creatorDept);
        dto.setGranteeType("DEPT");
        dto.setAuthSource("AUTO_DEPT");

        // 默认权限：读+下+打
        dto.setCanRead(true);
        dto.setCanDownload(true);
        dto.setCanPrint(true);
        dto.setCanAnnotate(false);

        // 默认不脱敏
        dto.setDesensitizeLevel("NONE");

        // Goes through grantPermission, so calling this again for the same document and department
        // updates the existing row instead of adding another. Because it is a DEPT grant, it
        // causes no cache eviction.
        String permId = grantPermission(dto);

        // 异步更新权限索引表
        updatePermissionIndexAsync(docId, creatorDept);

        log.info("自动授权完成: docId={}, creatorDept={}, permId={}", docId, creatorDept, permId);
        return permId;
    }

    /**
     * 跨科室临床授权
     * 
     * @param targetUserId 目标用户ID
     * @param docIds       文档ID列表
     * @param days         有效天数
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void grantCrossDept(String targetUserId, List<String> docIds, Integer days) {
        if (targetUserId == null || targetUserId.isEmpty()) {
            throw new IllegalArgumentException("目标用户ID不能为空");
        }
        if (docIds == null || docIds.isEmpty()) {
            throw new IllegalArgumentException("文档ID列表不能为空");
        }

        // 计算过期时间
        LocalDateTime expireTime = null;
        // Expiry is computed once for the whole list, so every document gets the same instant. A
        // days value of null, 0 or a negative number means no expiry. Example: days = 7 at 10:00
        // gives an expiry seven days later at 10:00.
        if (days != null && days > 0) {
            expireTime = LocalDateTime.now().plusDays(days);
        }

        // 为每个文档创建授权
        for (String docId : docIds) {
            // Builds a fresh DTO for each document: read-only, PARTIAL desensitization, USER
            // grantee. If the document is already granted to this user, updatePermission
            // overwrites expireTime even with null, so a call without days removes an earlier
            // expiry.
            DocPermissionGrantDTO dto = new DocPermissionGrantDTO();
            dto.setDocId(docId);
            dto.setIdType("DOC_ID");
            dto.setDocType("ALL");
            dto.setGranteeId(targetUserId);
            dto.setGranteeType("USER");
            dto.setAuthSource("CROSS_DEPT");

            // 跨科授权默认只读
            dto.setCanRead(true);
            dto.setCanDownload(false);
            dto.setCanPrint(false);
            dto.setCanAnnotate(false);

            // 跨科授权默认脱敏
            dto.setDesensitizeLevel("PARTIAL");

            // 设置过期时间
            dto.setExpireTime(expireTime);

            grantPermission(dto);
        }

        // 更新用户权限索引Set（跨科授权直接写Redis，不经过docPermissionIndexMapper）
        permissionRedisService.addUserDocs(targetUserId, docIds);

        log.info("跨科室授权完成: targetUserId={}, docCount={}, days={}", targetUserId, docIds.size(), days);
    }

    // ==================== 撤销方法 ====================

    /**
     * 按权限记录ID撤销授权（软删除，状态改为REVOKED）
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void revokePermissionById(String permId) {
        if (permId == null || permId.isEmpty()) {
            throw new IllegalArgumentException("权限ID不能为空");
        }
        // A missing record is logged and ignored, not thrown.
        DocPermission permission = docPermissionMapper.selectById(permId);
        if (permission == null) {
            log.warn("权限记录不存在: permId={}", permId);
            return;
        }
        // For a user grantee, the user's document set and the cached check for this document are
        // cleared before the status change is written.
        if ("USER".equals(permission.getGranteeType())) {
            permissionRedisService.removeUserDoc(permission.getGranteeId(), permission.getDocId());
            permissionRedisService.evictPermissionCheck(permission.getGranteeId(), permission.getDocId());
        }
        // The row stays in place with status REVOKED. findExistingPermission does not filter on
        // status, so a later grantPermission for the same pair updates this row and sets it back
        // to ACTIVE unless the request passes another status.
        permission.setStatus("REVOKED");
        docPermissionMapper.updateById(permission);
        log.info("按ID撤销权限(软删除): permId={}, docId={}, granteeId={}",
                permId, permission.getDocId(), permission.getGranteeId());
    }

    // ==================== 私有方法 ====================

    /**
     * 异步更新权限索引表
     */
    @Async
    protected void updatePermissionIndexAsync(String docId, String deptCode) {
        // Builds an index row for the department with docType ALL, hasAccess true and the current
        // time. Any exception is caught and logged, so a failed index write never propagates to
        // the caller.
        try {
            DocPermissionIndex index = new DocPermissionIndex();
            index.setDeptCode(deptCode);
            index.setDocType("ALL");
            index.setHasAccess(true);
            index.setLastUpdated(LocalDateTime.now());

            docPermissionIndexMapper.insert(index);
            log.debug("更新权限索引: docId={}, deptCode={}", docId, deptCode);
        } catch (Exception e) {
            log.error("异步更新权限索引失败: docId={}, deptCode={}", docId, deptCode, e);
        }
    }

    /**
     * 校验授权DTO
     */
    private void validateGrantDTO(DocPermissionGrantDTO dto) {
        // Requires docId, granteeId, granteeType and authSource to be non-null and non-empty.
        // granteeType must match USER, ROLE or DEPT exactly, so a lowercase value fails.
        if (dto.getDocId() == null || dto.getDocId().isEmpty()) {
            throw new IllegalArgumentException("文档ID不能为空");
        }
        if (dto.getGranteeId() == null || dto.getGranteeId().isEmpty()) {
            throw new IllegalArgumentException("被授权人ID不能为空");
        }
        if (dto.getGranteeType() == null || dto.getGranteeType().isEmpty()) {
            throw new IllegalArgumentException("被授权人类型不能为空");
        }

        // 校验被授权人类型
        List<String> validTypes = Arrays.asList("USER", "ROLE", "DEPT");
        if (!validTypes.contains(dto.getGranteeType())) {
            throw new IllegalArgumentException("被授权人类型必须是 USER/ROLE/DEPT");
        }

        // 校验授权来源
        if (dto.getAuthSource() == null || dto.getAuthSource().isEmpty()) {
            throw new IllegalArgumentException("授权来源不能为空");
        }
    }

    /**
     * 查找已存在的授权记录
     */
    private DocPermission findExistingPermission(String docId, String granteeId) {
        LambdaQueryWrapper<DocPermission> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DocPermission::getDocId, docId)
                .eq(DocPermission::getGranteeId, granteeId)
                .and(w -> w.isNull(DocPermission::getIsGlobal)
                        .or()
                        .eq(DocPermission::getIsGlobal, false));
        // selectOne expects at most one match, so the merge logic relies on a single non-global
        // row for each document and grantee.
        return docPermissionMapper.selectOne(wrapper);
    }

    /**
     * 更新已有授权记录
     */
    private void updatePermission(DocPermission permission, DocPermissionGrantDTO dto) {
        // 更新统一类型字段
        if (dto.getIdType() != null) {
            // Most fields change only when the request supplies a value, so a partial request
            // keeps the stored values. expireTime and envLimit are the exceptions: they are always
            // overwritten, even with null.
            permission.setIdType(dto.getIdType());
        }
        if (dto.getDocType() != null) {
            permission.setDocType(dto.getDocType());
        }

        // 更新权限位
        if (dto.getCanRead() != null) {
            permission.setCanRead(dto.getCanRead());
        }
        if (dto.getCanDownload() != null) {
            permission.setCanDownload(dto.getCanDownload());
        }
        if (dto.getCanPrint() != null) {
            permission.setCanPrint(dto.getCanPrint());
        }
        if (dto.getCanAnnotate() != null) {
            permission.setCanAnnotate(dto.getCanAnnotate());
        }

        // 更新脱敏等级
        if (dto.getDesensitizeLevel() != null) {
            permission.setDesensitizeLevel(dto.getDesensitizeLevel());
        }

        // 更新约束条件
        permission.setExpireTime(dto.getExpireTime());
        permission.setEnvLimit(dto.getEnvLimit());
        if (dto.getVisiblePages() != null) {
            permission.setVisiblePages(dto.getVisiblePages());
        }

        // 更新分享关联字段
        if (dto.getSharerId() != null) {
            permission.setSharerId(dto.getSharerId());
        }
        if (dto.getSharerName() != null) {
            permission.setSharerName(dto.getSharerName());
        }
        if (dto.getSharerType() != null) {
            permission.setSharerType(dto.getSharerType());
        }
        if (dto.getTargetUserName() != null) {
            permission.setTargetUserName(dto.getTargetUserName());
        }

        // 更新分享元数据
        if (dto.getDocTitle() != null) {
            permission.setDocTitle(dto.getDocTitle());
        }
        if (dto.getShareMessage() != null) {
            permission.setShareMessage(dto.getShareMessage());
        }
        if (dto.getMaskConfig() != null) {
            permission.setMaskConfig(dto.getMaskConfig());
        }
        // 重新授权：未指定状态时恢复为有效（与新建授权一致）
        permission.setStatus(dto.getStatus() != null ? dto.getStatus() : "ACTIVE");
    }
}
