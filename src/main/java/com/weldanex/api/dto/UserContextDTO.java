/*
 * Serializable holder for a user's identity, type, department and role lists, with two derived
 * type checks. The lists are stored and returned as given, without copies, and any of them is null
 * until set.
 */
package com.weldanex.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

/**
 * 用户上下文（med-auth 返回）
 */
public class UserContextDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 用户ID
     */
    private String userId;

    /**
     * 用户类型：ADMIN / DOCTOR / PATIENT
     */
    private String userType;

    /**
     * 所属科室ID
     */
    private String deptId;

    /**
     * 角色ID列表
     */
    private List<String> roleIds;

    /**
     * 科室树ID列表（含下级）
     */
    private List<String> deptTreeIds;

    /**
     * 医生关联科室ID列表
     */
    private List<String> doctorDeptIds;

    /**
     * 医生关联科室编码列表
     */
    private List<String> doctorDeptCodes;

    /**
     * 是否管理员
     */
    @JsonIgnore
    public boolean isAdminRole() {
        // Exact, case-sensitive match against ADMIN, unlike the case-insensitive checks in
        // UserContextHolder, so a value of admin returns false here; a null userType also gives
        // false. @JsonIgnore keeps it from appearing as an adminRole property in JSON.
        return "ADMIN".equals(userType);
    }

    /**
     * 是否医生
     */
    @JsonIgnore
    public boolean isDoctor() {
        // Same exact, case-sensitive comparison against DOCTOR: null or any other casing gives
        // false, and @JsonIgnore keeps it out of JSON.
        return "DOCTOR".equals(userType);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public List<String> getRoleIds() {
        return roleIds;
    }

    public void setRoleIds(List<String> roleIds) {
        this.roleIds = roleIds;
    }

    public List<String> getDeptTreeIds() {
        return deptTreeIds;
    }

    public void setDeptTreeIds(List<String> deptTreeIds) {
        this.deptTreeIds = deptTreeIds;
    }

    public List<String> getDoctorDeptIds() {
        return doctorDeptIds;
    }

    public void setDoctorDeptIds(List<String> doctorDeptIds) {
        this.doctorDeptIds = doctorDeptIds;
    }

    public List<String> getDoctorDeptCodes() {
        return doctorDeptCodes;
    }

    public void setDoctorDeptCodes(List<String> doctorDeptCodes) {
        this.doctorDeptCodes = doctorDeptCodes;
    }
}
