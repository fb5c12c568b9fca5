package com.weldanex.perm.engine.env;

import com.weldanex.perm.model.dto.ActionContext;

import java.util.Map;

/**
 * ABAC 环境属性评估器接口
 * <p>
 * 职责: 评估网络/终端/时间等环境属性约束
 */
public interface AbacEnvEvaluator {

    /**
     * 评估环境属性约束
     *
     * @param envConstraints 环境约束 Map (来自策略的 envConstraints 字段)
     * @param context        动作上下文 (含客户端IP、设备指纹等)
     * @return true=通过校验, false=拒绝
     */
    boolean evaluate(Map<String, Object> envConstraints, ActionContext context);

    /**
     * 获取评估失败时的拒绝原因
     *
     * @return 拒绝原因描述
     */
    String getDenyReason();
}
