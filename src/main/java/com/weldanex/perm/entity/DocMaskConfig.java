/*
 * Maps one row of doc_mask_config, which holds the masking switches and their JSONB payloads,
 * watermark settings and the print setting for a document under a permission. autoResultMap = true
 * makes MyBatis-Plus build a result map, so each field's typeHandler is applied when rows are read
 * as well as when they are written. The class only stores values: it sets no defaults, copies
 * nothing in its getters and validates nothing.
 */
package com.weldanex.perm.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.weldanex.perm.handler.JsonbTypeHandler;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.type.StringTypeHandler;

/**
 * 文档脱敏配置表实体
 */
@TableName(value = "doc_mask_config", autoResultMap = true)
public class DocMaskConfig {

    /**
     * 脱敏配置ID
     */
    @TableId(type = IdType.ASSIGN_UUID)
    private String configId;

    /**
     * 档权ID
     */
    private String permId;

    /**
     * 文档ID
     */
    private String docId;

    /**
     * 关键词脱敏启用
     */
    private Boolean keywordMaskEnabled;

    /**
     * 脱敏关键词列表（JSONB格式）
     */
    @TableField(typeHandler = JsonbTypeHandler.class)
    private List<String> keywordList;

    /**
     * OFD区域脱敏启用
     */
    private Boolean ofdAreaMaskEnabled;

    /**
     * OFD脱敏区域列表（JSONB格式）
     */
    @TableField(typeHandler = JsonbTypeHandler.class)
    private List<Map<String, Object>> ofdAreaList;

    /**
     * OFD自定义标签脱敏启用
     */
    private Boolean ofdCustomTagMaskEnabled;

    /**
     * 自定义标签脱敏列表（JSONB格式）
     */
    @TableField(typeHandler = JsonbTypeHandler.class)
    private List<Map<String, Object>> ofdCustomTagList;

    /**
     * 水印启用
     */
    private Boolean watermarkEnabled;

    /**
     * 水印文字模板
     */
    private String watermarkText;

    /**
     * 水印透明度
     */
    private BigDecimal watermarkOpacity;

    /**
     * 水印字号
     */
    private Integer watermarkFontSize;

    /**
     * 水印角度
     */
    private Integer watermarkRotation;

    /**
     * 打印启用
     */
    private Boolean printEnabled;

    /**
     * 可见页码（按原文本存取，如 1-3,5）
     */
    @TableField(typeHandler = StringTypeHandler.class)
    private String visiblePages;

    /**
     * 配置是否生效
     */
    private Boolean isActive;

    /**
     * 创建时间
     */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /**
     * 更新时间
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    // ========== Getters and Setters ==========

    public String getConfigId() {
        // Null until insert, when MyBatis-Plus assigns a UUID string because of ASSIGN_UUID on the
        // field.
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getPermId() {
        return permId;
    }

    public void setPermId(String permId) {
        this.permId = permId;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    /**
     * Every switch here is a Boolean wrapper, so null from an empty column is a third state that
     * callers must handle separately from false.
     */
    public Boolean getKeywordMaskEnabled() {
        return keywordMaskEnabled;
    }

    public void setKeywordMaskEnabled(Boolean keywordMaskEnabled) {
        this.keywordMaskEnabled = keywordMaskEnabled;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this entity;
     * JsonbTypeHandler converts the list to and from the JSONB column.
     */
    public List<String> getKeywordList() {
        return keywordList;
    }

    public void setKeywordList(List<String> keywordList) {
        this.keywordList = keywordList;
    }

    public Boolean getOfdAreaMaskEnabled() {
        return ofdAreaMaskEnabled;
    }

    public void setOfdAreaMaskEnabled(Boolean ofdAreaMaskEnabled) {
        this.ofdAreaMaskEnabled = ofdAreaMaskEnabled;
    }

    /**
     * Each area is an untyped map read from the JSONB array, and this class fixes neither its keys
     * nor its value types.
     */
    public List<Map<String, Object>> getOfdAreaList() {
        return ofdAreaList;
    }

    public void setOfdAreaList(List<Map<String, Object>> ofdAreaList) {
        this.ofdAreaList = ofdAreaList;
    }

    public Boolean getOfdCustomTagMaskEnabled() {
        return ofdCustomTagMaskEnabled;
    }

    public void setOfdCustomTagMaskEnabled(Boolean ofdCustomTagMaskEnabled) {
        this.ofdCustomTagMaskEnabled = ofdCustomTagMaskEnabled;
    }

    public List<Map<String, Object>> getOfdCustomTagList() {
        return ofdCustomTagList;
    }

    public void setOfdCustomTagList(List<Map<String, Object>> ofdCustomTagList) {
        this.ofdCustomTagList = ofdCustomTagList;
    }

    public Boolean getWatermarkEnabled() {
        return watermarkEnabled;
    }

    public void setWatermarkEnabled(Boolean watermarkEnabled) {
        this.watermarkEnabled = watermarkEnabled;
    }

    public String getWatermarkText() {
        return watermarkText;
    }

    public void setWatermarkText(String watermarkText) {
        this.watermarkText = watermarkText;
    }

    /**
     * BigDecimal keeps the opacity as an exact decimal, so 0.3 stays 0.3 instead of becoming the
     * nearest binary double.
     */
    public BigDecimal getWatermarkOpacity() {
        return watermarkOpacity;
    }

    public void setWatermarkOpacity(BigDecimal watermarkOpacity) {
        this.watermarkOpacity = watermarkOpacity;
    }

    /**
     * Font size and rotation are plain Integers, and no unit or range is enforced here.
     */
    public Integer getWatermarkFontSize() {
        return watermarkFontSize;
    }

    public void setWatermarkFontSize(Integer watermarkFontSize) {
        this.watermarkFontSize = watermarkFontSize;
    }

    public Integer getWatermarkRotation() {
        return watermarkRotation;
    }

    public void setWatermarkRotation(Integer watermarkRotation) {
        this.watermarkRotation = watermarkRotation;
    }

    public Boolean getPrintEnabled() {
        return printEnabled;
    }

    public void setPrintEnabled(Boolean printEnabled) {
        this.printEnabled = printEnabled;
    }

    /**
     * Kept as raw text such as 1-3,5 through StringTypeHandler; nothing in this class parses the
     * ranges or checks them.
     */
    public String getVisiblePages() {
        return visiblePages;
    }

    public void setVisiblePages(String visiblePages) {
        this.visiblePages = visiblePages;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * Filled by MyBatis-Plus auto-fill on insert; updateTime is filled on insert and again on each
     * update.
     */
    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }
}
