/*
 * Wraps each method carrying @OperLog. Around times the call and, in a finally block, passes the
 * annotation, arguments, outcome and elapsed time to record. Record builds an OperationLogRecord,
 * takes the operator from UserContextHolder when the thread has a context, and hands the record to
 * the injected sink. Any failure while building or saving the record is caught and logged, so
 * auditing leaves the method's return value and exception unchanged.
 */
package com.weldanex.common.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.time.LocalDateTime;
import java.util.Arrays;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * 操作日志切面：记录 @OperLog 方法的调用，日志失败不影响业务
 */
@Aspect
public class OperLogAspect {

    private static final Logger log = LoggerFactory.getLogger(OperLogAspect.class);

    private final OperationLogSink operationLogSink;
    private final ObjectMapper objectMapper;

    public OperLogAspect(OperationLogSink operationLogSink, ObjectMapper objectMapper) {
        this.operationLogSink = operationLogSink;
        this.objectMapper = objectMapper;
    }

    /**
     * The annotation is bound by parameter name, which is how operLog arrives here. The original
     * exception is rethrown unchanged after being kept for the log.
     */
    @Around("@annotation(operLog)")
    public Object around(ProceedingJoinPoint joinPoint, OperLog operLog) throws Throwable {
        long start = System.currentTimeMillis();
        Object result = null;
        Throwable error = null;
        try {
            result = joinPoint.proceed();
            return result;
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            record(joinPoint, operLog, result, error, System.currentTimeMillis() - start);
        }
    }

    private void record(ProceedingJoinPoint joinPoint, OperLog operLog, Object result, Throwable error, long costTime) {
        try {
            MethodSignature signature = (MethodSignature) joinPoint.getSignature();
            OperationLogRecord record = new OperationLogRecord();
            record.setTitle(operLog.title());
            record.setBusinessType(operLog.businessType());
            record.setMethod(signature.getDeclaringType().getSimpleName() + "." + signature.getName());
            // Servlet requests, responses and uploads are dropped before serialization, since they
            // are not meaningful as JSON. The remaining arguments are written as one JSON array in
            // argument order.
            record.setRequestParams(toJson(Arrays.stream(joinPoint.getArgs())
                    .filter(arg -> !(arg instanceof ServletRequest || arg instanceof ServletResponse
                            || arg instanceof MultipartFile || arg instanceof MultipartFile[]))
                    .toList()));
            if (error == null) {
                record.setStatus(0);
                record.setResult(toJson(result));
            } else {
                record.setStatus(1);
                // Exceptions with a null message, such as a bare NullPointerException, are logged
                // by class name, so a failure never has a null errorMsg.
                record.setErrorMsg(error.getMessage() != null ? error.getMessage() : error.getClass().getName());
            }
            UserContext context = UserContextHolder.getContext();
            if (context != null) {
                record.setOperatorId(context.getUserId());
                record.setOperatorName(context.getRealName());
            }
            record.setCostTime(costTime);
            record.setOperTime(LocalDateTime.now());
            operationLogSink.save(record);
        } catch (Exception e) {
            log.warn("记录操作日志失败: {}", e.toString());
        }
    }

    private String toJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (Exception e) {
            return null;
        }
    }
}
