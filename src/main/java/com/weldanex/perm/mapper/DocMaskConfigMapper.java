package com.weldanex.perm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.perm.entity.DocMaskConfig;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;

/** 脱敏配置 Mapper */
@Mapper
public interface DocMaskConfigMapper extends BaseMapper<DocMaskConfig> {

	/** 根据权限票据ID 查询生效的脱敏配置
	 *
	 * @param permId 权限票据ID
	 * @return 脱敏配置对象
	 */
	@Select("SELECT * FROM doc_mask_config WHERE perm_id = #{permId} AND is_active = TRUE LIMIT 1")
	@ResultMap("mybatis-plus_DocMaskConfig")
	DocMaskConfig findByPermId(@Param("permId") String permId);

	/** 根据文件ID 查询所有生效的脱敏配置
	 *
	 * @param docId 文件实体ID
	 * @return 脱敏配置列表
	 */
	@Select("SELECT * FROM doc_mask_config WHERE doc_id = #{docId} AND is_active = TRUE")
	@ResultMap("mybatis-plus_DocMaskConfig")
	List<DocMaskConfig> findByDocId(@Param("docId") String docId);

	/** 根据文件ID 和用户ID 查询匹配的脱敏配置
	 *
	 * @param docId 文件实体ID
	 * @param userId 用户ID
	 * @return 脱敏配置对象
	 */
	@Select("""
		<script>
		SELECT mc.* FROM doc_mask_config mc
		INNER JOIN doc_permissions dp ON mc.perm_id = dp.perm_id
		WHERE mc.doc_id = #{docId}
		  AND mc.is_active = TRUE
		  AND dp.grantee_id = #{userId}
		  AND (dp.expire_time IS NULL OR dp.expire_time > CURRENT_TIMESTAMP)
		LIMIT 1
		</script>
		""")
	@ResultMap("mybatis-plus_DocMaskConfig")
	DocMaskConfig findByDocIdAndUserId(@Param("docId") String docId, @Param("userId") String userId);

}
