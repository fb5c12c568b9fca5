/*
 * One-method destination that receives each finished audit record from OperLogAspect.
 */
package com.weldanex.common.audit;

/**
 * 操作日志落地接口
 */
@FunctionalInterface
public interface OperationLogSink {

    void save(OperationLogRecord record);
}
