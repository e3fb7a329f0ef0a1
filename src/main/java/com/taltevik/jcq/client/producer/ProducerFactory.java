package com.taltevik.jcq.client.producer;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.client.producer.impl.DefaultProducerImpl;
import com.taltevik.jcq.common.utils.StringUtils;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * producer factory, a new producer instance will be generated when call createProducer() method
 */
public class ProducerFactory {

    private static final Logger logger = LoggerFactory.getLogger(ProducerFactory.class);

    /**
     * Eager singleton, built when the class loads.
     */
    private static final ProducerFactory instance = new ProducerFactory();

    /**
     * Every producer this factory creates is stored here under its UUID. This class only adds
     * entries.
     */
    private ConcurrentMap<String /**producerId*/, Producer> producers = new ConcurrentHashMap<>();

    private ProducerFactory() {
    }

    /**
     * get instance of ProducerFactory
     *
     * @return
     */
    public static ProducerFactory getInstance() {
        return instance;
    }

    /**
     * create a new producer instance
     * (1)a random 'producerId' will be generated as the name of client.
     * (2)default ProducerConfig will be used. check it on ProducerConfig.java
     *
     * @param accessKey your access key
     * @param secretKey your secret key
     * @return producer instance
     * @throws ClientException throws when params is invalid
     */
    public Producer createProducer(String accessKey, String secretKey) throws ClientException {
        // Defaults go through the same validation as a caller-supplied config.
        return this.createProducer(accessKey, secretKey, new ProducerConfig());
    }

    /**
     * create a new producer instance with specific config
     * a random 'producerId' will be generated as the name of client.
     *
     * @param accessKey      your access key
     * @param secretKey      your access secret key
     * @param producerConfig config of producer
     * @return
     * @throws ClientException throws when params is invalid
     */
    public synchronized Producer createProducer(String accessKey, String secretKey, ProducerConfig producerConfig) throws ClientException {

        // Validation runs before an id is generated, so bad input creates and registers nothing.
        validateParameters(accessKey, secretKey, producerConfig);

        // generate producer id
        String producerId = UUID.randomUUID().toString();

        // create the producer instance
        Producer producer = new DefaultProducerImpl(accessKey.trim(), secretKey.trim(), producerId, producerConfig);
        producers.put(producerId, producer);

        // The config's toString carries no keys, so this line never logs the credentials.
        logger.debug("Producer {} is created with parameters:{}", producerId, producerConfig);

        return producer;
    }

    // validate parameters
    private void validateParameters(String accessKey, String secretKey, ProducerConfig producerConfig) throws ClientException {

        // Whitespace-only keys are rejected as well, matching the trim() applied when the producer
        // is built.
        if (StringUtils.isEmpty(accessKey) || StringUtils.isEmpty(accessKey.trim())) {
            throw new ClientException(
                    "accessKey is empty.",
                    ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        if (StringUtils.isEmpty(secretKey) || StringUtils.isEmpty(secretKey.trim())) {
            throw new ClientException(
                    "secretKey is empty.",
                    ClientExceptionCode.INVALID_PARAMETER.getCode());
        }
        if (producerConfig == null) {
            throw new ClientException(
                    "producerConfig is null.",
                    ClientExceptionCode.INVALID_PARAMETER.getCode());
        }

        // The config is checked last, so key errors are reported before config errors.
        producerConfig.validate();
    }
}
