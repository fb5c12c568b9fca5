package com.weldanex.perm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.api.dto.DocPermApplyStatusCountsDTO;
import com.weldanex.perm.entity.DocPermApply;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;

/** 权限申请数据访问层 */
@Mapper
public interface DocPermApplyMapper extends BaseMapper<DocPermApply> {

	/** 按申请人查询权限申请列表
	 *
	 * @param userId 申请人用户ID
	 * @return 权限申请列表
	 */
	@Select("SELECT * FROM doc_perm_apply WHERE applicant_user_id = #{userId} ORDER BY create_time DESC")
	@ResultMap("mybatis-plus_DocPermApply")
	List<DocPermApply> findByApplicantUserId(@Param("userId") String userId);

	/** 按文件ID查询权限申请列表
	 *
	 * @param docId 文件ID
	 * @return 权限申请列表
	 */
	@Select("SELECT * FROM doc_perm_apply WHERE doc_id = #{docId} ORDER BY create_time DESC")
	@ResultMap("mybatis-plus_DocPermApply")
	List<DocPermApply> findByDocId(@Param("docId") String docId);

	/** 查询待审批的申请列表
	 *
	 * @return 待审批申请列表
	 */
	@Select("SELECT * FROM doc_perm_apply WHERE status = 'PENDING' ORDER BY create_time DESC")
	@ResultMap("mybatis-plus_DocPermApply")
	List<DocPermApply> findPendingApplies();

	/** 按审批状态查询权限申请列表
	 *
	 * @param status 审批状态：PENDING-待审批，APPROVED-已通过，REJECTED-已拒绝，WITHDRAWN-已撤回
	 * @return 权限申请列表
	 */
	@Select("SELECT * FROM doc_perm_apply WHERE status = #{status} ORDER BY create_time DESC")
	@ResultMap("mybatis-plus_DocPermApply")
	List<DocPermApply> findByStatus(@Param("status") String status);

	/** 分页查询用户的权限申请列表
	 *
	 * @param page 分页参数
	 * @param userId 申请人用户ID
	 * @return 权限申请分页结果
	 */
	Page<DocPermApply> findByApplicantUserIdPage(Page<DocPermApply> page, @Param("userId") String userId);

	/** 分页查询所有权限申请
	 *
	 * @param page 分页参数
	 * @param status 申请状态（可选）
	 * @param keyword 关键词搜索
	 * @return 权限申请分页结果
	 */
	Page<DocPermApply> findAllPageWithFilters(
		Page<DocPermApply> page,
		@Param("status") String status,
		@Param("keyword") String keyword);

	/** 统计权限申请各状态数量
	 *
	 * @return 状态统计结果
	 */
	@Select("""
		SELECT
			COALESCE(SUM(CASE WHEN status = 'PENDING' THEN 1 ELSE 0 END), 0) AS pending,
			COALESCE(SUM(CASE WHEN status = 'APPROVED' THEN 1 ELSE 0 END), 0) AS approved,
			COALESCE(SUM(CASE WHEN status = 'REJECTED' THEN 1 ELSE 0 END), 0) AS rejected,
			COALESCE(SUM(CASE WHEN status = 'WITHDRAWN' THEN 1 ELSE 0 END), 0) AS withdrawn
		FROM doc_perm_apply
		""")
	DocPermApplyStatusCountsDTO selectStatusCounts();

	/** 按申请批次键查询权限申请列表
	 *
	 * @param applyKey 申请批次键
	 * @return 权限申请列表
	 */
	@Select("SELECT * FROM doc_perm_apply WHERE apply_key = #{applyKey} ORDER BY create_time ASC")
	@ResultMap("mybatis-plus_DocPermApply")
	List<DocPermApply> findByApplyKey(@Param("applyKey") String applyKey);

	/** 按申请批次键和审核状态查询权限申请列表
	 *
	 * @param applyKey 申请批次键
	 * @param status 审核状态
	 * @return 权限申请列表
	 */
	@Select("SELECT * FROM doc_perm_apply WHERE apply_key = #{applyKey} AND status = #{status} ORDER BY create_time ASC")
	@ResultMap("mybatis-plus_DocPermApply")
	List<DocPermApply> findByApplyKeyAndStatus(@Param("applyKey") String applyKey, @Param("status") String status);

	/** 统计树形权限申请单元总数
	 *
	 * @param status 审核状态（可选）
	 * @param keyword 关键词搜索（可选）
	 * @param applicantUserId 申请人用户ID
	 * @return 权限申请单元总数
	 */
	Long countTreeUnitsWithFilters(
		@Param("status") String status,
		@Param("keyword") String keyword,
		@Param("applicantUserId") String applicantUserId);

	/** 按分页查询树形权限申请单元键列表
	 *
	 * @param offset 偏移量
	 * @param pageSize 每页大小
	 * @param status 审核状态（可选）
	 * @param keyword 关键词搜索（可选）
	 * @param applicantUserId 申请人用户ID
	 * @return 权限申请单元键列表
	 */
	List<String> findTreeUnitKeysPage(
		@Param("offset") int offset,
		@Param("pageSize") int pageSize,
		@Param("status") String status,
		@Param("keyword") String keyword,
		@Param("applicantUserId") String applicantUserId);
}
