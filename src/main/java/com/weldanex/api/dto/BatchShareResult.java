/*
 * Reports a batch share made under one shared key, naming the batch and listing the records that
 * were created.
 */
package com.weldanex.api.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 批量分享结果（部分成功模型，含顶层 shareKey）
 */
public class BatchShareResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 批次分享键
     */
    private String shareKey;

    /**
     * 分享名称
     */
    private String shareName;

    /**
     * 分享留言
     */
    private String shareMessage;

    /**
     * 成功条数
     */
    private Integer successCount;

    /**
     * 请求文档总数
     */
    private Integer totalCount;

    /**
     * 成功的分享记录
     */
    private List<DocShareDTO> records;

    public String getShareKey() {
        return shareKey;
    }

    public void setShareKey(String shareKey) {
        this.shareKey = shareKey;
    }

    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public String getShareMessage() {
        return shareMessage;
    }

    public void setShareMessage(String shareMessage) {
        this.shareMessage = shareMessage;
    }

    /**
     * successCount and totalCount are stored as set, not derived from records, so keeping
     * successCount equal to the size of the records list is up to the code that fills this result.
     * For example, three requested documents with two shared would give a totalCount of 3, a
     * successCount of 2 and two records.
     */
    public Integer getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(Integer successCount) {
        this.successCount = successCount;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public List<DocShareDTO> getRecords() {
        return records;
    }

    public void setRecords(List<DocShareDTO> records) {
        this.records = records;
    }
}
