/*
 * Declares the workflow for mask requests on documents: submit, direct configuration without a
 * request, approve, reject and withdraw. It also offers lookups by id, by applicant (whole or
 * paged), by document and for pending state. Each write returns the resulting request as a DTO,
 * and convertToDTO exposes the entity-to-DTO mapping.
 */
package com.weldanex.perm.service;

import com.weldanex.api.dto.MaskApplyActionDTO;
import com.weldanex.api.dto.MaskApplyDTO;
import com.weldanex.common.dto.PageResult;
import com.weldanex.perm.entity.DocMaskApply;

import java.util.List;

public interface IDocMaskApplyService {

    MaskApplyDTO submitApply(MaskApplyDTO applyDto);

    MaskApplyDTO directConfig(MaskApplyDTO configDto);

    MaskApplyDTO approve(MaskApplyActionDTO actionDto);

    MaskApplyDTO reject(MaskApplyActionDTO actionDto);

    MaskApplyDTO withdraw(String applyId, String userId);

    MaskApplyDTO getApplyById(String applyId);

    List<MaskApplyDTO> getAppliesByApplicant(String applicantUserId);

    PageResult<MaskApplyDTO> getAppliesByApplicantPage(String applicantUserId, Integer pageNum, Integer pageSize);

    List<MaskApplyDTO> getAppliesByDocId(String docId);

    List<MaskApplyDTO> getPendingApplies();

    MaskApplyDTO convertToDTO(DocMaskApply apply);
}
