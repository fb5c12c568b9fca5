package com.weldanex.perm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.perm.entity.DocMaskApply;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;

/** 脱敏申请数据访问层 */
@Mapper
public interface DocMaskApplyMapper extends BaseMapper<DocMaskApply> {

	/** 按申请人查询脱敏申请列表
	 *
	 * @param userId 申请人用户ID
	 * @return 脱敏申请列表
	 */
	@Select("SELECT * FROM doc_mask_apply WHERE applicant_user_id = #{userId} ORDER BY create_time DESC")
	@ResultMap("mybatis-plus_DocMaskApply")
	List<DocMaskApply> findByApplicantUserId(@Param("userId") String userId);

	/** 按文件ID查询脱敏申请列表
	 *
	 * @param docId 文件ID
	 * @return 脱敏申请列表
	 */
	@Select("SELECT * FROM doc_mask_apply WHERE doc_id = #{docId} ORDER BY create_time DESC")
	@ResultMap("mybatis-plus_DocMaskApply")
	List<DocMaskApply> findByDocId(@Param("docId") String docId);

	/** 按审批状态查询脱敏申请列表
	 *
	 * @param status 审批状态
	 * @return 脱敏申请列表
	 */
	@Select("SELECT * FROM doc_mask_apply WHERE status = #{status} ORDER BY create_time DESC")
	@ResultMap("mybatis-plus_DocMaskApply")
	List<DocMaskApply> findByStatus(@Param("status") String status);

	/** 查询待审批的申请列表
	 *
	 * @return 待审批申请列表
	 */
	@Select("SELECT * FROM doc_mask_apply WHERE status = 'PENDING' ORDER BY create_time DESC")
	@ResultMap("mybatis-plus_DocMaskApply")
	List<DocMaskApply> findPendingApplies();

	/** 分页查询用户的脱敏申请列表
	 *
	 * @param page 分页参数
	 * @param userId 申请人用户ID
	 * @return 脱敏申请分页结果
	 */
	Page<DocMaskApply> findByApplicantUserIdPage(Page<DocMaskApply> page, @Param("userId") String userId);

}
