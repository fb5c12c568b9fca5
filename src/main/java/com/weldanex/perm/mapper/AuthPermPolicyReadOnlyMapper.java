package com.weldanex.perm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.perm.entity.AuthPermPolicyReadOnly;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * Every query here returns only rows whose status is 'ACTIVE'. selectByUserAndTarget matches
 * grantee_id alone, whatever the grantee_type, and takes one row via LIMIT 1 with no ORDER BY, so
 * which match comes back is not fixed.
 */
@Mapper
public interface AuthPermPolicyReadOnlyMapper extends BaseMapper<AuthPermPolicyReadOnly> {

	/** 按被授权人类型和ID查询策略列表
	 *
	 * @param granteeId 被授权人ID
	 * @param granteeType 被授权人类型
	 * @return 策略列表
	 */
	@Select("SELECT * FROM auth_perm_policy WHERE grantee_id = #{granteeId} AND grantee_type = #{granteeType} AND status = 'ACTIVE'")
	List<AuthPermPolicyReadOnly> selectByGrantee(String granteeId, String granteeType);

	/** 按资源目标ID和资源类型查询策略列表
	 *
	 * @param targetId 资源目标ID
	 * @param resourceType 资源类型
	 * @return 策略列表
	 */
	@Select("SELECT * FROM auth_perm_policy WHERE target_id = #{targetId} AND resource_type = #{resourceType} AND status = 'ACTIVE'")
	List<AuthPermPolicyReadOnly> selectByTarget(String targetId, String resourceType);

	/** 查询用户在指定资源上的权限策略
	 *
	 * @param userId 用户ID
	 * @param targetId 资源目标ID
	 * @return 权限策略
	 */
	@Select("SELECT * FROM auth_perm_policy WHERE grantee_id = #{userId} AND target_id = #{targetId} AND status = 'ACTIVE' LIMIT 1")
	AuthPermPolicyReadOnly selectByUserAndTarget(String userId, String targetId);

}
