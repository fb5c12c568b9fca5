/*
 * Maps the perm_dept_relation table through MyBatis-Plus; only the database-generated key is
 * mapped, so no other column is read or written through this class.
 */
package com.weldanex.perm.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

/**
 * 权限科室关联表实体
 */
@TableName("perm_dept_relation")
public class PermDeptRelation {

    /**
     * 主键ID
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    // ========== Getters and Setters ==========

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
