/*
 * A single serializable view object stands for both kinds of node in a share tree: a batch group
 * that sums up several shares, and a leaf that describes one permission record on one document.
 * Which fields are filled depends on the role, so a consumer must check isGroup before reading
 * either set. Fields of the other role are left null, since every field is a boxed type or a
 * reference. The children list nests the same type, so one class describes the whole tree, and
 * both timestamps are written to JSON with a fixed second-precision pattern.
 */
package com.weldanex.api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/**
 * 分享树节点 VO（shareKey 分组节点与分享叶子节点共用）
 */
public class ShareTreeNodeVO implements Serializable {

    /**
     * Fixed serialization version: Java deserialization rejects a stream whose version differs, so
     * change it only when earlier serialized forms must stop being readable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 是否分组节点
     */
    private Boolean isGroup;

    /**
     * 节点唯一键（分组为 G_{shareKey}，叶子为 permId）
     */
    private String nodeKey;

    /**
     * 批次分享键（分组节点）
     */
    private String shareKey;

    /**
     * 所属批次分享键（叶子节点）
     */
    private String shareKeyOfItem;

    /**
     * 分享名称
     */
    private String shareName;

    /**
     * 分享人ID
     */
    private String sharerId;

    /**
     * 分享人姓名
     */
    private String sharerName;

    /**
     * 分享人类型
     */
    private String sharerType;

    /**
     * 被分享人ID
     */
    private String targetUserId;

    /**
     * 被分享人姓名
     */
    private String targetUserName;

    /**
     * 分享留言
     */
    private String shareMessage;

    /**
     * 组内文档数
     */
    private Integer docCount;

    /**
     * 组内有效数
     */
    private Integer activeCount;

    /**
     * 组内已撤销数
     */
    private Integer revokedCount;

    /**
     * 权限记录ID（叶子节点）
     */
    private String permId;

    /**
     * 文档ID
     */
    private String docId;

    /**
     * 文档标题
     */
    private String docTitle;

    /**
     * 状态：ACTIVE / REVOKED
     */
    private String status;

    /**
     * 脱敏级别
     */
    private String desensitizeLevel;

    /**
     * 授权过期时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime expireTime;

    /**
     * 可读权限
     */
    private Boolean canRead;

    /**
     * 可下载权限
     */
    private Boolean canDownload;

    /**
     * 可打印权限
     */
    private Boolean canPrint;

    /**
     * 可批注权限
     */
    private Boolean canAnnotate;

    /**
     * 创建时间（分组取组内最早）
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime createTime;

    /**
     * 子节点（叶子节点为空）
     */
    private List<ShareTreeNodeVO> children;

    /**
     * Because the getter is named getIsGroup on a Boolean wrapper, Jackson exposes the property as
     * isGroup rather than group, so renaming the getter would change the JSON key. It returns null
     * when the role was never set, and unboxing that null directly would throw, so compare with
     * Boolean.TRUE instead.
     */
    public Boolean getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(Boolean isGroup) {
        this.isGroup = isGroup;
    }

    public String getNodeKey() {
        return nodeKey;
    }

    public void setNodeKey(String nodeKey) {
        this.nodeKey = nodeKey;
    }

    public String getShareKey() {
        return shareKey;
    }

    public void setShareKey(String shareKey) {
        this.shareKey = shareKey;
    }

    public String getShareKeyOfItem() {
        return shareKeyOfItem;
    }

    public void setShareKeyOfItem(String shareKeyOfItem) {
        this.shareKeyOfItem = shareKeyOfItem;
    }

    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public String getSharerId() {
        return sharerId;
    }

    public void setSharerId(String sharerId) {
        this.sharerId = sharerId;
    }

    public String getSharerName() {
        return sharerName;
    }

    public void setSharerName(String sharerName) {
        this.sharerName = sharerName;
    }

    public String getSharerType() {
        return sharerType;
    }

    public void setSharerType(String sharerType) {
        this.sharerType = sharerType;
    }

    public String getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(String targetUserId) {
        this.targetUserId = targetUserId;
    }

    public String getTargetUserName() {
        return targetUserName;
    }

    public void setTargetUserName(String targetUserName) {
        this.targetUserName = targetUserName;
    }

    public String getShareMessage() {
        return shareMessage;
    }

    public void setShareMessage(String shareMessage) {
        this.shareMessage = shareMessage;
    }

    /**
     * Returns null, not zero, when the count was never set, as on a leaf, so unboxing it directly
     * would throw.
     */
    public Integer getDocCount() {
        return docCount;
    }

    public void setDocCount(Integer docCount) {
        this.docCount = docCount;
    }

    /**
     * Nothing here ties activeCount and revokedCount to docCount; whatever builds the group must
     * keep them consistent, for example 5 documents with 3 active and 2 revoked.
     */
    public Integer getActiveCount() {
        return activeCount;
    }

    public void setActiveCount(Integer activeCount) {
        this.activeCount = activeCount;
    }

    public Integer getRevokedCount() {
        return revokedCount;
    }

    public void setRevokedCount(Integer revokedCount) {
        this.revokedCount = revokedCount;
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

    public String getDocTitle() {
        return docTitle;
    }

    public void setDocTitle(String docTitle) {
        this.docTitle = docTitle;
    }

    /**
     * A plain string that nothing in this class restricts to particular values, so comparisons
     * should allow for other values or null.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDesensitizeLevel() {
        return desensitizeLevel;
    }

    public void setDesensitizeLevel(String desensitizeLevel) {
        this.desensitizeLevel = desensitizeLevel;
    }

    public LocalDateTime getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(LocalDateTime expireTime) {
        this.expireTime = expireTime;
    }

    public Boolean getCanRead() {
        return canRead;
    }

    public void setCanRead(Boolean canRead) {
        this.canRead = canRead;
    }

    public Boolean getCanDownload() {
        return canDownload;
    }

    public void setCanDownload(Boolean canDownload) {
        this.canDownload = canDownload;
    }

    public Boolean getCanPrint() {
        return canPrint;
    }

    public void setCanPrint(Boolean canPrint) {
        this.canPrint = canPrint;
    }

    public Boolean getCanAnnotate() {
        return canAnnotate;
    }

    public void setCanAnnotate(Boolean canAnnotate) {
        this.canAnnotate = canAnnotate;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    /**
     * Returns the stored reference, so adding to it changes this node's subtree; it stays null
     * until setChildren is called.
     */
    public List<ShareTreeNodeVO> getChildren() {
        return children;
    }

    /**
     * Stores the given list without copying, so the caller and this node share it afterwards. The
     * tree must stay free of cycles, since JSON serialization walks children recursively.
     */
    public void setChildren(List<ShareTreeNodeVO> children) {
        this.children = children;
    }
}
