/*
 * Request body for sending an in-site message to a list of users: type, interaction flag,
 * recipients, title and content. Accessors store and return values unchanged.
 */
package com.weldanex.api.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 站内消息发送请求（med-message）
 */
public class MessageSendDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 消息类型
     */
    private Integer type;

    /**
     * 是否互动消息：0 否，1 是
     */
    private Integer isInteraction;

    /**
     * 接收人用户ID列表
     */
    private List<String> userIds;

    /**
     * 消息标题
     */
    private String title;

    /**
     * 消息内容
     */
    private String content;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * An Integer rather than a boolean, so besides 0 and 1 it can hold null or any other number;
     * nothing here restricts it.
     */
    public Integer getIsInteraction() {
        return isInteraction;
    }

    public void setIsInteraction(Integer isInteraction) {
        this.isInteraction = isInteraction;
    }

    /**
     * Returns the stored recipient list itself; null and empty lists are both accepted.
     */
    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
