/*
 * Describes how one document is masked and marked under a permission: keyword masking, OFD area
 * masking, OFD custom tag masking, watermarking, printing and visible pages. Each masking kind
 * pairs an enable flag with its own list. The flag and the list are independent fields, so a list
 * can be filled while its flag is false or null. The class only stores the settings: applying them
 * to a document is not done here, and nothing validates ranges or consistency between fields.
 */
package com.weldanex.api.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 文档遮掩配置 DTO（关键词 / OFD 区域 / 自定义标签 / 水印 / 打印 / 可见页）
 */
public class DocMaskConfigDTO implements Serializable {

    /**
     * Fixed version for Java serialization. The nested item classes carry their own version, and
     * each must stay unchanged for earlier serialized instances to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 配置ID
     */
    private String configId;

    /**
     * 权限记录ID
     */
    private String permId;

    /**
     * 文档ID
     */
    private String docId;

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
    private List<OfdAreaMaskItem> ofdAreaList;

    /**
     * 是否启用 OFD 自定义标签遮掩
     */
    private Boolean ofdCustomTagMaskEnabled;

    /**
     * OFD 自定义标签遮掩列表
     */
    private List<OfdCustomTagMaskItem> ofdCustomTagList;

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

    public String getConfigId() {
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
     * The enable flags are Boolean wrappers, so each can be null as well as true or false.
     * Unboxing a null flag directly throws NullPointerException.
     */
    public Boolean getKeywordMaskEnabled() {
        return keywordMaskEnabled;
    }

    public void setKeywordMaskEnabled(Boolean keywordMaskEnabled) {
        this.keywordMaskEnabled = keywordMaskEnabled;
    }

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

    public List<OfdAreaMaskItem> getOfdAreaList() {
        return ofdAreaList;
    }

    public void setOfdAreaList(List<OfdAreaMaskItem> ofdAreaList) {
        this.ofdAreaList = ofdAreaList;
    }

    public Boolean getOfdCustomTagMaskEnabled() {
        return ofdCustomTagMaskEnabled;
    }

    public void setOfdCustomTagMaskEnabled(Boolean ofdCustomTagMaskEnabled) {
        this.ofdCustomTagMaskEnabled = ofdCustomTagMaskEnabled;
    }

    public List<OfdCustomTagMaskItem> getOfdCustomTagList() {
        return ofdCustomTagList;
    }

    public void setOfdCustomTagList(List<OfdCustomTagMaskItem> ofdCustomTagList) {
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
     * Opacity is a BigDecimal, so a value such as 0.3 keeps its exact decimal digits rather than a
     * binary double approximation. No range is enforced here.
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

    /**
     * Rotation and font size are plain Integers stored as given. This class does not fix the unit
     * of rotation.
     */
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
     * Pages are held here as one string, unlike the List<Integer> pages used in the apply and
     * approve requests, so a value such as [1,2,3] or 1,2,3 must be parsed by whoever reads it.
     */
    public String getVisiblePages() {
        return visiblePages;
    }

    public void setVisiblePages(String visiblePages) {
        this.visiblePages = visiblePages;
    }

    /**
     * OFD 区域遮掩项
     */
    public static class OfdAreaMaskItem implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * 页码索引
         */
        private Integer pageIndex;

        /**
         * 遮掩区域边界
         */
        private Object boundary;

        /**
         * 遮掩颜色
         */
        private Object color;

        /**
         * pageIndex is stored as given. This class does not decide whether it counts from 0 or
         * from 1.
         */
        public Integer getPageIndex() {
            return pageIndex;
        }

        public void setPageIndex(Integer pageIndex) {
            this.pageIndex = pageIndex;
        }

        /**
         * boundary and color are typed Object, so Jackson binds their JSON as nested maps, lists,
         * strings or numbers, and no shape is checked here. Code that reads them must inspect the
         * runtime type.
         */
        public Object getBoundary() {
            return boundary;
        }

        public void setBoundary(Object boundary) {
            this.boundary = boundary;
        }

        public Object getColor() {
            return color;
        }

        public void setColor(Object color) {
            this.color = color;
        }
    }

    /**
     * OFD 自定义标签遮掩项
     */
    public static class OfdCustomTagMaskItem implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * 自定义标签名
         */
        private String tagName;

        /**
         * 页码索引
         */
        private Integer pageIndex;

        /**
         * A custom tag item pairs a tag name with a page index. Both are stored as given, and a
         * null page index is allowed.
         */
        public String getTagName() {
            return tagName;
        }

        public void setTagName(String tagName) {
            this.tagName = tagName;
        }

        public Integer getPageIndex() {
            return pageIndex;
        }

        public void setPageIndex(Integer pageIndex) {
            this.pageIndex = pageIndex;
        }
    }
}
