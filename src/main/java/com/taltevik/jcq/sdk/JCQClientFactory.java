/*
 * Process-wide singleton that turns SDK credentials and config objects into native client
 * producers and consumers, and returns SDK wrappers around them. Each create method converts the
 * SDK config into a fresh native config and stamps the credential token onto it. It also adds any
 * mode-specific overrides, then asks the native factory for an instance. It then looks that
 * instance up in a per-kind map, so the same native instance always maps to one wrapper. All
 * create methods are synchronized on this object, so the lookup and the insert never interleave
 * between threads.
 */
package com.taltevik.jcq.sdk;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.consumer.Consumer;
import com.taltevik.jcq.client.consumer.ConsumerFactory;
import com.taltevik.jcq.client.consumer.SubscribeConsumer;
import com.taltevik.jcq.client.producer.Producer;
import com.taltevik.jcq.client.producer.ProducerFactory;
import com.taltevik.jcq.common.message.MessageType;
import com.taltevik.jcq.sdk.auth.UserCredential;
import com.taltevik.jcq.sdk.consumer.ConsumerConfig;
import com.taltevik.jcq.sdk.consumer.PullConsumer;
import com.taltevik.jcq.sdk.consumer.PullConsumerConfig;
import com.taltevik.jcq.sdk.consumer.impl.DefaultConsumerImpl;
import com.taltevik.jcq.sdk.consumer.impl.DefaultPullConsumerImpl;
import com.taltevik.jcq.sdk.producer.GlobalOrderProducer;
import com.taltevik.jcq.sdk.producer.ProducerConfig;
import com.taltevik.jcq.sdk.producer.impl.DefaultGlobalOrderProducerImpl;
import com.taltevik.jcq.sdk.producer.impl.DefaultProducerImpl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class JCQClientFactory {
    /**
     * Built eagerly during class initialization, so getInstance needs no locking and every caller
     * shares the four wrapper maps below.
     */
    private final static JCQClientFactory instance = new JCQClientFactory();
    private ProducerFactory producerFactory;
    private ConsumerFactory consumerFactory;

    /**
     * Keyed by the native producer, with plain SDK producers as values. Order producers live in a
     * separate map, so one native instance can have a wrapper in each map without clashing.
     */
    private ConcurrentMap<Producer, com.taltevik.jcq.sdk.producer.Producer> producers =
            new ConcurrentHashMap<>();
    private ConcurrentMap<Producer, GlobalOrderProducer> orderProducers =
            new ConcurrentHashMap<>();
    /**
     * Shared by createConsumer and createGlobalFIFOConsumer: if both get the same native consumer
     * back, the second call returns the wrapper the first call made.
     */
    private ConcurrentMap<Consumer, com.taltevik.jcq.sdk.consumer.Consumer> consumers =
            new ConcurrentHashMap<>();
    /**
     * Shared by createPullConsumer and createGlobalFIFOPullConsumer in the same way as the
     * consumers map.
     */
    private ConcurrentMap<Consumer, PullConsumer> pullConsumers =
            new ConcurrentHashMap<>();


    /**
     * Private so the static instance is the only one; it captures the native factory singletons
     * once.
     */
    private JCQClientFactory() {
        this.producerFactory = ProducerFactory.getInstance();
        this.consumerFactory = ConsumerFactory.getInstance();
    }

    public static JCQClientFactory getInstance() {
        return instance;
    }

    /**
     * A wrapper is reused whenever the native factory returns a producer equal, by the map's key
     * equality, to one seen before. Otherwise a new DefaultProducerImpl is created and remembered.
     * A null credential or config fails with NullPointerException before any native call.
     */
    public synchronized com.taltevik.jcq.sdk.producer.Producer createProducer(
            UserCredential userCredential, ProducerConfig producerConfig) throws ClientException {
        com.taltevik.jcq.client.producer.ProducerConfig configOfNativeClient =
                toNativeClientConfig(producerConfig);
        // The converted config carries no token, so it must be set here before the native factory
        // sees the config.
        configOfNativeClient.setToken(userCredential.getToken());
        Producer producer = this.producerFactory
                .createProducer(userCredential.getAccessKey(), userCredential.getSecretKey(),
                        configOfNativeClient);
        com.taltevik.jcq.sdk.producer.Producer sdkProducer = producers.get(producer);
        if (sdkProducer == null) {
            sdkProducer = new DefaultProducerImpl(producer);
            producers.put(producer, sdkProducer);
        }
        return sdkProducer;
    }

    public synchronized GlobalOrderProducer createGlobalOrderProducer(
            UserCredential userCredential, ProducerConfig producerConfig) throws ClientException {
        com.taltevik.jcq.client.producer.ProducerConfig configOfNativeClient =
                toNativeClientConfig(producerConfig);
        // Marking the native config ORDER is the only config difference from createProducer; the
        // conversion never sets a message type.
        configOfNativeClient.setMessageType(MessageType.ORDER);
        configOfNativeClient.setToken(userCredential.getToken());

        Producer producer = this.producerFactory
                .createProducer(userCredential.getAccessKey(), userCredential.getSecretKey(),
                        configOfNativeClient);
        // Looked up in orderProducers, not producers, so this method only ever returns the
        // global-order implementation.
        GlobalOrderProducer globalOrderProducer = orderProducers.get(producer);
        if (null == globalOrderProducer) {
            globalOrderProducer = new DefaultGlobalOrderProducerImpl(producer);
            orderProducers.put(producer, globalOrderProducer);
        }
        return globalOrderProducer;
    }

    /**
     * Same convert, stamp token, create, then wrap-once flow as createProducer, using the
     * push-consumer conversion and a DefaultConsumerImpl wrapper.
     */
    public synchronized com.taltevik.jcq.sdk.consumer.Consumer createConsumer(
            UserCredential userCredential, ConsumerConfig consumerConfig) throws ClientException {
        com.taltevik.jcq.client.consumer.ConsumerConfig configOfNativeClient =
                toNativeClientConfig(consumerConfig);
        configOfNativeClient.setToken(userCredential.getToken());
        SubscribeConsumer consumer = consumerFactory
                .createSubscribeConsumer(userCredential.getAccessKey(),
                        userCredential.getSecretKey(),
                        configOfNativeClient);
        com.taltevik.jcq.sdk.consumer.Consumer sdkConsumer = consumers.get(consumer);
        if (sdkConsumer == null) {
            sdkConsumer = new DefaultConsumerImpl(consumer);
            consumers.put(consumer, sdkConsumer);
        }
        return sdkConsumer;
    }

    /**
     * Same flow as createConsumer, sharing its map, but the push batch is forced to one message.
     */
    public synchronized com.taltevik.jcq.sdk.consumer.Consumer createGlobalFIFOConsumer(
            UserCredential userCredential, ConsumerConfig consumerConfig) throws ClientException {
        com.taltevik.jcq.client.consumer.ConsumerConfig configOfNativeClient =
                toNativeClientConfig(consumerConfig);
        configOfNativeClient.setToken(userCredential.getToken());
        // Must come after toNativeClientConfig, which copied maxBatchSizePerPush; for example, a
        // config asking for 32 ends up with 1 here.
        configOfNativeClient.setRecommendedBatchSizePerPush(1);
        SubscribeConsumer consumer = consumerFactory
                .createSubscribeConsumer(userCredential.getAccessKey(),
                        userCredential.getSecretKey(),
                        configOfNativeClient);
        // Because the map is shared with createConsumer, a native consumer already wrapped there
        // is returned unchanged, with no FIFO-specific wrapper.
        com.taltevik.jcq.sdk.consumer.Consumer sdkConsumer = consumers.get(consumer);
        if (sdkConsumer == null) {
            sdkConsumer = new DefaultConsumerImpl(consumer);
            consumers.put(consumer, sdkConsumer);
        }
        return sdkConsumer;
    }

    /**
     * Pull flavour of createConsumer: the pull config is converted by its own overload, and the
     * wrapper is a DefaultPullConsumerImpl kept in pullConsumers.
     */
    public synchronized PullConsumer createPullConsumer(UserCredential userCredential,
                                                        PullConsumerConfig pullConsumerConfig)
            throws ClientException {
        com.taltevik.jcq.client.consumer.ConsumerConfig configOfNativeClient =
                toNativeClientConfig(pullConsumerConfig);
        configOfNativeClient.setToken(userCredential.getToken());
        com.taltevik.jcq.client.consumer.PullConsumer pullConsumer = consumerFactory
                .createPullConsumer(userCredential.getAccessKey(), userCredential.getSecretKey(),
                        configOfNativeClient);
        PullConsumer sdkPullConsumer = pullConsumers.get(pullConsumer);
        if (sdkPullConsumer == null) {
            sdkPullConsumer = new DefaultPullConsumerImpl(pullConsumer);
            pullConsumers.put(pullConsumer, sdkPullConsumer);
        }
        return sdkPullConsumer;
    }

    public synchronized PullConsumer createGlobalFIFOPullConsumer(UserCredential userCredential,
                                                        PullConsumerConfig pullConsumerConfig)
            throws ClientException {
        com.taltevik.jcq.client.consumer.ConsumerConfig configOfNativeClient =
                toNativeClientConfig(pullConsumerConfig);
        configOfNativeClient.setToken(userCredential.getToken());

        // Overrides the maxBatchSizePerPull value copied during conversion; for example, 16
        // becomes 1.
        configOfNativeClient.setRecommendedBatchSizePerPush(1);
        com.taltevik.jcq.client.consumer.PullConsumer pullConsumer = consumerFactory
                .createPullConsumer(userCredential.getAccessKey(), userCredential.getSecretKey(),
                        configOfNativeClient);
        PullConsumer sdkPullConsumer = pullConsumers.get(pullConsumer);
        if (sdkPullConsumer == null) {
            sdkPullConsumer = new DefaultPullConsumerImpl(pullConsumer);
            pullConsumers.put(pullConsumer, sdkPullConsumer);
        }
        return sdkPullConsumer;
    }

    /**
     * Copies every push-consumer setting field by field into a new native config. The token is
     * left for the caller to set. The SDK's maxBatchSizePerPush becomes the native
     * recommendedBatchSizePerPush.
     */
    private com.taltevik.jcq.client.consumer.ConsumerConfig toNativeClientConfig(
            ConsumerConfig consumerConfig) {
        com.taltevik.jcq.client.consumer.ConsumerConfig
                configOfNativeClient = new com.taltevik.jcq.client.consumer.ConsumerConfig();
        configOfNativeClient.setConsumerGroupId(consumerConfig.getConsumerGroupId());
        configOfNativeClient.setMetaServerAddress(consumerConfig.getMetaServerAddress());
        configOfNativeClient.setMaxRetryTimes(consumerConfig.getMaxRetryTimes());
        configOfNativeClient.setDefaultConsumePosition(consumerConfig.getDefaultConsumePosition());
        configOfNativeClient
                .setRecommendedBatchSizePerPush(consumerConfig.getMaxBatchSizePerPush());
        configOfNativeClient.setConsumePoolCoreSize(consumerConfig.getConsumePoolCoreSize());
        configOfNativeClient.setMessageBufferSize(consumerConfig.getMessageBufferSize());
        configOfNativeClient.setAckPoolCoreSize(consumerConfig.getAckPoolCoreSize());
        configOfNativeClient.setAckBufferSize(consumerConfig.getAckBufferSize());
        configOfNativeClient.setConsumeMaxRetryTimes(consumerConfig.getConsumeMaxRetryTimes());
        configOfNativeClient.setMessageTraceOn(consumerConfig.isEnableMessageTrace());
        configOfNativeClient.setRemoteCallRetryWaitTime(
                consumerConfig.getRemoteCallRetryWaitTime());
        configOfNativeClient.setRefreshRouteRetryWaitTime(
                consumerConfig.getRefreshRouteRetryWaitTime());
        return configOfNativeClient;
    }

    /**
     * Copies a narrower set than the push overload. Pool core sizes, buffer sizes and consume max
     * retry times are not set, so they keep whatever a new native ConsumerConfig holds.
     * maxBatchSizePerPull is mapped onto the native push batch field.
     */
    private com.taltevik.jcq.client.consumer.ConsumerConfig toNativeClientConfig(
            PullConsumerConfig pullConsumerConfig) {
        com.taltevik.jcq.client.consumer.ConsumerConfig
                configOfNativeClient = new com.taltevik.jcq.client.consumer.ConsumerConfig();
        configOfNativeClient.setConsumerGroupId(pullConsumerConfig.getConsumerGroupId());
        configOfNativeClient.setMetaServerAddress(pullConsumerConfig.getMetaServerAddress());
        configOfNativeClient.setMaxRetryTimes(pullConsumerConfig.getMaxRetryTimes());
        configOfNativeClient
                .setDefaultConsumePosition(pullConsumerConfig.getDefaultConsumePosition());
        configOfNativeClient.setRecommendedBatchSizePerPush(
                pullConsumerConfig.getMaxBatchSizePerPull());
        configOfNativeClient.setMessageTraceOn(pullConsumerConfig.isEnableMessageTrace());
        configOfNativeClient.setRemoteCallRetryWaitTime(
                pullConsumerConfig.getRemoteCallRetryWaitTime());
        configOfNativeClient.setRefreshRouteRetryWaitTime(
                pullConsumerConfig.getRefreshRouteRetryWaitTime());
        return configOfNativeClient;
    }

    /**
     * Copies producer settings only. Message type and token are left to the caller, which is why
     * createGlobalOrderProducer sets ORDER afterwards.
     */
    private com.taltevik.jcq.client.producer.ProducerConfig toNativeClientConfig(
            ProducerConfig producerConfig) {
        com.taltevik.jcq.client.producer.ProducerConfig
                configOfNativeClient = new com.taltevik.jcq.client.producer.ProducerConfig();
        configOfNativeClient.setMetaServerAddress(producerConfig.getMetaServerAddress());
        configOfNativeClient.setMaxRetryTimes(producerConfig.getMaxRetryTimes());
        configOfNativeClient.setEnableCompress(producerConfig.isEnableCompress());
        configOfNativeClient.setMessageTraceOn(producerConfig.isEnableMessageTrace());
        configOfNativeClient.setShowInfoLevelSendMsgLog(producerConfig.isShowInfoLevelSendMsgLog());
        configOfNativeClient.setRemoteCallRetryWaitTime(
                producerConfig.getRemoteCallRetryWaitTime());
        configOfNativeClient.setRefreshRouteRetryWaitTime(
                producerConfig.getRefreshRouteRetryWaitTime());
        configOfNativeClient.setSendTimeout(producerConfig.getSendTimeout());

        return configOfNativeClient;
    }
}
