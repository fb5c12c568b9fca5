/*
 * Stores, changes, deletes and lists per-document permission grants through a MyBatis-Plus mapper.
 * Each public method hands back view objects built by convertToVO. Creation fills defaults for
 * missing fields and always marks the row as non-global. Updates load the row and apply only the
 * DTO fields that are non-null. Paging and the grantee lookup build lambda query wrappers that
 * sort by createTime, newest first. The injected mapper is the only shared state.
 */
package com.weldanex.perm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.common.dto.PageResult;
import com.weldanex.perm.dto.DocPermissionCreateDTO;
import com.weldanex.perm.dto.DocPermissionQueryDTO;
import com.weldanex.perm.dto.DocPermissionUpdateDTO;
import com.weldanex.perm.dto.DocPermissionVO;
import com.weldanex.perm.entity.DocPermission;
import com.weldanex.perm.mapper.DocPermissionMapper;
import com.weldanex.perm.service.IDocPermissionService;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 文档授权记录服务实现
 */
@Service
public class DocPermissionServiceImpl implements IDocPermissionService {
    
    private static final Logger log = LoggerFactory.getLogger(DocPermissionServiceImpl.class);
    
    /**
     * Every read and write in this class goes through this mapper. No other store or cache is
     * touched.
     */
    private final DocPermissionMapper docPermissionMapper;
    
    public DocPermissionServiceImpl(DocPermissionMapper docPermissionMapper) {
        this.docPermissionMapper = docPermissionMapper;
    }
    
    /**
     * Copies the DTO into a new entity and applies defaults: idType "DOC_ID", docType "ALL",
     * desensitizeLevel "NONE", and false for download, print and annotate. For example, canPrint
     * true with canDownload null stores canPrint true and canDownload false. canRead is copied as
     * given, so a null stays null.
     */
    @Override
    public DocPermissionVO createPermission(DocPermissionCreateDTO dto) {
        // 构建实体
        DocPermission entity = new DocPermission();
        entity.setDocId(dto.getDocId());
        // idType/docType 默认值处理
        entity.setIdType(dto.getIdType() != null ? dto.getIdType() : "DOC_ID");
        entity.setDocType(dto.getDocType() != null ? dto.getDocType() : "ALL");
        entity.setGranteeId(dto.getGranteeId());
        entity.setGranteeType(dto.getGranteeType());
        entity.setAuthSource(dto.getAuthSource());
        entity.setCanRead(dto.getCanRead());
        entity.setCanDownload(dto.getCanDownload() != null ? dto.getCanDownload() : false);
        entity.setCanPrint(dto.getCanPrint() != null ? dto.getCanPrint() : false);
        entity.setCanAnnotate(dto.getCanAnnotate() != null ? dto.getCanAnnotate() : false);
        entity.setDesensitizeLevel(dto.getDesensitizeLevel() != null ? dto.getDesensitizeLevel() : "NONE");
        entity.setExpireTime(dto.getExpireTime());
        entity.setEnvLimit(dto.getEnvLimit());
        entity.setVisiblePages(dto.getVisiblePages());
        // Ordinary grants are always non-global; only GlobalPolicyServiceImpl writes rows with
        // isGlobal true.
        entity.setIsGlobal(false);
        
        docPermissionMapper.insert(entity);
        
        // Logging and conversion run after insert, so they see any key the insert writes back onto
        // the entity.
        log.info("创建授权记录成功: permId={}, docId={}, idType={}, docType={}, granteeId={}", 
                entity.getPermId(), dto.getDocId(), entity.getIdType(), entity.getDocType(), dto.getGranteeId());
        
        return convertToVO(entity);
    }
    
    /**
     * Partial update. A null DTO field means "leave unchanged", so no field can be cleared to null
     * here. For example, a DTO with only canPrint false changes just canPrint. docId, the grantee
     * fields and authSource cannot be changed through this method.
     */
    @Override
    public DocPermissionVO updatePermission(DocPermissionUpdateDTO dto) {
        DocPermission entity = docPermissionMapper.selectById(dto.getPermId());
        // A missing permId throws before anything is written.
        if (entity == null) {
            throw new RuntimeException("授权记录不存在");
        }
        
        // 更新非空字段
        if (dto.getCanRead() != null) {
            entity.setCanRead(dto.getCanRead());
        }
        if (dto.getCanDownload() != null) {
            entity.setCanDownload(dto.getCanDownload());
        }
        if (dto.getCanPrint() != null) {
            entity.setCanPrint(dto.getCanPrint());
        }
        if (dto.getCanAnnotate() != null) {
            entity.setCanAnnotate(dto.getCanAnnotate());
        }
        if (dto.getDesensitizeLevel() != null) {
            entity.setDesensitizeLevel(dto.getDesensitizeLevel());
        }
        if (dto.getExpireTime() != null) {
            entity.setExpireTime(dto.getExpireTime());
        }
        if (dto.getEnvLimit() != null) {
            entity.setEnvLimit(dto.getEnvLimit());
        }
        if (dto.getVisiblePages() != null) {
            entity.setVisiblePages(dto.getVisiblePages());
        }
        // 支持更新 idType 和 docType
        if (dto.getIdType() != null) {
            entity.setIdType(dto.getIdType());
        }
        if (dto.getDocType() != null) {
            entity.setDocType(dto.getDocType());
        }
        
        // The returned VO comes from the in-memory merged entity, not from a fresh read. Values
        // such as createTime therefore come from the row as it was loaded.
        docPermissionMapper.updateById(entity);
        
        log.info("更新授权记录成功: permId={}", dto.getPermId());
        
        return convertToVO(entity);
    }
    
    /**
     * Checks existence first so an unknown id raises an error instead of deleting zero rows
     * without notice.
     */
    @Override
    public void deletePermission(String permId) {
        DocPermission entity = docPermissionMapper.selectById(permId);
        if (entity == null) {
            throw new RuntimeException("授权记录不存在");
        }
        
        docPermissionMapper.deleteById(permId);
        
        log.info("删除授权记录成功: permId={}", permId);
    }
    
    @Override
    public DocPermissionVO getPermissionById(String permId) {
        // A missing record gives null, not an exception, unlike update and delete.
        DocPermission entity = docPermissionMapper.selectById(permId);
        if (entity == null) {
            return null;
        }
        return convertToVO(entity);
    }
    
    @Override
    public PageResult<DocPermissionVO> pagePermissions(DocPermissionQueryDTO query) {
        // The page number and page size are passed to the MyBatis-Plus Page unchanged.
        Page<DocPermission> page = new Page<>(query.getPage(), query.getPageSize());
        
        LambdaQueryWrapper<DocPermission> wrapper = new LambdaQueryWrapper<>();
        
        // Each filter is added only when its value is neither null nor empty; all added filters
        // are ANDed. For example, docId "" with granteeId "u1" filters only on granteeId.
        if (query.getDocId() != null && !query.getDocId().isEmpty()) {
            wrapper.eq(DocPermission::getDocId, query.getDocId());
        }
        if (query.getGranteeId() != null && !query.getGranteeId().isEmpty()) {
            wrapper.eq(DocPermission::getGranteeId, query.getGranteeId());
        }
        if (query.getGranteeType() != null && !query.getGranteeType().isEmpty()) {
            wrapper.eq(DocPermission::getGranteeType, query.getGranteeType());
        }
        if (query.getAuthSource() != null && !query.getAuthSource().isEmpty()) {
            wrapper.eq(DocPermission::getAuthSource, query.getAuthSource());
        }

        
        wrapper.orderByDesc(DocPermission::getCreateTime);
        
        Page<DocPermission> result = docPermissionMapper.selectPage(page, wrapper);
        
        List<DocPermissionVO> voList = result.getRecords().stream()
                .map(this::convertToVO)
                .collect(Collectors.toList());
        
        // Total comes from the paged query; page and size echo the request.
        return PageResult.of(result.getTotal(), query.getPage(), query.getPageSize(), voList);
    }
    
    @Override
    public List<DocPermissionVO> getPermissionsByDocId(String docId) {
        // Filtering and ordering come from the mapper's own findByDocId query, not from a wrapper
        // built here.
        List<DocPermission> list = docPermissionMapper.findByDocId(docId);
        return list.stream().map(this::convertToVO).collect(Collectors.toList());
    }
    
    /**
     * Returns every grant whose granteeId equals the argument exactly, newest first, without
     * paging. Unlike pagePermissions, the argument is not checked for empty before the filter is
     * added.
     */
    @Override
    public List<DocPermissionVO> getPermissionsByGranteeId(String granteeId) {
        LambdaQueryWrapper<DocPermission> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DocPermission::getGranteeId, granteeId);
        wrapper.orderByDesc(DocPermission::getCreateTime);
        
        List<DocPermission> list = docPermissionMapper.selectList(wrapper);
        return list.stream().map(this::convertToVO).collect(Collectors.toList());
    }
    
    /**
     * 转换为VO
     */
    private DocPermissionVO convertToVO(DocPermission entity) {
        // Null in gives null out. Only the fields listed below are copied, so maskConfig, status
        // and isGlobal do not appear in the VO.
        if (entity == null) {
            return null;
        }
        
        DocPermissionVO vo = new DocPermissionVO();
        vo.setPermId(entity.getPermId());
        vo.setDocId(entity.getDocId());
        vo.setIdType(entity.getIdType());
        vo.setDocType(entity.getDocType());
        vo.setGranteeId(entity.getGranteeId());
        vo.setGranteeType(entity.getGranteeType());
        vo.setAuthSource(entity.getAuthSource());
        vo.setCanRead(entity.getCanRead());
        vo.setCanDownload(entity.getCanDownload());
        vo.setCanPrint(entity.getCanPrint());
        vo.setCanAnnotate(entity.getCanAnnotate());
        vo.setDesensitizeLevel(entity.getDesensitizeLevel());
        vo.setExpireTime(entity.getExpireTime());
        vo.setEnvLimit(entity.getEnvLimit());
        vo.setVisiblePages(entity.getVisiblePages());
        vo.setCreateTime(entity.getCreateTime());
        
        return vo;
    }
}
