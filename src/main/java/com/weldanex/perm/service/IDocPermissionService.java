/*
 * Declares create, update, delete and lookup of document permission records returned as
 * DocPermissionVO. Records can be paged through a query DTO or listed by document or by grantee.
 */
package com.weldanex.perm.service;

import com.weldanex.common.dto.PageResult;
import com.weldanex.perm.dto.DocPermissionCreateDTO;
import com.weldanex.perm.dto.DocPermissionQueryDTO;
import com.weldanex.perm.dto.DocPermissionUpdateDTO;
import com.weldanex.perm.dto.DocPermissionVO;

import java.util.List;

public interface IDocPermissionService {

    DocPermissionVO createPermission(DocPermissionCreateDTO createDto);

    DocPermissionVO updatePermission(DocPermissionUpdateDTO updateDto);

    void deletePermission(String permId);

    DocPermissionVO getPermissionById(String permId);

    PageResult<DocPermissionVO> pagePermissions(DocPermissionQueryDTO queryDto);

    List<DocPermissionVO> getPermissionsByDocId(String docId);

    List<DocPermissionVO> getPermissionsByGranteeId(String granteeId);
}
