/*
 * Serializable request body carrying only the two identifiers needed to withdraw an application;
 * both start null and nothing here checks that they are filled.
 */
package com.weldanex.api.dto;

import java.io.Serializable;

/**
 * 撤回申请请求
 */
public class WithdrawApplyRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 申请ID
     */
    private String applyId;

    /**
     * 申请人用户ID
     */
    private String applicantUserId;

    public String getApplyId() {
        return applyId;
    }

    public void setApplyId(String applyId) {
        this.applyId = applyId;
    }

    public String getApplicantUserId() {
        return applicantUserId;
    }

    public void setApplicantUserId(String applicantUserId) {
        this.applicantUserId = applicantUserId;
    }
}
