/*
 * Base class for integration tests. A StandInServer is built from the settings file before the
 * test class runs and shut down after it. Tests create clients through started(), which records
 * each one so that shutdownClients closes it after every test method. The helpers build messages,
 * read bodies as UTF-8, drain a queue by pulling and acking until no message comes back, and poll
 * a condition until a deadline.
 */
package com.taltevik.jcq;

import com.taltevik.jcq.client.common.ClientInstance;
import com.taltevik.jcq.client.consumer.ConsumerConfig;
import com.taltevik.jcq.client.consumer.ConsumerFactory;
import com.taltevik.jcq.client.consumer.PullConsumer;
import com.taltevik.jcq.client.producer.Producer;
import com.taltevik.jcq.client.producer.ProducerConfig;
import com.taltevik.jcq.client.producer.ProducerFactory;
import com.taltevik.jcq.common.constants.MessageConstants;
import com.taltevik.jcq.common.message.AckAction;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.protocol.client.PullMessageResponse;
import com.taltevik.jcq.stubs.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in servers on free ports for one test class. Besides the shipped settings it
 * has the topics one-0..9 (1 queue), four-0..9 (4 queues) and order-0..9 (1 queue, GLOBAL_ORDER),
 * so that each test can keep to topics of its own.
 */
public abstract class StandInTestSupport {

    protected static final String ACCESS_KEY = "test-ak";
    protected static final String SECRET_KEY = "test-sk";

    /**
     * Static so that the class-level start and stop methods and every test in the class share one
     * server.
     */
    protected static StandInServer server;

    /**
     * JUnit 4 makes a new instance for each test method, so this list only ever holds that one
     * test's clients.
     */
    private final List<ClientInstance> clients = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(settings());
        server.start();
    }

    /**
     * The shipped settings on free ports, with the test user and topics.
     */
    protected static Properties settings() throws Exception {
        Properties settings = new Properties();
        // The path is relative to the working directory, so tests must run from the directory that
        // holds stubs/.
        try (InputStream inputStream = new FileInputStream("stubs/stand-in.properties")) {
            settings.load(inputStream);
        }
        // Ports are set to 0 here, so the real addresses must be read back from server, as
        // producerConfig and consumerConfig do.
        settings.setProperty("metaServer.port", "0");
        settings.setProperty("broker.port", "0");
        // Registers ACCESS_KEY with SECRET_KEY, so clients created with that pair are accepted and
        // any other secret is not.
        settings.setProperty("user." + ACCESS_KEY, SECRET_KEY);
        for (int i = 0; i < 10; i++) {
            // Each value is a queue count and a topic type; for example, "4,NORMAL" gives four
            // normal queues.
            settings.setProperty("topic.one-" + i, "1,NORMAL");
            settings.setProperty("topic.four-" + i, "4,NORMAL");
            settings.setProperty("topic.order-" + i, "1,GLOBAL_ORDER");
        }
        return settings;
    }

    @AfterClass
    public static void stopServer() {
        server.shutdown();
    }

    @After
    public void shutdownClients() throws Exception {
        for (ClientInstance client : clients) {
            client.shutdown();
        }
    }

    protected <T extends ClientInstance> T started(T client) throws Exception {
        // The client is recorded before start, so one whose start throws is still shut down after
        // the test.
        clients.add(client);
        client.start();
        return client;
    }

    protected ProducerConfig producerConfig() {
        ProducerConfig producerConfig = new ProducerConfig();
        producerConfig.setMetaServerAddress(server.getMetaServerAddress());
        return producerConfig;
    }

    protected ConsumerConfig consumerConfig(String consumerGroupId) {
        ConsumerConfig consumerConfig = new ConsumerConfig();
        consumerConfig.setMetaServerAddress(server.getMetaServerAddress());
        consumerConfig.setConsumerGroupId(consumerGroupId);
        return consumerConfig;
    }

    protected Producer startedProducer() throws Exception {
        return started(ProducerFactory.getInstance().createProducer(ACCESS_KEY, SECRET_KEY, producerConfig()));
    }

    protected PullConsumer startedPullConsumer(String consumerGroupId) throws Exception {
        return started(ConsumerFactory.getInstance().createPullConsumer(ACCESS_KEY, SECRET_KEY, consumerConfig(consumerGroupId)));
    }

    protected static Message message(String topic, String body, String tags) {
        Message message = new Message();
        message.setTopic(topic);
        message.setBody(body.getBytes(StandardCharsets.UTF_8));
        // Tags are set only when given; null leaves the properties untouched.
        if (tags != null) {
            message.getProperties().put(MessageConstants.PROPERTY_TAGS, tags);
        }
        return message;
    }

    protected static String body(Message message) {
        return new String(message.getBody(), StandardCharsets.UTF_8);
    }

    protected static List<String> bodies(List<Message> messages) {
        List<String> bodies = new ArrayList<>();
        // A null list yields an empty list instead of an exception.
        for (Message message : messages == null ? new ArrayList<Message>() : messages) {
            bodies.add(body(message));
        }
        return bodies;
    }

    /**
     * Pulls the queue until it answers with no message, and returns every message pulled.
     */
    protected static List<Message> drain(PullConsumer consumer, String topic, int queueId) throws Exception {
        List<Message> messages = new ArrayList<>();
        PullMessageResponse response;
        // A null message list ends the loop. Each batch that does come back is acked with SUCCESS
        // at its ackIndex before the next pull.
        while ((response = consumer.pullMessageFromQueue(topic, null, queueId)).getMessages() != null) {
            messages.addAll(response.getMessages());
            consumer.ackMessage(topic, response.getAckIndex(), AckAction.SUCCESS, queueId);
        }
        return messages;
    }

    /**
     * Waits up to ten seconds for the condition.
     */
    protected static boolean eventually(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time. The condition is polled every 50 ms and checked once
        // more after the deadline, so a result that lands during the last sleep still counts.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.call();
    }
}
