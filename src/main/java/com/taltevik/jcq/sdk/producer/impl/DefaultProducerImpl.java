/*
 * Each SDK send calls the matching client send and runs the SendMessageResponse through
 * toSendResult or toSendBatchResult. The async sends wrap the SDK callback in a client
 * AsyncSendCallback. That wrapper converts the response before handing it on and passes exceptions
 * through untouched. Single and batch sends differ only in which converter runs and which client
 * overload is called.
 */
package com.taltevik.jcq.sdk.producer.impl;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.protocol.client.SendMessageResponse;
import com.taltevik.jcq.sdk.producer.Producer;
import com.taltevik.jcq.sdk.producer.async.AsyncSendBatchCallback;
import com.taltevik.jcq.sdk.producer.async.AsyncSendCallback;
import com.taltevik.jcq.sdk.producer.model.ResultCode;
import com.taltevik.jcq.sdk.producer.model.SendBatchResult;
import com.taltevik.jcq.sdk.producer.model.SendResult;

import java.util.List;

/**
 * Adapts the client Producer to the SDK interface: each send response becomes a SendResult or a
 * SendBatchResult carrying the stored message ids, the response code and the remark.
 */
public class DefaultProducerImpl implements Producer {

    /**
     * Set by the constructor with no null check; every method here calls it.
     */
    private com.taltevik.jcq.client.producer.Producer producer;

    public DefaultProducerImpl(com.taltevik.jcq.client.producer.Producer producer) {
        this.producer = producer;
    }

    @Override
    public SendResult sendMessage(Message message) throws ClientException {
        return toSendResult(producer.sendMessage(message));
    }

    @Override
    public void sendMessageAsync(Message message, final AsyncSendCallback asyncSendCallback) throws ClientException {
        // The anonymous callback captures asyncSendCallback, so the SDK callback runs on whichever
        // thread the client calls onResponse or onException from.
        producer.sendMessageAsync(message, new com.taltevik.jcq.client.producer.AsyncSendCallback() {
            @Override
            public void onResponse(SendMessageResponse response) {
                // An exception thrown by onResult is not caught here, so it does not reach
                // onException.
                asyncSendCallback.onResult(toSendResult(response));
            }

            @Override
            public void onException(Throwable throwable) {
                asyncSendCallback.onException(throwable);
            }
        });
    }

    @Override
    public SendBatchResult sendBatchMessage(List<Message> messages) throws ClientException {
        // Uses the list overload of the client sendMessage, so one response, and so one result,
        // stands for the whole batch.
        return toSendBatchResult(producer.sendMessage(messages));
    }

    @Override
    public void sendBatchMessageAsync(List<Message> messages, final AsyncSendBatchCallback asyncSendBatchCallback) throws ClientException {
        producer.sendMessageAsync(messages, new com.taltevik.jcq.client.producer.AsyncSendCallback() {
            @Override
            public void onResponse(SendMessageResponse response) {
                asyncSendBatchCallback.onResult(toSendBatchResult(response));
            }

            @Override
            public void onException(Throwable throwable) {
                asyncSendBatchCallback.onException(throwable);
            }
        });
    }

    @Override
    public void start() throws ClientException {
        producer.start();
    }

    @Override
    public void shutdown() throws ClientException {
        producer.shutdown();
    }

    private SendResult toSendResult(SendMessageResponse response) {
        // Success is read from response.success(), not from the code. The id is the first stored
        // id, or null when the list is null or empty. For example, ids [m1, m2] give m1 and an
        // empty list gives null. The raw response code and remark are kept, so a FAILED result
        // still carries the server's reason.
        List<String> messageIds = response.getMessageIds();
        return new SendResult(response.success() ? ResultCode.SUCCESS : ResultCode.FAILED,
                messageIds != null && !messageIds.isEmpty() ? messageIds.get(0) : null,
                response.getResponseCode(), response.getRemark());
    }

    private SendBatchResult toSendBatchResult(SendMessageResponse response) {
        // Unlike toSendResult, the id list is passed as it is, so a caller may get null or an
        // empty list.
        return new SendBatchResult(response.success() ? ResultCode.SUCCESS : ResultCode.FAILED,
                response.getMessageIds(), response.getResponseCode(), response.getRemark());
    }
}
