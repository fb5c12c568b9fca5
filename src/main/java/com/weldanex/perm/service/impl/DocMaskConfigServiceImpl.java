/*
 * Maps document mask configurations between the API DTO and the stored entity, and runs create,
 * update, lookup and soft delete through the mapper. Every write passes through convertToEntity,
 * which fills in watermark and print defaults. Every read comes back through convertToDTO, which
 * rebuilds the OFD area and custom-tag lists from the entity's lists of maps. Deletion never
 * removes rows; it sets isActive to false on the record found by config ID or by permission ID.
 */
package com.weldanex.perm.service.impl;

import com.weldanex.api.dto.DocMaskConfigDTO;
import com.weldanex.perm.entity.DocMaskConfig;
import com.weldanex.perm.mapper.DocMaskConfigMapper;
import com.weldanex.perm.service.IDocMaskConfigService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 文档遮罩配置服务实现
 * 
 * @description 文档遮罩配置CRUD操作
 */
@Service
public class DocMaskConfigServiceImpl implements IDocMaskConfigService {

    private static final Logger log = LoggerFactory.getLogger(DocMaskConfigServiceImpl.class);

    /**
     * The only data-access dependency, supplied by constructor injection; every read and write in
     * this service goes through it.
     */
    private final DocMaskConfigMapper docMaskConfigMapper;

    public DocMaskConfigServiceImpl(
            DocMaskConfigMapper docMaskConfigMapper) {
        this.docMaskConfigMapper = docMaskConfigMapper;
    }

    /**
     * 创建遮罩配置
     */
    @Override
    public DocMaskConfigDTO createMaskConfig(DocMaskConfigDTO dto) {
        // Conversion fills in defaults for opacity, font size, rotation and print, so a new record
        // always stores those four values even when the caller omits them. isActive is then forced
        // to true whatever the input says.
        DocMaskConfig entity = convertToEntity(dto);
        entity.setIsActive(true);
        // The log line and the returned DTO read the entity after the insert call, so they show
        // whatever values the entity holds at that point.
        docMaskConfigMapper.insert(entity);
        
        log.info("创建遮罩配置: configId={}, permId={}, docId={}", 
                entity.getConfigId(), entity.getPermId(), entity.getDocId());
        
        return convertToDTO(entity);
    }

    /**
     * 更新遮罩配置
     */
    @Override
    public DocMaskConfigDTO updateMaskConfig(DocMaskConfigDTO dto) {
        // Without an ID there is no row to target, so the update is rejected before any conversion
        // happens.
        if (dto.getConfigId() == null) {
            throw new IllegalArgumentException("配置ID不能为空");
        }
        // convertToEntity puts defaults into the four watermark and print fields, and the lines
        // below put the raw DTO values back, nulls included. Example: a DTO that changes only
        // watermarkText ends up with opacity null here instead of 0.30, so the stored opacity is
        // left untouched.
        DocMaskConfig entity = convertToEntity(dto);
        // 未传入的水印/打印字段不以默认值覆盖已存值（updateById 跳过 null 字段）
        entity.setWatermarkOpacity(dto.getWatermarkOpacity());
        entity.setWatermarkFontSize(dto.getWatermarkFontSize());
        entity.setWatermarkRotation(dto.getWatermarkRotation());
        entity.setPrintEnabled(dto.getPrintEnabled());
        docMaskConfigMapper.updateById(entity);
        
        log.info("更新遮罩配置: configId={}", entity.getConfigId());
        
        // Re-reads the row instead of converting the partial entity, so the returned DTO shows the
        // stored values for fields the caller left null.
        return convertToDTO(docMaskConfigMapper.selectById(entity.getConfigId()));
    }

    /**
     * 根据权限记录ID查询遮罩配置
     */
    @Override
    public DocMaskConfigDTO getMaskConfigByPermId(String permId) {
        DocMaskConfig config = docMaskConfigMapper.findByPermId(permId);
        // When no record exists the result is null, not an exception.
        return config != null ? convertToDTO(config) : null;
    }

    /**
     * 根据文档ID和用户ID查询遮罩配置
     * 
     * @param docId 文档ID
     * @param userId 用户ID
     * @return 遮罩配置
     */
    @Override
    public DocMaskConfigDTO getMaskConfigByDocIdAndUserId(String docId, String userId) {
        DocMaskConfig config = docMaskConfigMapper.findByDocIdAndUserId(docId, userId);
        return config != null ? convertToDTO(config) : null;
    }

    /**
     * 根据文档ID查询所有遮罩配置
     */
    @Override
    public List<DocMaskConfigDTO> getMaskConfigsByDocId(String docId) {
        List<DocMaskConfig> configs = docMaskConfigMapper.findByDocId(docId);
        // Each entity is converted in the order the mapper returns it; this method does no
        // filtering on isActive.
        return configs.stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    /**
     * 删除遮罩配置（逻辑删除）
     */
    @Override
    public void deleteMaskConfig(String configId) {
        // An unknown ID does nothing. A found row is kept and only marked inactive.
        DocMaskConfig config = docMaskConfigMapper.selectById(configId);
        if (config != null) {
            config.setIsActive(false);
            docMaskConfigMapper.updateById(config);
            log.info("逻辑删除遮罩配置: configId={}", configId);
        }
    }

    /**
     * 根据权限记录ID删除遮罩配置
     */
    @Override
    public void deleteMaskConfigByPermId(String permId) {
        // The same soft delete, keyed by permission ID. Nothing happens when findByPermId returns
        // no record.
        DocMaskConfig config = docMaskConfigMapper.findByPermId(permId);
        if (config != null) {
            config.setIsActive(false);
            docMaskConfigMapper.updateById(config);
            log.info("逻辑删除遮罩配置(按权限ID): permId={}", permId);
        }
    }

    /**
     * 实体转DTO
     */
    @Override
    public DocMaskConfigDTO convertToDTO(DocMaskConfig entity) {
        // Null input gives null output.
        if (entity == null) {
            return null;
        }
        
        DocMaskConfigDTO dto = new DocMaskConfigDTO();
        dto.setConfigId(entity.getConfigId());
        dto.setPermId(entity.getPermId());
        dto.setDocId(entity.getDocId());
        
        // 关键词遮罩
        dto.setKeywordMaskEnabled(entity.getKeywordMaskEnabled());
        dto.setKeywordList(entity.getKeywordList());
        
        // OFD区域遮罩
        dto.setOfdAreaMaskEnabled(entity.getOfdAreaMaskEnabled());
        if (entity.getOfdAreaList() != null) {
            // Each stored map becomes an item. pageIndex is read as any Number and narrowed to
            // int, so values stored as Integer or Long both work. A missing pageIndex leaves the
            // item's page unset, and boundary and color are copied as stored.
            dto.setOfdAreaList(entity.getOfdAreaList().stream().map(map -> {
                DocMaskConfigDTO.OfdAreaMaskItem item = new DocMaskConfigDTO.OfdAreaMaskItem();
                if (map.get("pageIndex") != null) {
                    item.setPageIndex(((Number) map.get("pageIndex")).intValue());
                }
                item.setBoundary(map.get("boundary"));
                item.setColor(map.get("color"));
                return item;
            }).collect(Collectors.toList()));
        }
        
        // OFD自定义标签遮罩
        dto.setOfdCustomTagMaskEnabled(entity.getOfdCustomTagMaskEnabled());
        if (entity.getOfdCustomTagList() != null) {
            dto.setOfdCustomTagList(entity.getOfdCustomTagList().stream().map(map -> {
                DocMaskConfigDTO.OfdCustomTagMaskItem item = new DocMaskConfigDTO.OfdCustomTagMaskItem();
                // tagName is cast to String, so a non-string stored value throws
                // ClassCastException during conversion.
                item.setTagName((String) map.get("tagName"));
                if (map.get("pageIndex") != null) {
                    item.setPageIndex(((Number) map.get("pageIndex")).intValue());
                }
                return item;
            }).collect(Collectors.toList()));
        }
        
        // 水印
        dto.setWatermarkEnabled(entity.getWatermarkEnabled());
        dto.setWatermarkText(entity.getWatermarkText());
        dto.setWatermarkOpacity(entity.getWatermarkOpacity());
        dto.setWatermarkFontSize(entity.getWatermarkFontSize());
        dto.setWatermarkRotation(entity.getWatermarkRotation());
        
        // 打印
        dto.setPrintEnabled(entity.getPrintEnabled());
        
        // 可见页
        dto.setVisiblePages(entity.getVisiblePages());
        
        return dto;
    }

    /**
     * DTO转实体
     */
    @Override
    public DocMaskConfig convertToEntity(DocMaskConfigDTO dto) {
        if (dto == null) {
            return null;
        }
        
        DocMaskConfig entity = new DocMaskConfig();
        entity.setConfigId(dto.getConfigId());
        entity.setPermId(dto.getPermId());
        entity.setDocId(dto.getDocId());
        
        // 关键词遮罩
        entity.setKeywordMaskEnabled(dto.getKeywordMaskEnabled());
        entity.setKeywordList(dto.getKeywordList());
        
        // OFD区域遮罩
        entity.setOfdAreaMaskEnabled(dto.getOfdAreaMaskEnabled());
        // Items are flattened into maps under the fixed keys pageIndex, boundary and color, and
        // null values are still put under their keys. convertToDTO reads the same key names, so
        // the two methods must change together.
        if (dto.getOfdAreaList() != null) {
            entity.setOfdAreaList(dto.getOfdAreaList().stream().map(item -> {
                Map<String, Object> map = new HashMap<>();
                map.put("pageIndex", item.getPageIndex());
                map.put("boundary", item.getBoundary());
                map.put("color", item.getColor());
                return map;
            }).collect(Collectors.toList()));
        }
        
        // OFD自定义标签遮罩
        entity.setOfdCustomTagMaskEnabled(dto.getOfdCustomTagMaskEnabled());
        if (dto.getOfdCustomTagList() != null) {
            entity.setOfdCustomTagList(dto.getOfdCustomTagList().stream().map(item -> {
                Map<String, Object> map = new HashMap<>();
                map.put("tagName", item.getTagName());
                map.put("pageIndex", item.getPageIndex());
                return map;
            }).collect(Collectors.toList()));
        }
        
        // 水印
        entity.setWatermarkEnabled(dto.getWatermarkEnabled());
        entity.setWatermarkText(dto.getWatermarkText());
        // Defaults when a value is absent: opacity 0.30, font size 30, rotation 15, and printing
        // enabled. updateMaskConfig reverses these four defaults so a partial update does not
        // overwrite stored values.
        entity.setWatermarkOpacity(dto.getWatermarkOpacity() != null ? dto.getWatermarkOpacity() : new BigDecimal("0.30"));
        entity.setWatermarkFontSize(dto.getWatermarkFontSize() != null ? dto.getWatermarkFontSize() : 30);
        entity.setWatermarkRotation(dto.getWatermarkRotation() != null ? dto.getWatermarkRotation() : 15);
        
        // 打印
        entity.setPrintEnabled(dto.getPrintEnabled() != null ? dto.getPrintEnabled() : true);
        
        // 可见页
        entity.setVisiblePages(dto.getVisiblePages());
        
        return entity;
    }
}
