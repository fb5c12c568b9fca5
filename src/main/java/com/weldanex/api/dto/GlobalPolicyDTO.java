/*
 * Carries one global display policy between layers: switches for keyword masking, OFD area
 * masking, OFD custom tag masking, watermarking and printing, the data each switch uses, and the
 * policy's activity and version. The keyword, area and custom tag lists pair with their Boolean
 * switches. The area and tag entries reuse the item types nested in DocMaskConfigDTO. Every
 * accessor reads or writes its field directly, with no checks, defaults or copies. Any Boolean or
 * number may therefore be null, and callers decide what null means.
 */
package com.weldanex.api.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 全局显示策略 DTO（GLOBAL_DEFAULT 单行）
 */
public class GlobalPolicyDTO implements Serializable {

    /**
     * Fixed at 1 for Java serialization; changing it makes instances written under the old value
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 策略键（固定为 GLOBAL_DEFAULT）
     */
    private String policyKey;

    /**
     * 是否启用关键词遮掩
     */
    private Boolean keywordMaskEnabled;

    /**
     * 关键词列表
     */
    private List<String> keywordList;

    /**
     * 是否启用 OFD 区域遮掩
     */
    private Boolean ofdAreaMaskEnabled;

    /**
     * OFD 区域遮掩列表
     */
    private List<DocMaskConfigDTO.OfdAreaMaskItem> ofdAreaList;

    /**
     * 是否启用 OFD 自定义标签遮掩
     */
    private Boolean ofdCustomTagMaskEnabled;

    /**
     * OFD 自定义标签遮掩列表
     */
    private List<DocMaskConfigDTO.OfdCustomTagMaskItem> ofdCustomTagList;

    /**
     * 是否启用水印
     */
    private Boolean watermarkEnabled;

    /**
     * 水印文本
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
     * 水印旋转角度
     */
    private Integer watermarkRotation;

    /**
     * 是否允许打印
     */
    private Boolean printEnabled;

    /**
     * 可见页码（JSON 数组或逗号分隔字符串）
     */
    private String visiblePages;

    /**
     * 是否激活
     */
    private Boolean isActive;

    /**
     * 策略版本
     */
    private Integer version;

    public String getPolicyKey() {
        return policyKey;
    }

    public void setPolicyKey(String policyKey) {
        this.policyKey = policyKey;
    }

    public Boolean getKeywordMaskEnabled() {
        return keywordMaskEnabled;
    }

    public void setKeywordMaskEnabled(Boolean keywordMaskEnabled) {
        this.keywordMaskEnabled = keywordMaskEnabled;
    }

    /**
     * Returns the stored list itself, not a copy, so edits through the result change this DTO.
     */
    public List<String> getKeywordList() {
        return keywordList;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up here; null is
     * accepted.
     */
    public void setKeywordList(List<String> keywordList) {
        this.keywordList = keywordList;
    }

    public Boolean getOfdAreaMaskEnabled() {
        return ofdAreaMaskEnabled;
    }

    public void setOfdAreaMaskEnabled(Boolean ofdAreaMaskEnabled) {
        this.ofdAreaMaskEnabled = ofdAreaMaskEnabled;
    }

    public List<DocMaskConfigDTO.OfdAreaMaskItem> getOfdAreaList() {
        return ofdAreaList;
    }

    public void setOfdAreaList(List<DocMaskConfigDTO.OfdAreaMaskItem> ofdAreaList) {
        this.ofdAreaList = ofdAreaList;
    }

    public Boolean getOfdCustomTagMaskEnabled() {
        return ofdCustomTagMaskEnabled;
    }

    public void setOfdCustomTagMaskEnabled(Boolean ofdCustomTagMaskEnabled) {
        this.ofdCustomTagMaskEnabled = ofdCustomTagMaskEnabled;
    }

    public List<DocMaskConfigDTO.OfdCustomTagMaskItem> getOfdCustomTagList() {
        return ofdCustomTagList;
    }

    public void setOfdCustomTagList(List<DocMaskConfigDTO.OfdCustomTagMaskItem> ofdCustomTagList) {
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
     * Opacity is held as BigDecimal, so a value such as 0.3 keeps its exact decimal form; no range
     * is enforced here.
     */
    public BigDecimal getWatermarkOpacity() {
        return watermarkOpacity;
    }

    public void setWatermarkOpacity(BigDecimal watermarkOpacity) {
        this.watermarkOpacity = watermarkOpacity;
    }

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
     * Returned exactly as stored; turning the JSON array or comma form into page numbers is left
     * to whoever reads this value.
     */
    public String getVisiblePages() {
        return visiblePages;
    }

    public void setVisiblePages(String visiblePages) {
        this.visiblePages = visiblePages;
    }

    /**
     * The getIsActive/setIsActive pair makes bean-based JSON mapping expose the property as
     * isActive, matching the field name.
     */
    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public Integer getVersion() {
        return version;
    }

    /**
     * Stored as given; nothing here increments or compares it.
     */
    public void setVersion(Integer version) {
        this.version = version;
    }
}
