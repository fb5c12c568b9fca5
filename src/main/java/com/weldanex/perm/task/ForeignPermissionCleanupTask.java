/*
 * Runs at second 0 of minute 0 of every hour, loads the cross-institution access records the
 * mapper reports as expired as of now, and for each one deletes its Redis token, removes the
 * document from the target user's document set, then deletes the database row by ID. Each record
 * runs in its own try block, so one failure is logged and the loop moves on, while an outer catch
 * keeps the query's errors inside the method. Because the Redis steps come before the row delete,
 * a record whose Redis cleanup throws keeps its row and is fetched again on the next run.
 */
package com.weldanex.perm.task;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.perm.entity.DocForeignIndex;
import com.weldanex.perm.mapper.DocForeignIndexMapper;
import com.weldanex.perm.service.IPermissionRedisService;

import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 过期跨院权限清理任务
 * 
 * <p>定时任务，每小时执行一次，清理过期的跨院访问权限：</p>
 * <ul>
 *   <li>查询过期的跨院权限记录</li>
 *   <li>删除 Redis 中的过期授权</li>
 *   <li>从数据库中删除过期记录</li>
 * </ul>
 */
@Component
public class ForeignPermissionCleanupTask {
    
    private static final Logger log = LoggerFactory.getLogger(ForeignPermissionCleanupTask.class);
    
    private final DocForeignIndexMapper docForeignIndexMapper;
    private final IPermissionRedisService permissionRedisService;
    
    public ForeignPermissionCleanupTask(
            DocForeignIndexMapper docForeignIndexMapper,
            IPermissionRedisService permissionRedisService) {
        this.docForeignIndexMapper = docForeignIndexMapper;
        this.permissionRedisService = permissionRedisService;
    }
    
    /**
     * 每小时执行一次过期权限清理
     * 
     * <p>Cron表达式: 0 0 * * * ? (每小时的第0分钟)</p>
     */
    @Scheduled(cron = "0 0 * * * ?")
    public void cleanupExpiredForeignPermissions() {
        log.info("开始清理过期的跨院权限记录");
        
        try {
            // 1. 查询所有过期的跨院权限记录
            List<DocForeignIndex> expiredRecords = docForeignIndexMapper.findExpiredRecords(LocalDateTime.now());
            
            // Null and empty results both end the run without touching Redis.
            if (expiredRecords == null || expiredRecords.isEmpty()) {
                log.info("没有需要清理的过期记录");
                return;
            }
            
            // Counts only records whose three steps all completed; failed records are logged and
            // not counted.
            int cleanedCount = 0;
            
            // 2. 逐条处理过期记录
            for (DocForeignIndex record : expiredRecords) {
                // Both Redis calls return early on a null docId or target user ID, so such a
                // record still reaches the row delete.
                try {
                    // 2.1 删除 Redis 中的授权
                    permissionRedisService.deleteForeignToken(record.getDocId(), record.getTargetUserId());
                    
                    // 2.2 从用户可访问文档列表中移除
                    permissionRedisService.removeUserDoc(record.getTargetUserId(), record.getDocId());
                    
                    // 2.3 从数据库删除过期记录
                    docForeignIndexMapper.delete(new LambdaQueryWrapper<DocForeignIndex>()
                            .eq(DocForeignIndex::getId, record.getId()));
                    
                    cleanedCount++;
                    log.debug("清理过期跨院权限: docId={}, targetUserId={}", 
                            record.getDocId(), record.getTargetUserId());
                    
                } catch (Exception e) {
                    log.error("清理过期跨院权限失败: id={}, docId={}, targetUserId={}", 
                            record.getId(), record.getDocId(), record.getTargetUserId(), e);
                }
            }
            
            log.info("过期跨院权限清理完成: 清理数量={}", cleanedCount);
            
        } catch (Exception e) {
            log.error("清理过期跨院权限任务异常", e);
        }
    }
}
