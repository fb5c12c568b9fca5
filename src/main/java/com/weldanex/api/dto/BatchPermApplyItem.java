/*
 * Holds the per-document part of a batch permission application: which document, and the page,
 * mask and environment limits requested for it. The permission flags and the expiry are absent
 * here and come from the enclosing batch request.
 */
package com.weldanex.api.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 批量申请中的单个文档项
 */
public class BatchPermApplyItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 文档ID
     */
    private String docId;

    /**
     * 文档标题
     */
    private String docTitle;

    /**
     * 申请的可见页码列表
     */
    private List<Integer> visiblePages;

    /**
     * 申请的遮掩配置
     */
    private DocMaskConfigDTO maskConfig;

    /**
     * 申请的环境限制
     */
    private Map<String, Object> envLimit;

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getDocTitle() {
        return docTitle;
    }

    public void setDocTitle(String docTitle) {
        this.docTitle = docTitle;
    }

    /**
     * Pages are held as a list of Integers here, unlike the single string form used in
     * DocMaskConfigDTO. The list is stored and returned by reference.
     */
    public List<Integer> getVisiblePages() {
        return visiblePages;
    }

    public void setVisiblePages(List<Integer> visiblePages) {
        this.visiblePages = visiblePages;
    }

    public DocMaskConfigDTO getMaskConfig() {
        return maskConfig;
    }

    public void setMaskConfig(DocMaskConfigDTO maskConfig) {
        this.maskConfig = maskConfig;
    }

    public Map<String, Object> getEnvLimit() {
        return envLimit;
    }

    public void setEnvLimit(Map<String, Object> envLimit) {
        this.envLimit = envLimit;
    }
}
