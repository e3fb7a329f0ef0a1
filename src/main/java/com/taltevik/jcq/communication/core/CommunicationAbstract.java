/*
 * Implements the shared messaging core for subclasses that own Netty channels. Each inbound unit
 * is checked, then a request is run by the handler registered for its code on that handler's
 * executor, and a response is matched by request number to a pending ResponseFuture. Outbound
 * calls come in three modes (synchronous, asynchronous with a callback, and one-way); the last two
 * are limited by fair semaphores sized in the constructor. Pending futures sit in one static table
 * shared by all instances, and a response, a failed send or an expiry scan removes an entry, with
 * the remover running its callback. Channel events are queued and handed to listeners by one
 * background thread that must be started before any are delivered.
 */
package com.taltevik.jcq.communication.core;

import com.taltevik.jcq.common.Pair;
import com.taltevik.jcq.common.client.ClientType;
import com.taltevik.jcq.common.utils.CommunicationUtils;
import com.taltevik.jcq.common.utils.SystemClock;
import com.taltevik.jcq.communication.common.SemaphoreReleaseOnlyOnce;
import com.taltevik.jcq.communication.exception.CommunicationException;
import com.taltevik.jcq.communication.exception.CommunicationTimeoutException;
import com.taltevik.jcq.communication.portal.ChannelEventListener;
import com.taltevik.jcq.communication.portal.CommunicationRequestHandler;
import com.taltevik.jcq.communication.portal.InvokeCallback;
import com.taltevik.jcq.communication.portal.InvokeHook;
import com.taltevik.jcq.communication.protocol.CommunicationResponseType;
import com.taltevik.jcq.communication.protocol.CommunicationType;
import com.taltevik.jcq.communication.protocol.CommunicationUnitUtils;
import com.taltevik.jcq.communication.protocol.ICommunicationUnit;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommunicationAbstract {

    private final Logger logger = LoggerFactory.getLogger(CommunicationSystemConfig.JCQ_COMMUNICATION);

    /**
     * Static, so every instance in the JVM shares one map keyed by request number; a reused number
     * replaces the earlier pending future. Entries leave the map when a response arrives with a
     * callback, when an async send fails, when a synchronous call returns, or when
     * ScanResponseTableRunnable finds them expired.
     */
    protected final static ConcurrentMap<Integer, ResponseFuture> responseTable = new ConcurrentHashMap<>(512);
    /**
     * request handlers
     */
    protected final ConcurrentMap<Short, Pair<CommunicationRequestHandler, ExecutorService>> handlerTable = new ConcurrentHashMap<>(128);

    protected final Semaphore semaphoreOneWay; // one way requests' concurrent number

    protected final Semaphore semaphoreAsync; // async requests' concurrent number

    /**
     * Built with the instance but its thread is idle until start() is called; events queued before
     * that simply wait in its queue.
     */
    protected final ChannelEventExecutor channelEventExecutor = new ChannelEventExecutor();


    /**
     * Fallback used by handleRequestCommand when handlerTable has no entry for a request code; if
     * this is also null, the request is answered with REQUEST_CODE_NOT_SUPPORTED.
     */
    protected Pair<CommunicationRequestHandler, ExecutorService> defaultCommunicationRequestHandler;

    /**
     * Both semaphores are fair, so threads waiting in tryAcquire get permits in arrival order. The
     * counts cap how many one-way and async sends may be outstanding at once.
     */
    public CommunicationAbstract(int maxConnectionOneway, int maxConnectionAsync) {
        this.semaphoreAsync = new Semaphore(maxConnectionAsync, true);
        this.semaphoreOneWay = new Semaphore(maxConnectionOneway, true);
    }


    /**
     * Null units are dropped silently. Units that fail validation have already been answered with
     * SYSTEM_ERROR. A unit whose type is neither a request nor a response is ignored.
     */
    protected void processReceivedMessage(ChannelWrapper cw, ICommunicationUnit cu) {
        if (cu != null) {
            if (validateCommunicationUnit(cw, cu)) {
                if (CommunicationType.isRequest(cu.getCommunicationType().getCode())) {
                    handleRequestCommand(cw, cu);
                } else if (CommunicationType.isResponse(cu.getCommunicationType().getCode())) {
                    handleResponseCommand(cw, cu);
                }
            }
        }
    }


    /**
     * Runs on the thread that delivered the message, so it only decides and submits; the handler
     * itself runs later on the pair's executor through RequestCommandRun.
     */
    protected void handleRequestCommand(ChannelWrapper cw, ICommunicationUnit cu) {
        Pair<CommunicationRequestHandler, ExecutorService> matched = this.handlerTable.get(cu.getCode());
        // Built once up front because it is needed both for the rejection log and for the
        // unsupported-code log.
        final String channelWrapperString = cw.toStringBuilderWrapper().toString();
        if (matched == null) {
            logger.info("matched is null, try to use defaultCommunicationRequestHandler");
            matched = this.defaultCommunicationRequestHandler;
        }
        final Pair<CommunicationRequestHandler, ExecutorService> pair = matched;
        final int requestNumber = cu.getRequestNumber();
        // A pair with a null handler is treated like no pair at all and falls into the
        // unsupported-code reply.
        if (pair != null && pair.getObject1() != null) {
            final RequestCommandRun run = new RequestCommandRun(cw, cu, pair.getObject1(),
                    requestNumber, this.getInvokeHook(), logger);
            // The handler may refuse work before anything is queued; the caller then gets
            // SYSTEM_BUSY right away, with the response type derived from the request type.
            if (pair.getObject1().rejectRequest()) {
                final ICommunicationUnit response =
                        CommunicationUnitUtils.createResponseCommunicationUnit(cu.getRequestNumber(),
                                CommunicationResponseType.SYSTEM_BUSY.getCode(),
                                CommunicationType.getResponseByRequest(cu.getCommunicationType()));
                response.setRequestNumber(requestNumber);
                response.setClientType(cu.getClientType());
                cw.getChannel().writeAndFlush(response);
                return;
            }
            // If the executor refuses the task, the request is answered with SYSTEM_BUSY unless it
            // is one-way, since a one-way sender expects no reply.
            try {
                pair.getObject2().submit(run);
            } catch (RejectedExecutionException ree) {
                logger.warn("{}, Failed to submit the runnable task to the execution service, " +
                                "RejectedExecutionException {}, request code {}.",
                        channelWrapperString, pair.getObject2().toString(), run.getCu().getCode());
                // send system busy message response
                if (CommunicationType.isRequest(cu.getCommunicationType().getCode())
                        && cu.getCommunicationType() != CommunicationType.ONE_WAY_REQUEST) {
                    final ICommunicationUnit response =
                            CommunicationUnitUtils.createResponseCommunicationUnit(cu.getRequestNumber(),
                                    CommunicationResponseType.SYSTEM_BUSY.getCode(),
                                    CommunicationType.getResponseByRequest(cu.getCommunicationType()));
                    response.setRequestNumber(requestNumber);
                    response.setClientType(cu.getClientType());
                    cw.getChannel().writeAndFlush(response);
                }
            }
        } else {
            //处理不了
            logger.error("{}, request type {} not supported.", channelWrapperString, cu.getCode());
            final ICommunicationUnit response =
                    CommunicationUnitUtils.createResponseCommunicationUnit(cu.getRequestNumber(),
                            CommunicationResponseType.REQUEST_CODE_NOT_SUPPORTED.getCode(),
                            CommunicationType.getResponseByRequest(cu.getCommunicationType()));
            response.setRequestNumber(requestNumber);
            response.setClientType(cu.getClientType());
            cw.getChannel().writeAndFlush(response);
        }
    }

    /**
     * Matches a response to its waiting future by request number. A response whose future has
     * already been removed, for example by the expiry scan or a finished synchronous call, is only
     * logged.
     */
    protected void handleResponseCommand(ChannelWrapper cw, ICommunicationUnit cu) {
        final int requestNumber = cu.getRequestNumber();
        final ResponseFuture rf = responseTable.get(requestNumber);
        final String channelString = CommunicationUtils.parseChannelAddress(cw.getChannel());
        if (rf == null) {
            final String cuString = cu.toStringBuilderWrapper().toString();
            logger.warn("Received unmatched response from {}, {}", channelString, cuString);
            return;
        }
        // The response is stored before release() and before the callback runs, so the callback
        // always sees it. Only the path whose remove() gets the future runs its callback.
        rf.putResponseUnit(cu);
        rf.release();
        // Futures without a callback (the synchronous case) are left in the table, so the waiting
        // caller can read the response and remove the entry itself.
        if (rf.getInvokeCallback() != null && responseTable.remove(requestNumber) != null) {
            executeInvokeCallback(rf);
        }
    }


    /**
     * get thread pool which used to run invoke callbacks
     */
    public abstract ExecutorService getCallbackExecutor();

    public abstract InvokeHook getInvokeHook();

    public abstract ChannelEventListener getDefaultChannelEventListener();

    protected abstract ChannelWrapper getChannelWrapperByChannel(Channel channel);


    public ChannelEventExecutor getChannelEventExecutor() {
        return this.channelEventExecutor;
    }

    /**
     * Uses the wrapper's own listener when it has one, otherwise the subclass default. The boolean
     * from enqueueChannelEvent is not read here, so an event offered while the queue is full is
     * dropped.
     */
    public void putChannelEvent(final ChannelEvent ce) {
        if (ce.getChannelWrapper().getChannelEventListener() != null) {
            this.getChannelEventExecutor().enqueueChannelEvent(ce, ce.getChannelWrapper().getChannelEventListener());
        } else {
            this.getChannelEventExecutor().enqueueChannelEvent(ce, this.getDefaultChannelEventListener());
        }
    }

    /**
     * validate communicationUnit, if fail, write an error response back.
     */
    private boolean validateCommunicationUnit(final ChannelWrapper channelWrapper, final ICommunicationUnit communicationUnit) {
        boolean rs = true;
        if (communicationUnit == null) {
            logger.error("The request communication unit is null.");
            rs = false;
        } else {
            if (communicationUnit.getClientType() == null) {
                logger.error("The client type parameter of request communication unit is null, communication unit: {}",
                        communicationUnit.toString());
                rs = false;
            } else if (communicationUnit.getCommunicationType() == null) {
                logger.error("The communication type parameter of request communication unit is null, communication unit: {}",
                        communicationUnit.toString());
                rs = false;
            }
            if (!rs) {
                // send error message response
                final ICommunicationUnit response =
                        CommunicationUnitUtils.createResponseCommunicationUnit(communicationUnit.getRequestNumber(),
                                CommunicationResponseType.SYSTEM_ERROR.getCode(),
                                communicationUnit.getCommunicationType() != null ?
                                        CommunicationType.getResponseByRequest(communicationUnit.getCommunicationType())
                                        :
                                        CommunicationType.SYNC_RESPONSE);
                response.setRequestNumber(communicationUnit.getRequestNumber());
                // ClientType.UNKNOWN stands in when the unit carries no client type, so the reply
                // is never sent with a null client type.
                response.setClientType(communicationUnit.getClientType() != null ? communicationUnit.getClientType() : ClientType.UNKNOWN);
                channelWrapper.getChannel().writeAndFlush(response);
            }
        }
        return rs;
    }


    /**
     * When submitting to the callback executor throws, for example on rejection, the callback
     * still runs, but on the current thread. This keeps a callback from being lost once its future
     * has left the table.
     */
    private void executeInvokeCallback(final ResponseFuture rf) {
        if (rf == null || rf.getInvokeCallback() == null) return;
        if (this.getCallbackExecutor() != null) {
            try {
                this.getCallbackExecutor().submit(new Runnable() {
                    @Override
                    public void run() {
                        rf.getInvokeCallback().operationComplete(rf);
                    }
                });
            } catch (Exception e) {
                this.logger.warn(e.getMessage());
                rf.getInvokeCallback().operationComplete(rf);
            }
        } else {
            rf.getInvokeCallback().operationComplete(rf);
        }
    }

    /**
     * The future has no callback and no semaphore, so synchronous calls are not limited by a
     * permit count. The finally block removes the entry on every exit, including the exceptions
     * thrown below.
     */
    protected ICommunicationUnit invokeSyncImpl(final Channel channel, final ICommunicationUnit request,
                                                final long timeoutMillis)
            throws InterruptedException, CommunicationException {
        final int requestNumber = request.getRequestNumber();
        try {
            final ResponseFuture rf = new ResponseFuture(requestNumber, timeoutMillis, null, null);
            responseTable.put(requestNumber, rf);
            channel.writeAndFlush(request).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    // On a failed write the cause is recorded and a null response is stored, so
                    // the read below can come back without waiting for a reply.
                    if (channelFuture.isSuccess()) {
                        rf.setRequestSentSuccessfully(true);
                    } else {
                        rf.setRequestSentSuccessfully(false);
                        rf.setCause(channelFuture.cause());
                        rf.putResponseUnit(null);
                    }
                }
            });
            // The outcome depends on what getResponseUnit returns: a null after a successful send
            // is reported as a timeout, a null after a failed send as a CommunicationException
            // carrying the write's cause.
            final ICommunicationUnit responseUnit = responseTable.get(requestNumber).getResponseUnit();
            if (responseUnit == null) {
                if (rf.isRequestSentSuccessfully()) {
                    throw new CommunicationTimeoutException(CommunicationUtils.parseChannelAddress(channel),
                            timeoutMillis, rf.getCause());
                } else {
                    throw new CommunicationException(CommunicationUtils.parseChannelAddress(channel), rf.getCause());
                }
            }
            return responseUnit;
        } finally {
            responseTable.remove(requestNumber);
        }
    }

    /**
     * The caller does not wait for the reply; the callback runs later with the ResponseFuture from
     * whichever path removes the entry (a response, a failed write or the expiry scan). The permit
     * is not given back on a successful send; the future holds semaphoreAsync and rf.release() is
     * called on those same paths.
     */
    protected void invokeAsyncImpl(final Channel channel, final ICommunicationUnit request, final long timeoutMillis,
                                   final InvokeCallback invokeCallback)
            throws InterruptedException, CommunicationException {
        final int requestNumber = request.getRequestNumber();
        //(2)判断能否获取到许可用信号量（许可数：semaphoreAsync）
        boolean acquired = semaphoreAsync.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
        if (acquired) {
            final ResponseFuture rf = new ResponseFuture(requestNumber, timeoutMillis, invokeCallback, semaphoreAsync);
            //(3)异步请求放入map  key：requestNumber   value：ResponseFuture
            responseTable.put(requestNumber, rf);
            try {
                //(4)添加请求监听器
                channel.writeAndFlush(request).addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture channelFuture) throws Exception {
                        //5.1、请求是否发送成功
                        if (channelFuture.isSuccess()) {
                            // On success nothing more happens here; the entry stays in the table
                            // until a response arrives or the scan expires it.
                            rf.setRequestSentSuccessfully(true);
                            return;
                        } else {
                            rf.setRequestSentSuccessfully(false);
                        }
                        //5.2、返回值为空
                        rf.putResponseUnit(null);
                        // remove() decides ownership: if handleResponseCommand or the scan already
                        // took the entry, this path skips the callback so it runs at most once.
                        if (responseTable.remove(requestNumber) != null) {
                            //5.3、执行回调函数
                            executeInvokeCallback(rf);
                        }
                        rf.release();
                        logger.warn("Send one async request to the channel <{}>, but failed.",
                                CommunicationUtils.parseChannelAddress(channel));
                    }
                });
            } catch (Exception e) {
                // The permit is returned before rethrowing, since the listener was never attached
                // and no other path would free it. The entry put into responseTable just before is
                // left there for the scan.
                rf.release();
                logger.warn("Send one async request to the remote channel <{}>, but got exception: {}.",
                        CommunicationUtils.parseChannelAddress(channel), e.toString());
                throw new CommunicationException(String.format("Send one async request to the remote channel <%s>, but got exception: %s.",
                        CommunicationUtils.parseChannelAddress(channel), e.toString()));
            }
        } else {
            // With a positive timeout, the message includes the queue length and free permits,
            // e.g. 10ms with 3 waiting threads and 0 permits, to show how saturated the async
            // limit is.
            if (timeoutMillis > 0) { // 已设置等待时间
                String info = String.format(
                        "invokeAsyncImpl tryAcquire semaphore timeout, %dms, waiting thread nums: %d semaphoreAsyncValue: %d",
                        timeoutMillis,
                        this.semaphoreAsync.getQueueLength(),
                        this.semaphoreAsync.availablePermits()
                );
                logger.warn(info);
                throw new CommunicationTimeoutException(info);
            } else { // 未设置等待时间
                logger.warn("The timeoutMillis parameter {} for invokeAsyncImpl method is invalid.", timeoutMillis);
                throw new CommunicationTimeoutException(String.format("invokeAsyncImpl got no permit with timeoutMillis %d", timeoutMillis));
            }
        }
    }

    /**
     * Overwrites the request's communication type, so any type the caller set is replaced by
     * ONE_WAY_REQUEST. No future is registered, since no reply is expected. A failed write is only
     * logged and never thrown, unlike the async path.
     */
    protected void invokeOneWayImpl(final Channel channel, final ICommunicationUnit request, final long timeoutMillis)
            throws InterruptedException, CommunicationTimeoutException {
        request.setCommunicationType(CommunicationType.ONE_WAY_REQUEST);
        //(2)判断能否获取到许可用信号量（许可数：semaphoreOneWay）
        boolean acquired = this.semaphoreOneWay.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
        if (acquired) {
            // The release is wrapped so that the listener and the catch block can both call it.
            final SemaphoreReleaseOnlyOnce once = new SemaphoreReleaseOnlyOnce(this.semaphoreOneWay);
            try {
                //(3)添加请求监听器
                channel.writeAndFlush(request).addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture channelFuture) throws Exception {
                        if (!channelFuture.isSuccess()) {
                            logger.warn("Send one one way request to the remote channel <{}>, but failed.",
                                    CommunicationUtils.parseChannelAddress(channel));
                        }
                        once.release();
                    }
                });
            } catch (Exception e) {
                // The listener releases the permit once the write completes; it never fires if
                // writeAndFlush itself throws, so the permit is released here.
                once.release();
                logger.warn("Send one one way request to the remote channel <{}>, but got exception: {}.",
                        CommunicationUtils.parseChannelAddress(channel), e.toString());
            }
        } else {
            // Same split as the async path: a positive timeout means no permit freed up in time,
            // and a zero or negative timeout means no permit was free at the moment of the call.
            if (timeoutMillis > 0) {
                String info = String.format(
                        "invokeOneWayImpl tryAcquire semaphore timeout, %dms, waiting thread nums: %d semaphoreOneWayValue: %d",
                        timeoutMillis,
                        this.semaphoreOneWay.getQueueLength(),
                        this.semaphoreOneWay.availablePermits()
                );
                logger.warn(info);
                throw new CommunicationTimeoutException(info);
            } else {
                logger.warn("The timeoutMillis parameter {} for invokeOneWayImpl method is invalid.", timeoutMillis);
                throw new CommunicationTimeoutException(String.format("invokeOneWayImpl got no permit with timeoutMillis %d", timeoutMillis));
            }
        }
    }

    /**
     * A single consumer thread delivers events one at a time in FIFO order, so a slow listener
     * delays every later event across all channels.
     */
    protected class ChannelEventExecutor implements Runnable {
        private final LinkedBlockingDeque<Pair<ChannelEvent, ChannelEventListener>> queue =
                new LinkedBlockingDeque<Pair<ChannelEvent, ChannelEventListener>>();
        /**
         * Cap on queued events. enqueueChannelEvent returns false once 10000 are waiting.
         */
        private static final int MAX_QUEUE_LENGTH = 10000;
        private static final String SERVICE_NAME = "ChannelEventExecutor";
        /**
         * Created with the executor and started only by start(); a Java Thread cannot be started
         * twice, so start() cannot be called again once it has run.
         */
        private final Thread thread = new Thread(this, getServiceName());
        private static final long POLL_MAX_INTERVAL = 5000;
        /**
         * Volatile so that shutdown() on another thread is seen by the loop in run().
         */
        private volatile boolean isRunning = false;

        public void start() {
            this.isRunning = true;
            logger.info("Start running the {}", SERVICE_NAME);
            this.thread.start();
        }

        /**
         * The interrupt wakes the thread out of take(); it then sees isRunning false and leaves
         * the loop. Events still queued are not delivered.
         */
        public void shutdown() {
            this.isRunning = false;
            logger.info("Terminate running the {} with {} events left.", SERVICE_NAME, this.getQueue().size());
            this.thread.interrupt();
        }

        public boolean enqueueChannelEvent(ChannelEvent ce, ChannelEventListener cel) {
            boolean rs = false;
            // The size check and the add are done under one lock so that concurrent enqueuers
            // cannot both pass the check and push the queue past the cap.
            synchronized (this) {
                if (this.getQueue().size() < this.getMaxQueueLength()) {
                    this.getQueue().add(new Pair<ChannelEvent, ChannelEventListener>(ce, cel));
                    rs = true;
                }
            }
            return rs;
        }

        @Override
        public void run() {
            // The flag is checked only between events; an event already taken is fully delivered
            // even if shutdown() runs meanwhile.
            while (this.isRunning()) {
                try {
                    //获取事件，如果事件为空则一直等待
                    Pair<ChannelEvent, ChannelEventListener> pair = this.getQueue().take();
                    ChannelEvent ce = pair.getObject1();
                    ChannelEventListener cel = pair.getObject2();
                    switch (ce.getType()) {
                        case CONNECT:
                            cel.onChannelConnect(ce.getRemoteAddress(), ce.getChannelWrapper());
                            break;
                        case ALL_IDLE:
                            cel.onChannelAllIdle(ce.getRemoteAddress(), ce.getChannelWrapper());
                            break;
                        case READ_IDLE:
                            cel.onChannelReadIdle(ce.getRemoteAddress(), ce.getChannelWrapper());
                            break;
                        case WRITE_IDLE:
                            cel.onChannelWriteIdle(ce.getRemoteAddress(), ce.getChannelWrapper());
                            break;
                        case CLOSE:
                            cel.onChannelClose(ce.getRemoteAddress(), ce.getChannelWrapper());
                            break;
                        case EXCEPTION:
                            cel.onChannelException(ce.getRemoteAddress(), ce.getChannelWrapper());
                            break;
                        default:
                            logger.warn("Unrecognized ChannelEventType {}", ce.getType());
                            break;
                    }
                } catch (InterruptedException e) {
                    logger.info("thread may interrupt by shutdown function");
                } catch (Exception e) {
                    logger.error("{} is polling event from the queue, but got exception {}.", this.getServiceName(), e);
                }
            }
        }

        public boolean isRunning() {
            return isRunning;
        }

        public LinkedBlockingDeque<Pair<ChannelEvent, ChannelEventListener>> getQueue() {
            return queue;
        }

        public int getMaxQueueLength() {
            return MAX_QUEUE_LENGTH;
        }

        public String getServiceName() {
            return SERVICE_NAME;
        }

        public long getPollMaxInterval() {
            return POLL_MAX_INTERVAL;
        }

    }


    /**
     * Netty inbound handler that passes each decoded ICommunicationUnit, together with the wrapper
     * the subclass finds for its channel, into processReceivedMessage.
     */
    protected class DefaultCommunicationMessageHandler extends SimpleChannelInboundHandler<ICommunicationUnit> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ICommunicationUnit cu) throws Exception {
            processReceivedMessage(getChannelWrapperByChannel(ctx.channel()), cu);
        }
    }


    /**
     * Task run on a handler's executor for one request. It calls the hook before and after the
     * handler and writes any reply back on the same channel.
     */
    protected class RequestCommandRun implements Runnable {
        private ChannelWrapper cw;
        private ICommunicationUnit cu;
        private CommunicationRequestHandler handler;
        private int requestNumber;
        private Logger logger;
        private InvokeHook invokeHook;

        public RequestCommandRun(ChannelWrapper cw, ICommunicationUnit cu, CommunicationRequestHandler handler,
                                 int requestNumber, InvokeHook invokeHook, Logger logger) {
            this.setCw(cw);
            this.setCu(cu);
            this.setHandler(handler);
            this.setRequestNumber(requestNumber);
            this.setInvokeHook(invokeHook);
            this.setLogger(logger);
        }

        public void run() {
            try {
                if (getInvokeHook() != null) {
                    // The before-hook runs ahead of processRequest; if it throws, the handler is
                    // skipped and the catch below answers with SYSTEM_ERROR.
                    getInvokeHook().doBeforeRequest(CommunicationUtils.parseChannelRemoteAddr(getCw().getChannel()), getCu());
                }
                ICommunicationUnit response = getHandler().processRequest(getCw(), getCu());
                if (getInvokeHook() != null) {
                    getInvokeHook().doAfterResponse(CommunicationUtils.parseChannelRemoteAddr(getCw().getChannel()), getCu(), response);
                }
                // A null response sends nothing; a ONE_WAY_RESPONSE is treated as a reply that
                // must not be written. Any other reply gets the request's number and client type
                // so the caller can match it.
                if (response != null) {
                    if (response.getCommunicationType() == CommunicationType.ONE_WAY_RESPONSE) return;
                    response.setRequestNumber(getRequestNumber());
                    response.setClientType(getCu().getClientType());
                    getCw().getChannel().writeAndFlush(response);
                }
            } catch (Exception e) {
                getLogger().error("process request exception: ", e);
                getLogger().error(getCu().toString());
                // Error replies are skipped for one-way requests, matching the rule that one-way
                // senders get no reply.
                if (getCu() != null && getCu().getCommunicationType() != CommunicationType.ONE_WAY_REQUEST) {
                    ICommunicationUnit response = CommunicationUnitUtils.createResponseCommunicationUnit(
                            getCu().getRequestNumber(), CommunicationResponseType.SYSTEM_ERROR.getCode(), CommunicationType.getResponseByRequest(getCu().getCommunicationType()));
                    response.setRequestNumber(getRequestNumber());
                    response.setClientType(getCu().getClientType());
                    getCw().getChannel().writeAndFlush(response);
                }
            }
        }

        public ChannelWrapper getCw() {
            return cw;
        }

        public void setCw(ChannelWrapper cw) {
            this.cw = cw;
        }

        public ICommunicationUnit getCu() {
            return cu;
        }

        public void setCu(ICommunicationUnit cu) {
            this.cu = cu;
        }

        public CommunicationRequestHandler getHandler() {
            return handler;
        }

        public void setHandler(CommunicationRequestHandler handler) {
            this.handler = handler;
        }

        public int getRequestNumber() {
            return requestNumber;
        }

        public void setRequestNumber(int requestNumber) {
            this.requestNumber = requestNumber;
        }

        public Logger getLogger() {
            return logger;
        }

        public void setLogger(Logger logger) {
            this.logger = logger;
        }

        public InvokeHook getInvokeHook() {
            return invokeHook;
        }

        public void setInvokeHook(InvokeHook invokeHook) {
            this.invokeHook = invokeHook;
        }
    }

    /**
     * Expires pending futures: an entry is stale when creation time plus timeout is strictly
     * before now, e.g. created at 1000 with timeout 3000 it expires once now is past 4000, not at
     * 4000 itself. Only entries this scan itself removes are released and called back, so a
     * response racing the scan cannot trigger a second callback.
     */
    protected class ScanResponseTableRunnable implements Runnable {

        @Override
        public void run() {
            List<ResponseFuture> deprecatedResponseFuture = new ArrayList<ResponseFuture>();
            for (ResponseFuture rf : responseTable.values()) {
                if ((rf.getCreationTimestamp() + rf.getTimeoutMillis()) < SystemClock.now() //已过期
                        && responseTable.remove(rf.getRequestNumber()) != null) {
                    deprecatedResponseFuture.add(rf);
                    rf.release();
                    logger.warn("Remove deprecated ResponseFuture instance with request number <{}> from the response table.",
                            rf.getRequestNumber());
                }
            }
            // Callbacks run after the table walk so that slow callbacks do not hold up the scan of
            // the remaining entries.
            for (ResponseFuture rf : deprecatedResponseFuture) {
                executeInvokeCallback(rf);
            }
        }
    }

    /**
     * Names threads as prefix, total and index joined by underscores. With prefix "pool" and total
     * 4, the first thread is "pool_4_0" and the next "pool_4_1". The index keeps counting past the
     * total; the total only appears in the name.
     */
    protected static class DefaultThreadFactory implements ThreadFactory {

        private AtomicInteger threadIndex = new AtomicInteger(0);

        private AtomicInteger threadTotalNumber = new AtomicInteger(0);

        private String threadNamePrefix;

        public DefaultThreadFactory(int threadTotalNumber, String threadNamePrefix) {
            this.threadTotalNumber.set(threadTotalNumber);
            this.threadNamePrefix = threadNamePrefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, String.format("%s_%d_%d", this.threadNamePrefix, this.threadTotalNumber.get(), this.threadIndex.getAndIncrement()));
        }
    }


}
