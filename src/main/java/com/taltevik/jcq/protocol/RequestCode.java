package com.taltevik.jcq.protocol;

import com.taltevik.jcq.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Request codes. 206, 212 and 1101 go to the meta server, the others to the broker; 105 is sent
 * by the broker to the client.
 */
public class RequestCode {

    //心跳
    public static final short HEART_BEAT = 100;
    //发送消息
    public static final short SEND_MESSAGE = 101;
    //拉取消息
    public static final short PULL_MESSAGE = 102;
    //订阅topic
    public static final short SUBSCRIBE_TOPIC = 103;
    //确认消息
    public static final short ACK_MESSAGE = 104;
    //推送消息
    public static final short PUSH_MESSAGE = 105;
    //连接broker
    public static final short CONNECT_BROKER = 108;
    //取消订阅topic
    public static final short UNSUBSCRIBE_TOPIC = 110;
    //查询topic路由
    public static final short GET_TOPIC_ROUTE_INFO_V2 = 206;
    //查询trace topic路由
    public static final short GET_TRACE_TOPIC_ROUTE_INFO = 212;
    //注销客户端
    public static final short UNREGISTER_CLIENT = 1101;

    private RequestCode() {
    }

    private static final Map<Short, String> CODE_TO_STRING = new HashMap<>();

    static {
        CODE_TO_STRING.put(HEART_BEAT, "HEART_BEAT");
        CODE_TO_STRING.put(SEND_MESSAGE, "SEND_MESSAGE");
        CODE_TO_STRING.put(PULL_MESSAGE, "PULL_MESSAGE");
        CODE_TO_STRING.put(SUBSCRIBE_TOPIC, "SUBSCRIBE_TOPIC");
        CODE_TO_STRING.put(ACK_MESSAGE, "ACK_MESSAGE");
        CODE_TO_STRING.put(PUSH_MESSAGE, "PUSH_MESSAGE");
        CODE_TO_STRING.put(CONNECT_BROKER, "CONNECT_BROKER");
        CODE_TO_STRING.put(UNSUBSCRIBE_TOPIC, "UNSUBSCRIBE_TOPIC");
        CODE_TO_STRING.put(GET_TOPIC_ROUTE_INFO_V2, "GET_TOPIC_ROUTE_INFO_V2");
        CODE_TO_STRING.put(GET_TRACE_TOPIC_ROUTE_INFO, "GET_TRACE_TOPIC_ROUTE_INFO");
        CODE_TO_STRING.put(UNREGISTER_CLIENT, "UNREGISTER_CLIENT");
    }

    /**
     * Unregistered codes come back as their decimal text.
     */
    public static String getName(short code) {
        String name = CODE_TO_STRING.get(code);
        return StringUtils.isEmpty(name) ? String.valueOf(code) : name;
    }
}
