package com.weldanex.perm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.perm.entity.DocPermission;
import com.weldanex.perm.handler.JsonbTypeHandler;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

/**
 * Doc permission mapper.
 */
@Mapper
public interface DocPermissionMapper extends BaseMapper<DocPermission> {

	/** 查找候选票据（支持多授权维度）
	 *
	 * @param docId 文件实体ID
	 * @param userId 用户ID
	 * @param roleIds 角色ID列表
	 * @param deptIds 部门ID列表
	 * @return 权限列表
	 */
	@Select("""
		<script>
		SELECT * FROM doc_permissions
		WHERE doc_id = #{docId}
		  AND status = 'ACTIVE'
		  AND (is_global IS NULL OR is_global = FALSE)
		  AND (expire_time IS NULL OR expire_time > CURRENT_TIMESTAMP)
		  AND (
		    (grantee_type = 'USER' AND grantee_id = #{userId})
		    <if test='roleIds != null and roleIds.size() > 0'>
		    OR (grantee_type = 'ROLE' AND grantee_id IN
		       <foreach collection='roleIds' item='roleId' open='(' separator=',' close=')'>
		        #{roleId}
		      </foreach>
		    )
		  </if>
		  <if test='deptIds != null and deptIds.size() > 0'>
		    OR (grantee_type = 'DEPT' AND grantee_id IN
		       <foreach collection='deptIds' item='deptId' open='(' separator=',' close=')'>
		        #{deptId}
		      </foreach>
		    )
		  </if>
		)
		</script>
		""")
	@Results(id = "permResultMap", value = {@Result(column = "perm_id", property = "permId"),
											@Result(column = "doc_id", property = "docId"),
											@Result(column = "id_type", property = "idType"),
											@Result(column = "doc_type", property = "docType"),
											@Result(column = "grantee_id", property = "granteeId"),
											@Result(column = "grantee_type", property = "granteeType"),
											@Result(column = "auth_source", property = "authSource"),
											@Result(column = "can_read", property = "canRead"),
											@Result(column = "can_download", property = "canDownload"),
											@Result(column = "can_print", property = "canPrint"),
											@Result(column = "can_annotate", property = "canAnnotate"),
											@Result(column = "desensitize_level", property = "desensitizeLevel"),
											@Result(column = "expire_time", property = "expireTime"),
											@Result(column = "env_limit", property = "envLimit", typeHandler = JsonbTypeHandler.class),
											@Result(column = "visible_pages", property = "visiblePages", typeHandler = JsonbTypeHandler.class),
											@Result(column = "sharer_id", property = "sharerId"),
											@Result(column = "sharer_name", property = "sharerName"),
											@Result(column = "sharer_type", property = "sharerType"),
											@Result(column = "target_user_name", property = "targetUserName"),
											@Result(column = "doc_title", property = "docTitle"),
											@Result(column = "share_message", property = "shareMessage"),
											@Result(column = "mask_config", property = "maskConfig", typeHandler = JsonbTypeHandler.class),
											@Result(column = "status", property = "status"),
											@Result(column = "share_key", property = "shareKey"),
											@Result(column = "is_global", property = "isGlobal"),
											@Result(column = "policy_version", property = "policyVersion"),
											@Result(column = "update_time", property = "updateTime"),
											@Result(column = "create_time", property = "createTime") })
	List<DocPermission> findCandidateTickets(@Param("docId") String docId,
											 @Param("userId") String userId,
											 @Param("roleIds") List<String> roleIds,
											 @Param("deptIds") List<String> deptIds);

	/** 多维度查找票据
	 *
	 * @param docId 文件实体ID
	 * @param ownerCode 业主编码（可选）
	 * @param groupId 组ID（可选）
	 * @param docType 文档类型（可选）
	 * @param userId 用户ID
	 * @param roleIds 角色ID列表
	 * @param deptIds 部门ID列表
	 * @return 权限列表
	 */
	@Select("""
		<script>
		SELECT * FROM doc_permissions
		WHERE status = 'ACTIVE'
		  AND (is_global IS NULL OR is_global = FALSE)
		  AND (expire_time IS NULL OR expire_time > CURRENT_TIMESTAMP)
		  AND (
		    (doc_id = #{docId} AND (id_type = 'DOC_ID' OR id_type IS NULL))
		    <if test='ownerCode != null and ownerCode != ""'>
		    OR (id_type = 'OWNER_ID' AND doc_id = #{ownerCode})
		  </if>
		  <if test='groupId != null and groupId != ""'>
		    OR (id_type = 'GROUP_ID' AND doc_id = #{groupId})
		  </if>
		)
		  <if test='docType != null and docType != ""'>
		    AND (doc_type = #{docType} OR doc_type = 'ALL' OR doc_type IS NULL)
		  </if>
		AND (
		    (grantee_type = 'USER' AND 
		     (grantee_id = #{userId} OR grantee_id = '*')
		    )
		  <if test='roleIds != null and roleIds.size() > 0'>
		    OR (grantee_type = 'ROLE' AND grantee_id IN
		       <foreach collection='roleIds' item='roleId' open='(' separator=',' close=')'>
		        #{roleId}
		      </foreach>
		    )
		  </if>
		  <if test='deptIds != null and deptIds.size() > 0'>
		    OR (grantee_type = 'DEPT' AND grantee_id IN
		       <foreach collection='deptIds' item='deptId' open='(' separator=',' close=')'>
		        #{deptId}
		      </foreach>
		    )
		  </if>
		)
		ORDER BY create_time DESC
		</script>
		""")
	@ResultMap("permResultMap")
	List<DocPermission> findMultiDimensionTickets(@Param("docId") String docId,
												 @Param("ownerCode") String ownerCode,
												 @Param("groupId") String groupId,
												 @Param("docType") String docType,
												 @Param("userId") String userId,
												 @Param("roleIds") List<String> roleIds,
												 @Param("deptIds") List<String> deptIds);

	/** 查找文件所有生效的票据
	 *
	 * @param docId 文件实体ID
	 * @return 权限列表
	 */
	@Select("SELECT * FROM doc_permissions WHERE doc_id = #{docId} AND status = 'ACTIVE' AND (is_global IS NULL OR is_global = FALSE) ORDER BY create_time DESC")
	@ResultMap("permResultMap")
	List<DocPermission> findByDocId(@Param("docId") String docId);

	/** 查找分享人授权的票据
	 *
	 * @param sharerId 分享人ID
	 * @param sharerType 分享人类型
	 * @return 权限列表
	 */
	@Select("SELECT * FROM doc_permissions WHERE sharer_id = #{sharerId} AND sharer_type = #{sharerType} AND status = 'ACTIVE' ORDER BY create_time DESC")
	@ResultMap("permResultMap")
	List<DocPermission> findBySharerIdAndType(@Param("sharerId") String sharerId, @Param("sharerType") String sharerType);

	/** 查找分享给指定用户的票据
	 *
	 * @param targetUserId 目标用户ID
	 * @return 权限列表
	 */
	@Select("SELECT * FROM doc_permissions WHERE grantee_id = #{targetUserId} AND grantee_type = 'USER' AND status = 'ACTIVE' ORDER BY create_time DESC")
	@ResultMap("permResultMap")
	List<DocPermission> findByTargetUserId(@Param("targetUserId") String targetUserId);

	/** 查找分享人发出的所有票据（不限状态）
	 *
	 * @param sharerId 分享人ID
	 * @return 权限列表
	 */
	@Select("SELECT * FROM doc_permissions WHERE sharer_id = #{sharerId} ORDER BY create_time DESC")
	@ResultMap("permResultMap")
	List<DocPermission> findAllBySharerId(@Param("sharerId") String sharerId);

	/** 分页查找分享人发出的所有票据
	 *
	 * @param page 分页参数
	 * @param sharerId 分享人ID
	 * @return 权限分页结果
	 */
	Page<DocPermission> findAllBySharerIdPage(Page<DocPermission> page, @Param("sharerId") String sharerId);

	/** 分页查找分享给指定用户的票据
	 *
	 * @param page 分页参数
	 * @param targetUserId 目标用户ID
	 * @return 权限分页结果
	 */
	Page<DocPermission> findByTargetUserIdPage(Page<DocPermission> page, @Param("targetUserId") String targetUserId);

	/** 按分享批次键查询权限列表
	 *
	 * @param shareKey 分享批次键
	 * @return 权限列表
	 */
	@Select("SELECT * FROM doc_permissions WHERE share_key = #{shareKey} ORDER BY create_time ASC")
	@ResultMap("permResultMap")
	List<DocPermission> findByShareKey(@Param("shareKey") String shareKey);

	/** 按分享批次键和状态查询权限列表
	 *
	 * @param shareKey 分享批次键
	 * @param status 票据状态
	 * @return 权限列表
	 */
	@Select("SELECT * FROM doc_permissions WHERE share_key = #{shareKey} AND status = #{status} ORDER BY create_time ASC")
	@ResultMap("permResultMap")
	List<DocPermission> findByShareKeyAndStatus(@Param("shareKey") String shareKey, @Param("status") String status);

	/** 按分享人、状态和关键词统计树形结构单元数（同一分享批次键计为一个单元）
	 *
	 * @param sharerId 分享人ID
	 * @param status 票据状态（可选）
	 * @param keyword 关键词（可选）
	 * @return 分享树形结构单元数
	 */
	@Select("""
		<script>
		WITH units AS (
			SELECT DISTINCT ON (
					CASE WHEN share_key IS NOT NULL THEN share_key::text ELSE CONCAT('__SINGLE__', perm_id) END
				)
				CASE WHEN share_key IS NOT NULL THEN share_key::text ELSE CONCAT('__SINGLE__', perm_id) END AS unit_key,
				create_time
			FROM doc_permissions
			WHERE sharer_id = #{sharerId}
			<if test='status != null and status != ""'>
				AND status = #{status}
			</if>
			<if test='keyword != null and keyword != ""'>
				AND (doc_title LIKE CONCAT('%', #{keyword}, '%')
				 OR target_user_name LIKE CONCAT('%', #{keyword}, '%'))
			</if>
			ORDER BY unit_key, create_time DESC
		)
		SELECT COUNT(*) FROM units
		</script>
		""")
	Long countShareTreeUnitsWithFilters(@Param("sharerId") String sharerId,
									   @Param("status") String status,
									   @Param("keyword") String keyword);

	/** 按分享人、状态和关键词分页查询树形结构单元键
	 *
	 * @param offset 偏移量
	 * @param pageSize 每页大小
	 * @param sharerId 分享人ID
	 * @param status 票据状态（可选）
	 * @param keyword 关键词（可选）
	 * @return 单元键列表
	 */
	@Select("""
		<script>
		WITH units AS (
			SELECT DISTINCT ON (
					CASE WHEN share_key IS NOT NULL THEN share_key::text ELSE CONCAT('__SINGLE__', perm_id) END
				)
				CASE WHEN share_key IS NOT NULL THEN share_key::text ELSE CONCAT('__SINGLE__', perm_id) END AS unit_key,
				create_time
			FROM doc_permissions
			WHERE sharer_id = #{sharerId}
			<if test='status != null and status != ""'>
				AND status = #{status}
			</if>
			<if test='keyword != null and keyword != ""'>
				AND (doc_title LIKE CONCAT('%', #{keyword}, '%')
				 OR target_user_name LIKE CONCAT('%', #{keyword}, '%'))
			</if>
			ORDER BY unit_key, create_time DESC
		)
		SELECT unit_key FROM units
		ORDER BY create_time DESC
		LIMIT #{pageSize} OFFSET #{offset}
		</script>
		""")
	List<String> findShareTreeUnitKeysPage(@Param("offset") int offset,
										 @Param("pageSize") int pageSize,
										 @Param("sharerId") String sharerId,
										 @Param("status") String status,
										 @Param("keyword") String keyword);

	/** 统计分享人的有效授权数
	 *
	 * @param sharerId 分享人ID
	 * @return 有效授权数
	 */
	@Select("""
		<script>
		SELECT COUNT(*) FROM doc_permissions
		WHERE sharer_id = #{sharerId}
		  AND status = 'ACTIVE'
		</script>
		""")
	Long countShareActiveBySharerId(@Param("sharerId") String sharerId);

	/** 统计分享人的已撤销授权数
	 *
	 * @param sharerId 分享人ID
	 * @return 已撤销授权数
	 */
	@Select("""
		<script>
		SELECT COUNT(*) FROM doc_permissions
		WHERE sharer_id = #{sharerId}
		  AND status = 'REVOKED'
		</script>
		""")
	Long countShareRevokedBySharerId(@Param("sharerId") String sharerId);

}
