/*
 * Exposes document permission records over REST under /permission. Create, update and delete are
 * writes that the OperLog aspect records, while the lookups by id, by page, by document and by
 * grantee are reads that are not logged. Each handler passes its input straight to
 * IDocPermissionService and wraps the returned value in Result.success. The controller holds no
 * state besides that service, and it catches nothing, so errors raised by the service or by
 * validation are handled by whatever handles exceptions for the web layer.
 */
package com.weldanex.perm.controller;

import com.weldanex.common.audit.OperLog;
import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.Result;
import com.weldanex.perm.dto.DocPermissionCreateDTO;
import com.weldanex.perm.dto.DocPermissionQueryDTO;
import com.weldanex.perm.dto.DocPermissionUpdateDTO;
import com.weldanex.perm.dto.DocPermissionVO;
import com.weldanex.perm.service.IDocPermissionService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文档授权 Controller
 */
@RestController
@RequestMapping("/permission")
@Tag(name = "文档授权管理", description = "文档授权记录的增删改查接口")
public class DocPermissionController {

    private static final Logger log = LoggerFactory.getLogger(DocPermissionController.class);

    private final IDocPermissionService docPermissionService;

    public DocPermissionController(IDocPermissionService docPermissionService) {
        this.docPermissionService = docPermissionService;
    }

    /**
     * 创建授权记录
     * 
     * @param dto 创建参数
     * @return 授权记录 VO
     */
    @PostMapping("/create")
    @OperLog(title = "创建文档授权记录", businessType = "INSERT")
    @Operation(summary = "创建授权记录", description = "创建新的文档授权记录")
    public Result<DocPermissionVO> createPermission(@Valid @RequestBody DocPermissionCreateDTO dto) {
        // @Valid has already rejected requests missing docId, granteeId, granteeType, authSource
        // or canRead before this runs, so the service always receives those filled in.
        DocPermissionVO result = docPermissionService.createPermission(dto);
        return Result.success(result);
    }

    /**
     * 更新授权记录
     * 
     * @param dto 更新参数
     * @return 授权记录 VO
     */
    @PutMapping("/update")
    @OperLog(title = "更新文档授权记录", businessType = "UPDATE")
    @Operation(summary = "更新授权记录", description = "更新现有文档授权记录")
    public Result<DocPermissionVO> updatePermission(@Valid @RequestBody DocPermissionUpdateDTO dto) {
        // Only permId is checked by @Valid here; every other field may be null, and whether a null
        // leaves a value unchanged or clears it is decided by the service.
        DocPermissionVO result = docPermissionService.updatePermission(dto);
        return Result.success(result);
    }

    /**
     * 删除授权记录
     * 
     * @param permId 授权ID
     * @return 操作结果
     */
    @DeleteMapping("/{permId}")
    @OperLog(title = "删除文档授权记录", businessType = "DELETE")
    @Operation(summary = "删除授权记录", description = "根据ID删除文档授权记录")
    public Result<Void> deletePermission(@PathVariable("permId") String permId) {
        // An empty success Result is returned whenever the service call completes without
        // throwing; no body is sent back.
        docPermissionService.deletePermission(permId);
        return Result.success();
    }

    /**
     * 按 ID 查询授权记录
     * 
     * @param permId 授权ID
     * @return 授权记录 VO
     */
    @GetMapping("/{permId}")
    @Operation(summary = "查询授权记录详情", description = "根据授权ID查询详细信息")
    public Result<DocPermissionVO> getPermissionById(@PathVariable("permId") String permId) {
        // The service result is wrapped unchanged, so this method adds no not-found check of its
        // own.
        DocPermissionVO result = docPermissionService.getPermissionById(permId);
        return Result.success(result);
    }

    /**
     * 分页查询授权记录
     * 
     * @param query 分页查询参数
     * @return 分页结果
     */
    @GetMapping("/page")
    @Operation(summary = "分页查询授权记录", description = "支持按文档ID、被授权者ID、授权来源等条件筛选")
    public Result<PageResult<DocPermissionVO>> pagePermissions(DocPermissionQueryDTO query) {
        // query has no @RequestBody, so it is bound from request parameters rather than a JSON
        // body, and it is not validated.
        PageResult<DocPermissionVO> result = docPermissionService.pagePermissions(query);
        return Result.success(result);
    }

    /**
     * 查询文档的授权列表
     * 
     * @param docId 文档ID
     * @return 授权列表
     */
    @GetMapping("/doc/{docId}")
    @Operation(summary = "查询文档的授权列表", description = "查询指定文档的所有授权记录")
    public Result<List<DocPermissionVO>> getPermissionsByDocId(@PathVariable("docId") String docId) {
        // Returns the whole list unpaged, exactly as the service built it.
        List<DocPermissionVO> result = docPermissionService.getPermissionsByDocId(docId);
        return Result.success(result);
    }

    /**
     * 查询被授权者的授权列表
     * 
     * @param granteeId 被授权者ID
     * @return 授权列表
     */
    @GetMapping("/grantee/{granteeId}")
    @Operation(summary = "查询被授权者的授权列表", description = "查询指定被授权者的所有授权记录")
    public Result<List<DocPermissionVO>> getPermissionsByGranteeId(
            @PathVariable("granteeId") String granteeId) {
        // Like the document lookup, this returns every matching record unpaged.
        List<DocPermissionVO> result = docPermissionService.getPermissionsByGranteeId(granteeId);
        return Result.success(result);
    }
}
