/*
 * Gives MyBatis-Plus CRUD access to DocPermissionIndex rows through inherited BaseMapper methods
 * only.
 */
package com.weldanex.perm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.perm.entity.DocPermissionIndex;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DocPermissionIndexMapper extends BaseMapper<DocPermissionIndex> {
}
