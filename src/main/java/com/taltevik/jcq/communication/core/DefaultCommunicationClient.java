/*
 * Sends requests to remote addresses over Netty, keeping one channel per caller-given address
 * string in a table and opening a channel on first use under a single lock. Callers construct it,
 * may set an encoder, decoder, handlers and hook, call start() to build the bootstrap and schedule
 * the scan tasks, invoke synchronously, asynchronously or one-way, and finally call shutdown().
 * The actual sends, the response table and the channel event queue come from
 * CommunicationAbstract, while the pipeline handler here turns connect, disconnect, close, idle
 * and exception events into channel events and drops broken channels from the table. Heartbeat and
 * channel-cleaning pools are static, shared by all clients in the JVM and stopped by the last one
 * to shut down.
 */
package com.taltevik.jcq.communication.core;

import com.taltevik.jcq.common.Pair;
import com.taltevik.jcq.common.utils.CommunicationUtils;
import com.taltevik.jcq.common.utils.SystemClock;
import com.taltevik.jcq.communication.exception.CommunicationException;
import com.taltevik.jcq.communication.exception.CommunicationTimeoutException;
import com.taltevik.jcq.communication.portal.ChannelEventListener;
import com.taltevik.jcq.communication.portal.CommunicationClient;
import com.taltevik.jcq.communication.portal.CommunicationRequestHandler;
import com.taltevik.jcq.communication.portal.InvokeCallback;
import com.taltevik.jcq.communication.portal.InvokeHook;
import com.taltevik.jcq.communication.protocol.ICommunicationUnit;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通信客户端实现
 */
public class DefaultCommunicationClient extends CommunicationAbstract implements CommunicationClient {

    private final Logger logger = LoggerFactory.getLogger(CommunicationSystemConfig.JCQ_COMMUNICATION);

    /**
     * Supplies every thread count, timeout, socket buffer size and idle time used below; the
     * connect timeout doubles as the wait limit for channelLock.
     */
    private CommunicationClientConfig communicationClientConfig;

    /**
     * Epoll or NIO is picked in the constructor; start() repeats the same test so the socket
     * channel class matches the group.
     */
    private EventLoopGroup eventLoopGroupWorker;

    /**
     * Configured once in start() and used by doCreateChannel for every connect, so start() has to
     * run before the first invoke.
     */
    private final Bootstrap bootstrap = new Bootstrap();

    /**
     * Keyed by the exact address string callers pass in. Puts and removes happen under
     * channelLock, except in the sweep task, which uses a conditional remove instead.
     */
    private final ConcurrentMap<String, ChannelWrapper> channelTables = new ConcurrentHashMap<String, ChannelWrapper>();

    /**
     * Per-instance pool that only runs the response-table scan scheduled in start(); shutdown()
     * stops it.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3,
            new DefaultThreadFactory(10, "CommunicationClientScheduledTask"));

    /**
     * Returned by getCallbackExecutor() and used by registerHandler() for handlers registered
     * without their own executor.
     */
    private ExecutorService publicExecutor;

    /**
     * This client's sweep task on the shared cleaner; null until start().
     */
    private ScheduledFuture<?> scanChannelTableFuture;

    /**
     * Never null after construction, because the constructor substitutes a
     * DefaultChannelEventListener when none is given.
     */
    private ChannelEventListener defaultChannelEventListener;

    /**
     * Every pipeline handler is added with this group, so encoding, decoding and message handling
     * run on its threads rather than on the event loop.
     */
    private DefaultEventExecutorGroup defaultHandlerExecutorGroup;

    /**
     * Optional; when set, doBeforeRequest runs before every invoke and doAfterResponse only after
     * a successful synchronous one.
     */
    private InvokeHook invokeHook;
    /**
     * Overwritten by initChannel for each new connection, so it holds the pipeline of the most
     * recently initialised channel.
     */
    private ChannelPipeline channelPipeline;

    //client有公共的心跳任务，在客户端关闭的时候才能关闭
    private static ScheduledThreadPoolExecutor heartBeatScheduledThreadPoolExecutor;
    //client有一个公共的定时扫描任务，在客户端关闭的时候才能关闭
    private static ScheduledThreadPoolExecutor cleanExecutor;
    /**
     * Counts constructed clients that have not yet shut down; reaching zero in shutdown() stops
     * the shared pools.
     */
    private static AtomicInteger clientCountInSameJVM = new AtomicInteger(0);

    /**
     * One lock for all addresses, so creating and closing channels is serialised across the whole
     * client; waits for it are bounded by the connect timeout.
     */
    private final Lock channelLock = new ReentrantLock();

    /**
     * Instantiated reflectively for each new channel, so the class must be a ChannelHandler with
     * an accessible no-argument constructor; null until setDecoder() or start().
     */
    private Class decoderCls = null;

    /**
     * Same rules as decoderCls; start() fills in DefaultEncoder only if nothing was set.
     */
    private Class encoderCls = null;

    /**
     * Delegates with a null listener, which the main constructor replaces with the default one.
     */
    public DefaultCommunicationClient(final CommunicationClientConfig communicationClientConfig) {
        this(communicationClientConfig, null);
    }

    public DefaultCommunicationClient(final CommunicationClientConfig communicationClientConfig,
                                      final ChannelEventListener channelEventListener) {
        // The one-way and async semaphore values are handed to the base class before any field
        // here is set.
        super(communicationClientConfig.getClientOneWaySemaphoreValue(), communicationClientConfig.getClientAsyncSemaphoreValue());
        this.communicationClientConfig = communicationClientConfig;
        this.defaultChannelEventListener = channelEventListener == null ? new DefaultChannelEventListener() : channelEventListener;

        int publicThreadNums = communicationClientConfig.getClientCallbackExecutorThreads();
        int eventLoopWorkerThreadNums = communicationClientConfig.getClientEventLoopWorkerThreads();
        int workerThreadNums = communicationClientConfig.getClientWorkerThreads();
        int channelHeartBeatWorkerThreadNums = communicationClientConfig.getClientChannelHeartBeatWorkerThreads();
        int cleanWorkerThreadNums = communicationClientConfig.getClientChannelCleanWorkerThreads();

        // Fixed pool sized by the callback thread count; its threads are named after the same
        // number through DefaultThreadFactory.
        this.publicExecutor = Executors.newFixedThreadPool(publicThreadNums,
                new DefaultThreadFactory(publicThreadNums, "CommunicationClientPublicExecutor"));

        // Epoll is used only when the config asks for it and the native transport is available;
        // otherwise NIO, so the same config still works where epoll is absent.
        if (communicationClientConfig.isUseEpoll() && CommunicationUtils.isEpollAvailable()) {
            this.eventLoopGroupWorker = new EpollEventLoopGroup(eventLoopWorkerThreadNums,
                    new DefaultThreadFactory(eventLoopWorkerThreadNums, "CommunicationClientSelector"));
        } else {
            this.eventLoopGroupWorker = new NioEventLoopGroup(eventLoopWorkerThreadNums,
                    new DefaultThreadFactory(eventLoopWorkerThreadNums, "CommunicationClientSelector"));
        }

        this.defaultHandlerExecutorGroup = new DefaultEventExecutorGroup(workerThreadNums,
                new DefaultThreadFactory(workerThreadNums, "CommunicationClientWorkerThread"));

        // The class lock guards the lazy creation of the static pools and the client count,
        // pairing with the block in shutdown().
        synchronized (DefaultCommunicationClient.class) {
            // The pool sizes come from whichever client creates them; later clients' thread counts
            // are ignored. With a heartbeat count of zero the pool stays null and channels get a
            // null heartbeat executor.
            if (heartBeatScheduledThreadPoolExecutor == null && channelHeartBeatWorkerThreadNums > 0) {
                heartBeatScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(channelHeartBeatWorkerThreadNums,
                        new DefaultThreadFactory(channelHeartBeatWorkerThreadNums, "HeartBeatScheduledThreadPoolExecutor"));
            }
            if (cleanExecutor == null) {
                cleanExecutor = new ScheduledThreadPoolExecutor(cleanWorkerThreadNums,
                        new DefaultThreadFactory(cleanWorkerThreadNums, "CommunicationClientChannelCleaner"));
            }
            // Incremented only after every pool above is built, and under the same lock as the
            // decrement in shutdown(), so a last client shutting down cannot stop the pools this
            // one has just taken. A constructor that throws leaves the count unchanged.
            clientCountInSameJVM.incrementAndGet();
        }
    }

    @Override
    public ChannelWrapper getChannelWrapperByAddress(String address) {
        // Returns null when no channel has been created for that exact address string.
        return channelTables.get(address);
    }

    @Override
    public boolean isRemoteAddressConnected(String remoteAddress) {
        boolean rs = false;
        // True only when a wrapper exists and its channel is active. Read once, so an entry removed
        // meanwhile gives false.
        ChannelWrapper channelWrapper = this.channelTables.get(remoteAddress);
        if (channelWrapper != null) {
            if (channelWrapper.isChannelActive()) {
                rs = true;
            }
        }
        return rs;
    }

    @Override
    public InvokeHook getInvokeHook() {
        return this.invokeHook;
    }

    @Override
    public ExecutorService getCallbackExecutor() {
        return this.publicExecutor;
    }

    @Override
    public ChannelEventListener getDefaultChannelEventListener() {
        return this.defaultChannelEventListener;
    }

    @Override
    public void start() {
        // Defaults apply only if setDecoder/setEncoder left the field null; the fields are read
        // again each time a channel is initialised.
        if (null == decoderCls) {
            decoderCls = DefaultDecoder.class;
        }
        if (null == encoderCls) {
            encoderCls = DefaultEncoder.class;
        }

        // Keep-alive is off; liveness comes from the IdleStateHandler and the per-channel
        // heartbeat instead. The connect timeout bounds the socket connect attempt itself.
        this.bootstrap.group(this.eventLoopGroupWorker)
                .channel(communicationClientConfig.isUseEpoll() && CommunicationUtils.isEpollAvailable() ? EpollSocketChannel.class : NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, false)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, communicationClientConfig.getConnectTimeoutMillis())
                .option(ChannelOption.SO_SNDBUF, communicationClientConfig.getClientSocketSndBufSize())
                .option(ChannelOption.SO_RCVBUF, communicationClientConfig.getClientSocketRcvBufSize())
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) throws Exception {
                        channelPipeline = ch.pipeline();
                        // Handlers are added head to tail: inbound bytes pass Decoder,
                        // IdleStateHandler, ConnectManageHandler, then MessageHandler, while
                        // outbound writes travel the other way and reach Encoder last. A failing
                        // newInstance aborts initialisation of that channel.
                        channelPipeline.addLast(defaultHandlerExecutorGroup, "Encoder", (ChannelHandler) encoderCls.newInstance());
                        channelPipeline.addLast(defaultHandlerExecutorGroup, "Decoder", (ChannelHandler) decoderCls.newInstance());
                        // The three values are seconds for reader, writer and all idle; in Netty a
                        // zero value turns that kind of idle event off.
                        channelPipeline.addLast(defaultHandlerExecutorGroup, "IdleStateHandler",
                                new IdleStateHandler(communicationClientConfig.getClientChannelReadIdleTimeSeconds(),
                                        communicationClientConfig.getClientChannelWriteIdleTimeSeconds(),
                                        communicationClientConfig.getClientChannelMaxIdleTimeSeconds()));
                        channelPipeline.addLast(defaultHandlerExecutorGroup, "ConnectManageHandler", new DefaultClientConnectManageHandler());
                        channelPipeline.addLast(defaultHandlerExecutorGroup, "MessageHandler", new DefaultCommunicationMessageHandler());
                    }
                });

        // The inherited response-table scan starts after 3 seconds and repeats every second.
        this.executor.scheduleAtFixedRate(new ScanResponseTableRunnable(), 3000, 1000, TimeUnit.MILLISECONDS);
        // The sweep task is bound to this instance's channel table. Every client schedules its own
        // on the shared cleaner, and cancels it at shutdown. It runs every minute after a
        // one-minute delay.
        this.scanChannelTableFuture = this.cleanExecutor.scheduleAtFixedRate(new ScanChannelTableTask(), 1, 1, TimeUnit.MINUTES);

        // The channel event executor comes from the base class and is started only if it exists.
        if (this.channelEventExecutor != null) {
            this.channelEventExecutor.start();
        }
    }

    @Override
    public void shutdown() {
        try {
            // shutdown() lets a scan already running finish but schedules no more.
            this.executor.shutdown();
            if (this.scanChannelTableFuture != null) {
                // cancel(false) does not interrupt a sweep that is mid-run; it only stops later
                // runs.
                this.scanChannelTableFuture.cancel(false);
            }
            // Graceful shutdown closes the channels asynchronously; this call does not wait for
            // it.
            this.eventLoopGroupWorker.shutdownGracefully();
            if (this.channelEventExecutor != null) {
                this.channelEventExecutor.shutdown();
            }
            if (this.defaultHandlerExecutorGroup != null) {
                this.defaultHandlerExecutorGroup.shutdownGracefully();
            }

            synchronized (DefaultCommunicationClient.class) {
                int rs = clientCountInSameJVM.decrementAndGet();
                // Only the client that brings the count to zero stops the shared pools, and
                // nulling them lets a later constructor build fresh ones. Example: two clients;
                // the first shutdown leaves 1 and keeps the pools, the second reaches 0 and stops
                // them.
                if (rs == 0) {
                    this.cleanExecutor.shutdown();
                    this.cleanExecutor = null;
                    if (heartBeatScheduledThreadPoolExecutor != null) {
                        heartBeatScheduledThreadPoolExecutor.shutdown();
                        heartBeatScheduledThreadPoolExecutor = null;
                    }
                }
            }
        } catch (Exception e) {
            // The error is logged, not rethrown, so the public executor below is still shut down.
            logger.error("DefaultCommunicationClient shutdown exception, {}", e.toString());
        }

        if (this.publicExecutor != null) {
            try {
                this.publicExecutor.shutdown();
            } catch (Exception e) {
                logger.error("DefaultCommunicationClient shutdown exception, {}", e.toString());
            }
        }
    }

    @Override
    public void registerInvokeHook(InvokeHook invokeHook) {
        // Replaces any earlier hook; passing null turns the hooks off.
        this.invokeHook = invokeHook;
    }

    @Override
    public ICommunicationUnit invokeSync(String addr, ICommunicationUnit request) throws CommunicationException, InterruptedException {
        return this.invokeSync(addr, request, communicationClientConfig.getInvokeSyncTimeout());
    }

    @Override
    public ICommunicationUnit invokeSync(String addr, ICommunicationUnit request, long timeout) throws CommunicationException, InterruptedException {
        try {
            // May open a new connection, blocking up to the connect timeout for the lock and again
            // for the connect.
            ChannelWrapper channelWrapper = this.checkChannelConnection(addr);

            if (this.getInvokeHook() != null) {
                this.getInvokeHook().doBeforeRequest(addr, request);
            }

            // A timeout of zero or less falls back to the configured default; for example, 0 with
            // a configured 3000 waits 3000 ms.
            ICommunicationUnit response = this.invokeSyncImpl(channelWrapper.getChannel(), request,
                    timeout <= 0 ? communicationClientConfig.getInvokeSyncTimeout() : timeout);
            if (this.getInvokeHook() != null) {
                this.getInvokeHook().doAfterResponse(addr, request, response);
            }
            return response;
        } catch (Exception e) {
            logger.warn("Exception occurs when sending one sync request to the remote address {}, but got exception {}", addr, e.toString());
            // The channel for this address is closed and removed only when the config asks for it;
            // the same exception is then rethrown to the caller.
            if (communicationClientConfig.getCloseChannelAfterInvocationException()) {
                this.closeChannel(addr);
            }
            throw e;
        }
    }

    @Override
    public void invokeAsync(String addr, ICommunicationUnit request, InvokeCallback invokeCallback) throws CommunicationException, InterruptedException {
        this.invokeAsync(addr, request, invokeCallback, communicationClientConfig.getInvokeAsyncTimeout());
    }

    @Override
    public void invokeAsync(String addr, ICommunicationUnit request, InvokeCallback invokeCallback, long timeout) throws CommunicationException, InterruptedException {
        try {
            ChannelWrapper channelWrapper = this.checkChannelConnection(addr);

            if (this.getInvokeHook() != null) {
                this.getInvokeHook().doBeforeRequest(addr, request);
            }

            // The callback gets the outcome later, so no after-response hook runs here.
            this.invokeAsyncImpl(channelWrapper.getChannel(), request,
                    timeout <= 0 ? communicationClientConfig.getInvokeAsyncTimeout() : timeout,
                    invokeCallback);
        } catch (Exception e) {
            logger.warn("Exception occurs when sending one async request to the remote address {}, but got exception {}", addr, e.toString());
            if (communicationClientConfig.getCloseChannelAfterInvocationException()) {
                this.closeChannel(addr);
            }
            throw e;
        }
    }

    @Override
    public void invokeOneway(String addr, ICommunicationUnit request) throws CommunicationException, InterruptedException {
        try {
            ChannelWrapper channelWrapper = this.checkChannelConnection(addr);

            if (this.getInvokeHook() != null) {
                this.getInvokeHook().doBeforeRequest(addr, request);
            }

            // One-way sends always use the configured timeout; there is no per-call override.
            this.invokeOneWayImpl(channelWrapper.getChannel(), request, communicationClientConfig.getInvokeOneWayTimeout());
        } catch (Exception e) {
            logger.warn("Exception occurs when sending one one way request to the remote address {}, but got exception {}", addr, e.toString());
            if (communicationClientConfig.getCloseChannelAfterInvocationException()) {
                this.closeChannel(addr);
            }
            throw e;
        }
    }

    /**
     * 通过给定的地址找到对应的channel wrapper
     *
     * @param address 远程地址
     * @return 可用的channel wrapper
     * @throws CommunicationException
     */
    private ChannelWrapper checkChannelConnection(String address)
            throws CommunicationException {
        // Lock-free fast path: an active wrapper is returned without touching channelLock.
        ChannelWrapper channelWrapper = this.channelTables.get(address);
        if (null == channelWrapper || !channelWrapper.isChannelActive()) {
            // createChannel checks the table again under the lock, because another thread may have
            // connected in the meantime.
            channelWrapper = this.createChannel(address);
        }
        return channelWrapper;
    }

    /**
     * 创建channel
     *
     * @param addr 远程地址
     * @return 新建或已存在的可用channel wrapper
     * @throws CommunicationException
     */
    private ChannelWrapper createChannel(String addr) throws CommunicationException {
        // Null or empty addresses are rejected before waiting for the lock.
        if (addr == null || "".equals(addr)) {
            throw new CommunicationException(String.format("The addr parameter should not be null %s", addr));
        }
        if (tryAcquireChannelLock("createChannel", addr)) {
            try {
                // Re-read under the lock: a wrapper created by a thread that held the lock first
                // is reused instead of opening a second connection.
                ChannelWrapper channelWrapper = this.channelTables.get(addr);
                // A stale wrapper has its heartbeat stopped, its channel closed and its entry
                // removed before a new connection is made.
                if (channelWrapper != null && !channelWrapper.isChannelActive()) {
                    channelWrapper.shutdownHeartbeatService();
                    this.doCloseChannel(channelWrapper.getChannel(), null);
                    this.channelTables.remove(addr);
                } else {
                    if (channelWrapper != null && channelWrapper.isChannelActive()) {
                        return channelWrapper;
                    }
                }

                logger.info("Start creating one new Channel instance for the remote address {}.", addr);
                // Throws on timeout or an inactive channel, in which case nothing is put into the
                // table.
                Channel channel = doCreateChannel(addr);
                // The wrapper gets its creation time, the shared heartbeat pool and the inherited
                // response table.
                channelWrapper = new ChannelWrapper(channel, SystemClock.now(), heartBeatScheduledThreadPoolExecutor, this.responseTable);
                // Put before the active check, so if the check below fails the inactive wrapper
                // stays until the next createChannel replaces it or the sweep removes it.
                this.channelTables.put(addr, channelWrapper);

                if (!channelWrapper.getChannel().isActive()) {
                    throw new CommunicationException(String.format("Failed to create a stable connection to the remote address %s.", addr));
                }
                // Heartbeat starts only once the channel is known to be active.
                channelWrapper.startHeartbeatService();

                return channelWrapper;
            } finally {
                // Reached only after the lock was acquired, so unlock always has a matching lock.
                releaseChannelLock();
            }
        } else {
            throw new CommunicationTimeoutException(String.format("try acquire lock timeout when creating one new Channel instance for the remote address %s.", addr), communicationClientConfig.getConnectTimeoutMillis());
        }
    }

    private Channel doCreateChannel(String addr) throws CommunicationException {
        ChannelFuture channelFuture = this.bootstrap.connect(CommunicationUtils.string2SocketAddress(addr));

        // awaitUninterruptibly returns true once the future completes, whether it succeeded or
        // failed, and ignores interrupts. A refused connection completes quickly as a failure, so
        // the active check below turns it into a CommunicationException rather than a timeout.
        if (channelFuture.awaitUninterruptibly(communicationClientConfig.getConnectTimeoutMillis(), TimeUnit.MILLISECONDS)) {
            logger.info("Succeeded creating the Channel instance for the remote address {}", addr);
            if (!channelFuture.channel().isActive()) {
                throw new CommunicationException(String.format("ChannelFuture has been completed, but the channel %s is still not active!",
                        CommunicationUtils.parseChannelAddress(channelFuture.channel())));
            } else {
                return channelFuture.channel();
            }
        } else {
            logger.warn("Creating a Channel instance for the remote address {} timeout.", addr);
            throw new CommunicationTimeoutException(
                    String.format("Creating the Channel for the remote address %s timeout.", addr), communicationClientConfig.getConnectTimeoutMillis());
        }
    }

    @Override
    public boolean closeConnection(String addr) {
        boolean rs = false;
        if (tryAcquireChannelLock("closeConnection", addr)) {
            try {
                ChannelWrapper channelWrapper = this.channelTables.get(addr);
                if (channelWrapper != null) {
                    // Heartbeat is stopped before the close so it does not write to a closing
                    // channel.
                    channelWrapper.shutdownHeartbeatService();
                    this.doCloseChannel(channelWrapper.getChannel(), null);
                    this.channelTables.remove(addr);
                    logger.info("closeChannel for remote address {}, and succeeded removing channel from the channel table.",
                            CommunicationUtils.parseChannelAddress(channelWrapper.getChannel()));
                    rs = true;
                }
            } finally {
                releaseChannelLock();
            }
        }
        return rs;
    }

    /**
     * Used after invocation failures; if the lock cannot be taken in time it returns without
     * closing anything.
     */
    private void closeChannel(String addr) {
        if (tryAcquireChannelLock("closeChannel", addr)) {
            try {
                ChannelWrapper channelWrapper = this.channelTables.get(addr);
                if (channelWrapper == null) {
                    return;
                }

                channelWrapper.shutdownHeartbeatService();
                // Parsed before the close so the log line still has the address.
                String addressString = CommunicationUtils.parseChannelAddress(channelWrapper.getChannel());
                this.doCloseChannel(channelWrapper.getChannel(), null);
                this.channelTables.remove(addr);
                logger.info("closeChannel for remote address {}, and succeeded removing channel from the channel table.", addressString);
            } finally {
                releaseChannelLock();
            }
        }
    }

    /**
     * Looks the channel up by identity in the table, because the wrapper passed in may be one that
     * getChannelWrapperByChannel built and never registered. If no entry holds that channel,
     * nothing is closed. The address is only used for the lock's log messages.
     */
    private void closeChannel(ChannelWrapper channelWrapper) {
        if (channelWrapper == null) {
            return;
        }

        String addr = CommunicationUtils.parseChannelRemoteAddr(channelWrapper.getChannel());

        if (tryAcquireChannelLock("closeChannel", addr)) {
            try {
                for (Map.Entry<String, ChannelWrapper> entry : this.channelTables.entrySet()) {
                    ChannelWrapper perChannelWrapper = entry.getValue();
                    if (perChannelWrapper.getChannel() == channelWrapper.getChannel()) {
                        // Removing while iterating is allowed on a ConcurrentHashMap; the method
                        // returns straight away since a channel appears under at most one key
                        // here.
                        this.channelTables.remove(entry.getKey());
                        channelWrapper.shutdownHeartbeatService();
                        String addressString = CommunicationUtils.parseChannelAddress(channelWrapper.getChannel());
                        this.doCloseChannel(channelWrapper.getChannel(), null);
                        logger.info("closeChannel for remote address {}, and succeeded removing channel from the channel table.", addressString);
                        return;
                    }
                }
            } finally {
                releaseChannelLock();
            }
        }
    }

    /**
     * Closing is asynchronous; the listener, when given, runs once the close completes.
     */
    private void doCloseChannel(Channel channel, ChannelFutureListener channelFutureListener) {
        if (channelFutureListener != null) {
            channel.close().addListener(channelFutureListener);
        } else {
            channel.close();
        }
    }

    /**
     * Try to acquire channelLock for at most the configured connect timeout in milliseconds.
     *
     * @param action  Asked to acquire lock for purpose.
     * @param address Target address.(remote address)
     * @return whether lock is acquired.
     */
    private boolean tryAcquireChannelLock(final String action, final String address) {
        try {
            // Waits at most the connect timeout. On interruption it logs and returns false, so
            // callers treat it like a lock timeout.
            if (this.channelLock.tryLock(communicationClientConfig.getConnectTimeoutMillis(), TimeUnit.MILLISECONDS)) {
                return true;
            } else {
                logger.warn("try acquire lock timeout when {} for remote address {}.", action, address);
            }
        } catch (InterruptedException e) {
            logger.warn("Exception occurs when {} for remote address {}, got exception {}.", action, address, e.toString());
        }
        return false;
    }

    private void releaseChannelLock() {
        // Must be called only by the thread holding the lock; ReentrantLock throws
        // IllegalMonitorStateException otherwise.
        this.channelLock.unlock();
    }

    @Override
    public void registerHandler(short requestCode, CommunicationRequestHandler handler, ExecutorService executor) {
        ExecutorService executorService = executor;
        if (executorService == null) {
            executorService = this.publicExecutor;
        }

        Pair<CommunicationRequestHandler, ExecutorService> pair = new Pair<>(handler, executorService);
        this.handlerTable.put(requestCode, pair);
    }

    @Override
    public boolean isChannelWriteable(String addr) {
        // False when no wrapper exists or its channel is inactive; otherwise the wrapper's own
        // writability answer.
        boolean rs = false;
        ChannelWrapper channelWrapper = this.channelTables.get(addr);
        if (channelWrapper != null && channelWrapper.isChannelActive()) {
            rs = channelWrapper.isChannelWritable();
        }
        return rs;
    }

    @Override
    protected ChannelWrapper getChannelWrapperByChannel(Channel channel) {
        ChannelWrapper rs = null;
        if (channel == null) {
            logger.warn("The provided Channel instance parameter is null!");
            return rs;
        }

        for (Map.Entry<String, ChannelWrapper> entry : this.channelTables.entrySet()) {
            if (entry.getValue().getChannel() == channel) {
                rs = entry.getValue();
                break;
            }
        }
        if (rs == null) {
            String channelAddress = CommunicationUtils.parseChannelAddress(channel);
            rs = new ChannelWrapper(channel, SystemClock.now(), heartBeatScheduledThreadPoolExecutor, responseTable);
            String newChannelWrapperString = rs.toString();
            logger.info("A new ChannelWrapper instance {} has been created for the unregistered channel {}", newChannelWrapperString, channelAddress);
        }

        return rs;
    }

    /**
     * Read at each channel initialisation, so a call after start() affects only connections opened
     * later.
     */
    public void setDecoder(Class decoderCls) {
        this.decoderCls = decoderCls;
    }

    public void setEncoder(Class encoderCls) {
        this.encoderCls = encoderCls;
    }

    /**
     * Outbound connect, disconnect and close are passed down the pipeline first and then reported
     * as channel events; idle and exception events are reported too. Because the default listener
     * is never null, each of these events is always queued.
     */
    protected class DefaultClientConnectManageHandler extends ChannelDuplexHandler {
        @Override
        public void connect(ChannelHandlerContext ctx, SocketAddress remoteSocketAddress, SocketAddress localSocketAddress,
                            ChannelPromise promise) throws Exception {
            final String remoteAddress = remoteSocketAddress == null ? "unknown" : CommunicationUtils
                    .parseSocketAddressAddr(remoteSocketAddress);
            final String localAddress = localSocketAddress == null ? "unknown" : CommunicationUtils
                    .parseSocketAddressAddr(localSocketAddress);
            logger.info("Communication Client Pipeline: Connect {} => {}", localAddress, remoteAddress);
            // The connect is forwarded before the event is queued, so the event reports an attempt
            // already under way.
            super.connect(ctx, remoteSocketAddress, localSocketAddress, promise);

            ChannelWrapper channelWrapper = getChannelWrapperByChannel(ctx.channel());
            if (getDefaultChannelEventListener() != null || channelWrapper.getChannelEventListener() != null) {
                putChannelEvent(new ChannelEvent(ChannelEventType.CONNECT, remoteAddress, channelWrapper));
            }
        }

        @Override
        public void disconnect(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
            final String remoteAddress = CommunicationUtils.parseChannelRemoteAddr(ctx.channel());
            logger.info("Communication Client Pipeline: Disconnect {}", remoteAddress);
            super.disconnect(ctx, promise);

            ChannelWrapper channelWrapper = getChannelWrapperByChannel(ctx.channel());
            if (getDefaultChannelEventListener() != null || channelWrapper.getChannelEventListener() != null) {
                putChannelEvent(new ChannelEvent(ChannelEventType.CLOSE, remoteAddress, channelWrapper));
            }
            // A disconnect also drops the channel from the table, matching it by channel identity.
            closeChannel(channelWrapper);
        }

        @Override
        public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
            final String remoteAddress = CommunicationUtils.parseChannelRemoteAddr(ctx.channel());
            logger.info("Communication Client Pipeline: Close {}", remoteAddress);
            // Unlike disconnect, close only reports the event; callers of doCloseChannel remove
            // the entry themselves and the sweep drops any inactive entry left behind.
            super.close(ctx, promise);

            ChannelWrapper channelWrapper = getChannelWrapperByChannel(ctx.channel());
            if (getDefaultChannelEventListener() != null || channelWrapper.getChannelEventListener() != null) {
                putChannelEvent(new ChannelEvent(ChannelEventType.CLOSE, remoteAddress, channelWrapper));
            }
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                IdleStateEvent event = (IdleStateEvent) evt;
                String remoteAddress = CommunicationUtils.parseSocketAddressAddr(ctx.channel().remoteAddress());
                ChannelWrapper channelWrapper = getChannelWrapperByChannel(ctx.channel());
                // Starts as ALL_IDLE and is replaced according to the idle state: READER_IDLE maps
                // to READ_IDLE and WRITER_IDLE to WRITE_IDLE.
                ChannelEventType cet = ChannelEventType.ALL_IDLE;
                if (event.state().equals(IdleState.ALL_IDLE)) {
                    logger.info("Communication Client Pipeline: ALL_IDLE idle state event {}", remoteAddress);
                    cet = ChannelEventType.ALL_IDLE;
                } else if (event.state().equals(IdleState.READER_IDLE)) {
                    logger.info("Communication Client Pipeline: READER_IDLE idle state event {}", remoteAddress);
                    cet = ChannelEventType.READ_IDLE;
                } else if (event.state().equals(IdleState.WRITER_IDLE)) {
                    logger.info("Communication Client Pipeline: WRITER_IDLE idle state event {}", remoteAddress);
                    cet = ChannelEventType.WRITE_IDLE;
                }

                if (getDefaultChannelEventListener() != null || channelWrapper.getChannelEventListener() != null) {
                    putChannelEvent(new ChannelEvent(cet, remoteAddress, channelWrapper));
                }
            }

            // Forwarded whatever its type, so later handlers in the pipeline still receive idle
            // and other user events.
            ctx.fireUserEventTriggered(evt);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            final String remoteAddress = CommunicationUtils.parseChannelRemoteAddr(ctx.channel());
            logger.warn("Communication Client Pipeline: ExceptionCaught {} from the channel to the remote address {}", (cause != null ? cause : ""), remoteAddress);

            ChannelWrapper channelWrapper = getChannelWrapperByChannel(ctx.channel());
            if (getDefaultChannelEventListener() != null || channelWrapper.getChannelEventListener() != null) {
                putChannelEvent(new ChannelEvent(ChannelEventType.EXCEPTION, remoteAddress, channelWrapper));
            }

            // The channel is closed and removed after the event is queued; the exception is not
            // passed further down the pipeline.
            closeChannel(channelWrapper);
        }
    }

    /**
     * Periodic sweep, scheduled once per start() on the shared cleaner, that drops inactive
     * wrappers from this client's table.
     */
    protected class ScanChannelTableTask implements Runnable {

        @Override
        public void run() {

            // Iteration is weakly consistent, so entries added or removed during the sweep may or
            // may not be seen.
            for (Map.Entry<String, ChannelWrapper> entry : channelTables.entrySet()) {
                ChannelWrapper channelWrapper = entry.getValue();
                if (!channelWrapper.isChannelActive()) {
                    // Removed only if the key still maps to this inactive wrapper, so a wrapper that
                    // createChannel put there meanwhile, or an entry another thread removed first,
                    // is left alone.
                    if (DefaultCommunicationClient.this.channelTables.remove(entry.getKey(), channelWrapper)) {
                        // The heartbeat is stopped only by the thread whose remove succeeded; the
                        // channel is already inactive, so it is not closed here.
                        channelWrapper.shutdownHeartbeatService();
                    }
                }
            }
        }
    }
}
