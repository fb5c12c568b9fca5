/*
 * Declares permission evaluation for a full request and, separately, for an anonymous caller given
 * only a document id.
 */
package com.weldanex.perm.service;

import com.weldanex.api.dto.PermEvaluateRequest;
import com.weldanex.api.dto.PermEvaluateVO;

public interface IPermEvaluateService {

    PermEvaluateVO evaluatePermission(PermEvaluateRequest request);

    PermEvaluateVO evaluateAnonymousPermission(String docId);
}
