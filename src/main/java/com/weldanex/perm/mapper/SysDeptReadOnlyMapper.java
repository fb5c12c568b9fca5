/*
 * Reads department rows from sys_dept and limits both custom queries to status 'ACTIVE'; the list
 * query orders by sort_order, and the code query returns at most one row through LIMIT 1.
 */
package com.weldanex.perm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.perm.entity.SysDeptReadOnly;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * selectActiveByCode has one unannotated parameter, which MyBatis binds to #{deptCode} whatever
 * its name.
 */
@Mapper
public interface SysDeptReadOnlyMapper extends BaseMapper<SysDeptReadOnly> {

	/** 查询所有启用中的部门，按排序号升序返回
	 *
	 * @return 启用中的部门列表
	 */
	@Select("SELECT * FROM sys_dept WHERE status = 'ACTIVE' ORDER BY sort_order")
	List<SysDeptReadOnly> selectAllActive();

	/** 按科室编码查询启用中的部门
	 *
	 * @param deptCode 科室编码
	 * @return 启用中的部门，无匹配时返回 null
	 */
	@Select("SELECT * FROM sys_dept WHERE dept_code = #{deptCode} AND status = 'ACTIVE' LIMIT 1")
	SysDeptReadOnly selectActiveByCode(String deptCode);

}
