/*
 * Converts an audit OperationLogRecord, field by field, into the OperationLogDTO that is sent
 * onward.
 */
package com.weldanex.api.dto;

import com.weldanex.common.audit.OperationLogRecord;

/**
 * 操作日志记录与 DTO 之间的转换
 */
public final class OperationLogMappers {

    /**
     * Private constructor, since the class offers only static conversion.
     */
    private OperationLogMappers() {
    }

    /**
     * OperationLogRecord 转 OperationLogDTO
     */
    public static OperationLogDTO toDto(OperationLogRecord record) {
        // A null record yields a null DTO instead of an exception, so callers must handle a null
        // result.
        if (record == null) {
            return null;
        }
        OperationLogDTO dto = new OperationLogDTO();
        // Copies all eleven DTO fields one to one without conversion; the values are shared
        // references, not copies.
        dto.setTitle(record.getTitle());
        dto.setBusinessType(record.getBusinessType());
        dto.setMethod(record.getMethod());
        dto.setRequestParams(record.getRequestParams());
        dto.setResult(record.getResult());
        dto.setStatus(record.getStatus());
        dto.setErrorMsg(record.getErrorMsg());
        dto.setOperatorId(record.getOperatorId());
        dto.setOperatorName(record.getOperatorName());
        dto.setCostTime(record.getCostTime());
        dto.setOperTime(record.getOperTime());
        return dto;
    }
}
