/*
 * Declares the document borrowing request workflow: single and batch submission, and approval or
 * rejection one at a time, by apply key or in batches. It also covers withdrawal, plus admin and
 * applicant views as lists, pages or a grouped tree. Key-based and batch actions report through
 * BatchPermActionResult, while single actions return the changed request. Two nested serializable
 * holders carry the tree page and its per-status counts.
 */
package com.weldanex.perm.service;

import com.weldanex.api.dto.ApplyTreeNodeVO;
import com.weldanex.api.dto.ApproveByApplyKeyRequest;
import com.weldanex.api.dto.BatchPermActionResult;
import com.weldanex.api.dto.BatchPermApplyRequest;
import com.weldanex.api.dto.BatchPermApproveRequest;
import com.weldanex.api.dto.BatchPermRejectRequest;
import com.weldanex.api.dto.DocPermApplyActionDTO;
import com.weldanex.api.dto.DocPermApplyAdminPageDTO;
import com.weldanex.api.dto.DocPermApplyDTO;
import com.weldanex.api.dto.RejectByApplyKeyRequest;
import com.weldanex.common.dto.PageResult;
import com.weldanex.perm.entity.DocPermApply;

import java.io.Serializable;
import java.util.List;

public interface IDocPermApplyService {

    DocPermApplyDTO submitApply(DocPermApplyDTO applyDto);

    List<DocPermApplyDTO> batchSubmitApply(BatchPermApplyRequest request);

    DocPermApplyDTO approve(DocPermApplyActionDTO actionDto);

    DocPermApplyDTO reject(DocPermApplyActionDTO actionDto);

    /**
     * Acts on the requests matched by an apply key rather than one id, so it returns a batch
     * outcome instead of one DTO.
     */
    BatchPermActionResult approveByApplyKey(ApproveByApplyKeyRequest request);

    BatchPermActionResult rejectByApplyKey(RejectByApplyKeyRequest request);

    BatchPermActionResult batchApprove(BatchPermApproveRequest request);

    BatchPermActionResult batchReject(BatchPermRejectRequest request);

    /**
     * Withdrawal takes the acting user id along with the request id.
     */
    DocPermApplyDTO withdraw(String applyId, String userId);

    DocPermApplyDTO getApplyById(String applyId);

    List<DocPermApplyDTO> getAll();

    DocPermApplyAdminPageDTO getAllPage(Integer pageNum, Integer pageSize);

    /**
     * This overload adds status and keyword filters to the plain admin page query.
     */
    DocPermApplyAdminPageDTO getAllPage(Integer pageNum, Integer pageSize, String status, String keyword);

    /**
     * Returns one page of top-level tree nodes; the children of a group come from
     * getApplyGroupChildren with a group key.
     */
    ApplyTreePageResult getApplyTreeList(Integer pageNum, Integer pageSize, String status, String keyword);

    List<ApplyTreeNodeVO> getApplyGroupChildren(String groupKey);

    List<DocPermApplyDTO> getAppliesByApplicant(String applicantUserId);

    PageResult<DocPermApplyDTO> getAppliesByApplicantPage(String applicantUserId, Integer pageNum, Integer pageSize);

    List<DocPermApplyDTO> getAppliesByDocId(String docId);

    List<DocPermApplyDTO> getPendingApplies();

    DocPermApplyDTO convertToDTO(DocPermApply apply);

    /**
     * Serializable holder for one page of the request tree. It does no paging math, so total,
     * totalPages, page and pageSize hold whatever the implementation sets, and statusCounts
     * travels with the page.
     */
    class ApplyTreePageResult implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long total;
        private Long totalPages;
        private Integer page;
        private Integer pageSize;
        private List<ApplyTreeNodeVO> list;
        private DocPermApplyStatusCountsVO statusCounts;

        public Long getTotal() { return total; }
        public void setTotal(Long total) { this.total = total; }
        public Long getTotalPages() { return totalPages; }
        public void setTotalPages(Long totalPages) { this.totalPages = totalPages; }
        public Integer getPage() { return page; }
        public void setPage(Integer page) { this.page = page; }
        public Integer getPageSize() { return pageSize; }
        public void setPageSize(Integer pageSize) { this.pageSize = pageSize; }
        public List<ApplyTreeNodeVO> getList() { return list; }
        public void setList(List<ApplyTreeNodeVO> list) { this.list = list; }
        public DocPermApplyStatusCountsVO getStatusCounts() { return statusCounts; }
        public void setStatusCounts(DocPermApplyStatusCountsVO statusCounts) { this.statusCounts = statusCounts; }
    }

    /**
     * Counters for the four request states pending, approved, rejected and withdrawn; each stays
     * null until set.
     */
    class DocPermApplyStatusCountsVO implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long pending;
        private Long approved;
        private Long rejected;
        private Long withdrawn;

        public Long getPending() { return pending; }
        public void setPending(Long pending) { this.pending = pending; }
        public Long getApproved() { return approved; }
        public void setApproved(Long approved) { this.approved = approved; }
        public Long getRejected() { return rejected; }
        public void setRejected(Long rejected) { this.rejected = rejected; }
        public Long getWithdrawn() { return withdrawn; }
        public void setWithdrawn(Long withdrawn) { this.withdrawn = withdrawn; }
    }
}
