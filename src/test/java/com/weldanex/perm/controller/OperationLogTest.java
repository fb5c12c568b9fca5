/*
 * Integration tests for operation logging: a logged endpoint call should send one OperationLogDTO
 * through the mocked operationLogFeignClient, carrying the title, business type, operator taken
 * from the request's identity headers, method name, status, and parameters or error. A captor
 * checks the single call, a failing service call must be logged with status 1 and its message, and
 * a log client that throws must not change what grant and revoke do.
 */
package com.weldanex.perm.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.weldanex.api.dto.OperationLogDTO;
import com.weldanex.perm.IntegrationTestBase;

import jakarta.servlet.ServletException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * 操作日志（@OperLog 接口经 OperLogAspect 记录，由 OperationLogFeignClient 远程写入）
 */
class OperationLogTest extends IntegrationTestBase {

    /**
     * Fails unless exactly one saveOperationLog call was made, so any extra logged call in the
     * test also fails it.
     */
    private OperationLogDTO loggedOnce() {
        ArgumentCaptor<OperationLogDTO> captor = ArgumentCaptor.forClass(OperationLogDTO.class);
        verify(operationLogFeignClient, times(1)).saveOperationLog(captor.capture());
        return captor.getValue();
    }

    private int rows(String docId) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM doc_permissions WHERE doc_id = ?", Integer.class, docId);
    }

    @Test
    void grantIsLoggedWithTitleTypeAndOperatorFromHeaders() throws Exception {
        String operator = uid("op");
        String docId = uid("doc");
        // The operator name is sent URL-encoded in X-User-Name and is expected decoded in the log.
        String permId = data(as(json(post("/internal/perm/grant"), Map.of("docId", docId, "granteeId", uid("u"),
                        "granteeType", "USER", "authSource", "APPLY")), operator, "ADMIN")
                .header("X-User-Name", URLEncoder.encode("王医生", StandardCharsets.UTF_8))).asText();
        // A share read follows the grant; since loggedOnce still finds one call, this read is not
        // logged.
        data(get("/internal/perm/share/" + permId));

        OperationLogDTO log = loggedOnce();
        assertThat(log.getTitle()).isEqualTo("文档授权写入");
        assertThat(log.getBusinessType()).isEqualTo("INSERT");
        assertThat(log.getOperatorId()).isEqualTo(operator);
        assertThat(log.getOperatorName()).isEqualTo("王医生");
        assertThat(log.getMethod()).isEqualTo("InternalPermController.grantPermission");
        // Status 0 marks success; the failure test expects 1.
        assertThat(log.getStatus()).isZero();
        assertThat(log.getRequestParams()).contains(docId);
        assertThat(log.getResult()).contains(permId);
        // Cleanup goes straight through JDBC.
        jdbc.update("DELETE FROM doc_permissions WHERE doc_id = ?", docId);
    }

    @Test
    void failedOperationIsLoggedWithStatusOneAndItsError() throws Exception {
        String operator = uid("op");
        String missing = uid("share");
        // Revoking an unknown share fails, and MockMvc rethrows the error, so it is caught and
        // only the log is checked.
        try {
            mvc.perform(as(delete("/internal/perm/share/revoke/" + missing), operator, "ADMIN"));
        } catch (ServletException expected) {
            // MockMvc 直接抛出服务异常；真实容器答 500
        }

        OperationLogDTO log = loggedOnce();
        assertThat(log.getTitle()).isEqualTo("撤销文档分享");
        assertThat(log.getBusinessType()).isEqualTo("DELETE");
        assertThat(log.getOperatorId()).isEqualTo(operator);
        assertThat(log.getStatus()).isEqualTo(1);
        // The error message names the missing share id.
        assertThat(log.getErrorMsg()).contains("分享记录不存在").contains(missing);
    }

    @Test
    void operationLogServiceFailureLeavesCallResultUnchanged() throws Exception {
        // From here on, every log call throws.
        when(operationLogFeignClient.saveOperationLog(any())).thenThrow(new RuntimeException("operation-log down"));
        String operator = uid("op");
        String docId = uid("doc");
        String granteeId = uid("u");

        String permId = data(as(json(post("/internal/perm/grant"), Map.of("docId", docId, "granteeId", granteeId,
                "granteeType", "USER", "authSource", "APPLY")), operator, "ADMIN")).asText();
        assertThat(permId).isNotBlank();
        // Grant and revoke still change the rows as usual, and both log attempts were made.
        assertThat(rows(docId)).isEqualTo(1);
        data(as(delete("/internal/perm/revoke").param("docId", docId).param("granteeId", granteeId), operator, "ADMIN"));
        assertThat(rows(docId)).isZero();
        verify(operationLogFeignClient, times(2)).saveOperationLog(any());
    }
}
