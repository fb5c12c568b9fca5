/*
 * Wires the RabbitMQ side of the permission service. A JSON converter and a MessageProducer over
 * RabbitTemplate handle outgoing messages, and a durable direct exchange is bound to a durable
 * queue by a fixed routing key for archived-document messages. A durable inbound queue takes its
 * name from configuration. A listener container consumes that queue and passes each body, as text,
 * to a ForeignPermissionListener built with the mapper, Redis service, ObjectMapper and producer.
 */
package com.weldanex.perm.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.common.mq.MessageProducer;
import com.weldanex.perm.listener.ForeignPermissionListener;
import com.weldanex.perm.mapper.DocForeignIndexMapper;
import com.weldanex.perm.mq.RabbitMessageProducer;
import com.weldanex.perm.service.IPermissionRedisService;

import java.nio.charset.StandardCharsets;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * RabbitMQ 配置：消息发送者、跨院授权监听队列、文档归档同步交换机
 */
@Configuration
public class RabbitMqConfig {

    /** 外院文档同步交换机（ForeignPermissionListener 发送） */
    public static final String DOC_ARCHIVED_EXCHANGE = "doc.archived.exchange";
    /**
     * A direct exchange routes only on an exact key match, so publishers must use this exact
     * string for messages to reach the queue bound below.
     */
    public static final String DOC_ARCHIVED_ROUTING_KEY = "doc.archived";
    public static final String DOC_ARCHIVED_QUEUE = "doc.archived.queue";

    /**
     * JSON 消息转换器：RabbitTemplate 发送的 Map 以 JSON 发出
     */
    @Bean
    public MessageConverter jsonMessageConverter() {
        return new Jackson2JsonMessageConverter();
    }

    @Bean
    public MessageProducer messageProducer(RabbitTemplate rabbitTemplate) {
        return new RabbitMessageProducer(rabbitTemplate);
    }

    @Bean
    public DirectExchange docArchivedExchange() {
        // Durable, so it survives a broker restart; autoDelete false keeps it after its last
        // binding is removed.
        return new DirectExchange(DOC_ARCHIVED_EXCHANGE, true, false);
    }

    @Bean
    public Queue docArchivedQueue() {
        // Durable, and with this constructor neither exclusive nor auto-deleted.
        return new Queue(DOC_ARCHIVED_QUEUE, true);
    }

    @Bean
    public Binding docArchivedBinding(Queue docArchivedQueue, DirectExchange docArchivedExchange) {
        return BindingBuilder.bind(docArchivedQueue).to(docArchivedExchange).with(DOC_ARCHIVED_ROUTING_KEY);
    }

    /**
     * 跨院授权（ESB）消息队列
     */
    @Bean
    public Queue foreignPermissionQueue(@Value("${perm.foreign.queue}") String queueName) {
        // Resolved from perm.foreign.queue at startup. Without a value for that key the context
        // fails to start, because the placeholder has no default.
        return new Queue(queueName, true);
    }

    @Bean
    public ForeignPermissionListener foreignPermissionListener(DocForeignIndexMapper docForeignIndexMapper,
                                                               IPermissionRedisService permissionRedisService,
                                                               ObjectMapper objectMapper,
                                                               MessageProducer messageProducer) {
        return new ForeignPermissionListener(docForeignIndexMapper, permissionRedisService, objectMapper, messageProducer);
    }

    /**
     * 监听跨院授权队列：消息体不论内容类型均按文本交给 handleMessage
     */
    @Bean
    public SimpleMessageListenerContainer foreignPermissionListenerContainer(ConnectionFactory connectionFactory,
                                                                             Queue foreignPermissionQueue,
                                                                             ForeignPermissionListener listener) {
        SimpleMessageListenerContainer container = new SimpleMessageListenerContainer(connectionFactory);
        container.setQueues(foreignPermissionQueue);
        // The raw bytes are decoded as UTF-8 directly, bypassing the JSON converter, so a sender
        // using another charset would yield garbled text.
        container.setMessageListener(message ->
                listener.handleMessage(new String(message.getBody(), StandardCharsets.UTF_8)));
        return container;
    }
}
