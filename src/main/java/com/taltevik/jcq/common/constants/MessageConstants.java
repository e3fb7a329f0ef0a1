/*
 * String keys under which message properties are stored, plus a numeric limit on business field
 * length. Unlike the other keys, the retry-times key value keeps its PROPERTY_ prefix.
 */
package com.taltevik.jcq.common.constants;

public class MessageConstants {
    /***********************消息相关属性*******************************/
    /**
     * 消息TAGS
     */
    public static final String PROPERTY_TAGS = "TAGS";
    /**
     * 消息自定义Key
     */
    public static final String PROPERTY_BUSINESS_ID = "BUSINESS_ID";
    /**
     * 消息延迟时间
     */
    public static final String PROPERTY_DELAY_TIME = "DELAY_TIME";
    /**
     * 消息重投次数
     */
    public static final String PROPERTY_RETRY_TIMES = "PROPERTY_RETRY_TIMES";

    /**
     * 消息中业务字段长度限制
     */
    public static final int BUSINESS_LENGTH_LIMIT = 128;

}
