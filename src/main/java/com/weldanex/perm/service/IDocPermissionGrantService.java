/*
 * Declares granting and revoking of document permissions. This covers single and batch grants,
 * revocation by document and grantee or by permission id, a grant on document creation for a
 * department, and cross-department grants.
 */
package com.weldanex.perm.service;

import com.weldanex.api.dto.DocPermissionGrantDTO;

import java.util.List;

public interface IDocPermissionGrantService {

    String grantPermission(DocPermissionGrantDTO grantDto);

    void batchGrantPermission(List<DocPermissionGrantDTO> grantDtos);

    void revokePermission(String docId, String granteeId);

    String autoGrantOnCreate(String docId, String deptId);

    void grantCrossDept(String docId, List<String> targetDeptIds, Integer permLevel);

    void revokePermissionById(String permId);
}
