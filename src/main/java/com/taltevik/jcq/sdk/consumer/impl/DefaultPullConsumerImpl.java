/*
 * Adapts a lower-level client pull consumer to the SDK PullConsumer interface, turning each client
 * response into a SUCCESS or FAILED result. A successful pull that returns messages also yields a
 * token "queueId|ackIndex", built from the first message's queue id and the response's ack index.
 * Both ack methods take that token back, validate and split it with parseAckIndex, and pass the
 * ack index and queue id to the client as separate numbers. The async variants wrap the SDK
 * callbacks in client callbacks that do the same conversion, and start and shutdown delegate
 * directly.
 */
package com.taltevik.jcq.sdk.consumer.impl;

import com.taltevik.jcq.client.Exception.ClientException;
import com.taltevik.jcq.common.filter.FilterExpression;
import com.taltevik.jcq.common.message.AckAction;
import com.taltevik.jcq.common.utils.StringUtils;
import com.taltevik.jcq.protocol.Message;
import com.taltevik.jcq.protocol.client.AckMessageResponse;
import com.taltevik.jcq.protocol.client.PullMessageResponse;
import com.taltevik.jcq.sdk.consumer.PullConsumer;
import com.taltevik.jcq.sdk.consumer.async.AsyncAckCallback;
import com.taltevik.jcq.sdk.consumer.async.AsyncPullCallback;
import com.taltevik.jcq.sdk.consumer.model.AckResult;
import com.taltevik.jcq.sdk.consumer.model.PullResult;
import com.taltevik.jcq.sdk.producer.model.ResultCode;

import java.util.List;

public class DefaultPullConsumerImpl implements PullConsumer {

    /**
     * Wrapped client consumer; every operation here delegates to it.
     */
    private com.taltevik.jcq.client.consumer.PullConsumer pullConsumer;

    private static final String JOINT = "|";

    /**
     * Regex form of JOINT, needed because split takes a regular expression in which a bare "|"
     * would split between every character.
     */
    private static final String BACKSLASH_JOINT = "\\|";

    public DefaultPullConsumerImpl(com.taltevik.jcq.client.consumer.PullConsumer pullConsumer) {
        this.pullConsumer = pullConsumer;
    }

    @Override
    public PullResult pullMessage(String topic, FilterExpression filterExpression) throws ClientException {
        PullMessageResponse response = pullConsumer.pullMessage(topic, filterExpression);
        if (response.success()) {
            List<Message> messages = response.getMessages();
            // Only the first message's queue id goes into the token, e.g. queue 3 with ack index
            // 120 gives "3|120"; a null or empty list gives a null token.
            return new PullResult(ResultCode.SUCCESS, messages,
                    messages != null && !messages.isEmpty() ? messages.get(0).getQueueId() + JOINT + response.getAckIndex() : null);
        } else {
            // A failed response carries neither messages nor a token, so it cannot be acked.
            return new PullResult(ResultCode.FAILED, null, null);
        }
    }

    @Override
    public void pullMessageAsync(String topic, FilterExpression filterExpression, AsyncPullCallback asyncPullCallback) throws ClientException {
        pullConsumer.pullMessageAsync(topic, filterExpression, new com.taltevik.jcq.client.consumer.AsyncPullCallback() {
            @Override
            public void onResponse(PullMessageResponse pullMessageResponse) {
                if (pullMessageResponse.success()) {
                    List<Message> messages = pullMessageResponse.getMessages();
                    asyncPullCallback.onResult(new PullResult(ResultCode.SUCCESS, messages,
                            //如果消息为空, ackIndex为null.
                            messages != null && !messages.isEmpty() ? messages.get(0).getQueueId() + JOINT + pullMessageResponse.getAckIndex() : null));
                } else {
                    asyncPullCallback.onResult(new PullResult(ResultCode.FAILED, null, null));
                }
            }

            @Override
            public void onException(Throwable throwable) {
                asyncPullCallback.onException(throwable);
            }
        });
    }

    @Override
    public AckResult ackMessage(String topic, String ackIndex, AckAction ackAction) throws ClientException {
        // Parsing happens before the client call, so a malformed token throws here and nothing is
        // sent.
        String[] strings = parseAckIndex(ackIndex);

        AckMessageResponse ackMessageResponse = pullConsumer.ackMessage(topic,
                getAckIndex(strings), ackAction, getQueueId(strings));
        return ackMessageResponse.success() ? new AckResult(ResultCode.SUCCESS) : new AckResult(ResultCode.FAILED);
    }

    @Override
    public void ackMessageAsync(String topic, String ackIndex, AckAction ackAction, AsyncAckCallback asyncAckCallback) throws ClientException {
        // Parsed on the calling thread, so an invalid token throws to the caller instead of
        // reaching asyncAckCallback.onException.
        String[] strings = parseAckIndex(ackIndex);

        // The client takes the queue id as its last argument, after the callback.
        pullConsumer.ackMessageAsync(topic, getAckIndex(strings), ackAction, new com.taltevik.jcq.client.consumer.AsyncAckCallback() {
            @Override
            public void onResponse(AckMessageResponse ackMessageResponse) {
                asyncAckCallback.onResult(ackMessageResponse.success() ?
                        new AckResult(ResultCode.SUCCESS) : new AckResult(ResultCode.FAILED));
            }

            @Override
            public void onException(Throwable throwable) {
                asyncAckCallback.onException(throwable);
            }
        }, getQueueId(strings));
    }


    @Override
    public void start() throws ClientException {
        pullConsumer.start();
    }

    @Override
    public void shutdown() throws ClientException {
        pullConsumer.shutdown();
    }

    /**
     * 对传入的ackIndex进行非空、非法性校验，若通过则返回数组，第0个元素是queueId，第1个元素是ackIndex
     * @param ackIndex
     * @return
     * @throws ClientException
     */
    private String[] parseAckIndex(String ackIndex) throws ClientException {
        if (StringUtils.isEmpty(ackIndex)) {
            throw new ClientException("ackIndex is empty.");
        }
        //queueId | ackIndex
        String[] strings = ackIndex.split(BACKSLASH_JOINT);
        // "3|120" passes; "3", "3|1|2" and "-1|5" throw ClientException, and "3|" also fails
        // because split drops the trailing empty part. A non-numeric part makes valueOf throw
        // NumberFormatException rather than ClientException.
        if (strings.length != 2 || Integer.valueOf(strings[0]) < 0 || Long.valueOf(strings[1]) < 0) {
            throw new ClientException(String.format("ackIndex[%s] is invalid.", ackIndex));
        }
        return strings;
    }

    /**
     * Index 1 holds the ack index; callers pass only arrays already checked by parseAckIndex.
     */
    private Long getAckIndex(String[] strings) {
        return Long.valueOf(strings[1]);
    }

    /**
     * Index 0 holds the queue id, already checked as a non-negative integer.
     */
    private Integer getQueueId(String[] strings) {
        return Integer.valueOf(strings[0]);
    }
}
