/*
 * Exposes only generic BaseMapper CRUD operations for PermDeptRelation entities, adding no custom
 * queries.
 */
package com.weldanex.perm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.perm.entity.PermDeptRelation;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PermDeptRelationMapper extends BaseMapper<PermDeptRelation> {

}
