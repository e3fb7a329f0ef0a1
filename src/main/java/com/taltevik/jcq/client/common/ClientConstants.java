/*
 * Shared keys and thread-name prefixes; the first key names both the system property and the
 * environment variable that ClientConfig reads.
 */
package com.taltevik.jcq.client.common;

public class ClientConstants {
    public static final String META_SERVER_ADDRESS = "meta.server.addr";
    public static final String CONSUME_THREAD_NAME = "ConsumeMessageThread_";
    public static final String ACK_THREAD_NAME = "AckMessageThread_";
}
