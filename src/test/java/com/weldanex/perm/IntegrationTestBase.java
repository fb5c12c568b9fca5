/*
 * Base for integration tests that boot the full Spring context with MockMvc and keep the real
 * JdbcTemplate and Redis template for setting up and clearing data. The five sibling-service Feign
 * clients are replaced by Mockito mocks, and the message and operation-log clients are stubbed to
 * answer success before each test. Helpers let subclasses stub the user context and document
 * metadata, and attach caller headers and JSON bodies. A request can then be run either expecting
 * a successful Result, returning its data, or expecting the service to throw, returning the
 * deepest cause's message.
 */
package com.weldanex.perm;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.api.client.AuthFeignClient;
import com.weldanex.api.client.IndexFeignClient;
import com.weldanex.api.client.MessageFeignClient;
import com.weldanex.api.client.OperationLogFeignClient;
import com.weldanex.api.client.ProcessFeignClient;
import com.weldanex.api.dto.DocMetaDTO;
import com.weldanex.api.dto.UserContextDTO;
import com.weldanex.common.result.Result;

import jakarta.servlet.ServletException;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 集成测试基类：真实 PostgreSQL / Redis / RabbitMQ，仅替换兄弟服务的 Feign 客户端。
 * 每个测试使用自己的随机 ID，不依赖也不破坏他人的数据。
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class IntegrationTestBase {

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected ObjectMapper objectMapper;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected StringRedisTemplate redis;

    /**
     * These mock beans replace the Feign clients in the context, so an unstubbed call returns
     * Mockito's default, which is null for a Result.
     */
    @MockitoBean
    protected AuthFeignClient authFeignClient;
    @MockitoBean
    protected IndexFeignClient indexFeignClient;
    @MockitoBean
    protected MessageFeignClient messageFeignClient;
    @MockitoBean
    protected ProcessFeignClient processFeignClient;
    @MockitoBean
    protected OperationLogFeignClient operationLogFeignClient;

    @BeforeEach
    void siblingServicesAnswer() {
        // Stubbed before every test so that notification and audit calls made by the service get a
        // success Result instead of the mock's null.
        when(messageFeignClient.sendMessage(anyString(), anyString(), any())).thenReturn(Result.success());
        when(operationLogFeignClient.saveOperationLog(any())).thenReturn(Result.success());
    }

    /** 随机 ID，带前缀便于排查 */
    protected static String uid(String prefix) {
        // Keeps eight characters of a random UUID, so prefix doc gives something like
        // doc-1a2b3c4d.
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** 随机数字文档 ID（med-index 的文档 ID 为数字） */
    protected static String numericDocId() {
        // Math.random is below 1, so the value runs from 9,000,000,000 to 9,999,999,999. It always
        // parses as a long for givenDoc and lies beyond int range.
        return String.valueOf(9_000_000_000L + (long) (Math.random() * 1_000_000_000L));
    }

    /** med-auth 返回的用户上下文 */
    protected void givenUser(String userId, String userType, List<String> doctorDeptIds, List<String> roleIds) {
        UserContextDTO user = new UserContextDTO();
        user.setUserId(userId);
        user.setUserType(userType);
        user.setDoctorDeptIds(doctorDeptIds);
        user.setRoleIds(roleIds);
        // The dept tree ids are the same list as the doctor dept ids, so the user's tree holds
        // only its own depts.
        user.setDeptTreeIds(doctorDeptIds);
        // The stub applies only to this exact userId; any other id still gets the mock default.
        when(authFeignClient.getUserContext(userId)).thenReturn(Result.success(user));
    }

    /** med-index 返回的文档元数据 */
    protected void givenDoc(String docId, String ownerId, String deptCode, String docTitle) {
        DocMetaDTO meta = new DocMetaDTO();
        meta.setOwnerId(ownerId);
        meta.setDeptCode(deptCode);
        meta.setDocTitle(docTitle);
        meta.setDocType("EMR");
        // docId must be numeric because it is parsed to a long to match getDocMeta's argument; the
        // doc type is always EMR.
        when(indexFeignClient.getDocMeta(Long.parseLong(docId))).thenReturn(Result.success(meta));
    }

    /** 带调用者身份请求头 */
    protected static MockHttpServletRequestBuilder as(MockHttpServletRequestBuilder request, String userId, String userType) {
        return request.header("X-User-Id", userId).header("X-User-Type", userType);
    }

    /** 执行请求，断言 HTTP 200 与 Result 成功，返回 data */
    protected JsonNode data(MockHttpServletRequestBuilder request) throws Exception {
        String body = mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        JsonNode result = objectMapper.readTree(body);
        // HTTP 200 alone is not enough, because the Result body carries its own code. Any code
        // other than 200 fails the test with the full body in the message.
        if (result.path("code").asInt() != 200) {
            throw new AssertionError("Result not successful: " + body);
        }
        // path gives a missing node rather than null when data is absent, so callers can chain
        // path calls. A JSON null stays a null node, which tests check with isNull.
        return result.path("data");
    }

    /** 执行应被服务拒绝的请求（服务抛出异常），返回拒绝原因 */
    protected String refusal(MockHttpServletRequestBuilder request) {
        // MockMvc rethrows an exception the service does not handle wrapped in ServletException,
        // so a refusal is asserted by the throw itself rather than by a status code.
        ServletException e = assertThrows(ServletException.class, () -> mvc.perform(request));
        // Unwraps to the deepest cause so that tests can match the service's own message text.
        return NestedExceptionUtils.getMostSpecificCause(e).getMessage();
    }

    /** 带 JSON 请求体 */
    protected MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, Object body) throws Exception {
        // The body is serialized with the context's ObjectMapper, the same mapper data uses to
        // read responses.
        return request.contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body));
    }
}
