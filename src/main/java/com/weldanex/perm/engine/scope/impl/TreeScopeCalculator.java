/*
 * Builds a user's data scope from an in-memory department tree, the user's active policies and the
 * user's foreign document index rows. calculate loads the tree on first use, reads the policies
 * and passes each one to processPolicy. processPolicy expands department policies through
 * expandDeptTree and collects document and research targets as they stand. The tree lives in two
 * volatile maps, child-to-parent and parent-to-children, which ensureDeptTreeLoaded rebuilds under
 * its lock and then swaps in together. refreshCache clears the loaded flag and rebuilds the tree,
 * and parseActions is a standalone JSON helper.
 */
package com.weldanex.perm.engine.scope.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.perm.engine.scope.DataScopeCalculator;
import com.weldanex.perm.entity.AuthPermPolicyReadOnly;
import com.weldanex.perm.entity.DocForeignIndex;
import com.weldanex.perm.entity.SysDeptReadOnly;
import com.weldanex.perm.mapper.AuthPermPolicyReadOnlyMapper;
import com.weldanex.perm.mapper.DocForeignIndexMapper;
import com.weldanex.perm.mapper.SysDeptReadOnlyMapper;
import com.weldanex.perm.model.dto.DataScopeDTO;
import com.weldanex.perm.model.dto.ScopeRequestDTO;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

/**
 * 树形科室范围计算器
 * 支持科室树形结构的查询和展开
 */
@Component
public class TreeScopeCalculator implements DataScopeCalculator {
    
    private static final Logger log = LoggerFactory.getLogger(TreeScopeCalculator.class);
    
    /**
     * These collaborators are injected once through the constructor and never reassigned, and this
     * class only runs queries through the mappers.
     */
    private final AuthPermPolicyReadOnlyMapper policyMapper;
    private final SysDeptReadOnlyMapper deptMapper;
    private final DocForeignIndexMapper foreignIndexMapper;
    private final ObjectMapper objectMapper;
    
    /**
     * 科室树缓存：deptId -> parentDeptId
     */
    private volatile Map<String, String> deptParentMap = new ConcurrentHashMap<>();
    
    /**
     * 科室树缓存：parentDeptId -> List<childDeptId>
     */
    private volatile Map<String, List<String>> deptChildrenMap = new ConcurrentHashMap<>();
    
    /**
     * 科室树是否已初始化
     */
    private volatile boolean deptTreeInitialized = false;
    
    @Autowired
    public TreeScopeCalculator(
            AuthPermPolicyReadOnlyMapper policyMapper,
            SysDeptReadOnlyMapper deptMapper,
            DocForeignIndexMapper foreignIndexMapper,
            ObjectMapper objectMapper) {
        this.policyMapper = policyMapper;
        this.deptMapper = deptMapper;
        this.foreignIndexMapper = foreignIndexMapper;
        this.objectMapper = objectMapper;
    }
    
    /**
     * The result is stored in the Spring cache perm:scope under the user id, so a repeat call for
     * the same user returns the stored DTO without running this body; refreshCache rebuilds only
     * the department tree and leaves these entries alone.
     */
    @Override
    @Cacheable(value = "perm:scope", key = "#request.userId")
    public DataScopeDTO calculate(ScopeRequestDTO request) {
        log.debug("计算用户数据范围: userId={}", request.getUserId());
        
        // 确保科室树已加载
        ensureDeptTreeLoaded();
        
        // Sets remove ids granted more than once, for example by two department policies whose
        // expanded trees overlap; they become lists only at the end, so list order is not defined.
        DataScopeDTO result = new DataScopeDTO();
        Set<String> visibleDeptIds = new HashSet<>();
        Set<String> explicitDocIds = new HashSet<>();
        Set<String> researchIds = new HashSet<>();
        
        // 1. 查询用户的所有策略
        List<AuthPermPolicyReadOnly> userPolicies = policyMapper.selectList(
            new LambdaQueryWrapper<AuthPermPolicyReadOnly>()
                .eq(AuthPermPolicyReadOnly::getGranteeId, request.getUserId())
                .eq(AuthPermPolicyReadOnly::getGranteeType, "USER")
                .eq(AuthPermPolicyReadOnly::getStatus, "ACTIVE")
        );
        
        // 2. 处理策略，提取可见范围
        for (AuthPermPolicyReadOnly policy : userPolicies) {
            processPolicy(policy, visibleDeptIds, explicitDocIds, researchIds);
        }
        
        // 3. 查询用户有效的外部文档索引
        List<DocForeignIndex> activeForeignDocs = foreignIndexMapper.findActiveByUserId(request.getUserId());
        Set<String> foreignDocIdSet = new HashSet<>();
        for (DocForeignIndex fd : activeForeignDocs) {
            // A null expire time means the row never expires; a row whose expire time is already
            // past is left out even though the mapper returned it.
            if (fd.getExpireTime() != null && fd.getExpireTime().isBefore(LocalDateTime.now())) {
                continue; // 已过期，跳过
            }
            foreignDocIdSet.add(fd.getDocId());
        }
        
        // 4. 设置结果
        result.setVisibleDeptIds(new ArrayList<>(visibleDeptIds));
        result.setExplicitDocIds(new ArrayList<>(explicitDocIds));
        result.setResearchIds(new ArrayList<>(researchIds));
        result.setForeignDocIds(new ArrayList<>(foreignDocIdSet));
        
        log.debug("数据范围计算完成: visibleDeptIds={}, explicitDocIds={}, researchIds={}, foreignDocIds={}", 
            visibleDeptIds.size(), explicitDocIds.size(), researchIds.size(), foreignDocIdSet.size());
        
        return result;
    }
    
    /**
     * 处理单个策略，提取可见范围
     */
    private void processPolicy(AuthPermPolicyReadOnly policy, 
                                Set<String> visibleDeptIds,
                                Set<String> explicitDocIds,
                                Set<String> researchIds) {
        // 检查策略是否过期
        if (policy.getExpireTime() != null && policy.getExpireTime().isBefore(LocalDateTime.now())) {
            // An expired policy adds nothing and returns before its resource type is read.
            log.debug("策略已过期: policyId={}", policy.getPolicyId());
            return;
        }
        
        String resourceType = policy.getResourceType();
        String targetId = policy.getTargetId();
        
        // Only three resource types are recognised; the department type adds the whole expanded
        // tree, while the other two add targetId as it stands.
        if ("LOCAL_DEPT".equals(resourceType)) {
            // 本科室策略：展开科室树
            Set<String> expandedDeptIds = expandDeptTree(targetId);
            visibleDeptIds.addAll(expandedDeptIds);
        } else if ("CROSS_DOC".equals(resourceType)) {
            // 跨域授权文档
            explicitDocIds.add(targetId);
        } else if ("RESEARCH".equals(resourceType)) {
            // 科研项目授权
            researchIds.add(targetId);
        } else {
            // Any other type, null included, is logged and skipped, so one bad row does not fail
            // the calculation.
            log.warn("未知的资源类型: {}", resourceType);
        }
    }
    
    /**
     * 展开科室树：本科室+所有父科室+所有子科室
     */
    public Set<String> expandDeptTree(String deptId) {
        // Example: with A (parent 0), B (parent A) and C (parent B), expandDeptTree("B") yields B,
        // then A from findAncestors, then C from findDescendants, giving {A, B, C}; an id missing
        // from the tree yields just itself.
        Set<String> result = new HashSet<>();
        result.add(deptId);
        
        // 查找所有父科室（向上遍历）
        result.addAll(findAncestors(deptId));
        
        // 查找所有子科室（向下遍历）
        result.addAll(findDescendants(deptId));
        
        return result;
    }
    
    /**
     * 查找所有父科室
     */
    private Set<String> findAncestors(String deptId) {
        Set<String> ancestors = new HashSet<>();
        String currentId = deptId;
        // The upward walk stops after 10 steps, so at most 10 ancestors are collected however deep
        // the tree is.
        int maxDepth = 10; // 最大深度限制
        int depth = 0;
        
        while (currentId != null && depth < maxDepth) {
            String parentId = deptParentMap.get(currentId);
            // A missing entry, an empty string (how a null parent is stored) or "0" ends the walk;
            // if a parent is inactive, its id is still added, and the walk stops there because it
            // has no entry.
            if (parentId == null || parentId.isEmpty() || "0".equals(parentId)) {
                break;
            }
            ancestors.add(parentId);
            currentId = parentId;
            depth++;
        }
        
        return ancestors;
    }
    
    /**
     * 查找所有子科室
     */
    private Set<String> findDescendants(String deptId) {
        Set<String> descendants = new HashSet<>();
        // Breadth-first walk over deptChildrenMap; the start id is not added, only the departments
        // below it.
        Queue<String> queue = new LinkedList<>();
        queue.offer(deptId);
        
        while (!queue.isEmpty()) {
            String currentId = queue.poll();
            List<String> children = deptChildrenMap.get(currentId);
            
            if (children != null) {
                for (String childId : children) {
                    descendants.add(childId);
                    queue.offer(childId);
                }
            }
        }
        
        return descendants;
    }
    
    /**
     * 确保科室树已加载
     */
    private synchronized void ensureDeptTreeLoaded() {
        // Once the flag is true, later calls return here, and because the method is synchronized,
        // concurrent first calls load the tree once.
        if (deptTreeInitialized) {
            return;
        }
        
        log.info("开始加载科室树结构...");
        
        // 查询所有启用的科室
        List<SysDeptReadOnly> allDepts = deptMapper.selectList(
            new LambdaQueryWrapper<SysDeptReadOnly>()
                .eq(SysDeptReadOnly::getStatus, "ACTIVE")
        );
        
        // The new maps are filled locally and published only when complete, so readers of the old
        // maps never see a half-built tree.
        Map<String, String> parentMap = new ConcurrentHashMap<>();
        Map<String, List<String>> childrenMap = new ConcurrentHashMap<>();
        
        // Only ACTIVE departments are loaded, so an inactive one gets neither a parent entry nor a
        // child list.
        for (SysDeptReadOnly dept : allDepts) {
            String deptId = dept.getDeptId();
            // A null parent is stored as an empty string because ConcurrentHashMap rejects null
            // values.
            String parentId = dept.getParentId();
            
            // 构建父子映射
            parentMap.put(deptId, parentId != null ? parentId : "");
            
            // 构建子节点映射
            if (parentId != null && !parentId.isEmpty() && !"0".equals(parentId)) {
                // Roots get no child-list entry; children are appended in query order.
                childrenMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(deptId);
            }
        }
        
        // 更新缓存
        this.deptParentMap = parentMap;
        this.deptChildrenMap = childrenMap;
        // The flag is set after both maps are assigned, so a caller that sees it true also sees
        // the new maps.
        this.deptTreeInitialized = true;
        
        log.info("科室树加载完成: 节点数={}", parentMap.size());
    }
    
    @Override
    public void refreshCache() {
        log.info("刷新科室树缓存");
        // Clearing the flag makes the ensureDeptTreeLoaded call right after it reload the tree
        // from the database.
        this.deptTreeInitialized = false;
        ensureDeptTreeLoaded();
    }
    
    /**
     * 解析JSON格式的actions
     */
    public List<String> parseActions(String actionsJson) {
        // Null or empty input gives an immutable empty list.
        if (actionsJson == null || actionsJson.isEmpty()) {
            return Collections.emptyList();
        }
        
        try {
            // For example ["READ","PRINT"] becomes a two-element list; the anonymous TypeReference
            // keeps the element type at runtime.
            return objectMapper.readValue(actionsJson, new TypeReference<List<String>>() {});
        } catch (JsonProcessingException e) {
            // Malformed JSON is logged with its text and turned into an empty list, so callers see
            // the same result as for no actions.
            log.error("解析actions JSON失败: {}", actionsJson, e);
            return Collections.emptyList();
        }
    }
}
