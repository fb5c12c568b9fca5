// Stand-in for med-auth/med-index/med-message/med-process/operation-log service for local runs and tests.
package com.weldanex.stubs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * 兄弟服务桩：用户上下文、文档元数据、分组编码取自数据文件；消息、外发操作、操作日志只打印一行
 */
@RestController
public class StubController {

    private static final Logger log = LoggerFactory.getLogger(StubController.class);

    private final Map<String, Map<String, Object>> users = new HashMap<>();
    private final Map<String, Map<String, Object>> docs = new HashMap<>();
    private final Map<String, String> groups;

    public StubController(ObjectMapper objectMapper, @Value("${stubs.data-dir}") String dataDir) throws IOException {
        File dir = new File(dataDir).getAbsoluteFile();
        TypeReference<List<Map<String, Object>>> listType = new TypeReference<>() { };
        for (Map<String, Object> user : objectMapper.readValue(new File(dir, "users.json"), listType)) {
            users.put(String.valueOf(user.get("userId")), user);
        }
        for (Map<String, Object> doc : objectMapper.readValue(new File(dir, "docs.json"), listType)) {
            docs.put(String.valueOf(doc.get("docId")), doc);
        }
        groups = objectMapper.readValue(new File(dir, "groups.json"), new TypeReference<Map<String, String>>() { });
        log.info("[stubs] 数据目录 {}: users={}, docs={}, groups={}", dir, users.size(), docs.size(), groups.size());
    }

    /** med-auth：用户上下文 */
    @GetMapping("/internal/auth/user-context/{userId}")
    public Map<String, Object> getUserContext(@PathVariable("userId") String userId) {
        return found(users.get(userId), "user " + userId);
    }

    /** med-index：文档元数据 */
    @GetMapping("/internal/index/doc-meta/{docId}")
    public Map<String, Object> getDocMeta(@PathVariable("docId") Long docId) {
        return found(docs.get(String.valueOf(docId)), "doc " + docId);
    }

    /** med-index：分组编码 */
    @GetMapping("/internal/index/group-code/{groupId}")
    public Map<String, Object> getGroupCode(@PathVariable("groupId") Long groupId) {
        return found(groups.get(String.valueOf(groupId)), "group " + groupId);
    }

    /** med-message：发送消息 */
    @PostMapping("/internal/message/send")
    public Map<String, Object> sendMessage(@RequestHeader(value = "X-User-Id", required = false) String senderId,
                                           @RequestHeader(value = "X-User-Name", required = false) String encodedName,
                                           @RequestBody Map<String, Object> body) {
        String senderName = encodedName == null ? null : URLDecoder.decode(encodedName, StandardCharsets.UTF_8);
        log.info("[med-message] sender={}({}) type={} isInteraction={} userIds={} title={} content={}",
                senderId, senderName, body.get("type"), body.get("isInteraction"), body.get("userIds"),
                body.get("title"), body.get("content"));
        return result(200, "success", null);
    }

    /** med-process：记录外发操作 */
    @PostMapping("/internal/process/outgoing-operation")
    public Map<String, Object> recordOutgoingOperation(
            @RequestBody Map<String, Object> body,
            @RequestHeader(value = "Authorization", required = false) String authorization) {
        log.info("[med-process] userId={} abilityCode={} fileSummary={} resultSummary={} responseData={} auth={}",
                body.get("userId"), body.get("abilityCode"), body.get("fileSummary"), body.get("resultSummary"),
                body.get("responseData"), authorization == null ? "none" : "present");
        return result(200, "success", null);
    }

    /** operation-log：保存操作日志 */
    @PostMapping("/internal/operation-log/save")
    public Map<String, Object> saveOperationLog(@RequestBody Map<String, Object> body) {
        log.info("[operation-log] title={} businessType={} operatorId={} operatorName={} status={}",
                body.get("title"), body.get("businessType"), body.get("operatorId"), body.get("operatorName"),
                body.get("status"));
        return result(200, "success", null);
    }

    private static Map<String, Object> found(Object data, String what) {
        return data == null ? result(404, what + " not found", null) : result(200, "success", data);
    }

    private static Map<String, Object> result(int code, String msg, Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }
}
