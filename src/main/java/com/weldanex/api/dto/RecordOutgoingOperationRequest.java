/*
 * Request for reporting one outgoing operation: who performed it, which ability code was used,
 * short summaries of the file and the result, and the response data as a JSON string. Accessors
 * store and return values as given.
 */
package com.weldanex.api.dto;

import java.io.Serializable;

/**
 * 外发操作记录上报请求（med-process）
 */
public class RecordOutgoingOperationRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 操作人用户ID
     */
    private String userId;

    /**
     * 能力编码
     */
    private String abilityCode;

    /**
     * 文件摘要
     */
    private String fileSummary;

    /**
     * 结果摘要
     */
    private String resultSummary;

    /**
     * 响应数据（JSON 字符串）
     */
    private String responseData;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAbilityCode() {
        return abilityCode;
    }

    public void setAbilityCode(String abilityCode) {
        this.abilityCode = abilityCode;
    }

    public String getFileSummary() {
        return fileSummary;
    }

    public void setFileSummary(String fileSummary) {
        this.fileSummary = fileSummary;
    }

    public String getResultSummary() {
        return resultSummary;
    }

    public void setResultSummary(String resultSummary) {
        this.resultSummary = resultSummary;
    }

    /**
     * Kept as an already serialized JSON string; this class does not parse or check it, so
     * malformed text passes through.
     */
    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }
}
