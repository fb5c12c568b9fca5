/*
 * Declares the permission facade: resolving a data scope for a request, returning an AuthDecision
 * for an action context, and clearing one user's scope cache.
 */
package com.weldanex.perm.service;

import com.weldanex.perm.model.dto.ActionContext;
import com.weldanex.perm.model.dto.AuthDecision;
import com.weldanex.perm.model.dto.DataScopeDTO;
import com.weldanex.perm.model.dto.ScopeRequestDTO;

public interface PermFacadeService {

    DataScopeDTO getDataScope(ScopeRequestDTO request);

    AuthDecision evaluateAction(ActionContext context);

    void clearScopeCache(String userId);
}
