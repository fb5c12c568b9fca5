/*
 * Provides inherited BaseMapper create, read, update and delete operations for PermPolicy
 * entities.
 */
package com.weldanex.perm.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.perm.entity.PermPolicy;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PermPolicyMapper extends BaseMapper<PermPolicy> {

}
