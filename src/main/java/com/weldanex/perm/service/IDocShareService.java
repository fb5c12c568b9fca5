/*
 * Declares document sharing: shares by generic, admin or patient route, and batch shares with a
 * given route type or chosen automatically. It also covers revocation by share id or share key,
 * and lookups by sharer, target user, document or share key. A paged tree list takes no user
 * argument. Two default methods supply behavior to implementations that do not override them.
 */
package com.weldanex.perm.service;

import com.weldanex.api.dto.BatchShareResult;
import com.weldanex.api.dto.DocShareDTO;
import com.weldanex.api.dto.ShareGroupDetailDTO;
import com.weldanex.api.dto.ShareTreeNodeVO;
import com.weldanex.common.dto.PageResult;
import com.weldanex.perm.entity.DocPermission;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public interface IDocShareService {

    DocShareDTO shareDocument(DocShareDTO shareDto);

    DocShareDTO shareByAdmin(DocShareDTO shareDto);

    DocShareDTO shareByPatient(DocShareDTO shareDto);

    /**
     * The route type is passed in here, while batchShareDocumentAuto takes none and returns a
     * BatchShareResult instead of a list.
     */
    List<DocShareDTO> batchShareDocument(DocShareDTO shareDto, String routeType);

    BatchShareResult batchShareDocumentAuto(DocShareDTO shareDto);

    void revokeShare(String shareId);

    int revokeByShareKey(String shareKey);

    /**
     * The default ignores operatorId and delegates to the one-argument form, so the operator
     * matters only where an implementation overrides this.
     */
    default int revokeByShareKey(String shareKey, String operatorId) {
        return revokeByShareKey(shareKey);
    }

    DocShareDTO getShareById(String shareId);

    ShareGroupDetailDTO getShareDetailByShareKey(String shareKey);

    /**
     * The default returns an immutable empty list, so an implementation that does not override it
     * reports no shares for any key.
     */
    default List<DocShareDTO> getSharesByShareKey(String shareKey) {
        return Collections.emptyList();
    }

    List<DocShareDTO> getSharesBySharer(String sharerId, String sharerType);

    List<DocShareDTO> getAllSharesBySharer(String sharerId);

    PageResult<DocShareDTO> getAllSharesBySharerPage(String sharerId, Integer pageNum, Integer pageSize);

    List<DocShareDTO> getSharesByTargetUser(String targetUserId);

    PageResult<DocShareDTO> getSharesByTargetUserPage(String targetUserId, Integer pageNum, Integer pageSize);

    List<DocShareDTO> getSharesByDocId(String docId);

    DocShareDTO convertToDTO(DocPermission permission);

    ShareTreePageResult getMyShareTreeList(Integer pageNum, Integer pageSize, String status, String keyword);

    List<ShareTreeNodeVO> getShareGroupChildren(String groupKey);

    /**
     * Serializable page holder for the share tree; its fields hold whatever the implementation
     * sets, with no derived paging.
     */
    class ShareTreePageResult implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long total;
        private Long totalPages;
        private Integer page;
        private Integer pageSize;
        private List<ShareTreeNodeVO> list;
        private ShareStatusCountsVO statusCounts;

        public Long getTotal() { return total; }
        public void setTotal(Long total) { this.total = total; }
        public Long getTotalPages() { return totalPages; }
        public void setTotalPages(Long totalPages) { this.totalPages = totalPages; }
        public Integer getPage() { return page; }
        public void setPage(Integer page) { this.page = page; }
        public Integer getPageSize() { return pageSize; }
        public void setPageSize(Integer pageSize) { this.pageSize = pageSize; }
        public List<ShareTreeNodeVO> getList() { return list; }
        public void setList(List<ShareTreeNodeVO> list) { this.list = list; }
        public ShareStatusCountsVO getStatusCounts() { return statusCounts; }
        public void setStatusCounts(ShareStatusCountsVO statusCounts) { this.statusCounts = statusCounts; }
    }

    /**
     * Counts for the two share states, active and revoked, each null until set.
     */
    class ShareStatusCountsVO implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long active;
        private Long revoked;

        public Long getActive() { return active; }
        public void setActive(Long active) { this.active = active; }
        public Long getRevoked() { return revoked; }
        public void setRevoked(Long revoked) { this.revoked = revoked; }
    }
}
