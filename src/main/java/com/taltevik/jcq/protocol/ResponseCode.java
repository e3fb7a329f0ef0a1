/*
 * Defines the short status codes a broker returns and maps each code to a printable name. The
 * codes are plain short constants, so callers compare them with ==, and getName turns one into
 * text for logs or messages. The reverse table is filled once in the static initializer and is
 * only read after that. Constants are grouped by hundreds, and zero is the single success code.
 */
package com.taltevik.jcq.protocol;

import com.taltevik.jcq.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Broker回应码
 */
public class ResponseCode {

    /**
     * Zero is the only success value; every code below is non-zero.
     */
    public static final short SUCCESS = 0;

    //不支持的操作
    public static final short UNSUPPORT_MESSAGE = 1;
    //失败
    public static final short FAILED = 2;
    //用户鉴权失败
    public static final short USER_AUTH_FAILED = 3;
    //参数非法
    public static final short INVALID_PARAMETER = 4;
    //异常访问频率
    public static final short ABNORMAL_ACCESS_RATE = 5;

    //broker未启动
    public static final short BROKER_NOT_RUNNING = 100;
    //消息非法
    public static final short MESSAGE_INVALID = 101;
    //吞吐量超过了上限
    public static final short THROUGHPUT_UP_TO_LIMIT = 102;
    //批量消息超过了限制
    public static final short TOO_MANY_MESSAGE_IN_BATCH = 103;
    //空请求
    public static final short EMPTY_REQUEST = 105;
    //请求超时
    public static final short SYNC_TIMEOUT = 106;
    //当前topic不能接收同步消息
    public static final short DENY_ACCESS_CONCURRENTLY = 107;
    //TAG非法
    public static final short INVALID_TAG = 108;
    // ack_messages failed
    public static final short ACK_FAILED = 109;
    //没有更多的消息
    public static final short NO_MORE_MSG = 110;
    //发送消息太快
    public static final short SEND_MESSAGE_TOO_FAST = 111;
    //因为进入死信而挂起
    public static final short SUSPEND_CAUSE_DEAD_LETTER = 112;

    //topic不存在
    public static final short TOPIC_NOT_EXIST = 201;
    //消费分组不存在
    public static final short CONSUMER_GROUP_NOT_EXIST = 202;
    //队列不存在
    public static final short QUEUE_NOT_EXIST = 203;
    //消费分组已经存在
    public static final short CONSUMER_GROUP_ALREADY_EXIST = 204;

    //客户端超出了限制
    public static final short CLIENT_EXCEEDS_LIMIT = 301;

    //主题鉴权失败
    public static final short TOPIC_AUTH_FAILED = 401;
    //链接错误，请链接正确的broker
    public static final short CONNECT_BROKER_FIRST = 402;
    //主题已存在
    public static final short TOPIC_ALREADY_EXIST = 503;
    //主题权限受限
    public static final short TOPIC_PERMISSION_DENIED = 505;
    //队列权限受限
    public static final short QUEUE_PERMISSION_DENIED = 506;

    //IAM规则已存在
    public static final short IAM_RULE_EXIST = 601;
    //ACL规则已存在
    public static final short ACL_RULE_EXIST = 602;

    //broker不能创建topic
    public static final short BROKER_NOT_CREATE_TOPIC = 701;
    //broker未注册
    public static final short BROKER_NOT_REGISTERED = 702;
    //broker服务不可用
    public static final short BROKER_SERVICE_UNAVAILABLE = 703;
    //broker已存在
    public static final short BROKER_ALREADY_EXIST = 704;

    //校验码非法
    public static final short CRC_NOT_CORRECT = 801;
    //读取位置非法
    public static final short OFFSET_NOT_CORRECT = 802;
    //接受写入消息的leader节点错误，接受写入应该发生在leader节点。
    public static final short NOT_LEADER_NODE = 803;

    //用户未找到
    public static final short USER_NOT_FOUND = 901;
    //签名不正确
    public static final short SIGNATURE_NOT_CORRECT = 902;
    //用户已经存在
    public static final short USER_EXIST = 903;

    /**
     * The private constructor keeps this a holder of constants and static lookups only.
     */
    private ResponseCode() {
    }

    /**
     * Keys are boxed Short values, so a lookup has to pass a short; an Integer key with the same
     * number would never match.
     */
    private static final Map<Short, String> CODE_TO_STRING = new HashMap<>();

    static {
        // Each name string equals its constant's identifier, so getName(FAILED) returns "FAILED";
        // all keys are distinct, so no put overwrites another.
        CODE_TO_STRING.put(SUCCESS, "SUCCESS");
        CODE_TO_STRING.put(UNSUPPORT_MESSAGE, "UNSUPPORT_MESSAGE");
        CODE_TO_STRING.put(FAILED, "FAILED");
        CODE_TO_STRING.put(USER_AUTH_FAILED, "USER_AUTH_FAILED");
        CODE_TO_STRING.put(INVALID_PARAMETER, "INVALID_PARAMETER");
        CODE_TO_STRING.put(ABNORMAL_ACCESS_RATE, "ABNORMAL_ACCESS_RATE");

        CODE_TO_STRING.put(BROKER_NOT_RUNNING, "BROKER_NOT_RUNNING");
        CODE_TO_STRING.put(MESSAGE_INVALID, "MESSAGE_INVALID");
        CODE_TO_STRING.put(THROUGHPUT_UP_TO_LIMIT, "THROUGHPUT_UP_TO_LIMIT");
        CODE_TO_STRING.put(TOO_MANY_MESSAGE_IN_BATCH, "TOO_MANY_MESSAGE_IN_BATCH");
        CODE_TO_STRING.put(EMPTY_REQUEST, "EMPTY_REQUEST");
        CODE_TO_STRING.put(SYNC_TIMEOUT, "SYNC_TIMEOUT");
        CODE_TO_STRING.put(DENY_ACCESS_CONCURRENTLY, "DENY_ACCESS_CONCURRENTLY");
        CODE_TO_STRING.put(INVALID_TAG, "INVALID_TAG");
        CODE_TO_STRING.put(ACK_FAILED, "ACK_FAILED");
        CODE_TO_STRING.put(NO_MORE_MSG, "NO_MORE_MSG");
        CODE_TO_STRING.put(SEND_MESSAGE_TOO_FAST, "SEND_MESSAGE_TOO_FAST");

        CODE_TO_STRING.put(TOPIC_NOT_EXIST, "TOPIC_NOT_EXIST");
        CODE_TO_STRING.put(CONSUMER_GROUP_NOT_EXIST, "CONSUMER_GROUP_NOT_EXIST");
        CODE_TO_STRING.put(QUEUE_NOT_EXIST, "QUEUE_NOT_EXIST");

        CODE_TO_STRING.put(CLIENT_EXCEEDS_LIMIT, "CLIENT_EXCEEDS_LIMIT");

        CODE_TO_STRING.put(TOPIC_AUTH_FAILED, "TOPIC_AUTH_FAILED");
        CODE_TO_STRING.put(CONNECT_BROKER_FIRST, "CONNECT_BROKER_FIRST");
        // Code 502 has a name here but no constant; the cast keeps the key a Short, because an int
        // literal would box to Integer and could never be found.
        CODE_TO_STRING.put((short) 502, "TOPIC_NOT_SUBSCRIBED");
        CODE_TO_STRING.put(TOPIC_ALREADY_EXIST, "TOPIC_ALREADY_EXIST");
        CODE_TO_STRING.put(TOPIC_PERMISSION_DENIED, "TOPIC_PERMISSION_DENIED");
        CODE_TO_STRING.put(QUEUE_PERMISSION_DENIED, "QUEUE_PERMISSION_DENIED");

        CODE_TO_STRING.put(IAM_RULE_EXIST, "IAM_RULE_EXIST");
        CODE_TO_STRING.put(ACL_RULE_EXIST, "ACL_RULE_EXIST");

        CODE_TO_STRING.put(BROKER_NOT_CREATE_TOPIC, "BROKER_NOT_CREATE_TOPIC");
        CODE_TO_STRING.put(BROKER_NOT_REGISTERED, "BROKER_NOT_REGISTERED");
        CODE_TO_STRING.put(BROKER_SERVICE_UNAVAILABLE, "BROKER_SERVICE_UNAVAILABLE");
        CODE_TO_STRING.put(BROKER_ALREADY_EXIST, "BROKER_ALREADY_EXIST");

        CODE_TO_STRING.put(CRC_NOT_CORRECT, "CRC_NOT_CORRECT");
        CODE_TO_STRING.put(OFFSET_NOT_CORRECT, "OFFSET_NOT_CORRECT");
        CODE_TO_STRING.put(NOT_LEADER_NODE, "NOT_LEADER_NODE");

        CODE_TO_STRING.put(USER_NOT_FOUND, "USER_NOT_FOUND");
        CODE_TO_STRING.put(SIGNATURE_NOT_CORRECT, "SIGNATURE_NOT_CORRECT");
        CODE_TO_STRING.put(USER_EXIST, "USER_EXIST");
    }

    /**
     * Codes with no entry fall back to their decimal text, so getName((short) 999) returns "999".
     */
    public static String getName(short code) {
        // The short parameter autoboxes to Short, which matches the map's key type.
        String name = CODE_TO_STRING.get(code);
        return StringUtils.isEmpty(name) ? String.valueOf(code) : name;
    }
}
