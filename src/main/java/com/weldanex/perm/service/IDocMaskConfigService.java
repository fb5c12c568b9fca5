/*
 * Declares create, update, lookup and delete for per-document mask configurations. They are found
 * by permission id or by document and user pair, listed per document, and deleted by config id or
 * by permission id. Two converters map between the entity and its DTO in both directions.
 */
package com.weldanex.perm.service;

import com.weldanex.api.dto.DocMaskConfigDTO;
import com.weldanex.perm.entity.DocMaskConfig;

import java.util.List;

public interface IDocMaskConfigService {

    DocMaskConfigDTO createMaskConfig(DocMaskConfigDTO configDto);

    DocMaskConfigDTO updateMaskConfig(DocMaskConfigDTO configDto);

    DocMaskConfigDTO getMaskConfigByPermId(String permId);

    DocMaskConfigDTO getMaskConfigByDocIdAndUserId(String docId, String userId);

    List<DocMaskConfigDTO> getMaskConfigsByDocId(String docId);

    void deleteMaskConfig(String configId);

    void deleteMaskConfigByPermId(String permId);

    DocMaskConfigDTO convertToDTO(DocMaskConfig config);

    DocMaskConfig convertToEntity(DocMaskConfigDTO configDto);
}
