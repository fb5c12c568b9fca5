/*
 * Collects the outcome of a batch approval in which each application can succeed or fail on its
 * own. A caller creates the result with of, then records each item through addSuccess or
 * addFailed. The success and failure counts are derived from the sizes of the two lists rather
 * than stored.
 */
package com.weldanex.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 批量审批结果（部分成功模型）
 */
public class BatchPermActionResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 批量操作标识（整组审批时为 applyKey）
     */
    private String batchId;

    /**
     * 待处理总数
     */
    private int totalCount;

    /**
     * 成功明细
     */
    private final List<DocPermApplyDTO> successItems = new ArrayList<>();

    /**
     * 失败明细
     */
    private final List<FailedItem> failedItems = new ArrayList<>();

    /**
     * 创建空结果
     */
    public static BatchPermActionResult of(String batchId, int totalCount) {
        // totalCount is set once here and is never compared with the lists. For example, of("K",
        // 3) followed by two addSuccess calls and one addFailed call gives counts of 2 and 1
        // against a total of 3, and nothing ties the total to the additions.
        BatchPermActionResult result = new BatchPermActionResult();
        result.batchId = batchId;
        result.totalCount = totalCount;
        return result;
    }

    /**
     * 记录一条成功
     */
    public void addSuccess(DocPermApplyDTO item) {
        // Neither add method checks for null or duplicates. Each call appends one entry, in call
        // order.
        successItems.add(item);
    }

    /**
     * 记录一条失败
     */
    public void addFailed(String applyId, String failReason) {
        failedItems.add(new FailedItem(applyId, failReason));
    }

    public int getSuccessCount() {
        return successItems.size();
    }

    public int getFailedCount() {
        return failedItems.size();
    }

    public String getBatchId() {
        return batchId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Returns the live internal list, so callers can change the result through it. The lists are
     * final and start empty, so they are never null.
     */
    public List<DocPermApplyDTO> getSuccessItems() {
        return successItems;
    }

    public List<FailedItem> getFailedItems() {
        return failedItems;
    }

    /**
     * 失败明细项
     */
    public static class FailedItem implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * 申请ID
         */
        private String applyId;

        /**
         * 失败原因
         */
        private String failReason;

        /**
         * FailedItem has no setters, so its fields are fixed at construction.
         */
        public FailedItem(String applyId, String failReason) {
            this.applyId = applyId;
            this.failReason = failReason;
        }

        public String getApplyId() {
            return applyId;
        }

        public String getFailReason() {
            return failReason;
        }
    }
}
