/*
 * Creates subscribe or pull consumers after validating credentials and configuration, and keeps
 * each one in a concurrent map keyed by consumer id. Both creation paths are synchronized on the
 * single factory instance, so the map lookup and insert happen as one step. A consumer id combines
 * the access key's hash, the group id and a random UUID. If an id is already held by the other
 * consumer type, creation fails with ClientException.
 */
package com.taltevik.jcq.client.consumer;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.client.consumer.impl.DefaultPullConsumerImpl;
import com.taltevik.jcq.client.consumer.impl.DefaultSubscribeConsumerImpl;
import com.taltevik.jcq.common.utils.StringUtils;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerFactory {

    private static final Logger logger = LoggerFactory.getLogger(ConsumerFactory.class);

    /**
     * Reachable both directly and through getInstance; the private constructor keeps it the only
     * instance.
     */
    public static final ConsumerFactory instance = new ConsumerFactory();

    private ConcurrentMap<String/*consumerId*/, Consumer> consumers = new ConcurrentHashMap<>();

    private ConsumerFactory() {

    }

    public static ConsumerFactory getInstance() {
        return instance;
    }

    /**
     * Builds a default ConsumerConfig with only the group id set. A null or empty group id is then
     * rejected by validate in the overload.
     */
    public SubscribeConsumer createSubscribeConsumer(String accessKey, String secretKey, String consumerGroupId) throws ClientException {
        ConsumerConfig consumerConfig = new ConsumerConfig();
        consumerConfig.setConsumerGroupId(consumerGroupId);
        return createSubscribeConsumer(accessKey, secretKey, consumerConfig);
    }

    public synchronized SubscribeConsumer createSubscribeConsumer(String accessKey, String secretKey,
                                                                  ConsumerConfig consumerConfig) throws ClientException {
        validateParameters(accessKey, secretKey, consumerConfig);
        // The key is trimmed before hashing and before it is passed to the consumer, so keys that
        // differ only by surrounding spaces give the same hash part.
        String consumerId = getConsumerId(accessKey.trim(), consumerConfig);
        Consumer consumer = consumers.get(consumerId);
        if (consumer == null) {
            consumer = new DefaultSubscribeConsumerImpl(accessKey.trim(), secretKey.trim(), consumerId, consumerConfig);
            consumers.put(consumerId, consumer);
            logger.debug("Consumer {} is created with parameters:{}", consumerId, consumerConfig);
        } else if (!(consumer instanceof SubscribeConsumer)) {
            String msg = String.format("consumerId [%s] is occupied by a consumer with different consume type", consumerId);
            logger.warn(msg);
            throw new ClientException(msg);
        }
        return (SubscribeConsumer) consumer;
    }

    public PullConsumer createPullConsumer(String accessKey, String secretKey, String consumerGroupId)
            throws ClientException {
        ConsumerConfig consumerConfig = new ConsumerConfig();
        consumerConfig.setConsumerGroupId(consumerGroupId);
        return createPullConsumer(accessKey, secretKey, consumerConfig);
    }

    public synchronized PullConsumer createPullConsumer(String accessKey, String secretKey,
                                                        ConsumerConfig consumerConfig) throws ClientException {
        validateParameters(accessKey, secretKey, consumerConfig);
        String consumerId = getConsumerId(accessKey.trim(), consumerConfig);
        Consumer consumer = consumers.get(consumerId);
        if (consumer == null) {
            consumer = new DefaultPullConsumerImpl(accessKey.trim(), secretKey.trim(), consumerId, consumerConfig);
            consumers.put(consumerId, consumer);
            logger.debug("Consumer {} is created with parameters:{}", consumerId, consumerConfig);
        } else if (!(consumer instanceof PullConsumer)) {
            String msg = String.format("consumerId [%s] is occupied by a consumer with different consume type", consumerId);
            logger.warn(msg);
            throw new ClientException(msg);
        }
        return (PullConsumer) consumer;
    }

    private String getConsumerId(String accessKey, ConsumerConfig consumerConfig) throws ClientException {
        // The format is accessKeyHash@groupId@uuid. String.hashCode may be negative, so the id can
        // start with '-'. The fresh UUID makes two calls with the same key and group produce
        // different ids.
        return accessKey.hashCode() + "@" + consumerConfig.getConsumerGroupId() + "@" + UUID.randomUUID().toString();
    }

    private void validateParameters(String accessKey, String secretKey,
                                    ConsumerConfig consumerConfig) throws ClientException {
        // The trimmed check rejects whitespace-only keys, so the later trim() calls never yield an
        // empty key.
        if (StringUtils.isEmpty(accessKey) || StringUtils.isEmpty(accessKey.trim())) {
            throw new ClientException("accessKey is empty.", ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        if (StringUtils.isEmpty(secretKey) || StringUtils.isEmpty(secretKey.trim())) {
            throw new ClientException("secretKey is empty.", ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        // The null check must come before validate(), which would otherwise be called on null. A
        // ClientException thrown by validate propagates unchanged.
        if (consumerConfig == null) {
            throw new ClientException("consumerConfig is null.", ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        consumerConfig.validate();
    }
}
