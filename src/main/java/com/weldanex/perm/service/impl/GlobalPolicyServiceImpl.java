/*
 * Keeps one global display and print policy as a special row in the document permission table,
 * found by the fixed id GLOBAL_DEFAULT, and caches its reader view through the permission Redis
 * service. Reads try the cache first, then the database, and cache the result only when the row is
 * active and global. Saving inserts or updates that row, increments its policyVersion, and evicts
 * the cached policy and all cached permission checks after commit. Mask settings are stored as a
 * Map in maskConfig and converted to and from DocMaskConfigDTO with Jackson.
 */
package com.weldanex.perm.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.api.dto.DocMaskConfigDTO;
import com.weldanex.api.dto.GlobalPolicyDTO;
import com.weldanex.perm.entity.DocPermission;
import com.weldanex.perm.mapper.DocPermissionMapper;
import com.weldanex.perm.service.IGlobalPolicyService;
import com.weldanex.perm.service.IPermissionRedisService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 全局策略服务实现
 * <p>
 * 管理 doc_permission 表中特殊记录（doc_id='GLOBAL', grantee_id='*', auth_source='GLOBAL_POLICY'）。
 * 与普通授权规则互补：普通授权记录控制权限（can_read 等），全局记录控制显示/打印策略（mask_config）。
 */
@Service
public class GlobalPolicyServiceImpl implements IGlobalPolicyService {

    private static final Logger log = LoggerFactory.getLogger(GlobalPolicyServiceImpl.class);

    /**
     * Fixed primary key of the global row. Every lookup and write here uses this id, and it is
     * also returned as the policyKey.
     */
    static final String GLOBAL_PERM_ID = "GLOBAL_DEFAULT";
    static final String GLOBAL_DOC_ID = "GLOBAL";

    private final DocPermissionMapper docPermissionMapper;
    private final IPermissionRedisService permissionRedisService;
    /**
     * Converts DocMaskConfigDTO to the maskConfig Map and back.
     */
    private final ObjectMapper objectMapper;

    public GlobalPolicyServiceImpl(DocPermissionMapper docPermissionMapper,
                                   IPermissionRedisService permissionRedisService,
                                   ObjectMapper objectMapper) {
        this.docPermissionMapper = docPermissionMapper;
        this.permissionRedisService = permissionRedisService;
        this.objectMapper = objectMapper;
    }

    /**
     * On a cache miss, returns null unless the row exists, has isGlobal TRUE and has status
     * exactly "ACTIVE". Only a found active policy is written to the cache, so a null result is
     * looked up in the database on every call.
     */
    @Override
    public GlobalPolicyDTO getGlobalPolicy() {
        // 优先从 Redis 缓存读取
        GlobalPolicyDTO cached = permissionRedisService.getCachedGlobalPolicy();
        if (cached != null) {
            return cached;
        }
        DocPermission entity = docPermissionMapper.selectById(GLOBAL_PERM_ID);
        // 只返回 ACTIVE 且 isGlobal=true 的全局策略
        if (entity == null || !Boolean.TRUE.equals(entity.getIsGlobal()) || !"ACTIVE".equals(entity.getStatus())) {
            return null;
        }
        GlobalPolicyDTO dto = convertToDTO(entity);
        permissionRedisService.cacheGlobalPolicy(dto);
        return dto;
    }

    /**
     * Skips both the cache and the status filter, so a REVOKED row is still returned, with
     * isActive false.
     */
    @Override
    public GlobalPolicyDTO getGlobalPolicyForAdmin() {
        // 管理后台：不过滤状态，返回实际存在的全局策略行
        DocPermission entity = docPermissionMapper.selectById(GLOBAL_PERM_ID);
        return entity != null ? convertToDTO(entity) : null;
    }

    /**
     * Runs in one transaction that rolls back on any Exception. A null DTO is rejected before the
     * database is touched.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public GlobalPolicyDTO saveGlobalPolicy(GlobalPolicyDTO dto) {
        if (dto == null) {
            throw new IllegalArgumentException("全局策略不能为空");
        }

        DocPermission entity = docPermissionMapper.selectById(GLOBAL_PERM_ID);

        // 构建 maskConfig Map
        Map<String, Object> maskConfigMap = toMaskConfigMap(dto);

        // First save creates the row with fixed identity values. canPrint is true unless
        // printEnabled is given. Status is REVOKED only when isActive is explicitly false, so null
        // gives ACTIVE. The version starts at 1.
        if (entity == null) {
            // 首次创建
            entity = new DocPermission();
            entity.setPermId(GLOBAL_PERM_ID);
            entity.setDocId(GLOBAL_DOC_ID);
            entity.setIdType("DOC_ID");
            entity.setDocType("ALL");
            entity.setGranteeId("*");
            entity.setGranteeType("USER");
            entity.setAuthSource("GLOBAL_POLICY");
            // canRead 默认 true
            entity.setCanRead(true);
            entity.setCanDownload(false);
            entity.setCanPrint(dto.getPrintEnabled() != null ? dto.getPrintEnabled() : true);
            entity.setCanAnnotate(false);
            entity.setDesensitizeLevel("NONE");
            entity.setMaskConfig(maskConfigMap);
            entity.setStatus(dto.getIsActive() != null && !dto.getIsActive() ? "REVOKED" : "ACTIVE");
            entity.setIsGlobal(true);
            entity.setPolicyVersion(1);
            docPermissionMapper.insert(entity);
            log.info("创建全局策略行: permId={}", GLOBAL_PERM_ID);
        } else {
            // 更新
            entity.setMaskConfig(maskConfigMap);
            if (dto.getPrintEnabled() != null) {
                entity.setCanPrint(dto.getPrintEnabled());
            }
            if (dto.getIsActive() != null) {
                entity.setStatus(dto.getIsActive() ? "ACTIVE" : "REVOKED");
            }
            entity.setIsGlobal(true);
            // 策略版本递增
            entity.setPolicyVersion(entity.getPolicyVersion() != null ? entity.getPolicyVersion() + 1 : 1);
            entity.setUpdateTime(LocalDateTime.now());
            docPermissionMapper.updateById(entity);
            // 重新查询，返回更新后的实体
            entity = docPermissionMapper.selectById(GLOBAL_PERM_ID);
            log.info("更新全局策略行: permId={}, policyVersion={}", GLOBAL_PERM_ID, entity.getPolicyVersion());
        }

        // 事务提交后清除所有相关缓存（全局策略 + 所有权限检查结果），避免提交前的并发读取回填旧策略
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                permissionRedisService.evictGlobalPolicy();
                permissionRedisService.evictAllPermissionChecks();
            }
        });

        return convertToDTO(entity);
    }

    @Override
    public GlobalPolicyDTO convertToDTO(DocPermission entity) {
        if (entity == null) {
            return null;
        }
        GlobalPolicyDTO dto = new GlobalPolicyDTO();
        dto.setPolicyKey(GLOBAL_PERM_ID);

        // 从 maskConfig Map 解析各项参数，失败时记录日志
        DocMaskConfigDTO mask = null;
        if (entity.getMaskConfig() != null) {
            try {
                mask = objectMapper.convertValue(entity.getMaskConfig(), DocMaskConfigDTO.class);
            } catch (Exception e) {
                log.error("[全局策略] 解析全局行maskConfig失败: permId={}", entity.getPermId(), e);
            }
        }
        if (mask != null) {
            dto.setKeywordMaskEnabled(mask.getKeywordMaskEnabled());
            dto.setKeywordList(mask.getKeywordList());
            dto.setOfdAreaMaskEnabled(mask.getOfdAreaMaskEnabled());
            dto.setOfdAreaList(mask.getOfdAreaList());
            dto.setOfdCustomTagMaskEnabled(mask.getOfdCustomTagMaskEnabled());
            dto.setOfdCustomTagList(mask.getOfdCustomTagList());
            dto.setWatermarkEnabled(mask.getWatermarkEnabled());
            dto.setWatermarkText(mask.getWatermarkText());
            dto.setWatermarkOpacity(mask.getWatermarkOpacity());
            dto.setWatermarkFontSize(mask.getWatermarkFontSize());
            dto.setWatermarkRotation(mask.getWatermarkRotation());
            // printEnabled 优先取 maskConfig 中的值，其次取 canPrint 字段值
            dto.setPrintEnabled(mask.getPrintEnabled() != null ? mask.getPrintEnabled() : entity.getCanPrint());
            dto.setVisiblePages(mask.getVisiblePages());
        } else {
            dto.setPrintEnabled(entity.getCanPrint());
        }

        // True only for status exactly "ACTIVE"; null or any other value gives false.
        dto.setIsActive("ACTIVE".equals(entity.getStatus()));
        dto.setVersion(entity.getPolicyVersion());
        return dto;
    }

    @Override
    public DocPermission convertToEntity(GlobalPolicyDTO dto) {
        if (dto == null) {
            return null;
        }
        DocPermission entity = new DocPermission();
        entity.setPermId(GLOBAL_PERM_ID);
        entity.setDocId(GLOBAL_DOC_ID);
        entity.setIdType("DOC_ID");
        entity.setDocType("ALL");
        entity.setGranteeId("*");
        entity.setGranteeType("USER");
        entity.setAuthSource("GLOBAL_POLICY");
        entity.setCanRead(true);
        entity.setCanDownload(false);
        entity.setCanPrint(dto.getPrintEnabled() != null ? dto.getPrintEnabled() : true);
        entity.setCanAnnotate(false);
        entity.setDesensitizeLevel("NONE");
        entity.setMaskConfig(toMaskConfigMap(dto));
        entity.setStatus(dto.getIsActive() != null && !dto.getIsActive() ? "REVOKED" : "ACTIVE");
        entity.setIsGlobal(true);
        entity.setPolicyVersion(dto.getVersion());
        return entity;
    }

    /**
     * 将 GlobalPolicyDTO 转为 maskConfig Map
     */
    private Map<String, Object> toMaskConfigMap(GlobalPolicyDTO dto) {
        // Null gives null. Watermark defaults are applied here: opacity 0.30, font size 30,
        // rotation 15. For example, a DTO with only watermarkText "X" produces a map with "X",
        // 0.30, 30 and 15. printEnabled and visiblePages are stored without defaults.
        if (dto == null) {
            return null;
        }
        DocMaskConfigDTO mask = new DocMaskConfigDTO();
        mask.setKeywordMaskEnabled(dto.getKeywordMaskEnabled());
        mask.setKeywordList(dto.getKeywordList());
        mask.setOfdAreaMaskEnabled(dto.getOfdAreaMaskEnabled());
        mask.setOfdAreaList(dto.getOfdAreaList());
        mask.setOfdCustomTagMaskEnabled(dto.getOfdCustomTagMaskEnabled());
        mask.setOfdCustomTagList(dto.getOfdCustomTagList());
        mask.setWatermarkEnabled(dto.getWatermarkEnabled());
        mask.setWatermarkText(dto.getWatermarkText());
        mask.setWatermarkOpacity(dto.getWatermarkOpacity() != null ? dto.getWatermarkOpacity() :
                new BigDecimal("0.30"));
        mask.setWatermarkFontSize(dto.getWatermarkFontSize() != null ? dto.getWatermarkFontSize() : 30);
        mask.setWatermarkRotation(dto.getWatermarkRotation() != null ? dto.getWatermarkRotation() : 15);
        mask.setPrintEnabled(dto.getPrintEnabled());
        mask.setVisiblePages(dto.getVisiblePages());
        // The TypeReference makes Jackson return a generic Map<String, Object>, which is the form
        // maskConfig holds.
        return objectMapper.convertValue(mask, new TypeReference<Map<String, Object>>() {});
    }
}
