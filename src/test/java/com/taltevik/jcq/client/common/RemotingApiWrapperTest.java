/*
 * Checks that RemotingApiWrapper.sync and async stop, rather than loop forever, when two addresses
 * each name the other as the alternative. TwoAddressProducer overrides getQueueSelector so that
 * the alternative of either address is the other one. sendToMissingQueue builds a request for
 * queue 5 of the one-queue topic one-7. One test uses two closed ports, so every attempt fails to
 * connect and sync must throw. The other uses two running brokers that both answer
 * QUEUE_NOT_EXIST, and sync and async must both hand that answer back.
 */
package com.taltevik.jcq.client.common;

import com.taltevik.jcq.StandInTestSupport;
import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.client.producer.ProducerConfig;
import com.taltevik.jcq.client.producer.impl.DefaultProducerImpl;
import com.taltevik.jcq.protocol.Response;
import com.taltevik.jcq.protocol.ResponseCode;
import com.taltevik.jcq.protocol.client.SendMessageRequest;
import com.taltevik.jcq.protocol.client.SendMessageResponse;
import com.taltevik.jcq.stubs.StandInServer;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class RemotingApiWrapperTest extends StandInTestSupport {

    /**
     * A producer whose two broker addresses name each other as the alternative.
     */
    private static class TwoAddressProducer extends DefaultProducerImpl {
        /**
         * Built in the constructor because the anonymous subclass needs this. The override returns
         * the same selector on every call.
         */
        private final QueueSelector alternatingSelector;

        TwoAddressProducer(final String first, final String second, ProducerConfig producerConfig) throws ClientException {
            // A fresh random UUID string is passed, so each producer gets its own value.
            super(ACCESS_KEY, SECRET_KEY, UUID.randomUUID().toString(), producerConfig);
            alternatingSelector = new QueueSelector(this) {
                @Override
                public String getAlternativeAddress(String address) {
                    // Any address other than first maps to first, so the pair alternates first,
                    // second, first.
                    return address.equals(first) ? second : first;
                }
            };
        }

        @Override
        public QueueSelector getQueueSelector() {
            return alternatingSelector;
        }
    }

    /**
     * The broker answers QUEUE_NOT_EXIST, a code that asks the client to switch brokers.
     */
    private static SendMessageRequest sendToMissingQueue() {
        SendMessageRequest request = new SendMessageRequest();
        request.setTopic("one-7");
        // one-7 has a single queue, so queue 5 is past the end.
        request.setQueueId(5);
        request.setMessages(Collections.singletonList(message("one-7", "lost", null)));
        return request;
    }

    private static String closedAddress() throws Exception {
        // The host is the part of the meta server address before the first colon.
        String host = server.getMetaServerAddress().split(":")[0];
        // Binds port 0 to get a free port and closes the socket on return, so nothing is listening
        // at the returned address.
        try (ServerSocket socket = new ServerSocket(0)) {
            return host + ":" + socket.getLocalPort();
        }
    }

    /**
     * The 30-second timeout turns an endless retry loop into a test failure.
     */
    @Test(timeout = 30000)
    public void connectionErrorsOnTwoAddressesThatNameEachOtherEndTheCall() throws Exception {
        String first = closedAddress();
        TwoAddressProducer producer = started(new TwoAddressProducer(first, closedAddress(), producerConfig()));
        try {
            RemotingApiWrapper.getInstance().sync(producer, first, sendToMissingQueue(), SendMessageResponse.class);
            fail("no broker can be reached");
        } catch (ClientException expected) {
            // each address had its attempts, then the call gave up
        }
    }

    @Test(timeout = 30000)
    public void switchAnswersFromTwoBrokersThatNameEachOtherEndTheCall() throws Exception {
        // Built from the same settings, so it has the same user and topics on its own free ports.
        StandInServer secondServer = new StandInServer(settings());
        secondServer.start();
        try {
            String first = server.getBrokerAddress();
            TwoAddressProducer producer = started(new TwoAddressProducer(first, secondServer.getBrokerAddress(), producerConfig()));
            SendMessageResponse response = RemotingApiWrapper.getInstance().sync(producer, first, sendToMissingQueue(),
                    SendMessageResponse.class);
            // sync returns the QUEUE_NOT_EXIST response instead of throwing.
            assertEquals(ResponseCode.QUEUE_NOT_EXIST, response.getResponseCode());

            final BlockingQueue<Object> outcomes = new LinkedBlockingQueue<>();
            // The callback receives either a response or a throwable, and both go into the queue
            // so the test waits on a single outcome.
            RemotingApiWrapper.getInstance().async(producer, first, sendToMissingQueue(), new AsyncRequestCallback<Response>() {
                @Override
                public void onResponse(Response response) {
                    outcomes.add(response);
                }

                @Override
                public void onException(Throwable throwable) {
                    outcomes.add(throwable);
                }
            }, SendMessageResponse.class);
            // poll returns null after 20 seconds, and the cast or the getter call below then fails
            // the test, as a throwable outcome does.
            Object outcome = outcomes.poll(20, TimeUnit.SECONDS);
            assertEquals(ResponseCode.QUEUE_NOT_EXIST, ((Response) outcome).getResponseCode());
        } finally {
            // Runs in finally, so the second server stops even when an assertion fails.
            secondServer.shutdown();
        }
    }
}
