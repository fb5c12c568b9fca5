package com.weldanex.perm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.perm.entity.DocForeignIndex;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Doc foreign index mapper.
 */
@Mapper
public interface DocForeignIndexMapper extends BaseMapper<DocForeignIndex> {

	/** 查询用户的有效外来文件记录
	 *
	 * @param targetUserId 目标用户ID
	 * @return 有效外来文件列表
	 */
	@Select("SELECT * FROM doc_foreign_index WHERE target_user_id = #{targetUserId} AND status = 'ACTIVE'")
	List<DocForeignIndex> findActiveByUserId(@Param("targetUserId") String targetUserId);

	/** 查询所有已过期且状态未更新的记录
	 *
	 * @param now 当前时间
	 * @return 过期记录列表
	 */
	@Select("SELECT * FROM doc_foreign_index WHERE status = 'ACTIVE' AND expire_time < #{now}")
	List<DocForeignIndex> findExpiredRecords(@Param("now") LocalDateTime now);

}
