package com.weldanex.perm.mq;

import com.weldanex.common.mq.MessageProducer;

import java.util.Map;

import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * RabbitMQ 消息发送实现
 * 实现 MessageProducer 接口
 */
public class RabbitMessageProducer implements MessageProducer {

    private final RabbitTemplate rabbitTemplate;

    public RabbitMessageProducer(RabbitTemplate rabbitTemplate) {
        this.rabbitTemplate = rabbitTemplate;
    }

    @Override
    public void send(String exchange, String routingKey, Object message) {
        rabbitTemplate.convertAndSend(exchange, routingKey, message);
    }

    /**
     * 延迟发送消息
     *
     * @param exchange    交换机
     * @param routingKey  路由键
     * @param message     消息体
     * @param delayMillis 延迟时间（毫秒）
     */
    public void sendWithDelay(String exchange, String routingKey, Object message, long delayMillis) {
        // setDelayLong writes the x-delay header. The delay only takes effect if the target
        // exchange honours that header.
        rabbitTemplate.convertAndSend(exchange, routingKey, message, amqpMessage -> {
            amqpMessage.getMessageProperties().setDelayLong(delayMillis);
            return amqpMessage;
        });
    }

    /**
     * 发送带额外headers的消息
     *
     * @param exchange   交换机
     * @param routingKey 路由键
     * @param message    消息体
     * @param headers    消息 headers
     */
    public void send(String exchange, String routingKey, Object message, Map<String, Object> headers) {
        rabbitTemplate.convertAndSend(exchange, routingKey, message, amqpMessage -> {
            // Null or empty headers leave the message unchanged. Given headers overwrite any
            // same-named headers the converter already set.
            if (headers != null && !headers.isEmpty()) {
                amqpMessage.getMessageProperties().getHeaders().putAll(headers);
            }
            return amqpMessage;
        });
    }
}
