/*
 * Shared static constants: separators, millisecond time units, leader labels, property key names,
 * a snapshot list size and an offset difference threshold; the class cannot be instantiated.
 */
package com.taltevik.jcq.common.constants;

/**
 * @Description: 公共常量
 */
public class Constants {
    public static final String KEY_SEPARATOR = "@";
    public static final String PATH_SEPARATOR = "/";
    /**
     * Used as a String.split regular expression; a comma has no special meaning there, so input
     * splits on literal commas.
     */
    public static final String TAG_SEPARATOR_REG = ",";

    public static final String IP_PORT_SEPARATOR = ":";
    public static final String DOT_SEPARATOR = ".";
    public static final String UNDERLINE_SEPARATOR = "_";
    public static final String LINE_SEPARATOR = "-";

    /**
     * time constants
     */
    public static final long SECOND = 1000;
    /**
     * Values are in milliseconds: SECOND is 1000, so MINUTE is 60000 and HOUR is 3600000.
     */
    public static final long MINUTE = (SECOND * 60);
    public static final long HOUR = (MINUTE * 60);

    public static final String LEADER_ONE = "1";
    public static final String LEADER_TWO = "2";
    public static final String LEADER_THREE = "3";

    public static final int STATS_SNAPSHOT_LIST_SIZE = 10;

    public static final String APP_CODE = "mq.application.code";
    public static final String SERVICE_CODE = "mq.service.code";
    public static final String DATA_CENTER = "mq.data.center";
    public static final String RESOURCE_ID = "mq.resource.id";

    public static final long CONSUMED_ACK_OFFSET_DIFF_THRESHOLD = 350000;

    public static final String ROUTE_PROPERTY_BROKER_MAX_MSG_LEN = "routePropertyBrokerMaxMsgLen";

    /**
     * Private constructor keeps this holder of constants from being instantiated.
     */
    private Constants() {

    }
}
