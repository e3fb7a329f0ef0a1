/*
 * Holds the tunable settings of the communication client and fills them in three layers: the field
 * defaults first, then JVM system properties or environment variables with the same name, then an
 * optional Properties object. Each later layer overwrites only the keys it defines. The public
 * string constants are the lookup keys that both constructors share. Setters store values without
 * checks, so calling them after construction overrides every source.
 */
package com.taltevik.jcq.communication.core;

import com.taltevik.jcq.common.Environment;

import java.util.Properties;

public class CommunicationClientConfig {
    /**
     * These keys serve both the System.getProperty/System.getenv lookups and the Properties
     * lookups. Renaming one changes which external setting feeds the field, so existing launch
     * flags, environment variables and property files would silently stop applying.
     */
    public static final String CLIENT_EVENT_WORKER_THREADS = "communication.client.event.loop.worker.threads";
    public static final String CLIENT_WORKER_THREADS = "communication.client.worker.threads";
    public static final String CLIENT_CHANNEL_HEART_BEAT_WORKER_THREADS = "communication.client.channel.heartbeat.worker.threads";
    public static final String CLIENT_CHANNEL_CLEAN_WORKER_THREADS = "communication.client.channel.clean.worker.threads";
    public static final String CLIENT_CALL_BACK_THREADS = "communication.client.worker.callback.threads";
    public static final String CLIENT_MAX_ASYNC_INVOCATION = "communication.client.max.async.invocation";
    public static final String CLIENT_MAX_ONEWAY_INVOCATION = "communication.client.max.oneway.invocation";
    public static final String CLIENT_CONNECT_TIMEOUT = "communication.client.connect.timeout.milliseconds";
    public static final String CLIENT_CHANNEL_MAX_IDLE_TIME_SECONDS = "communication.client.max.idle.time.seconds";
    public static final String CLIENT_CHANNEL_MAX_READ_IDLE_TIME_SECONDS = "communication.client.max.read.idle.time.seconds";
    public static final String CLIENT_CHANNEL_MAX_WRITE_IDLE_TIME_SECONDS = "communication.client.max.write.idle.time.seconds";
    public static final String CLIENT_SYNC_INVOCATION_TIMEOUT = "communication.client.sync.invocation.timeout.milliseconds";
    public static final String CLIENT_ASYNC_INVOCATION_TIMEOUT = "communication.client.async.invocation.timeout.milliseconds";
    public static final String CLIENT_ONEWAY_INVOCATION_TIMEOUT = "communication.client.oneway.invocation.timeout.milliseconds";
    public static final String CLIENT_SOCKET_SEND_BUFFER_SIZE = "communication.client.socket.send.buffer.size";
    public static final String CLIENT_SOCKET_RCV_BUFFER_SIZE = "communication.client.socket.rcv.buffer.size";
    public static final String CLIENT_CLOSE_CHANNEL_AFTER_EXCEPTION = "communication.client.close.channel.after.exception";
    public static final String CLIENT_USE_EPOLL = "communication.client.use.epoll";

    /**
     * Off unless the close-channel key holds "true" or "1" in any letter case. Any other text,
     * such as "yes", leaves it false.
     */
    private boolean closeChannelAfterInvocationException = false;

    private int clientEventLoopWorkerThreads = 1;
    private int clientWorkerThreads = 4;
    private int clientChannelHeartBeatWorkerThreads = 4;
    private int clientChannelCleanWorkerThreads = 1;
    /**
     * Taken from Environment.getCpuCore() once per instance, because field initializers run before
     * the constructor body reads any overrides.
     */
    private int clientCallbackExecutorThreads = Environment.getCpuCore();
    /**
     * The oneway and async values come from the max oneway and max async invocation keys. Both are
     * stored as given, so zero or a negative number is accepted here.
     */
    private int clientOneWaySemaphoreValue = 256;
    private int clientAsyncSemaphoreValue = 64;
    /**
     * Milliseconds, per its key name. The three invoke timeouts below are longs parsed with
     * Long.parseLong, so unlike this field they accept values beyond int range.
     */
    private int connectTimeoutMillis = 3000;
    /**
     * Idle limits are in seconds, per their key names, and all three default to 120.
     */
    private int clientChannelMaxIdleTimeSeconds = 120;
    private int clientChannelReadIdleTimeSeconds = 120;
    private int clientChannelWriteIdleTimeSeconds = 120;
    /**
     * A key set to "0" stores zero unchanged, since no range is enforced on any timeout.
     */
    private long invokeSyncTimeout = 5000;
    private long invokeAsyncTimeout = 5000;
    private long invokeOneWayTimeout = 5000;

    /**
     * Copies the shared static buffer sizes from CommunicationSystemConfig at the moment this
     * instance is built. A later CommunicationSystemConfig.updateCommunicationSystemConfig call
     * changes the statics but not the values already copied here. The client socket keys can still
     * override them for this instance only.
     */
    private int clientSocketSndBufSize = CommunicationSystemConfig.socketSendBufferSize;
    private int clientSocketRcvBufSize = CommunicationSystemConfig.socketRecvBufferSize;

    /**
     * Defaults to true. Its key is read with Boolean.parseBoolean, so "1" yields false here,
     * unlike the close-channel flag.
     */
    private boolean useEpoll = true;

    public int getClientWorkerThreads() {
        return clientWorkerThreads;
    }

    /**
     * Setters store the value unchecked. Both constructors apply parsed values through them, so
     * any validation added to a setter would also apply to external configuration.
     */
    public void setClientWorkerThreads(int clientWorkerThreads) {
        this.clientWorkerThreads = clientWorkerThreads;
    }

    public int getClientCallbackExecutorThreads() {
        return clientCallbackExecutorThreads;
    }

    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        this.clientCallbackExecutorThreads = clientCallbackExecutorThreads;
    }

    public int getClientOneWaySemaphoreValue() {
        return clientOneWaySemaphoreValue;
    }

    public void setClientOneWaySemaphoreValue(int clientOneWaySemaphoreValue) {
        this.clientOneWaySemaphoreValue = clientOneWaySemaphoreValue;
    }

    public int getClientAsyncSemaphoreValue() {
        return clientAsyncSemaphoreValue;
    }

    public void setClientAsyncSemaphoreValue(int clientAsyncSemaphoreValue) {
        this.clientAsyncSemaphoreValue = clientAsyncSemaphoreValue;
    }

    public int getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public void setConnectTimeoutMillis(int connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    public int getClientChannelMaxIdleTimeSeconds() {
        return clientChannelMaxIdleTimeSeconds;
    }

    public void setClientChannelMaxIdleTimeSeconds(int clientChannelMaxIdleTimeSeconds) {
        this.clientChannelMaxIdleTimeSeconds = clientChannelMaxIdleTimeSeconds;
    }

    public int getClientChannelReadIdleTimeSeconds() {
        return clientChannelReadIdleTimeSeconds;
    }

    public void setClientChannelReadIdleTimeSeconds(int clientChannelReadIdleTimeSeconds) {
        this.clientChannelReadIdleTimeSeconds = clientChannelReadIdleTimeSeconds;
    }

    public int getClientChannelWriteIdleTimeSeconds() {
        return clientChannelWriteIdleTimeSeconds;
    }

    public void setClientChannelWriteIdleTimeSeconds(int clientChannelWriteIdleTimeSeconds) {
        this.clientChannelWriteIdleTimeSeconds = clientChannelWriteIdleTimeSeconds;
    }

    public long getInvokeSyncTimeout() {
        return invokeSyncTimeout;
    }

    public void setInvokeSyncTimeout(long invokeSyncTimeout) {
        this.invokeSyncTimeout = invokeSyncTimeout;
    }

    public long getInvokeAsyncTimeout() {
        return invokeAsyncTimeout;
    }

    public void setInvokeAsyncTimeout(long invokeAsyncTimeout) {
        this.invokeAsyncTimeout = invokeAsyncTimeout;
    }

    public long getInvokeOneWayTimeout() {
        return invokeOneWayTimeout;
    }

    public void setInvokeOneWayTimeout(long invokeOneWayTimeout) {
        this.invokeOneWayTimeout = invokeOneWayTimeout;
    }

    public int getClientSocketSndBufSize() {
        return clientSocketSndBufSize;
    }

    public void setClientSocketSndBufSize(int clientSocketSndBufSize) {
        this.clientSocketSndBufSize = clientSocketSndBufSize;
    }

    public int getClientSocketRcvBufSize() {
        return clientSocketRcvBufSize;
    }

    public void setClientSocketRcvBufSize(int clientSocketRcvBufSize) {
        this.clientSocketRcvBufSize = clientSocketRcvBufSize;
    }

    public int getClientEventLoopWorkerThreads() {
        return clientEventLoopWorkerThreads;
    }

    public void setClientEventLoopWorkerThreads(int clientEventLoopWorkerThreads) {
        this.clientEventLoopWorkerThreads = clientEventLoopWorkerThreads;
    }

    public int getClientChannelHeartBeatWorkerThreads() {
        return clientChannelHeartBeatWorkerThreads;
    }

    public void setClientChannelHeartBeatWorkerThreads(int clientChannelHeartBeatWorkerThreads) {
        this.clientChannelHeartBeatWorkerThreads = clientChannelHeartBeatWorkerThreads;
    }


    public boolean getCloseChannelAfterInvocationException() {
        return closeChannelAfterInvocationException;
    }

    public void setCloseChannelAfterInvocationException(boolean closeChannelAfterInvocationException) {
        this.closeChannelAfterInvocationException = closeChannelAfterInvocationException;
    }

    public int getClientChannelCleanWorkerThreads() {
        return clientChannelCleanWorkerThreads;
    }

    public void setClientChannelCleanWorkerThreads(int clientChannelCleanWorkerThreads) {
        this.clientChannelCleanWorkerThreads = clientChannelCleanWorkerThreads;
    }

    public boolean isUseEpoll() {
        return useEpoll;
    }

    public void setUseEpoll(boolean useEpoll) {
        this.useEpoll = useEpoll;
    }

    /**
     * Looks up a JVM system property first and falls back to an environment variable with exactly
     * the same dotted name. Returns null when neither is set. Example: with
     * -Dcommunication.client.worker.threads=8 and the environment variable set to 2, the result is
     * "8".
     */
    private String getPropertyFromSystem(String propertyName){
        return System.getProperty(propertyName,System.getenv(propertyName));
    }

    /**
     * Applies each key found among system properties or environment variables; missing keys keep
     * the field defaults. A present but non-numeric value for a numeric key makes Integer.parseInt
     * or Long.parseLong throw NumberFormatException, which aborts construction. Each key is looked
     * up twice, once for the null check and once for the parse.
     */
    public CommunicationClientConfig() {
        if (getPropertyFromSystem(CLIENT_EVENT_WORKER_THREADS) != null) {
            this.setClientEventLoopWorkerThreads(Integer.parseInt(getPropertyFromSystem(CLIENT_EVENT_WORKER_THREADS)));
        }
        if (getPropertyFromSystem(CLIENT_WORKER_THREADS) != null) {
            this.setClientWorkerThreads(Integer.parseInt(getPropertyFromSystem(CLIENT_WORKER_THREADS)));
        }
        if (getPropertyFromSystem(CLIENT_CHANNEL_HEART_BEAT_WORKER_THREADS) != null) {
            this.setClientChannelHeartBeatWorkerThreads(Integer.parseInt(getPropertyFromSystem(CLIENT_CHANNEL_HEART_BEAT_WORKER_THREADS)));
        }
        // Replaces the Environment.getCpuCore() default only when the key is set.
        if (getPropertyFromSystem(CLIENT_CALL_BACK_THREADS) != null) {
            this.setClientCallbackExecutorThreads(Integer.parseInt(getPropertyFromSystem(CLIENT_CALL_BACK_THREADS)));
        }
        if (getPropertyFromSystem(CLIENT_MAX_ASYNC_INVOCATION) != null) {
            this.setClientAsyncSemaphoreValue(Integer.parseInt(getPropertyFromSystem(CLIENT_MAX_ASYNC_INVOCATION)));
        }
        if (getPropertyFromSystem(CLIENT_MAX_ONEWAY_INVOCATION) != null) {
            this.setClientOneWaySemaphoreValue(Integer.parseInt(getPropertyFromSystem(CLIENT_MAX_ONEWAY_INVOCATION)));
        }
        if (getPropertyFromSystem(CLIENT_CONNECT_TIMEOUT) != null) {
            this.setConnectTimeoutMillis(Integer.parseInt(getPropertyFromSystem(CLIENT_CONNECT_TIMEOUT)));
        }
        if (getPropertyFromSystem(CLIENT_CHANNEL_MAX_IDLE_TIME_SECONDS) != null) {
            this.setClientChannelMaxIdleTimeSeconds(Integer.parseInt(getPropertyFromSystem(CLIENT_CHANNEL_MAX_IDLE_TIME_SECONDS)));
        }
        if (getPropertyFromSystem(CLIENT_CHANNEL_MAX_READ_IDLE_TIME_SECONDS) != null) {
            this.setClientChannelReadIdleTimeSeconds(Integer.parseInt(getPropertyFromSystem(CLIENT_CHANNEL_MAX_READ_IDLE_TIME_SECONDS)));
        }
        if (getPropertyFromSystem(CLIENT_CHANNEL_MAX_WRITE_IDLE_TIME_SECONDS) != null) {
            this.setClientChannelWriteIdleTimeSeconds(Integer.parseInt(getPropertyFromSystem(CLIENT_CHANNEL_MAX_WRITE_IDLE_TIME_SECONDS)));
        }
        if (getPropertyFromSystem(CLIENT_SYNC_INVOCATION_TIMEOUT) != null) {
            this.setInvokeSyncTimeout(Long.parseLong(getPropertyFromSystem(CLIENT_SYNC_INVOCATION_TIMEOUT)));
        }
        if (getPropertyFromSystem(CLIENT_ASYNC_INVOCATION_TIMEOUT) != null) {
            this.setInvokeAsyncTimeout(Long.parseLong(getPropertyFromSystem(CLIENT_ASYNC_INVOCATION_TIMEOUT)));
        }
        if (getPropertyFromSystem(CLIENT_ONEWAY_INVOCATION_TIMEOUT) != null) {
            this.setInvokeOneWayTimeout(Long.parseLong(getPropertyFromSystem(CLIENT_ONEWAY_INVOCATION_TIMEOUT)));
        }
        // Overrides the buffer size copied from CommunicationSystemConfig for this instance only.
        if (getPropertyFromSystem(CLIENT_SOCKET_SEND_BUFFER_SIZE) != null) {
            this.setClientSocketSndBufSize(Integer.parseInt(getPropertyFromSystem(CLIENT_SOCKET_SEND_BUFFER_SIZE)));
        }
        if (getPropertyFromSystem(CLIENT_SOCKET_RCV_BUFFER_SIZE) != null) {
            this.setClientSocketRcvBufSize(Integer.parseInt(getPropertyFromSystem(CLIENT_SOCKET_RCV_BUFFER_SIZE)));
        }
        if (getPropertyFromSystem(CLIENT_CHANNEL_CLEAN_WORKER_THREADS) != null) {
            this.setClientChannelCleanWorkerThreads(Integer.parseInt(getPropertyFromSystem(CLIENT_CHANNEL_CLEAN_WORKER_THREADS)));
        }
        // Example: "TRUE" or "1" gives true, while "false", "0" or "on" gives false.
        if (getPropertyFromSystem(CLIENT_CLOSE_CHANNEL_AFTER_EXCEPTION) != null) {
            this.setCloseChannelAfterInvocationException(getPropertyFromSystem(CLIENT_CLOSE_CHANNEL_AFTER_EXCEPTION).equalsIgnoreCase("true") || getPropertyFromSystem(CLIENT_CLOSE_CHANNEL_AFTER_EXCEPTION).equalsIgnoreCase("1"));
        }
        // Boolean.parseBoolean returns true only for "true" in any case. Setting this key to
        // anything else, including "1", turns epoll off.
        if (getPropertyFromSystem(CLIENT_USE_EPOLL) != null) {
            this.setUseEpoll(Boolean.parseBoolean(getPropertyFromSystem(CLIENT_USE_EPOLL)));
        }
    }

    /**
     * Precedence runs field defaults, then system properties or environment, then the given
     * Properties, because this() runs first and the later setters overwrite. Example: worker
     * threads default to 4, a system property of 8 replaces it, and a Properties entry of 16
     * leaves 16. A null Properties throws NullPointerException after the system layer has been
     * applied.
     */
    public CommunicationClientConfig(Properties properties) {
        this();
        // containsKey sees only entries stored directly in this Properties table, not its fallback
        // defaults. getProperty, in turn, returns only String values. A key stored with a
        // non-String value therefore passes the check, but then parses null and throws
        // NumberFormatException.
        if (properties.containsKey(CLIENT_EVENT_WORKER_THREADS)) {
            this.setClientEventLoopWorkerThreads(Integer.parseInt(properties.getProperty(CLIENT_EVENT_WORKER_THREADS)));
        }
        if (properties.containsKey(CLIENT_WORKER_THREADS)) {
            this.setClientWorkerThreads(Integer.parseInt(properties.getProperty(CLIENT_WORKER_THREADS)));
        }
        if (properties.containsKey(CLIENT_CHANNEL_HEART_BEAT_WORKER_THREADS)) {
            this.setClientChannelHeartBeatWorkerThreads(Integer.parseInt(properties.getProperty(CLIENT_CHANNEL_HEART_BEAT_WORKER_THREADS)));
        }
        if (properties.containsKey(CLIENT_CALL_BACK_THREADS)) {
            this.setClientCallbackExecutorThreads(Integer.parseInt(properties.getProperty(CLIENT_CALL_BACK_THREADS)));
        }
        if (properties.containsKey(CLIENT_MAX_ASYNC_INVOCATION)) {
            this.setClientAsyncSemaphoreValue(Integer.parseInt(properties.getProperty(CLIENT_MAX_ASYNC_INVOCATION)));
        }
        if (properties.containsKey(CLIENT_MAX_ONEWAY_INVOCATION)) {
            this.setClientOneWaySemaphoreValue(Integer.parseInt(properties.getProperty(CLIENT_MAX_ONEWAY_INVOCATION)));
        }
        if (properties.containsKey(CLIENT_CONNECT_TIMEOUT)) {
            this.setConnectTimeoutMillis(Integer.parseInt(properties.getProperty(CLIENT_CONNECT_TIMEOUT)));
        }
        if (properties.containsKey(CLIENT_CHANNEL_MAX_IDLE_TIME_SECONDS)) {
            this.setClientChannelMaxIdleTimeSeconds(Integer.parseInt(properties.getProperty(CLIENT_CHANNEL_MAX_IDLE_TIME_SECONDS)));
        }
        if (properties.containsKey(CLIENT_CHANNEL_MAX_READ_IDLE_TIME_SECONDS)) {
            this.setClientChannelReadIdleTimeSeconds(Integer.parseInt(properties.getProperty(CLIENT_CHANNEL_MAX_READ_IDLE_TIME_SECONDS)));
        }
        if (properties.containsKey(CLIENT_CHANNEL_MAX_WRITE_IDLE_TIME_SECONDS)) {
            this.setClientChannelWriteIdleTimeSeconds(Integer.parseInt(properties.getProperty(CLIENT_CHANNEL_MAX_WRITE_IDLE_TIME_SECONDS)));
        }
        if (properties.containsKey(CLIENT_SYNC_INVOCATION_TIMEOUT)) {
            this.setInvokeSyncTimeout(Long.parseLong(properties.getProperty(CLIENT_SYNC_INVOCATION_TIMEOUT)));
        }
        if (properties.containsKey(CLIENT_ASYNC_INVOCATION_TIMEOUT)) {
            this.setInvokeAsyncTimeout(Long.parseLong(properties.getProperty(CLIENT_ASYNC_INVOCATION_TIMEOUT)));
        }
        if (properties.containsKey(CLIENT_ONEWAY_INVOCATION_TIMEOUT)) {
            this.setInvokeOneWayTimeout(Long.parseLong(properties.getProperty(CLIENT_ONEWAY_INVOCATION_TIMEOUT)));
        }
        if (properties.containsKey(CLIENT_SOCKET_SEND_BUFFER_SIZE)) {
            this.setClientSocketSndBufSize(Integer.parseInt(properties.getProperty(CLIENT_SOCKET_SEND_BUFFER_SIZE)));
        }
        if (properties.containsKey(CLIENT_SOCKET_RCV_BUFFER_SIZE)) {
            this.setClientSocketRcvBufSize(Integer.parseInt(properties.getProperty(CLIENT_SOCKET_RCV_BUFFER_SIZE)));
        }
        // Uses the same "true" or "1" rule as the system-property path, so both sources agree on
        // this flag.
        if (properties.containsKey(CLIENT_CLOSE_CHANNEL_AFTER_EXCEPTION)) {
            this.setCloseChannelAfterInvocationException(properties.getProperty(CLIENT_CLOSE_CHANNEL_AFTER_EXCEPTION).equalsIgnoreCase("true") || properties.getProperty(CLIENT_CLOSE_CHANNEL_AFTER_EXCEPTION).equalsIgnoreCase("1"));
        }
        if (properties.containsKey(CLIENT_CHANNEL_CLEAN_WORKER_THREADS)) {
            this.setClientChannelCleanWorkerThreads(Integer.parseInt(properties.getProperty(CLIENT_CHANNEL_CLEAN_WORKER_THREADS)));
        }
        // Uses the same Boolean.parseBoolean rule as the system-property path, where "1" means
        // false.
        if (properties.containsKey(CLIENT_USE_EPOLL)) {
            this.setUseEpoll(Boolean.parseBoolean(properties.getProperty(CLIENT_USE_EPOLL)));
        }
    }
}
