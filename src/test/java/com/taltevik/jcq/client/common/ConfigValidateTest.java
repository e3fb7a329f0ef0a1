/*
 * Checks that validate() on ClientConfig, ProducerConfig and ConsumerConfig rejects each bad
 * setting with an INVALID_PARAMETER ClientException whose message names the field and its value.
 * Each producer or consumer case starts from a fresh config that validates, so the one changed
 * field is the only possible cause. The ClientConfig case instead reuses one object and repairs
 * each field before breaking the next, so the rules are reached one after another.
 */
package com.taltevik.jcq.client.common;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.Exception.ClientExceptionCode;
import com.taltevik.jcq.client.consumer.ConsumerConfig;
import com.taltevik.jcq.client.producer.ProducerConfig;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ConfigValidateTest {

    /**
     * Fails unless validate throws. The message must match exactly, for example "maxRetryTimes:-1
     * is invalid", so changing the wording in validate breaks these tests.
     */
    private static void assertInvalid(ClientConfig config, String message) {
        try {
            config.validate();
            fail("expected: " + message);
        } catch (ClientException e) {
            assertEquals(message, e.getMessage());
            assertEquals(ClientExceptionCode.INVALID_PARAMETER.getCode(), e.getCode());
        }
    }

    private static ProducerConfig producerConfig() {
        ProducerConfig config = new ProducerConfig();
        // Sets an address so the empty-address rule cannot be the one that fails.
        config.setMetaServerAddress("127.0.0.1:1");
        return config;
    }

    private static ConsumerConfig consumerConfig() {
        ConsumerConfig config = new ConsumerConfig();
        config.setMetaServerAddress("127.0.0.1:1");
        config.setConsumerGroupId("group");
        return config;
    }

    @Test
    public void clientRules() throws ClientException {
        ClientConfig config = new ClientConfig();
        config.setMetaServerAddress("");
        assertInvalid(config, "metaServerAddress is empty");
        config.setMetaServerAddress("127.0.0.1:1");
        config.setMaxRetryTimes(-1);
        assertInvalid(config, "maxRetryTimes:-1 is invalid");
        // Setting 0 shows that zero retries passes while -1 does not, which lets validation reach
        // the next rule.
        config.setMaxRetryTimes(0);
        config.setRefreshRouteInterval(0);
        assertInvalid(config, "refreshRouteInterval:0 is invalid");
        // Setting 1 shows that an interval of 1 passes, so the clientType rule is reached next.
        config.setRefreshRouteInterval(1);
        config.setClientType(null);
        assertInvalid(config, "clientType is null");
    }

    @Test
    public void producerRules() throws ClientException {
        // The base config must pass first; otherwise every later case would fail with an
        // unexpected message.
        producerConfig().validate();
        ProducerConfig config = producerConfig();
        config.setMaxMsgSize(0);
        assertInvalid(config, "maxMsgSize:0 is invalid");
        config = producerConfig();
        config.setMaxMsgNumsPerBatch(0);
        assertInvalid(config, "maxMsgNumsPerBatch:0 is invalid");
        config = producerConfig();
        config.setMessageType(null);
        assertInvalid(config, "messageType is null");
        config = producerConfig();
        // Compression is switched off before the threshold is set to 0, and the threshold rule is
        // still expected to fire.
        config.setEnableCompress(false);
        config.setCompressMessageThreshold(0);
        assertInvalid(config, "compressMessageThreshold:0 is invalid");
    }

    @Test
    public void consumerRules() throws ClientException {
        consumerConfig().validate();
        ConsumerConfig config = consumerConfig();
        // null produces the "is empty" message, not "is null".
        config.setConsumerGroupId(null);
        assertInvalid(config, "consumerGroupId is empty");
        config = consumerConfig();
        // Only shows that 33 is over the limit while the default passes; the exact upper bound is
        // not pinned down.
        config.setRecommendedBatchSizePerPush(33);
        assertInvalid(config, "recommendedBatchSizePerPush:33 is invalid");
        config = consumerConfig();
        config.setConsumePoolCoreSize(0);
        assertInvalid(config, "consumePoolCoreSize:0 is invalid");
        config = consumerConfig();
        config.setAckBufferSize(0);
        assertInvalid(config, "ackBufferSize:0 is invalid");
        config = consumerConfig();
        config.setConsumeMaxRetryTimes(-1);
        assertInvalid(config, "consumeMaxRetryTimes:-1 is invalid");
        config = consumerConfig();
        config.setDefaultConsumePosition(null);
        assertInvalid(config, "defaultConsumePosition is null");
    }
}
