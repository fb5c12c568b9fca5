/*
 * Declares reading and saving of the global policy, with a separate admin read, and mapping
 * between GlobalPolicyDTO and a DocPermission entity.
 */
package com.weldanex.perm.service;

import com.weldanex.api.dto.GlobalPolicyDTO;
import com.weldanex.perm.entity.DocPermission;

public interface IGlobalPolicyService {

    GlobalPolicyDTO getGlobalPolicy();

    GlobalPolicyDTO getGlobalPolicyForAdmin();

    GlobalPolicyDTO saveGlobalPolicy(GlobalPolicyDTO policyDto);

    GlobalPolicyDTO convertToDTO(DocPermission permission);

    DocPermission convertToEntity(GlobalPolicyDTO policyDto);
}
