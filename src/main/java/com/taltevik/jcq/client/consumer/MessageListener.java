package com.taltevik.jcq.client.consumer;

import com.taltevik.jcq.protocol.Message;

import java.util.List;

/**
 * 消息监听与处理
 */
public interface MessageListener {

    /**
     * One result covers the whole list, not each message separately.
     */
    ConsumeResult consumeMessages(List<Message> messages);
}
