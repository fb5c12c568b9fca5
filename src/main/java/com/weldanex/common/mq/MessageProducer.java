package com.weldanex.common.mq;

/**
 * 消息发送接口
 */
public interface MessageProducer {

    /**
     * 发送消息
     *
     * @param exchange   交换机
     * @param routingKey 路由键
     * @param message    消息体
     */
    void send(String exchange, String routingKey, Object message);
}
