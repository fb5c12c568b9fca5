/*
 * Holds one operation log entry in transferable form: what was done, by whom, with which request
 * and result JSON, whether it failed, how long it took and when. OperationLogMappers.toDto fills
 * every field from an OperationLogRecord, so a field added here also needs a copy step there.
 * Accessors only store and return values.
 */
package com.weldanex.api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 操作日志 DTO（发送到 med-operation-log）
 */
public class OperationLogDTO implements Serializable {

    /**
     * Fixed serialization version, so Java-serialized entries load only into a class declaring the
     * same value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 操作标题
     */
    private String title;

    /**
     * 业务类型
     */
    private String businessType;

    /**
     * 方法（类名.方法名）
     */
    private String method;

    /**
     * 请求参数 JSON
     */
    private String requestParams;

    /**
     * 返回结果 JSON
     */
    private String result;

    /**
     * 状态：0 成功，1 异常
     */
    private Integer status;

    /**
     * 错误信息
     */
    private String errorMsg;

    /**
     * 操作人ID
     */
    private String operatorId;

    /**
     * 操作人名称
     */
    private String operatorName;

    /**
     * 耗时（毫秒）
     */
    private Long costTime;

    /**
     * 操作时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime operTime;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Holds the parameters already turned into a JSON string; this class never serializes or
     * parses them.
     */
    public String getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(String requestParams) {
        this.requestParams = requestParams;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Integer code where 0 and 1 are the documented values; null and other numbers are not
     * rejected.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    /**
     * Milliseconds as a Long, so a 250 ms call is stored as 250; nothing here measures or computes
     * it.
     */
    public Long getCostTime() {
        return costTime;
    }

    public void setCostTime(Long costTime) {
        this.costTime = costTime;
    }

    /**
     * Written to JSON with the yyyy-MM-dd HH:mm:ss pattern, so sub-second parts are dropped on
     * output.
     */
    public LocalDateTime getOperTime() {
        return operTime;
    }

    public void setOperTime(LocalDateTime operTime) {
        this.operTime = operTime;
    }
}
