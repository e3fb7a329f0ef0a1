/*
 * Keeps process-wide communication settings in public static fields. They are set once at class
 * initialisation from JVM system properties only, without consulting environment variables, and
 * can later be overwritten through updateCommunicationSystemConfig. The class also holds fixed
 * name strings, including the logger name JCQ_COMMUNICATION. CommunicationClientConfig copies the
 * two buffer sizes whenever an instance is created, so an update reaches only instances built
 * afterwards.
 */
package com.taltevik.jcq.communication.core;

import java.util.Properties;

public class CommunicationSystemConfig {

    public static final String SOCKET_SND_BUFFER_SIZE = "communication.snd.buffer.size";
    public static final String SOCKET_RCV_BUFFER_SIZE = "communication.rcv.buffer.size";
    public static final String MAX_FRAME_LENGTH = "communication.frame.max.length";
    public static final String HEART_BEAT_MAX_RETRY_TIMES = "communication.heart.beat.max.retry.times";
    public static final String CLOSE_CHANNEL_IF_ENCODE_ERROR = "communication.close.channel.if.encode.error";
    public static final String CLOSE_CHANNEL_IF_DECODE_ERROR = "communication.close.channel.if.decode.error";

    public static final String JCQ_COMMUNICATION = "JcqCommunication";
    public static final String ENCODER_HANDLER_NAME = "Encoder";
    public static final String DECODER_HANDLER_NAME = "Decoder";
    public static final String IDLE_STATE_HANDLER_NAME = "IdleStateHandler";
    public static final String CONNECT_MANAGE_HANDLER_NAME = "ConnectManageHandler";
    public static final String MESSAGE_HANDLER_NAME = "MessageHandler";

    /**
     * A non-numeric system property makes Integer.parseInt throw during class initialisation. That
     * surfaces as ExceptionInInitializerError on the first use of the class.
     */
    public static int heartBeatMaxRetryTimes = Integer.parseInt(System.getProperty(HEART_BEAT_MAX_RETRY_TIMES, String.valueOf(3)));
    public static int socketSendBufferSize = Integer.parseInt(System.getProperty(SOCKET_SND_BUFFER_SIZE, String.valueOf(65535)));
    public static int socketRecvBufferSize = Integer.parseInt(System.getProperty(SOCKET_RCV_BUFFER_SIZE, String.valueOf(65535)));
    /**
     * The default is 1024 * 1024 * 16 + 256 = 16777472.
     */
    public static int frameMaxLength = Integer.parseInt(System.getProperty(MAX_FRAME_LENGTH, String.valueOf(1024 * 1024 * 16 + 256)));
    /**
     * An absent property defaults to "true". Only "true" or "1", in any case, gives true, so "0"
     * or "no" gives false.
     */
    public static boolean closeChannelIfDecodeError = System.getProperty(CLOSE_CHANNEL_IF_DECODE_ERROR, "true").equalsIgnoreCase("true") || System.getProperty(CLOSE_CHANNEL_IF_DECODE_ERROR, "true").equalsIgnoreCase("1");
    public static boolean closeChannelIfEncodeError = System.getProperty(CLOSE_CHANNEL_IF_ENCODE_ERROR, "true").equalsIgnoreCase("true") || System.getProperty(CLOSE_CHANNEL_IF_ENCODE_ERROR, "true").equalsIgnoreCase("1");

    /**
     * Overwrites only the keys present in the table; absent keys keep their current values. If a
     * parse throws partway through, fields assigned earlier in this call stay changed.
     */
    public static void updateCommunicationSystemConfig(Properties properties) {

        if (properties.containsKey(HEART_BEAT_MAX_RETRY_TIMES)) {
            heartBeatMaxRetryTimes = Integer.parseInt(properties.getProperty(HEART_BEAT_MAX_RETRY_TIMES));
        }
        if (properties.containsKey(MAX_FRAME_LENGTH)) {
            frameMaxLength = Integer.parseInt(properties.getProperty(MAX_FRAME_LENGTH));
        }
        if (properties.containsKey(SOCKET_SND_BUFFER_SIZE)) {
            socketSendBufferSize = Integer.parseInt(properties.getProperty(SOCKET_SND_BUFFER_SIZE));
        }
        if (properties.containsKey(SOCKET_RCV_BUFFER_SIZE)) {
            socketRecvBufferSize = Integer.parseInt(properties.getProperty(SOCKET_RCV_BUFFER_SIZE));
        }
        if (properties.containsKey(CLOSE_CHANNEL_IF_DECODE_ERROR)) {
            closeChannelIfDecodeError = properties.getProperty(CLOSE_CHANNEL_IF_DECODE_ERROR).equalsIgnoreCase("true") || properties.getProperty(CLOSE_CHANNEL_IF_DECODE_ERROR).equalsIgnoreCase("1");
        }
        if (properties.containsKey(CLOSE_CHANNEL_IF_ENCODE_ERROR)) {
            closeChannelIfEncodeError = properties.getProperty(CLOSE_CHANNEL_IF_ENCODE_ERROR).equalsIgnoreCase("true") || properties.getProperty(CLOSE_CHANNEL_IF_ENCODE_ERROR).equalsIgnoreCase("1");
        }
    }

    /**
     * The class is used only through its statics.
     */
    private CommunicationSystemConfig() {
    }

}
